/*
 * Runs as a sticky Android service that takes numbered Messages on one Handler published in the
 * HandlerApp application object, offers each to six group handlers in turn, and replies on the
 * screens' own Handlers. Portal work goes through a single BDCCommand whose callbacks are reposted
 * onto that Handler, so service state and HandlerApp are changed on the main thread. An awaited
 * command keeps a timeout in a SparseArray, and the first of result, error or timeout gives the
 * screen its single answer. Door controllers are found by UDP broadcast, door timers tick on the
 * Handler, and Wi-Fi module requests run one by one on a single-thread executor. Push tokens from
 * Pushy and FCM, notifications and a 15-minute keep-alive alarm are set up in onCreate, which must
 * run before any message can arrive because it publishes the Handler.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.prilaza.object.BDCCommand;
import com.prilaza.object.BusinessUnit;
import com.prilaza.object.ControlDeviceInfo;
import com.prilaza.object.ModuleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.pushy.sdk.Pushy;

/**
 * Background worker of the app. Activities send it numbered Messages through
 * HandlerApp.getBDCServiceHandler(); it does the work (portal requests through BDCCommand, system
 * checks) and answers on each activity's own Handler with that activity's own codes.
 */
public class BDCService extends Service {
    /**
     * Log tag used by every Log.d call in the service, including the nested handler and callback
     * classes.
     */
    private static final String DEBUG_TITLE = "Dev Say(BDCService)";

    /**
     * Codes of handleStartUpMessage. Message numbers form one space shared by all six groups; a
     * group that returns false passes the message on, so a code may be shared only when its arg1
     * or an open screen tells the groups apart.
     */
    private static final int MSG_POWER_STATUS = 19;
    private static final int MSG_NET_STATUS = 9;
    private static final int MSG_READ_GUID_FILE = 33;
    private static final int MSG_APP_VERSION = 35;

    // arg1 of message 9: who asked for the network state
    private static final int NET_FOR_WEB = 0;
    private static final int NET_FOR_USER_ID = 1;
    private static final int NET_FOR_LOGO = 2;

    // the file on shared storage that keeps the mobile GUID across reinstalls
    static final String GUID_FILE_NAME = "BDC_GUID.txt";

    /**
     * Shared state and every screen's Handler live here; the cast in onCreate throws
     * ClassCastException unless the application object is a HandlerApp.
     */
    private HandlerApp mHandlerApp;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it uses the looper of the
     * thread running onCreate (the main thread for a service); handleMessage and every posted
     * callback, timeout and tick run there.
     */
    private BDCServiceHandler mBDCServiceHandler;
    /**
     * One instance serves all portal requests, so the user ID and access token it holds are
     * whatever the last useMainSession, useRegistrationSession or successful login set.
     */
    private BDCCommand mBDCCommand;

    /**
     * The order matters: the Handler must exist before BDCCommand's callbacks or startPush post to
     * it, and the Handler is published to HandlerApp only once the command object and its callback
     * are ready to serve messages.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerApp = (HandlerApp) getApplicationContext();
        mBDCServiceHandler = new BDCServiceHandler(this);
        // The command starts with the device ID HandlerApp has now; readGUIDFile (message 33) may
        // replace it later with the ID kept on shared storage.
        mBDCCommand = new BDCCommand(mHandlerApp.getDeviceID(), Build.MODEL);
        mBDCCommand.setResultCallback(new CommandResult());
        mHandlerApp.setBDCServiceHandler(mBDCServiceHandler);
        mHandlerApp.setServiceDestroy(false);
        // Last step, since it posts to the Handler and calls mBDCCommand through updatePush.
        startPush();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the Intent and
        // startId are ignored, because all work arrives as messages.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unpublishing the Handler and setting the destroy flag lets screens see that the service
        // is gone.
        mHandlerApp.setBDCServiceHandler(null);
        mHandlerApp.setServiceDestroy(true);
        // A null token removes every pending message and runnable of this Handler: command
        // timeouts, the door timer tick and the door-state poll.
        mBDCServiceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; screens reach the service only through the Handler kept in
        // HandlerApp.
        return null;
    }

    /**
     * Every reply goes through here: a null Handler, meaning the screen is not open, drops the
     * reply silently, and arg2 is always 0.
     */
    private static void sendMessage(Handler handler, int what, int arg1) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0));
        }
    }

    /**
     * A missing ConnectivityManager or no active network both count as disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Replies with arg1 1 when connected and 0 when not; the web and UserID screens take what 0
     * and 1 respectively, while the logo screen uses its own constant. An unknown target sends
     * nothing.
     */
    private void checkNetwork(int target) {
        int connected = isNetworkConnected() ? 1 : 0;
        switch (target) {
            case NET_FOR_WEB:
                sendMessage(mHandlerApp.getWebActivityHandler(), 0, connected);
                break;
            case NET_FOR_USER_ID:
                sendMessage(mHandlerApp.getUserIDActivityHandler(), 1, connected);
                break;
            case NET_FOR_LOGO:
                sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_NET_STATUS, connected);
                break;
            default:
                break;
        }
    }

    private void checkPower() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Before Android M (API 23) there is no battery optimization, so the app is reported as
        // ignoring it: on API 22 the logo screen always gets 1.
        boolean ignoring = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName()));
        sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_POWER_STATUS, ignoring ? 1 : 0);
    }

    /**
     * Keeps the mobile GUID across reinstalls: a GUID found in the file replaces the new one,
     * otherwise the current GUID is written there.
     */
    private void readGUIDFile() {
        // The file sits at the root of shared external storage; any IOException, such as a denied
        // storage permission, is logged and leaves the read-from-file flag unset.
        File file = new File(Environment.getExternalStorageDirectory(), GUID_FILE_NAME);
        try {
            // trim drops a trailing newline; a missing file and a file holding only whitespace
            // both give "", so the current ID is written over it.
            String guid = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            if (!guid.isEmpty()) {
                // Both HandlerApp and BDCCommand must take the kept GUID, because BDCCommand was
                // built in onCreate with the new one.
                mHandlerApp.setDeviceID(guid);
                mBDCCommand.setMobileID(guid);
            } else {
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(mHandlerApp.getDeviceID());
                }
            }
            // Reached only when the read or the write succeeded.
            mHandlerApp.setReadFromFile(true);
        } catch (IOException e) {
            Log.d(DEBUG_TITLE, "GUID file: " + e);
        }
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9").
     */
    static boolean isNewerVersion(String serverVersion, String appVersion) {
        // Worked example: "1.10" against "1.9" splits into [1,10] and [1,9]; index 0 is equal,
        // index 1 gives 10 > 9, so true. A missing part counts as 0, so "2.0" against "2" is equal
        // and gives false.
        String[] server = serverVersion.trim().split("\\.");
        String[] app = appVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(server.length, app.length); i++) {
            int s = i < server.length ? parseVersionPart(server[i]) : 0;
            int a = i < app.length ? parseVersionPart(app[i]) : 0;
            if (s != a) {
                return s > a;
            }
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        // The regex cuts at the first non-digit: "3-beta" gives 3 and "rc1" gives "" and so 0. A
        // part with more digits than an int holds makes parseInt throw NumberFormatException,
        // which no caller here catches.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Runs on the main thread from the onAppVersion callback of message 35; an equal or older
     * server version, or a null versionName, sends nothing.
     */
    private void onAppVersion(String serverVersion) {
        try {
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (appVersion != null && isNewerVersion(serverVersion, appVersion)) {
                sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_VERSION_UPDATE, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(DEBUG_TITLE, "version: " + e);
        }
    }

    /**
     * Returns false for codes it does not own, so BDCServiceHandler tries the next group. Message
     * 35 only starts the request: it is not awaited, so no timeout reply exists for it.
     */
    private boolean handleStartUpMessage(Message msg) {
        switch (msg.what) {
            case MSG_NET_STATUS:
                checkNetwork(msg.arg1);
                return true;
            case MSG_POWER_STATUS:
                checkPower();
                return true;
            case MSG_READ_GUID_FILE:
                readGUIDFile();
                return true;
            case MSG_APP_VERSION:
                mBDCCommand.getAppVersion();
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- account, login and web session

    // BDCCommand's command types (its CommandType argument) that this service waits on
    static final int COMMAND_GET_REGISTRATION_STATUS = 0;
    static final int COMMAND_ACTIVATE_USER_ACCOUNT = 1;
    static final int COMMAND_VALIDATE_ACCOUNT = 2;
    static final int COMMAND_GET_CAPTCHA = 3;
    static final int COMMAND_LOGIN = 4;
    static final int COMMAND_GET_USER_PERMISSION = 17;
    static final int COMMAND_SAVE_AUTO_LOGIN_INFO = 24;
    static final int COMMAND_CHECK_ACCESS_TOKEN = 25;
    static final int COMMAND_GET_DEVICE_PERMISSION_FOR_USER = 22;
    static final int COMMAND_FORCE_USER_EXIT = 23;

    // BDCCommand's requests time out after 12 s; some failures fire no callback at all
    private static final long COMMAND_TIMEOUT_MILLIS = 15000;
    /**
     * A 503 from the portal is shown as server maintenance by every screen that handles errors.
     */
    private static final int HTTP_UNAVAILABLE = 503;

    // arg1 of the last message 20: 1 when the user is the "AD" user, not the saved one
    private boolean mIsADUser = false;
    // arg1 of the last 22 or 40: which screen waits for the answer
    private int mReplyTarget = 0;
    // the command (22 or 41) whose onLoginStatus is awaited
    private int mLoginCommand = COMMAND_LOGIN;
    // the timeout of each command that is awaited: it answers if the command fails silently
    private final SparseArray<Runnable> mAwaited = new SparseArray<>();

    /** Waits for a command: its failure answer runs if no result arrives in time. */
    private void await(int commandType, Runnable onFailure) {
        // Any earlier wait for the same command type is cancelled first, so a repeated request
        // replaces the older wait, and whichever result arrives first is taken as the answer to
        // the newest request.
        answer(commandType);
        // The timeout deletes its own entry before replying, so a result that arrives afterwards
        // finds no wait in answer() and is dropped.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                mAwaited.remove(commandType);
                onFailure.run();
            }
        };
        // Keyed by command type: at most one wait per type exists at any time.
        mAwaited.put(commandType, timeout);
        mBDCServiceHandler.postDelayed(timeout, COMMAND_TIMEOUT_MILLIS);
    }

    /** True once for an awaited command: its result may be answered now. */
    private boolean answer(int commandType) {
        // Consumes the wait: the first caller gets true and cancels the timeout, while any later
        // result, error or timeout gets false and must not reply, so each awaited request yields
        // exactly one answer. Results of commands that were never awaited, such as logout, also
        // get false.
        Runnable timeout = mAwaited.get(commandType);
        if (timeout == null) {
            return false;
        }
        mBDCServiceHandler.removeCallbacks(timeout);
        mAwaited.remove(commandType);
        return true;
    }

    private String currentUserID() {
        // mIsADUser comes from the last message 20 and keeps choosing between the two stored users
        // for every later account and registration request.
        return mIsADUser ? mHandlerApp.getADUserID() : mHandlerApp.getUserID();
    }

    /** The saved session of the main user goes with the requests that need a token. */
    private void useMainSession() {
        // Writes the main user's saved ID and token into the shared BDCCommand; they stay there
        // until another session or a login replaces them.
        mBDCCommand.setUserID(mHandlerApp.getCommandID());
        mBDCCommand.setAccessToken(mHandlerApp.getCommandToken());
    }

    private Handler registrationReplyHandler() {
        // Registration answers go to the user-login screen when HandlerApp marks that flow,
        // otherwise to the UserID screen.
        return mHandlerApp.getUserIDLogin() ? mHandlerApp.getUserLoginActivityHandler() : mHandlerApp.getUserIDActivityHandler();
    }

    private void replyRegistration(int type) {
        sendMessage(registrationReplyHandler(), mHandlerApp.getUserIDLogin()
                ? UserLoginActivity.MSG_REGISTER_STATUS : UserIDActivity.MSG_REGISTER_STATUS, type);
    }

    /**
     * The URL travels as msg.obj rather than in arg1. The first match wins: user-login screen when
     * flagged, else the login screen if open, else the register screen; failures send "".
     */
    private void replyVerifyURL(String url) {
        Handler handler;
        int what;
        if (mHandlerApp.getUserIDLogin()) {
            handler = mHandlerApp.getUserLoginActivityHandler();
            what = UserLoginActivity.MSG_UPDATE_VERIFY;
        } else if (mHandlerApp.getLoginActivityHandler() != null) {
            handler = mHandlerApp.getLoginActivityHandler();
            what = LoginActivity.MSG_UPDATE_VERIFY;
        } else {
            handler = mHandlerApp.getRegisterActivityHandler();
            what = RegisterActivity.MSG_UPDATE_VERIFY;
        }
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, url));
        }
    }

    /** Login result for the screen that asked (arg1 of 22: 0 LoginActivity, 1 UserLoginActivity). */
    private void replyLogin(int loginType, int userLoginType) {
        // mReplyTarget is arg1 of the last message 22, which picks between the login screen and
        // the user-login screen.
        if (mReplyTarget == 0) {
            sendMessage(mHandlerApp.getLoginActivityHandler(), LoginActivity.MSG_LOGIN_STATUS, loginType);
        } else {
            sendMessage(mHandlerApp.getUserLoginActivityHandler(), UserLoginActivity.MSG_LOGIN_STATUS, userLoginType);
        }
    }

    /** Activation mail sent (or not): arg1 of 40 says who waits, 0 UserLoginActivity, 1 the UserID screen. */
    private void replyActivationMail(boolean sent) {
        // mReplyTarget here is arg1 of the last message 40; success starts the activation screen,
        // failure reports an unknown registration status.
        if (mReplyTarget == 0) {
            sendMessage(mHandlerApp.getUserLoginActivityHandler(), sent ? UserLoginActivity.MSG_START_ACTIVITY
                    : UserLoginActivity.MSG_REGISTER_STATUS, sent ? UserLoginActivity.ACTIVITY_USERACTIVATE : UserLoginActivity.TYPE_UNKNOWN);
        } else {
            sendMessage(mHandlerApp.getUserIDActivityHandler(), sent ? UserIDActivity.MSG_START_ACTIVITY
                    : UserIDActivity.MSG_REGISTER_STATUS, sent ? UserIDActivity.ACTIVITY_USERACTIVATE : UserIDActivity.TYPE_UNKNOWN);
        }
    }

    /** Access-token state (1 valid, 0 invalid, -1 error, 2 unknown user, 3 not signed in) to the screen that asked. */
    private void replyToken(int state) {
        // The door-alarm flag is consumed here, so only one check goes to that screen. Worked
        // example for state 2: the door-alarm screen gets 0, the UserID screen gets 2 and the logo
        // screen gets 2; state 3 becomes 0 for the first two screens.
        if (mHandlerApp.getDoorAlarmCheckToken()) {
            mHandlerApp.setDoorAlarmCheckToken(false);
            sendMessage(mHandlerApp.getDoorAlarmActivityHandler(), DoorAlarmActivity.MSG_TOKEN_STATUS, state > 1 ? 0 : state);
        } else if (mHandlerApp.getUserIDActivityHandler() != null) {
            sendMessage(mHandlerApp.getUserIDActivityHandler(), UserIDActivity.MSG_TOKEN_STATUS, state == 3 ? 0 : state);
        } else {
            sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_TOKEN_STATUS, state);
        }
    }

    /** The portal page's token arrived (or not): the page, the login screen or the home screen goes on. */
    private void replyWebToken(boolean ok) {
        // Success goes to the web page when it is open; otherwise the user-login screen opens the
        // web activity, or else the logo screen does. On failure the logo screen gets
        // MSG_TOKEN_STATUS with -1.
        if (ok && mHandlerApp.getWebActivityHandler() != null) {
            sendMessage(mHandlerApp.getWebActivityHandler(), WebFragment.MSG_SWITCH_PAGE, 0);
        } else if (mHandlerApp.getUserLoginActivityHandler() != null) {
            sendMessage(mHandlerApp.getUserLoginActivityHandler(), ok ? UserLoginActivity.MSG_START_ACTIVITY
                    : UserLoginActivity.MSG_LOGIN_STATUS, ok ? UserLoginActivity.ACTIVITY_WEB : UserLoginActivity.TYPE_UNKNOWN);
        } else {
            sendMessage(mHandlerApp.getLogoActivityHandler(), ok ? LogoActivity.MSG_START_ACTIVITY
                    : LogoActivity.MSG_TOKEN_STATUS, ok ? LogoActivity.ACTIVITY_WEB : -1);
        }
    }

    /**
     * Each awaited request calls await before it asks BDCCommand, so the wait already exists when
     * the result is posted back to this Handler.
     */
    private boolean handleAccountMessage(Message msg) {
        switch (msg.what) {
            case 20:
                mIsADUser = msg.arg1 == 1;
                // The timeout answers TYPE_UNKNOWN, the same reply as an unexpected status.
                await(COMMAND_GET_REGISTRATION_STATUS, () -> replyRegistration(UserIDActivity.TYPE_UNKNOWN));
                mBDCCommand.checkRegistration(currentUserID());
                return true;
            case 21:
                await(COMMAND_GET_CAPTCHA, () -> replyVerifyURL(""));
                mBDCCommand.getCaptcha();
                return true;
            case 22:
                // A null msg.obj reaches userLogin as the text "null", since
                // String.valueOf(Object) maps null that way.
                mReplyTarget = msg.arg1;
                // Tells onLoginStatus to answer this login rather than a pending account
                // validation.
                mLoginCommand = COMMAND_LOGIN;
                await(COMMAND_LOGIN, () -> replyLogin(LoginActivity.TYPE_UNKNOWN, UserLoginActivity.TYPE_UNKNOWN));
                mBDCCommand.userLogin(currentUserID(), mIsADUser ? mHandlerApp.getADUserPassWord() : mHandlerApp.getUserPassWord(),
                        String.valueOf(msg.obj));
                return true;
            case 23:
                // Not awaited: the onLoginStatus(false) it leads to clears the saved session
                // whether or not any screen waits.
                mBDCCommand.userLogout(mHandlerApp.getUserID());
                return true;
            case 40:
                mReplyTarget = msg.arg1;
                await(COMMAND_ACTIVATE_USER_ACCOUNT, () -> replyActivationMail(false));
                // Sends the activation request with the current language; the mail address comes
                // back through onUserEmail.
                mBDCCommand.activeUser(currentUserID(), mHandlerApp.getmLanguage());
                return true;
            case 41: {
                // The Bundle carries PW_ID, the password stored for the current user and sent as
                // the hash, and ACTIVE_ID, the activation code; missing keys become "".
                Bundle data = msg.getData();
                String hash;
                if (mIsADUser) {
                    mHandlerApp.setADUserPassWord(data.getString("PW_ID", ""));
                    hash = mHandlerApp.getADUserPassWord();
                } else {
                    mHandlerApp.setUserPassWord(data.getString("PW_ID", ""));
                    hash = mHandlerApp.getUserPassWord();
                }
                // A successful validation ends in onLoginStatus, which must then answer the
                // COMMAND_VALIDATE_ACCOUNT wait.
                mLoginCommand = COMMAND_VALIDATE_ACCOUNT;
                await(COMMAND_VALIDATE_ACCOUNT, () -> sendMessage(mHandlerApp.getUserActivateActivityHandler(),
                        UserActivateActivity.MSG_VALIDATE_STATUS, UserActivateActivity.TYPE_UNKNOWN));
                mBDCCommand.validateAccount(currentUserID(), hash, data.getString("ACTIVE_ID", ""));
                return true;
            }
            case 44: {
                Bundle data = msg.getData();
                // The web token request uses the main user's session, not the AD user's.
                useMainSession();
                mBDCCommand.setLanguageCode(mHandlerApp.getmLanguage());
                await(COMMAND_SAVE_AUTO_LOGIN_INFO, () -> replyWebToken(false));
                // TASK_ID and INSTANCE_ID default to "-1" when the Bundle lacks them; the token
                // comes back through onWebToken.
                mBDCCommand.saveLoginInfo(data.getString("TASK_ID", "-1"), data.getString("INSTANCE_ID", "-1"));
                return true;
            }
            case 45:
                // With no saved token there is nothing to check: state 3 (not signed in) is
                // answered at once and no request is made.
                if (mHandlerApp.getCommandToken() == null || mHandlerApp.getCommandToken().isEmpty()) {
                    replyToken(3);
                    return true;
                }
                useMainSession();
                await(COMMAND_CHECK_ACCESS_TOKEN, () -> replyToken(-1));
                mBDCCommand.checkAccessToken();
                return true;
            default:
                return false;
        }
    }

    private void onUserRegistration(int status) {
        // Status 0..4 maps by offset onto the screens' codes; the one status equal to
        // TYPE_REGISTER is not answered yet but starts a permission lookup, so the screen still
        // gets one reply, from onUserPermission or the new timeout. Negative or larger statuses
        // answer TYPE_UNKNOWN.
        if (!answer(COMMAND_GET_REGISTRATION_STATUS)) {
            return;
        }
        // the portal's reg_status 0..4 are the screens' TYPE_NOT_REGISTER..TYPE_DISABLE_RESEND
        if (UserIDActivity.TYPE_NOT_REGISTER + status == UserIDActivity.TYPE_REGISTER) {
            // a registered user's permissions decide between REGISTER and NONE_PERMISSION
            await(COMMAND_GET_USER_PERMISSION, () -> replyRegistration(UserIDActivity.TYPE_UNKNOWN));
            mBDCCommand.getUserPermission(currentUserID());
        } else if (status >= 0 && status <= 4) {
            replyRegistration(UserIDActivity.TYPE_NOT_REGISTER + status);
        } else {
            replyRegistration(UserIDActivity.TYPE_UNKNOWN);
        }
    }

    private void onUserPermission(List<Integer> permissions) {
        // Case control is stored for whichever user the flow is for; permission 1 alone decides
        // REGISTER versus NONE_PERMISSION.
        if (!answer(COMMAND_GET_USER_PERMISSION)) {
            return;
        }
        // permission 1: may add devices; 2: may create cases
        if (mIsADUser) {
            mHandlerApp.setADCaseControl(permissions.contains(2));
        } else {
            mHandlerApp.setCaseControl(permissions.contains(2));
        }
        replyRegistration(permissions.contains(1) ? UserIDActivity.TYPE_REGISTER : UserIDActivity.TYPE_NONE_PERMISSION);
    }

    private void onVerifyURL(String url) {
        // A null URL is passed on as "".
        if (answer(COMMAND_GET_CAPTCHA)) {
            replyVerifyURL(url == null ? "" : url);
        }
    }

    private void onLoginStatus(boolean loginStatus, String token, String uid) {
        // The logout path runs even when no wait exists, clearing the login flag, the web token
        // and the saved command token.
        if (!loginStatus) {
            // logout (23)
            mHandlerApp.setLoginStatus(false);
            mHandlerApp.setURLToken("");
            mHandlerApp.saveCommandToken("");
            return;
        }
        // mLoginCommand names the awaited command: 22 sets COMMAND_LOGIN and 41 sets
        // COMMAND_VALIDATE_ACCOUNT, so a late login result is dropped once its wait has ended.
        if (!answer(mLoginCommand)) {
            return;
        }
        if (mIsADUser) {
            mHandlerApp.saveADCommandID(uid);
            mHandlerApp.saveADCommandToken(token);
        }
        // An account activated from the sign-in screens (40 with arg1 0) becomes the phone's user
        if (mIsADUser && mLoginCommand == COMMAND_VALIDATE_ACCOUNT && mReplyTarget == 0) {
            mHandlerApp.setUserID(mHandlerApp.getADUserID());
            mHandlerApp.copyPWFromAD();
        }
        // The main session and login time are saved for the main user, or for an AD user who is
        // also the main user; otherwise only the AD session changes.
        if (!mIsADUser || mHandlerApp.getADUserID().equals(mHandlerApp.getUserID())) {
            mHandlerApp.saveCommandID(uid);
            mHandlerApp.saveCommandToken(token);
            mHandlerApp.setLoginStatus(true);
            mHandlerApp.setLoginTime(System.currentTimeMillis());
        }
        // Whichever branch ran, the next requests go out with the newly received session.
        mBDCCommand.setUserID(uid);
        mBDCCommand.setAccessToken(token);
        if (mLoginCommand == COMMAND_LOGIN) {
            replyLogin(LoginActivity.TYPE_LOGIN, UserLoginActivity.TYPE_LOGIN);
        } else {
            // only LOGIN goes back to the door-alarm screen; ACTIVE goes on to the job's screen
            sendMessage(mHandlerApp.getUserActivateActivityHandler(), UserActivateActivity.MSG_VALIDATE_STATUS,
                    mHandlerApp.getDooralarmUserlogin() ? UserActivateActivity.TYPE_LOGIN : UserActivateActivity.TYPE_ACTIVE);
        }
    }

    /**
     * The e-mail is stored only when the activation was still awaited, then the screen goes on to
     * activation.
     */
    private void onUserEmail(String email) {
        if (answer(COMMAND_ACTIVATE_USER_ACCOUNT)) {
            mHandlerApp.setUserEmail(email);
            replyActivationMail(true);
        }
    }

    private void onWebToken(String token) {
        // The web token is stored only for a live wait; a token after the timeout is dropped.
        if (answer(COMMAND_SAVE_AUTO_LOGIN_INFO)) {
            mHandlerApp.setURLToken(token);
            replyWebToken(true);
        }
    }

    private void onCheckToken(int valid) {
        // Any value other than 1 is reported as invalid (0).
        if (answer(COMMAND_CHECK_ACCESS_TOKEN)) {
            replyToken(valid == 1 ? 1 : 0);
        }
    }

    /** A failed account command: the error code picks the answer the waiting screen shows. */
    private void onAccountCommandError(int commandType, int errorCode) {
        // onCommandResult sends every numeric result of these commands here, so whichever of this,
        // the success callback or the timeout arrives first answers the screen.
        if (!answer(commandType)) {
            return;
        }
        boolean maintenance = errorCode == HTTP_UNAVAILABLE;
        switch (commandType) {
            case COMMAND_GET_REGISTRATION_STATUS:
            case COMMAND_GET_USER_PERMISSION:
                replyRegistration(maintenance ? UserIDActivity.TYPE_SERVER_MAINTENACE : UserIDActivity.TYPE_UNKNOWN);
                break;
            case COMMAND_GET_CAPTCHA:
                replyVerifyURL("");
                break;
            case COMMAND_LOGIN:
                // 400 password format, 403 wrong password, 404 no such user or captcha token
                if (errorCode == 400 || errorCode == 403) {
                    replyLogin(LoginActivity.TYPE_PASSWORD_FAIL, UserLoginActivity.TYPE_PASSWORD_FAIL);
                } else if (errorCode == 404) {
                    replyLogin(LoginActivity.TYPE_VERIFY_FAIL, UserLoginActivity.TYPE_VERIFY_FAIL);
                } else {
                    replyLogin(maintenance ? LoginActivity.TYPE_SERVER_MAINTENACE : LoginActivity.TYPE_UNKNOWN, UserLoginActivity.TYPE_UNKNOWN);
                }
                break;
            case COMMAND_ACTIVATE_USER_ACCOUNT:
                replyActivationMail(false);
                break;
            case COMMAND_VALIDATE_ACCOUNT:
                // Validation maps 403 to activation failure, 400 to password failure, 503 to
                // maintenance and any other code to unknown.
                sendMessage(mHandlerApp.getUserActivateActivityHandler(), UserActivateActivity.MSG_VALIDATE_STATUS,
                        errorCode == 403 ? UserActivateActivity.TYPE_ACTIVE_FAIL : errorCode == 400 ? UserActivateActivity.TYPE_PASSWORD_FAIL
                                : maintenance ? UserActivateActivity.TYPE_SERVER_MAINTENACE : UserActivateActivity.TYPE_UNKNOWN);
                break;
            case COMMAND_SAVE_AUTO_LOGIN_INFO:
                replyWebToken(false);
                break;
            case COMMAND_CHECK_ACCESS_TOKEN:
                // 404 becomes state 2 (unknown user), which replyToken passes on or folds to 0
                // depending on the screen.
                replyToken(errorCode == 404 ? 2 : -1);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- registration and case

    // BDCCommand's command types of the registration lists and requests
    static final int COMMAND_GET_BUSINESS_LIST = 9;
    static final int COMMAND_GET_SUB_BUSINESS_LIST = 10;
    static final int COMMAND_GET_CASE_LIST = 11;
    static final int COMMAND_ADD_DEVICE_LIST = 18;
    static final int COMMAND_CREATE_USER = 19;
    static final int COMMAND_CREATE_CASE = 20;

    // BDCCommand's result codes: 777 created or added, 666 an empty page, 6x8 the portal's refusals
    private static final int RESULT_OK = 777;
    private static final int RESULT_EMPTY_PAGE = 666;
    private static final int RESULT_CASE_EXISTS = 628;
    private static final int RESULT_WRONG_CAPTCHA = 638;
    private static final int RESULT_BUSINESS_EXISTS = 648;
    private static final int RESULT_USER_EXISTS = 658;
    /**
     * A 401 from the portal appears as an access failure on the group screen, for both lists and
     * device requests.
     */
    private static final int HTTP_UNAUTHORIZED = 401;

    // entries asked for per page of the business, sub-unit and case lists
    static final int LIST_PAGE_SIZE = 10;
    // LONGITUDE of 28 and 29 when the user left GPS off
    private static final String GPS_DISABLE = "GPS_DISABLE";

    // the entries of each list received so far, by command type
    private final SparseArray<List<BusinessUnit>> mListPages = new SparseArray<>();
    // the business (arg1 of 25) and sub-unit (arg1 of 26) whose lists were asked for last
    private int mBusinessIndex = 0;
    private int mSubUnitIndex = 0;
    // the phone's location when a screen last found GPS on ("" without a fix)
    private String mLongitude = "";
    private String mLatitude = "";

    /** The session the registration flow signed in: the "AD" user's, or the main user's. */
    private void useRegistrationSession() {
        // Registration requests by the AD user carry the AD session; otherwise the main session is
        // used.
        if (mIsADUser) {
            mBDCCommand.setUserID(mHandlerApp.getADCommandID());
            mBDCCommand.setAccessToken(mHandlerApp.getADCommandToken());
        } else {
            useMainSession();
        }
    }

    /**
     * Walks HandlerApp's business tree through the business index from the last message 25, so
     * that business's sub-unit list must already have been loaded.
     */
    private BusinessUnit subUnit(int index) {
        return mHandlerApp.getBusinessList().get(mBusinessIndex).getSubCase().get(index);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** GPS on: the phone's last known fix is kept for create user and create case. */
    private boolean readLocation() {
        // Only last known locations are read; no new update is requested, so the value may be old.
        // The GPS provider is tried first, then the network provider.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Location fix = null;
        if (gps && hasLocationPermission()) {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        // Without permission or any stored location both become "", but the result still reports
        // whether the GPS provider is enabled.
        mLongitude = fix == null ? "" : String.valueOf(fix.getLongitude());
        mLatitude = fix == null ? "" : String.valueOf(fix.getLatitude());
        return gps;
    }

    /**
     * 30: location permission for the registration screen that asks (granted: the screen goes on to
     * its GPS stage, TYPE_GPS); false if none of them is open.
     */
    private boolean replyLocationPermission() {
        // Returning false leaves message 30 unhandled here, so BDCServiceHandler offers it to the
        // device set-up group.
        boolean granted = hasLocationPermission();
        if (mHandlerApp.getSelectGroupActivityHandler() != null) {
            sendMessage(mHandlerApp.getSelectGroupActivityHandler(), SelectGroupActivity.MSG_PERMISSION_STATUS,
                    granted ? SelectGroupActivity.TYPE_GPS : SelectGroupActivity.TYPE_NONE_PERMISSION);
        } else if (mHandlerApp.getRegisterActivityHandler() != null) {
            sendMessage(mHandlerApp.getRegisterActivityHandler(), RegisterActivity.MSG_PERMISSION_STATUS,
                    granted ? RegisterActivity.TYPE_GPS : RegisterActivity.TYPE_NONE_PERMISSION);
        } else {
            return false;
        }
        return true;
    }

    /** 31 with arg1 0: the GPS state for the registration screen that asks. */
    private void replyGPS() {
        // Reads the location first, so a later create user or create case (28, 29) sends the
        // coordinates read now.
        boolean gps = readLocation();
        if (mHandlerApp.getSelectGroupActivityHandler() != null) {
            sendMessage(mHandlerApp.getSelectGroupActivityHandler(), SelectGroupActivity.MSG_GPS_STATUS,
                    gps ? SelectGroupActivity.TYPE_GPS : SelectGroupActivity.TYPE_GPS_DISABLE);
        } else {
            // When the group screen is not open the register screen gets the reply; sendMessage
            // drops it if that screen is closed too.
            sendMessage(mHandlerApp.getRegisterActivityHandler(), RegisterActivity.MSG_GPS_STATUS,
                    gps ? RegisterActivity.TYPE_GPS : RegisterActivity.TYPE_GPS_DISABLE);
        }
    }

    private void replyList(int commandType, int type) {
        // Business and sub-unit lists have their own codes; any other command type is treated as
        // the case list.
        int what = commandType == COMMAND_GET_BUSINESS_LIST ? SelectGroupActivity.MSG_UPDATE_BUSINESS
                : commandType == COMMAND_GET_SUB_BUSINESS_LIST ? SelectGroupActivity.MSG_UPDATE_SUBUNIT : SelectGroupActivity.MSG_UPDATE_CASE;
        sendMessage(mHandlerApp.getSelectGroupActivityHandler(), what, type);
    }

    private void replyDevices(int type) {
        sendMessage(mHandlerApp.getSelectGroupActivityHandler(), SelectGroupActivity.MSG_DEVICE_STATUS, type);
    }

    private void replyRegister(int type) {
        sendMessage(mHandlerApp.getRegisterActivityHandler(), RegisterActivity.MSG_REGISTER_STATUS, type);
    }

    /** The devices that are registered elsewhere already, as R_NAME_LIST. */
    private static void sendNameList(Handler handler, int what, int type, ArrayList<String> names) {
        // The reply carries the type in arg1 and the names in the Bundle under R_NAME_LIST.
        if (handler != null) {
            Message reply = handler.obtainMessage(what, type, 0);
            Bundle data = new Bundle();
            data.putStringArrayList("R_NAME_LIST", names);
            reply.setData(data);
            handler.sendMessage(reply);
        }
    }

    /** One page of a list, from start: the business list, or the sub-units or cases of the remembered ones. */
    private void requestPage(int commandType, int start) {
        // The session is set again for every page, and each page has its own 15 s wait, whose
        // expiry reports TYPE_UNKNOWN for that list.
        useRegistrationSession();
        await(commandType, () -> replyList(commandType, SelectGroupActivity.TYPE_UNKNOWN));
        if (commandType == COMMAND_GET_BUSINESS_LIST) {
            mBDCCommand.getBusinessList(start, LIST_PAGE_SIZE);
        } else if (commandType == COMMAND_GET_SUB_BUSINESS_LIST) {
            // The business comes from the last message 25 and the sub-unit from the last message
            // 26.
            mBDCCommand.getSubBusinessList(mHandlerApp.getBusinessList().get(mBusinessIndex).getID(), start, LIST_PAGE_SIZE);
        } else {
            mBDCCommand.getCaseList(subUnit(mSubUnitIndex).getID(), start, LIST_PAGE_SIZE);
        }
    }

    private void requestList(int commandType) {
        // Starts the list afresh, so pages collected by an earlier request of the same list are
        // dropped.
        mListPages.put(commandType, new ArrayList<>());
        requestPage(commandType, 0);
    }

    private void onListPage(int commandType, List<BusinessUnit> page, boolean isLast) {
        if (!answer(commandType)) {
            return;
        }
        // The next page starts at the count received so far. Worked example with page size 10:
        // after a full first page the list holds 10, so the next request starts at 10; a last page
        // of 7 ends the list with 17 entries.
        List<BusinessUnit> list = mListPages.get(commandType);
        list.addAll(page);
        if (isLast) {
            onListEnd(commandType);
        } else {
            requestPage(commandType, list.size());
        }
    }

    /** The whole list arrived: it goes into HandlerApp's business tree, where SelectGroupActivity reads it. */
    private void onListEnd(int commandType) {
        // The assembled list replaces the stored one in the tree; an empty list answers
        // TYPE_DATA_ZERO, otherwise TYPE_GET.
        List<BusinessUnit> list = mListPages.get(commandType);
        if (commandType == COMMAND_GET_BUSINESS_LIST) {
            mHandlerApp.setBusinessList(list);
        } else if (commandType == COMMAND_GET_SUB_BUSINESS_LIST) {
            mHandlerApp.getBusinessList().get(mBusinessIndex).setSubCase(list);
        } else {
            subUnit(mSubUnitIndex).setSubCase(list);
        }
        replyList(commandType, list.isEmpty() ? SelectGroupActivity.TYPE_DATA_ZERO : SelectGroupActivity.TYPE_GET);
    }

    /** The selected devices (RegisterDeviceListActivity) go to a case. */
    private void addDevices(int caseID) {
        // The device IDs and names come from HandlerApp's lists, and the DSC code is refreshed
        // before the request.
        useRegistrationSession();
        mBDCCommand.setDscCode(mHandlerApp.getDscCode());
        await(COMMAND_ADD_DEVICE_LIST, () -> replyDevices(SelectGroupActivity.TYPE_UNKNOWN));
        mBDCCommand.addDeviceList(caseID, mHandlerApp.getmIDList(), mHandlerApp.getmNameList());
    }

    private void onNewCaseID(int caseID) {
        // Step two of message 29: the create-case wait ends and the add-devices wait begins, so
        // the group screen still gets one reply for both requests.
        if (answer(COMMAND_CREATE_CASE)) {
            addDevices(caseID);
        }
    }

    private void onRegisterNameList(int commandType, ArrayList<String> names) {
        // A name list answers only the command it belongs to and only while that command is
        // awaited; other types are ignored.
        if (commandType == COMMAND_CREATE_USER && answer(COMMAND_CREATE_USER)) {
            sendNameList(mHandlerApp.getRegisterActivityHandler(), RegisterActivity.MSG_REGISTER_STATUS,
                    RegisterActivity.TYPE_NOT_NEW_DEVICE, names);
        } else if (commandType == COMMAND_ADD_DEVICE_LIST && answer(COMMAND_ADD_DEVICE_LIST)) {
            sendNameList(mHandlerApp.getSelectGroupActivityHandler(), SelectGroupActivity.MSG_DEVICE_STATUS,
                    SelectGroupActivity.TYPE_NOT_NEW_DEVICE, names);
        }
    }

    /** The screens mark a phone whose GPS the user left off: its create requests go without a location. */
    private static boolean isLocated(Bundle data) {
        // A missing LONGITUDE key gives null, which counts as located.
        return !GPS_DISABLE.equals(data.getString("LONGITUDE"));
    }

    private boolean handleRegistrationMessage(Message msg) {
        Bundle data;
        switch (msg.what) {
            case 24:
                // Messages 24, 25 and 26 each load a whole list, page by page; 25 and 26 first
                // remember the chosen business or sub-unit.
                requestList(COMMAND_GET_BUSINESS_LIST);
                return true;
            case 25:
                mBusinessIndex = msg.arg1;
                requestList(COMMAND_GET_SUB_BUSINESS_LIST);
                return true;
            case 26:
                mSubUnitIndex = msg.arg1;
                requestList(COMMAND_GET_CASE_LIST);
                return true;
            case 27:
                // Message 27 adds the devices to case arg1 of the remembered sub-unit.
                addDevices(subUnit(mSubUnitIndex).getSubCase().get(msg.arg1).getID());
                return true;
            case 28:
                // a new account with its business and case; the captcha token is the one of the last 21
                data = msg.getData();
                // No session is set: the request itself carries the AD user's ID and password.
                mBDCCommand.setDscCode(mHandlerApp.getDscCode());
                await(COMMAND_CREATE_USER, () -> replyRegister(RegisterActivity.TYPE_UNKNOWN));
                mBDCCommand.createUser(mHandlerApp.getADUserID(), data.getString("EMAIL", ""), data.getString("VERIFY", ""),
                        mHandlerApp.getADUserPassWord(), data.getString("BUSINESS", ""), data.getString("CASE", ""),
                        isLocated(data) ? mLongitude : "", isLocated(data) ? mLatitude : "", data.getString("COUNTRY_ID", ""),
                        data.getString("PHONE", ""), data.getString("ADDRESS", ""), mHandlerApp.getmIDList(), mHandlerApp.getmNameList());
                return true;
            case 29:
                // a new case under sub-unit arg1 of the remembered business; the devices follow in onNewCaseID
                data = msg.getData();
                useRegistrationSession();
                await(COMMAND_CREATE_CASE, () -> replyDevices(SelectGroupActivity.TYPE_UNKNOWN));
                mBDCCommand.createCase(subUnit(msg.arg1).getID(), data.getString("CASE", ""), isLocated(data) ? mLongitude : "",
                        isLocated(data) ? mLatitude : "", data.getString("COUNTRY_ID", ""), data.getString("PHONE", ""),
                        data.getString("ADDRESS", ""));
                return true;
            case 30:
                // Handled only when a registration screen is open.
                return replyLocationPermission();
            case 31:
                // arg1 0: a registration screen; 2 and 3 come from the device set-up screens
                if (msg.arg1 != 0) {
                    return false;
                }
                replyGPS();
                return true;
            case 47:
                // Message 47 only refreshes the DSC code held by BDCCommand.
                mBDCCommand.setDscCode(mHandlerApp.getDscCode());
                return true;
            default:
                return false;
        }
    }

    /**
     * Worked example: 638 maps to a wrong captcha and 777 to success; any unlisted code, such as
     * 500 or 555, maps to TYPE_UNKNOWN.
     */
    private static int registerType(int code) {
        switch (code) {
            case RESULT_OK:
                return RegisterActivity.TYPE_REGISTER_OK;
            case RESULT_WRONG_CAPTCHA:
                return RegisterActivity.TYPE_WRONG_VERIFY;
            case RESULT_BUSINESS_EXISTS:
                return RegisterActivity.TYPE_BUSINESS_EXIST;
            case RESULT_USER_EXISTS:
                return RegisterActivity.TYPE_USER_EXIST;
            case HTTP_UNAVAILABLE:
                return RegisterActivity.TYPE_SERVER_MAINTENACE;
            default:
                return RegisterActivity.TYPE_UNKNOWN;
        }
    }

    /**
     * Maps create-case and add-devices results; 628, 401 and 503 have their own types and any
     * other code is TYPE_UNKNOWN.
     */
    private static int deviceType(int code) {
        switch (code) {
            case RESULT_OK:
                return SelectGroupActivity.TYPE_ADD_DEVICE_OK;
            case RESULT_CASE_EXISTS:
                return SelectGroupActivity.TYPE_CASE_EXIST;
            case HTTP_UNAUTHORIZED:
                return SelectGroupActivity.TYPE_ACCESS_FAIL;
            case HTTP_UNAVAILABLE:
                return SelectGroupActivity.TYPE_SERVER_MAINTENACE;
            default:
                return SelectGroupActivity.TYPE_UNKNOWN;
        }
    }

    /** A registration command's numeric result (777 success, 666 empty page, 555, 6x8, 401, 500 ...). */
    private void onRegistrationCommandResult(int commandType, int code) {
        // For the lists, 666 ends the list with what has arrived: 10 entries and then 666 give a
        // list of 10 and TYPE_GET, while 666 on the first page gives an empty list and
        // TYPE_DATA_ZERO. Any other code stops the list with an error type.
        switch (commandType) {
            case COMMAND_GET_BUSINESS_LIST:
            case COMMAND_GET_SUB_BUSINESS_LIST:
            case COMMAND_GET_CASE_LIST:
                if (!answer(commandType)) {
                    return;
                }
                if (code == RESULT_EMPTY_PAGE) {
                    // an empty page ends the list; on the first page the list is empty
                    onListEnd(commandType);
                } else {
                    replyList(commandType, code == HTTP_UNAUTHORIZED ? SelectGroupActivity.TYPE_ACCESS_FAIL
                            : code == HTTP_UNAVAILABLE ? SelectGroupActivity.TYPE_SERVER_MAINTENACE : SelectGroupActivity.TYPE_UNKNOWN);
                }
                break;
            case COMMAND_CREATE_USER:
                // A create-user result is mapped to the register screen only while that request is
                // awaited.
                if (answer(commandType)) {
                    replyRegister(registerType(code));
                }
                break;
            case COMMAND_CREATE_CASE:
            case COMMAND_ADD_DEVICE_LIST:
                // A numeric result for create case or add devices answers the group screen and
                // ends that wait.
                if (answer(commandType)) {
                    replyDevices(deviceType(code));
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- door control

    private static final int DOOR_PORT = 4999;
    // how long the controllers may take to answer a poll
    private static final int DISCOVERY_MILLIS = 2000;
    /**
     * Both door timers step once per second.
     */
    private static final long TICK_MILLIS = 1000;
    // how often the door-alarm screen asks the controller for the door state
    private static final long DOOR_STATE_POLL_MILLIS = 10000;

    /**
     * One shared instance, so removeCallbacks can cancel the tick that is pending; tickDoorTimer
     * posts it again.
     */
    private final Runnable mDoorTimerTick = new Runnable() {
        @Override
        public void run() {
            tickDoorTimer();
        }
    };

    /**
     * Reposts itself every 10 s until message 51 removes it; each run asks the door-alarm screen
     * to fetch the door state.
     */
    private final Runnable mDoorStatePoll = new Runnable() {
        @Override
        public void run() {
            sendMessage(mHandlerApp.getDoorAlarmActivityHandler(), DoorAlarmActivity.MSG_START_GET_DOOR_STATE, 0);
            mBDCServiceHandler.postDelayed(this, DOOR_STATE_POLL_MILLIS);
        }
    };

    /** Polls the door controllers on the LAN (UDP port 4999) and lists those that answer. */
    private void findControllers() {
        // The list is cleared on the main thread before the worker thread starts, and every report
        // is posted back to the main thread, so the list is only changed there.
        mHandlerApp.clearControlDeviceInfoList();
        new Thread(() -> {
            // The socket is created unbound so that address reuse is set before it binds to the
            // controllers' port.
            try (DatagramSocket socket = new DatagramSocket(null)) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(DOOR_PORT));
                byte[] poll = new JSONObject().put(HandlerApp.JSON_CMD, HandlerApp.BC_POLL_DEVICE_INFO)
                        .put(HandlerApp.JSON_PARAM, new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
                // The target address can be overridden by the system property
                // bdc.broadcast.address; it defaults to the limited broadcast address.
                socket.send(new DatagramPacket(poll, poll.length,
                        InetAddress.getByName(System.getProperty("bdc.broadcast.address", "255.255.255.255")), DOOR_PORT));
                long end = System.currentTimeMillis() + DISCOVERY_MILLIS;
                byte[] buffer = new byte[4096];
                // The remaining time is computed from one end point, so all replies together are
                // collected within 2 s: a reply at 1.5 s leaves 500 ms for the next receive.
                for (long left = DISCOVERY_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    // left is always above 0 inside the loop, so the socket never gets timeout 0,
                    // which would mean waiting forever.
                    socket.setSoTimeout((int) left);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    // A reply that is not JSON throws JSONException, which ends discovery early
                    // through the catch below.
                    JSONObject report = new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
                    // Only device-info reports are kept; a packet with any other command is
                    // skipped.
                    if (HandlerApp.BC_REPORT_DEVICE_INFO.equals(report.optString(HandlerApp.JSON_CMD))) {
                        String ip = reply.getAddress().getHostAddress();
                        int port = reply.getPort();
                        JSONObject param = report.getJSONObject(HandlerApp.JSON_PARAM);
                        mBDCServiceHandler.post(() -> addController(param, ip, port));
                    }
                }
            } catch (IOException | JSONException e) {
                Log.d(DEBUG_TITLE, "door discovery: " + e);
            }
            // Posted whether discovery ended by timeout or by an exception, so the door list
            // screen always learns the search is over.
            mBDCServiceHandler.post(() -> sendMessage(mHandlerApp.getDoorListActivityHandler(), DoorListActivity.MSG_SHOW_MODULE_TIMEOUT, 0));
        }).start();
    }

    private void addController(JSONObject param, String ip, int port) {
        String guid = param.optString(HandlerApp.JSON_DEVICE_ID);
        // Controllers are deduplicated by GUID, so a controller that answers twice is listed once.
        if (mHandlerApp.getControlIDList().contains(guid)) {
            return;
        }
        ControlDeviceInfo info = new ControlDeviceInfo();
        info.setGUID(guid);
        info.setAPName(param.optString(HandlerApp.JSON_SSID));
        info.setName(param.optString(HandlerApp.JSON_DEVICE_NAME));
        // a controller that reports no time gets 0: it counts up
        info.setInDoorMaxTime(param.optString(HandlerApp.JSON_INDOOR_MAX_TIME, "0").isEmpty() ? "0"
                : param.optString(HandlerApp.JSON_INDOOR_MAX_TIME, "0"));
        info.setIP(ip);
        info.setPort(port);
        info.setRssi(param.optString(HandlerApp.JSON_RSSI));
        // Bit 0 of the reported capability marks a controller that can be controlled.
        if ((param.optInt(HandlerApp.JSON_CAPABILITY) & 1) == 1) {
            info.setControl();
        }
        mHandlerApp.getControlIDList().add(guid);
        mHandlerApp.addControlDeviceInfo(info);
        sendMessage(mHandlerApp.getDoorListActivityHandler(), DoorListActivity.MSG_SHOW_MODULE_LIST, 0);
    }

    /**
     * Starts the in-door timer of the chosen controller: a countdown from its indoor_max_time
     * (minutes), or a count-up when that is 0.
     */
    private void startDoorTimer() {
        // Worked example: an in-door maximum of 5 minutes starts a countdown at 300 seconds; a
        // maximum of 0 starts a count-up from 0.
        int maxMinutes = mHandlerApp.getControlInDoorMaxTimeFromIndex(mHandlerApp.getControlIndex());
        mHandlerApp.setStartTime(System.currentTimeMillis());
        if (maxMinutes != 0) {
            mHandlerApp.setCountdownTimer(maxMinutes * 60L);
            mHandlerApp.setmTimerStart(true);
        } else {
            mHandlerApp.setUpTimer(0);
            mHandlerApp.setisUpTimerRunning(true);
        }
        // Removing any pending tick first keeps a repeated start from running two ticks per
        // second.
        mBDCServiceHandler.removeCallbacks(mDoorTimerTick);
        mBDCServiceHandler.postDelayed(mDoorTimerTick, TICK_MILLIS);
    }

    /** One second inside: the countdown reaches the timeout (enter type 12), or the count-up goes on. */
    private void tickDoorTimer() {
        long seconds;
        // The countdown is checked first, so if both modes are flagged only the countdown steps.
        if (mHandlerApp.getmTimerStart()) {
            // Worked example: 300 steps down to 0 in 300 ticks; at 0 the countdown stops and the
            // enter type becomes timeout. The value cannot go below 0.
            seconds = Math.max(0, mHandlerApp.getCountdownTimer() - 1);
            mHandlerApp.setCountdownTimer(seconds);
            if (seconds == 0) {
                mHandlerApp.setmTimerStart(false);
                mHandlerApp.setEnterType(DoorAlarmActivity.TYPE_TIMEOUT);
            }
        } else if (mHandlerApp.getisUpTimerRunning()) {
            seconds = mHandlerApp.getUpTimer() + 1;
            mHandlerApp.setUpTimer(seconds);
        } else {
            return;
        }
        sendMessage(mHandlerApp.getDoorAlarmActivityHandler(), DoorAlarmActivity.MSG_UPDATE_TIMER, (int) seconds);
        // The tick is posted again only while a mode runs, so a countdown that reached 0 stops
        // ticking on its own.
        if (mHandlerApp.getmTimerStart() || mHandlerApp.getisUpTimerRunning()) {
            mBDCServiceHandler.postDelayed(mDoorTimerTick, TICK_MILLIS);
        }
    }

    private void stopDoorTimer() {
        // The timer values are kept: 52 only stops, and 48 or 53 later resume the count-up or
        // countdown from those values, while 39 also sets them to zero.
        mBDCServiceHandler.removeCallbacks(mDoorTimerTick);
        mHandlerApp.setmTimerStart(false);
        mHandlerApp.setisUpTimerRunning(false);
    }

    private void replyDevicePermission() {
        // Used on success, failure and timeout of message 42 alike; the logo screen opens the door
        // list unless HandlerApp reports a duplicate status.
        if (!mHandlerApp.getDuplicateStatus()) {
            sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_START_ACTIVITY, LogoActivity.ACTIVITY_DOOR_LIST);
        }
    }

    private boolean handleDoorMessage(Message msg) {
        switch (msg.what) {
            case 36:
                findControllers();
                return true;
            case 38:
                // Message 38 marks the user as not entered yet and starts the timer of the
                // selected controller.
                mHandlerApp.setEnterType(DoorAlarmActivity.TYPE_NOT_ENTER);
                startDoorTimer();
                return true;
            case 39:
                stopDoorTimer();
                mHandlerApp.setCountdownTimer(0);
                mHandlerApp.setUpTimer(0);
                return true;
            case 42:
                useMainSession();
                await(COMMAND_GET_DEVICE_PERMISSION_FOR_USER, this::replyDevicePermission);
                mBDCCommand.getUserDevicePermissionForUser();
                return true;
            case 43:
                useMainSession();
                // The timeout reports 404, the same failed exit a non-200 result gives.
                await(COMMAND_FORCE_USER_EXIT, () -> sendMessage(mHandlerApp.getDoorAlarmActivityHandler(),
                        DoorAlarmActivity.MSG_USER_EXIT, HttpURLConnection.HTTP_NOT_FOUND));
                // The exit is requested for the GUID of the controller chosen on the door list.
                mBDCCommand.forceUserExit(mHandlerApp.getControlGUIDFromIndex(mHandlerApp.getControlIndex()));
                return true;
            case 48:
                // Messages 48 and 53 resume the count-up or the countdown without resetting its
                // value.
                mHandlerApp.setisUpTimerRunning(true);
                mBDCServiceHandler.removeCallbacks(mDoorTimerTick);
                mBDCServiceHandler.postDelayed(mDoorTimerTick, TICK_MILLIS);
                return true;
            case 53:
                mHandlerApp.setmTimerStart(true);
                mBDCServiceHandler.removeCallbacks(mDoorTimerTick);
                mBDCServiceHandler.postDelayed(mDoorTimerTick, TICK_MILLIS);
                return true;
            case 49:
                // Messages 49 and 51 start and stop the 10-second door-state poll; starting
                // removes any pending poll first.
                mBDCServiceHandler.removeCallbacks(mDoorStatePoll);
                mBDCServiceHandler.postDelayed(mDoorStatePoll, DOOR_STATE_POLL_MILLIS);
                return true;
            case 51:
                mBDCServiceHandler.removeCallbacks(mDoorStatePoll);
                return true;
            case 52:
                stopDoorTimer();
                return true;
            case 32:
                // arg1 2: the in-door time runs out soon, 3: it ran out (0 and 1 are pushes)
                if (msg.arg1 != 2 && msg.arg1 != 3) {
                    return false;
                }
                // The door notification has no task ("-1") and is flagged as the door alarm's, so
                // it is not tracked among push notifications.
                postNotification(msg.getData().getString("MESSAGE"), "-1", "-1", true);
                return true;
            default:
                return false;
        }
    }

    private void onGetControlDeviceUnit(ArrayList<String> devices) {
        // The list is stored only when the request is still awaited.
        if (answer(COMMAND_GET_DEVICE_PERMISSION_FOR_USER)) {
            mHandlerApp.setmUserdevicelist(devices);
            replyDevicePermission();
        }
    }

    /** A door command's numeric result (200 "Successfully", 401, 404, 500 ...); a failed exit reaches the alarm screen as 404, its retry. */
    private void onDoorCommandResult(int commandType, int code) {
        // A 200 is passed on unchanged and any other code becomes 404. For the device permission,
        // only a non-200 code ends the wait, since a 200 is followed by the device list in
        // onGetControlDeviceUnit.
        if (commandType == COMMAND_FORCE_USER_EXIT && answer(COMMAND_FORCE_USER_EXIT)) {
            sendMessage(mHandlerApp.getDoorAlarmActivityHandler(), DoorAlarmActivity.MSG_USER_EXIT,
                    code == HttpURLConnection.HTTP_OK ? code : HttpURLConnection.HTTP_NOT_FOUND);
        } else if (commandType == COMMAND_GET_DEVICE_PERMISSION_FOR_USER && code != 200 && answer(commandType)) {
            replyDevicePermission();
        }
    }

    // ---------------------------------------------------------------- device set-up over the module's access point

    private static final int MSG_WIFI_ON = 10;
    private static final int MSG_GET_LIST = 11;
    private static final int MSG_CONNECT_MODULE = 12;
    private static final int MSG_MODULE_DISCONNECTED = 13;
    private static final int MSG_SET_MODULE_WIFI = 14;
    private static final int MSG_SET_LIGHT = 16;
    private static final int MSG_LEAVE_MODULE = 17;
    private static final int MSG_LOCATION_PERMISSION = 30;
    private static final int MSG_LOCATION_ENABLED = 31;

    // arg1 of message 11: the module the phone is joined to (else the home networks the module sees)
    private static final int LIST_MODULE = 1;
    /**
     * Used for both the connect and the read timeout of every module request.
     */
    private static final int MODULE_TIMEOUT_MS = 8000;

    // module requests run one at a time, in the order the screens asked (a light toggled twice ends as toggled last)
    private final ThreadPoolExecutor mModuleRequests = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // the connected module took the home Wi-Fi, so leaving it (17) ends its access-point mode
    private boolean mModuleTookWiFi;

    private boolean handleDeviceSetupMessage(Message msg) {
        switch (msg.what) {
            case MSG_WIFI_ON:
                // The stored Wi-Fi state is what isWifiEnabled reports right after the request to
                // turn Wi-Fi on.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                mHandlerApp.setWiFiState(wifiManager.isWifiEnabled());
                return true;
            case MSG_GET_LIST:
                if (msg.arg1 == LIST_MODULE) {
                    listJoinedModule();
                } else {
                    getModuleAPList();
                }
                return true;
            case MSG_CONNECT_MODULE:
                connectModule();
                return true;
            case MSG_MODULE_DISCONNECTED:
                // Message 13 only clears the connected flag; no request goes to the module.
                mHandlerApp.setModuleConnect(false);
                return true;
            case MSG_SET_MODULE_WIFI:
                setModuleWiFi();
                return true;
            case MSG_SET_LIGHT:
                setModuleLights();
                return true;
            case MSG_LEAVE_MODULE:
                mHandlerApp.setModuleConnect(false);
                mHandlerApp.setisWiFimoduleConnect(false);
                // mModuleTookWiFi is set only by a successful message 14 and cleared here, so the
                // end-AP request goes out once per successful set-up.
                if (mModuleTookWiFi) {
                    // it joins the home Wi-Fi, and the phone goes back to its own network as the module's goes away
                    mModuleTookWiFi = false;
                    postInBackground(HandlerApp.PC_END_AP, new JSONObject());
                }
                return true;
            case MSG_LOCATION_PERMISSION:
                // Same permission test as hasLocationPermission; TYPE_NONE means granted.
                return replyLocation(SelectWiFiActivity.MSG_PERMISSION_STATUS,
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                ? SelectWiFiActivity.TYPE_NONE : SelectWiFiActivity.TYPE_NONE_PERMISSION);
            case MSG_LOCATION_ENABLED:
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Either the GPS or the network provider counts as location on here, unlike
                // replyGPS, which checks only GPS.
                return replyLocation(SelectWiFiActivity.MSG_GPS_STATUS, locationManager != null
                        && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        ? SelectWiFiActivity.TYPE_GPS : SelectWiFiActivity.TYPE_GPS_DISABLE);
            default:
                return false;
        }
    }

    /**
     * Location permission (30) and location on (31) for the set-up screens, which number these
     * replies alike: SelectWiFi while it is open, else the StartConnect slot (StartConnect or the
     * signal-check info screen). Not handled when neither is open.
     */
    private boolean replyLocation(int what, int type) {
        // The return value lets BDCServiceHandler log messages 30 and 31 as unhandled when no
        // set-up screen is open.
        Handler target = mHandlerApp.getSelectWiFiActivityHandler();
        if (target == null) {
            target = mHandlerApp.getStartConnectActivityHandler();
        }
        sendMessage(target, what, type);
        return target != null;
    }

    /** 11 arg1 1: the module is the DEI_ access point the phone is joined to; SelectWiFi lists it and connects. */
    private void listJoinedModule() {
        Handler target = mHandlerApp.getSelectWiFiActivityHandler();
        WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
        // getSSID quotes a name that is UTF-8 text
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A network without the module prefix answers TYPE_NONE_MODULE, and nothing is stored.
        if (!ssid.startsWith(HandlerApp.WIFI_AP_NAME)) {
            sendMessage(target, SelectWiFiActivity.MSG_SHOW_DIALOG, SelectWiFiActivity.TYPE_NONE_MODULE);
            return;
        }
        mHandlerApp.setConnectWiFiSSID(ssid);
        // A module joined again keeps its one entry; the index is looked up again after adding, so
        // it points at the new entry.
        if (mHandlerApp.getIndexFromAPName(ssid) == -1) {
            ModuleInfo info = new ModuleInfo();
            info.setAPName(ssid);
            info.setName(ssid);
            mHandlerApp.addModuleInfo(info);
        }
        mHandlerApp.setConnectIndex(mHandlerApp.getIndexFromAPName(ssid));
        sendMessage(target, SelectWiFiActivity.MSG_SHOW_MODULE_LIST, 0);
        // The screen gets the list first and then the request to connect, which comes back as
        // message 12.
        sendMessage(target, SelectWiFiActivity.MSG_SEND_CONNECT_MODULE, 0);
    }

    /** 12: the module's GUID, name and lights, asked over its access point. */
    private void connectModule() {
        // The index is read on the main thread before the request is queued, so the answer goes to
        // that module's entry even if the connect index changes meanwhile.
        final int index = mHandlerApp.getConnectIndex();
        mModuleRequests.execute(() -> {
            JSONObject info = null;
            try {
                info = postToModule(HandlerApp.PC_GET_ALL_INFO, new JSONObject());
            } catch (IOException | JSONException e) {
                Log.d(DEBUG_TITLE, "module info: " + e);
            }
            // A null answer tells onModuleInfo that the request failed.
            final JSONObject answer = info;
            mBDCServiceHandler.post(() -> onModuleInfo(index, answer));
        });
    }

    /** 12 answered: the module's GUID, name and lights into its entry, or the connect failed (info null). */
    private void onModuleInfo(int index, JSONObject info) {
        Handler target = mHandlerApp.getSelectWiFiActivityHandler();
        // A negative index means no module was chosen; it is treated like a failed connect.
        if (info == null || index < 0) {
            mHandlerApp.setModuleConnect(false);
            sendMessage(target, SelectWiFiActivity.MSG_UPDATE_DISCONNECT_MODULE, 0);
            sendMessage(target, SelectWiFiActivity.MSG_SHOW_DIALOG, SelectWiFiActivity.TYPE_CONNECT_FAIL);
            return;
        }
        mHandlerApp.setGUIDFromIndex(index, info.optString(HandlerApp.JSON_DEVICE_ID));
        if (!info.optString(HandlerApp.JSON_DEVICE_NAME).isEmpty()) {
            mHandlerApp.setNameFromIndex(index, info.optString(HandlerApp.JSON_DEVICE_NAME));
        }
        // A light missing from the answer is stored as 1.
        mHandlerApp.setLight1(info.optInt(HandlerApp.JSON_LIGHT1, 1));
        mHandlerApp.setLight2(info.optInt(HandlerApp.JSON_LIGHT2, 1));
        mHandlerApp.setLight3(info.optInt(HandlerApp.JSON_LIGHT3, 1));
        mHandlerApp.setLight4(info.optInt(HandlerApp.JSON_LIGHT4, 1));
        mHandlerApp.setModuleConnect(true);
        sendMessage(target, SelectWiFiActivity.MSG_UPDATE_CONNECT_MODULE, 0);
    }

    /** 11 arg1 0: the home networks the module sees, for SetWiFi's list. */
    private void getModuleAPList() {
        mModuleRequests.execute(() -> {
            ArrayList<String> ssids = null;
            try {
                // Any failure leaves ssids null, which onModuleAPList shows as a fetch failure,
                // unlike an empty list.
                ssids = apSSIDs(postToModule(HandlerApp.PC_GET_AP_INFO, new JSONObject()));
            } catch (IOException | JSONException e) {
                Log.d(DEBUG_TITLE, "AP list: " + e);
            }
            final ArrayList<String> list = ssids;
            mBDCServiceHandler.post(() -> onModuleAPList(list));
        });
    }

    /** The SSIDs of the module's ap_list in its order, each once, hidden (empty) ones left out. */
    private static ArrayList<String> apSSIDs(JSONObject apInfo) {
        // Worked example: an ap_list of "A", "", "A", "B" gives [A, B]. A missing ap_list gives an
        // empty list, shown as no Wi-Fi rather than a failure.
        ArrayList<String> list = new ArrayList<>();
        JSONArray aps = apInfo.optJSONArray("ap_list");
        for (int i = 0; aps != null && i < aps.length(); i++) {
            JSONObject ap = aps.optJSONObject(i);
            String ssid = ap == null ? "" : ap.optString(HandlerApp.JSON_SSID);
            if (!ssid.isEmpty() && !list.contains(ssid)) {
                list.add(ssid);
            }
        }
        return list;
    }

    private void onModuleAPList(ArrayList<String> ssids) {
        Handler target = mHandlerApp.getSetWiFiActivityHandler();
        if (ssids == null) {
            sendMessage(target, SetWiFiActivity.MSG_SHOW_DIALOG, SetWiFiActivity.TYPE_GET_FAIL);
            return;
        }
        // The list is stored even when empty, replacing the earlier one.
        mHandlerApp.setAPList(ssids);
        if (ssids.isEmpty()) {
            sendMessage(target, SetWiFiActivity.MSG_SHOW_DIALOG, SetWiFiActivity.TYPE_NO_WIFI);
        } else {
            sendMessage(target, SetWiFiActivity.MSG_SHOW_AP_LIST, 0);
        }
    }

    /** 14: the home Wi-Fi typed on SetWiFi (getSID/getKey) to the connected module. */
    private void setModuleWiFi() {
        // SSID, key, index and name are read on the main thread before the background request is
        // queued.
        final String ssid = mHandlerApp.getSID();
        final String key = mHandlerApp.getKey();
        final int index = mHandlerApp.getConnectIndex();
        final String name = index < 0 ? "" : mHandlerApp.getNameFromIndex(index);
        mModuleRequests.execute(() -> {
            final int result = setWiFiOnModule(ssid, key, name);
            mBDCServiceHandler.post(() -> {
                // A success marks the module's entry as OK and arms the end-AP request of message
                // 17.
                if (result == SetWiFiActivity.TYPE_OK && index >= 0) {
                    mHandlerApp.setOKFromIndex(index);
                    mModuleTookWiFi = true;
                }
                sendMessage(mHandlerApp.getSetWiFiActivityHandler(), SetWiFiActivity.MSG_SHOW_DIALOG, result);
            });
        });
    }

    /**
     * Gives the module the home Wi-Fi, the portal's host and address and its name, reads the Wi-Fi
     * settings back and compares them with those sent. Returns SetWiFiActivity's TYPE_ for the outcome:
     * NO_SSID when the module holds no SSID yet (the screen offers to send again).
     */
    private static int setWiFiOnModule(String ssid, String key, String name) {
        JSONObject wifi;
        try {
            // Runs on the executor thread, so the blocking DNS lookup and module requests do not
            // stall the main thread.
            String host = new URL(HandlerApp.WEB_ADDRESS).getHost();
            String ip;
            try {
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (IOException e) {
                ip = ""; // the module's access point may lead nowhere: it looks the host up itself
            }
            // wifi holds exactly the four fields compared after the read-back; the device name is
            // added to a copy, so it is sent but not compared.
            wifi = new JSONObject().put(HandlerApp.JSON_SSID, ssid).put(HandlerApp.JSON_SECURITY_KEY, key)
                    .put(HandlerApp.JSON_SERVER_DOMAIN_NAME, host).put(HandlerApp.JSON_SERVER_IP, ip);
            postToModule(HandlerApp.PC_SET_AP_INFO, new JSONObject(wifi.toString()).put(HandlerApp.JSON_DEVICE_NAME, name));
        } catch (IOException | JSONException e) {
            Log.d(DEBUG_TITLE, "set Wi-Fi: " + e);
            return SetWiFiActivity.TYPE_SEND_FAIL;
        }
        JSONObject taken;
        try {
            // The settings are read back from the module to confirm what it stored.
            taken = postToModule(HandlerApp.PC_GET_AP_INFO, new JSONObject());
        } catch (IOException | JSONException e) {
            Log.d(DEBUG_TITLE, "read Wi-Fi back: " + e);
            return SetWiFiActivity.TYPE_GET_FAIL;
        }
        // An empty or missing SSID in the read-back returns TYPE_NO_SSID before any comparison.
        if (taken.optString(HandlerApp.JSON_SSID).isEmpty()) {
            return SetWiFiActivity.TYPE_NO_SSID;
        }
        // Every sent field, the security key included, must come back as the same string: a module
        // reporting a different server_ip gives TYPE_COMPARE_FAIL.
        for (Iterator<String> keys = wifi.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (!wifi.optString(k).equals(taken.optString(k))) {
                return SetWiFiActivity.TYPE_COMPARE_FAIL;
            }
        }
        return SetWiFiActivity.TYPE_OK;
    }

    /** 16: the four lights as SelectWiFi's light dialog left them. */
    private void setModuleLights() {
        try {
            // The four values come from HandlerApp as the light dialog left them, and the request
            // is queued behind any earlier module request.
            postInBackground(HandlerApp.PC_SET_LIGHT, new JSONObject().put(HandlerApp.JSON_LIGHT1, mHandlerApp.getLight1())
                    .put(HandlerApp.JSON_LIGHT2, mHandlerApp.getLight2()).put(HandlerApp.JSON_LIGHT3, mHandlerApp.getLight3())
                    .put(HandlerApp.JSON_LIGHT4, mHandlerApp.getLight4()));
        } catch (JSONException e) {
            Log.d(DEBUG_TITLE, "lights: " + e);
        }
    }

    /**
     * Fire and forget: the result is not used, and a failure is only logged.
     */
    private void postInBackground(final String path, final JSONObject body) {
        mModuleRequests.execute(() -> {
            try {
                postToModule(path, body);
            } catch (IOException | JSONException e) {
                Log.d(DEBUG_TITLE, path + ": " + e);
            }
        });
    }

    /** POSTs a JSON body to the module's HTTP API in access-point mode and returns its JSON answer (not on the main thread). */
    private static JSONObject postToModule(String path, JSONObject body) throws IOException, JSONException {
        // Blocks on network I/O, so every caller runs it on the executor.
        HttpURLConnection connection = (HttpURLConnection) new URL(HandlerApp.I_STORE_URL + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(MODULE_TIMEOUT_MS);
            connection.setReadTimeout(MODULE_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 becomes an IOException carrying the path and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            // Lines are joined without newlines, which JSON parsing does not need; an empty body
            // makes the JSONObject constructor throw JSONException.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                text.append(line);
            }
            in.close();
            return new JSONObject(text.toString());
        } finally {
            // The connection is released whether the request succeeded or threw.
            connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- push, notifications and the keep-alive alarm

    private static final int MSG_NOTIFY_CLICKED = 1;
    /**
     * Codes of handlePushMessage; 32 is shared with the door group and told apart by arg1.
     */
    private static final int MSG_SELECT_PUSH = 2;
    private static final int MSG_ALARM = 3;
    private static final int MSG_FCM_TOKEN = 4;
    private static final int MSG_NOT_READ = 5;
    private static final int MSG_ALARM_RUNNING = 6;
    private static final int MSG_NOTIFY = 32;
    private static final int MSG_PUSH_LANGUAGE = 54;

    // arg1 of message 3. The other value, 8, comes after the alarm had to restart the service, whose
    // onCreate has already done the push set-up again.
    private static final int ALARM_PING = 5;
    // arg1 of message 32 from a push: 0 Pushy, 1 FCM (2 and 3 are the door alarm's)
    private static final int NOTIFY_PUSHY = 0;
    /**
     * The FCM push value; NOTIFY_PUSHY is the Pushy one.
     */
    private static final int NOTIFY_FCM = 1;

    // push types (HandlerApp get/setPushType, getForcePushType; 0 = Default only as a choice)
    private static final int PUSH_PUSHY = 1;
    /**
     * The two push types sent to the portal with the token; getForcePushType may also hold 0,
     * meaning no forced choice.
     */
    private static final int PUSH_FCM = 2;

    private static final String NOTIFY_CHANNEL_ID = "bdc_notify";
    /**
     * Delay from scheduling to the next keep-alive broadcast.
     */
    private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    /**
     * Package whose presence decides whether FCM is offered.
     */
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Incremented for every notification and used both as the notification ID and as the
     * PendingIntent request code, so each notification keeps its own click extras under
     * FLAG_UPDATE_CURRENT.
     */
    private int mNotifyID = 0;
    // the push notifications on show, which the page's unread count 0 clears
    private final ArrayList<Integer> mPushNotifyIDs = new ArrayList<>();

    /**
     * Push type from the engineer-mode choice: Pushy when chosen or when the phone has no Google
     * Play services, FCM otherwise (Default prefers FCM).
     */
    private static int choosePushType(int forcePushType, boolean supportFCM) {
        // Cases: no Play services gives Pushy whatever was chosen; a forced Pushy gives Pushy; a
        // forced FCM or no choice (0) gives FCM when it is supported.
        return supportFCM && forcePushType != PUSH_PUSHY ? PUSH_FCM : PUSH_PUSHY;
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23; older versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Start-up: the keep-alive alarm, then the push tokens from the push SDKs. Their servers may be
     * out of reach: a token that can't be had stays as stored (FCM's also comes later through
     * MyFirebaseMessagingService.onNewToken, message 4). The push type is chosen once Pushy answers.
     */
    private void startPush() {
        // The alarm is scheduled first, so the keep-alive runs even if the push set-up fails.
        scheduleAlarm();
        mHandlerApp.setSupportFCM(isPlayServicesInstalled());
        if (mHandlerApp.getSupportFCM()) {
            try {
                // A Task listener added without an executor runs on the main thread, so HandlerApp
                // is changed there.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    mHandlerApp.setFCMToken(token);
                    updatePush();
                });
            } catch (IllegalStateException e) {
                // no FirebaseApp: the app carries no Firebase project settings
                Log.d(DEBUG_TITLE, "FCM token: " + e.getMessage());
            }
        }
        Context context = getApplicationContext();
        // Pushy.register does network I/O, so it runs on its own thread; any failure leaves token
        // empty and the stored Pushy token unchanged.
        new Thread(() -> {
            String token = "";
            try {
                Pushy.listen(context);
                token = Pushy.register(context);
            } catch (Exception e) {
                Log.d(DEBUG_TITLE, "Pushy token: " + e);
            }
            String pushyToken = token;
            // selectPush runs whether or not a new Pushy token arrived, and only after the
            // attempt, so the push type is picked once both tokens have had their chance.
            mBDCServiceHandler.post(() -> {
                if (!pushyToken.isEmpty()) {
                    mHandlerApp.setPushyToken(pushyToken);
                }
                selectPush();
            });
        }).start();
    }

    private boolean isPlayServicesInstalled() {
        try {
            // Only the package's presence is checked, not its version or whether it works.
            getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void selectPush() {
        mHandlerApp.setPushType(choosePushType(mHandlerApp.getForcePushType(), mHandlerApp.getSupportFCM()));
        updatePush();
    }

    /** Sends the token of the current push type and the push language to the portal; engineer mode shows them. */
    private void updatePush() {
        int type = mHandlerApp.getPushType();
        // The token sent is the one matching the chosen type; the language goes with it.
        String token = type == PUSH_FCM ? mHandlerApp.getFCMToken() : mHandlerApp.getPushyToken();
        mBDCCommand.updatePush(token, type, mHandlerApp.getmLanguage());
        sendMessage(mHandlerApp.getEngineerModeActivityHandler(), EngineerModeActivity.MSG_UPDATE_PUSH_TYPE, 0);
    }

    /** The next tick of the keep-alive alarm: an explicit broadcast to AlarmReceiver. */
    private void scheduleAlarm() {
        // The same request code 0 and the same Intent each time give one PendingIntent, so each
        // set() replaces the pending alarm instead of adding another.
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm: the next one is scheduled only when message 6 arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, operation);
    }

    /**
     * Posts a notification; a tap sends NotificationReceiver an explicit NOTIFY_CLICK broadcast with
     * the task, the notification id and whether it is the door alarm's.
     */
    private void postNotification(String message, String taskID, String instanceID, boolean doorControl) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add another one.
            manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, getString(R.string.DEI_BDC),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        int notifyID = ++mNotifyID;
        Intent click = new Intent(this, NotificationReceiver.class).setAction("NOTIFY_CLICK")
                .putExtra("TASK_ID", taskID).putExtra("INSTANCE_ID", instanceID)
                .putExtra("NOTIFY_ID", notifyID).putExtra("DOOR_CONTROL", doorControl);
        Notification notification = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.DEI_BDC))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(this, notifyID, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()))
                .build();
        manager.notify(notifyID, notification);
        // Only push notifications are tracked, so message 5 with unread count 0 leaves door-alarm
        // notifications on screen.
        if (!doorControl) {
            mPushNotifyIDs.add(notifyID);
        }
    }

    private void cancelNotification(int notifyID) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyID);
        // Integer.valueOf makes remove work by value: with [1, 2] and ID 2, remove(int 2) would
        // take index 2 and throw, while this removes the entry 2.
        mPushNotifyIDs.remove(Integer.valueOf(notifyID));
    }

    private boolean handlePushMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY_CLICKED:
                // arg1 is the notification ID that NotificationReceiver got from the click extras.
                cancelNotification(msg.arg1);
                return true;
            case MSG_SELECT_PUSH:
                selectPush();
                return true;
            case MSG_ALARM:
                // Only arg1 5 pings the portal; a live portal then gets the push registration
                // again through onServerAlive.
                if (msg.arg1 == ALARM_PING) {
                    mBDCCommand.pingServer();
                }
                return true;
            case MSG_FCM_TOKEN:
                // msg.obj carries the new FCM token as a String.
                mHandlerApp.setFCMToken((String) msg.obj);
                updatePush();
                return true;
            case MSG_NOT_READ:
                // everything read on the portal page: its push notifications go
                while (msg.arg1 == 0 && !mPushNotifyIDs.isEmpty()) {
                    cancelNotification(mPushNotifyIDs.get(0));
                }
                return true;
            case MSG_ALARM_RUNNING:
                // Message 6 comes with each keep-alive tick and chains the next alarm.
                scheduleAlarm();
                return true;
            case MSG_NOTIFY:
                // Arg1 2 and 3 belong to the door group, which handles them first; only Pushy and
                // FCM pushes are posted here.
                if (msg.arg1 != NOTIFY_PUSHY && msg.arg1 != NOTIFY_FCM) {
                    return false;
                }
                Bundle data = msg.getData();
                postNotification(data.getString("MESSAGE"), data.getString("TASK_ID"), data.getString("INSTANCE_ID"), false);
                return true;
            case MSG_PUSH_LANGUAGE:
                // A language change updates both BDCCommand and the portal's push registration.
                mBDCCommand.setLanguageCode(mHandlerApp.getmLanguage());
                updatePush();
                return true;
            default:
                return false;
        }
    }

    // ----------------------------------------------------------------

    /** A command's numeric result (BDCCommand reports successes such as 200 and 777 this way too). */
    private void onCommandResult(int commandType, int code) {
        // Routes every numeric result by command type; the default also catches unknown types,
        // which onRegistrationCommandResult ignores.
        switch (commandType) {
            case COMMAND_GET_REGISTRATION_STATUS:
            case COMMAND_ACTIVATE_USER_ACCOUNT:
            case COMMAND_GET_CAPTCHA:
            case COMMAND_LOGIN:
            case COMMAND_GET_USER_PERMISSION:
            case COMMAND_SAVE_AUTO_LOGIN_INFO:
            case COMMAND_CHECK_ACCESS_TOKEN:
                onAccountCommandError(commandType, code);
                break;
            case COMMAND_VALIDATE_ACCOUNT:
                // 200 "verify code is correct" comes before onLoginStatus, which answers
                if (code != 200) {
                    onAccountCommandError(commandType, code);
                }
                break;
            case COMMAND_GET_DEVICE_PERMISSION_FOR_USER:
            case COMMAND_FORCE_USER_EXIT:
                onDoorCommandResult(commandType, code);
                break;
            default:
                // the registration commands: business, sub-unit and case lists, create user, case, add devices
                onRegistrationCommandResult(commandType, code);
                break;
        }
    }

    // Create a WeakReference to handle BDCService message
    private static class BDCServiceHandler extends Handler {
        /**
         * A weak reference, so a Handler held by HandlerApp or a queued message does not keep a
         * destroyed service alive.
         */
        private final WeakReference<BDCService> mOuter;

        BDCServiceHandler(BDCService service) {
            mOuter = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the service was collected are dropped.
            BDCService service = mOuter.get();
            if (service == null) {
                return;
            }
            // The order of the groups matters for shared codes: 31 with arg1 2 is refused by the
            // registration and door groups and taken by device set-up, and 32 with arg1 0 passes
            // both and reaches the push group.
            if (!service.handleStartUpMessage(msg) && !service.handleAccountMessage(msg)
                    && !service.handleRegistrationMessage(msg) && !service.handleDoorMessage(msg)
                    && !service.handleDeviceSetupMessage(msg) && !service.handlePushMessage(msg)) {
                Log.d(DEBUG_TITLE, "message not handled: " + msg.what);
            }
        }
    }

    /**
     * BDCCommand answers on its own threads; each result is posted to the service's Handler and
     * handled on the main thread.
     */
    private class CommandResult implements BDCCommand.ResultCallback {
        @Override
        public void onResponseErrorMsg(int commandType, int code, String message) {
            // The message text is only logged; the code alone decides the reply.
            Log.d(DEBUG_TITLE, "command " + commandType + " result " + code + " " + message);
            mBDCServiceHandler.post(() -> onCommandResult(commandType, code));
        }

        @Override
        public void onResponseDebugMsg(String message) {
            Log.d(DEBUG_TITLE, message);
        }

        @Override
        public void onUserRegistration(int status) {
            // Each callback below runs on BDCCommand's own threads and only posts to the Handler,
            // so the matching method runs on the main thread, in the order the posts arrive.
            mBDCServiceHandler.post(() -> BDCService.this.onUserRegistration(status));
        }

        @Override
        public void onVerifyURL(String url) {
            mBDCServiceHandler.post(() -> BDCService.this.onVerifyURL(url));
        }

        @Override
        public void onWebToken(String token) {
            mBDCServiceHandler.post(() -> BDCService.this.onWebToken(token));
        }

        @Override
        public void onAppVersion(String version) {
            mBDCServiceHandler.post(() -> BDCService.this.onAppVersion(version));
        }

        @Override
        public void onCheckToken(int valid) {
            mBDCServiceHandler.post(() -> BDCService.this.onCheckToken(valid));
        }

        @Override
        public void onUserEmail(String email) {
            mBDCServiceHandler.post(() -> BDCService.this.onUserEmail(email));
        }

        @Override
        public void onLoginStatus(boolean loginStatus, String token, String uid) {
            mBDCServiceHandler.post(() -> BDCService.this.onLoginStatus(loginStatus, token, uid));
        }

        @Override
        public void onGetBusinessList(List<BusinessUnit> page, boolean isLast) {
            // The three list callbacks share onListPage, told apart by command type.
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_BUSINESS_LIST, page, isLast));
        }

        @Override
        public void onGetSubBusinessList(List<BusinessUnit> page, boolean isLast) {
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_SUB_BUSINESS_LIST, page, isLast));
        }

        @Override
        public void onGetCaseList(List<BusinessUnit> page, boolean isLast) {
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_CASE_LIST, page, isLast));
        }

        @Override
        public void onGetRegisterNameList(int type, ArrayList<String> names) {
            // type is the command type, either create user or add devices, that the name list
            // answers.
            mBDCServiceHandler.post(() -> onRegisterNameList(type, names));
        }

        @Override
        public void onNewCaseID(int caseID) {
            mBDCServiceHandler.post(() -> BDCService.this.onNewCaseID(caseID));
        }

        @Override
        public void onGetControlDeviceUnit(int userType, ArrayList<String> devices) {
            // The list is copied on the main thread just before it is stored, and userType is not
            // used here.
            mBDCServiceHandler.post(() -> BDCService.this.onGetControlDeviceUnit(new ArrayList<>(devices)));
        }

        @Override
        public void onUserPermission(List<Integer> permissions) {
            mBDCServiceHandler.post(() -> BDCService.this.onUserPermission(permissions));
        }

        @Override
        public void onServerAlive(boolean alive) {
            // the alarm's ping: a portal that is up gets this phone's push registration again
            if (alive) {
                // Only a live portal triggers updatePush; a failed ping does nothing.
                mBDCServiceHandler.post(BDCService.this::updatePush);
            }
        }

        @Override
        public void onUserDevicePermissionList(ArrayList<String> devices) {
        }
    }
}
