package com.prilaza.bdc2;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.prilaza.object.BDCCommand;
import com.prilaza.object.BusinessUnit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Background worker of the app. Activities send it numbered Messages through
 * HandlerApp.getBDCServiceHandler(); it does the work (portal requests through BDCCommand, system
 * checks) and answers on each activity's own Handler with that activity's own codes.
 */
public class BDCService extends Service {
    private static final String DEBUG_TITLE = "Dev Say(BDCService)";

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

    private HandlerApp mHandlerApp;
    private BDCServiceHandler mBDCServiceHandler;
    private BDCCommand mBDCCommand;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerApp = (HandlerApp) getApplicationContext();
        mBDCServiceHandler = new BDCServiceHandler(this);
        mBDCCommand = new BDCCommand(mHandlerApp.getDeviceID(), Build.MODEL);
        mBDCCommand.setResultCallback(new CommandResult());
        mHandlerApp.setBDCServiceHandler(mBDCServiceHandler);
        mHandlerApp.setServiceDestroy(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandlerApp.setBDCServiceHandler(null);
        mHandlerApp.setServiceDestroy(true);
        mBDCServiceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void sendMessage(Handler handler, int what, int arg1) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0));
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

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
        boolean ignoring = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName()));
        sendMessage(mHandlerApp.getLogoActivityHandler(), LogoActivity.MSG_POWER_STATUS, ignoring ? 1 : 0);
    }

    /**
     * Keeps the mobile GUID across reinstalls: a GUID found in the file replaces the new one,
     * otherwise the current GUID is written there.
     */
    private void readGUIDFile() {
        File file = new File(Environment.getExternalStorageDirectory(), GUID_FILE_NAME);
        try {
            String guid = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            if (!guid.isEmpty()) {
                mHandlerApp.setDeviceID(guid);
                mBDCCommand.setMobileID(guid);
            } else {
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(mHandlerApp.getDeviceID());
                }
            }
            mHandlerApp.setReadFromFile(true);
        } catch (IOException e) {
            Log.d(DEBUG_TITLE, "GUID file: " + e);
        }
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9").
     */
    static boolean isNewerVersion(String serverVersion, String appVersion) {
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
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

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
        answer(commandType);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                mAwaited.remove(commandType);
                onFailure.run();
            }
        };
        mAwaited.put(commandType, timeout);
        mBDCServiceHandler.postDelayed(timeout, COMMAND_TIMEOUT_MILLIS);
    }

    /** True once for an awaited command: its result may be answered now. */
    private boolean answer(int commandType) {
        Runnable timeout = mAwaited.get(commandType);
        if (timeout == null) {
            return false;
        }
        mBDCServiceHandler.removeCallbacks(timeout);
        mAwaited.remove(commandType);
        return true;
    }

    private String currentUserID() {
        return mIsADUser ? mHandlerApp.getADUserID() : mHandlerApp.getUserID();
    }

    /** The saved session of the main user goes with the requests that need a token. */
    private void useMainSession() {
        mBDCCommand.setUserID(mHandlerApp.getCommandID());
        mBDCCommand.setAccessToken(mHandlerApp.getCommandToken());
    }

    private Handler registrationReplyHandler() {
        return mHandlerApp.getUserIDLogin() ? mHandlerApp.getUserLoginActivityHandler() : mHandlerApp.getUserIDActivityHandler();
    }

    private void replyRegistration(int type) {
        sendMessage(registrationReplyHandler(), mHandlerApp.getUserIDLogin()
                ? UserLoginActivity.MSG_REGISTER_STATUS : UserIDActivity.MSG_REGISTER_STATUS, type);
    }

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
        if (mReplyTarget == 0) {
            sendMessage(mHandlerApp.getLoginActivityHandler(), LoginActivity.MSG_LOGIN_STATUS, loginType);
        } else {
            sendMessage(mHandlerApp.getUserLoginActivityHandler(), UserLoginActivity.MSG_LOGIN_STATUS, userLoginType);
        }
    }

    /** Activation mail sent (or not): arg1 of 40 says who waits, 0 UserLoginActivity, 1 the UserID screen. */
    private void replyActivationMail(boolean sent) {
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

    private boolean handleAccountMessage(Message msg) {
        switch (msg.what) {
            case 20:
                mIsADUser = msg.arg1 == 1;
                await(COMMAND_GET_REGISTRATION_STATUS, () -> replyRegistration(UserIDActivity.TYPE_UNKNOWN));
                mBDCCommand.checkRegistration(currentUserID());
                return true;
            case 21:
                await(COMMAND_GET_CAPTCHA, () -> replyVerifyURL(""));
                mBDCCommand.getCaptcha();
                return true;
            case 22:
                mReplyTarget = msg.arg1;
                mLoginCommand = COMMAND_LOGIN;
                await(COMMAND_LOGIN, () -> replyLogin(LoginActivity.TYPE_UNKNOWN, UserLoginActivity.TYPE_UNKNOWN));
                mBDCCommand.userLogin(currentUserID(), mIsADUser ? mHandlerApp.getADUserPassWord() : mHandlerApp.getUserPassWord(),
                        String.valueOf(msg.obj));
                return true;
            case 23:
                mBDCCommand.userLogout(mHandlerApp.getUserID());
                return true;
            case 40:
                mReplyTarget = msg.arg1;
                await(COMMAND_ACTIVATE_USER_ACCOUNT, () -> replyActivationMail(false));
                mBDCCommand.activeUser(currentUserID(), mHandlerApp.getmLanguage());
                return true;
            case 41: {
                Bundle data = msg.getData();
                String hash;
                if (mIsADUser) {
                    mHandlerApp.setADUserPassWord(data.getString("PW_ID", ""));
                    hash = mHandlerApp.getADUserPassWord();
                } else {
                    mHandlerApp.setUserPassWord(data.getString("PW_ID", ""));
                    hash = mHandlerApp.getUserPassWord();
                }
                mLoginCommand = COMMAND_VALIDATE_ACCOUNT;
                await(COMMAND_VALIDATE_ACCOUNT, () -> sendMessage(mHandlerApp.getUserActivateActivityHandler(),
                        UserActivateActivity.MSG_VALIDATE_STATUS, UserActivateActivity.TYPE_UNKNOWN));
                mBDCCommand.validateAccount(currentUserID(), hash, data.getString("ACTIVE_ID", ""));
                return true;
            }
            case 44: {
                Bundle data = msg.getData();
                useMainSession();
                mBDCCommand.setmiLt(mHandlerApp.getmLanguage());
                await(COMMAND_SAVE_AUTO_LOGIN_INFO, () -> replyWebToken(false));
                mBDCCommand.saveLoginInfo(data.getString("TASK_ID", "-1"), data.getString("INSTANCE_ID", "-1"));
                return true;
            }
            case 45:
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
        if (answer(COMMAND_GET_CAPTCHA)) {
            replyVerifyURL(url == null ? "" : url);
        }
    }

    private void onLoginStatus(boolean loginStatus, String token, String uid) {
        if (!loginStatus) {
            // logout (23)
            mHandlerApp.setLoginStatus(false);
            mHandlerApp.setURLToken("");
            mHandlerApp.saveCommandToken("");
            return;
        }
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
        if (!mIsADUser || mHandlerApp.getADUserID().equals(mHandlerApp.getUserID())) {
            mHandlerApp.saveCommandID(uid);
            mHandlerApp.saveCommandToken(token);
            mHandlerApp.setLoginStatus(true);
            mHandlerApp.setLoginTime(System.currentTimeMillis());
        }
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

    private void onUserEmail(String email) {
        if (answer(COMMAND_ACTIVATE_USER_ACCOUNT)) {
            mHandlerApp.setUserEmail(email);
            replyActivationMail(true);
        }
    }

    private void onWebToken(String token) {
        if (answer(COMMAND_SAVE_AUTO_LOGIN_INFO)) {
            mHandlerApp.setURLToken(token);
            replyWebToken(true);
        }
    }

    private void onCheckToken(int valid) {
        if (answer(COMMAND_CHECK_ACCESS_TOKEN)) {
            replyToken(valid == 1 ? 1 : 0);
        }
    }

    /** A failed account command: the error code picks the answer the waiting screen shows. */
    private void onAccountCommandError(int commandType, int errorCode) {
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
                sendMessage(mHandlerApp.getUserActivateActivityHandler(), UserActivateActivity.MSG_VALIDATE_STATUS,
                        errorCode == 403 ? UserActivateActivity.TYPE_ACTIVE_FAIL : errorCode == 400 ? UserActivateActivity.TYPE_PASSWORD_FAIL
                                : maintenance ? UserActivateActivity.TYPE_SERVER_MAINTENACE : UserActivateActivity.TYPE_UNKNOWN);
                break;
            case COMMAND_SAVE_AUTO_LOGIN_INFO:
                replyWebToken(false);
                break;
            case COMMAND_CHECK_ACCESS_TOKEN:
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
        if (mIsADUser) {
            mBDCCommand.setUserID(mHandlerApp.getADCommandID());
            mBDCCommand.setAccessToken(mHandlerApp.getADCommandToken());
        } else {
            useMainSession();
        }
    }

    private BusinessUnit subUnit(int index) {
        return mHandlerApp.getBusinessList().get(mBusinessIndex).getSubCase().get(index);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** GPS on: the phone's last known fix is kept for create user and create case. */
    private boolean readLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Location fix = null;
        if (gps && hasLocationPermission()) {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        mLongitude = fix == null ? "" : String.valueOf(fix.getLongitude());
        mLatitude = fix == null ? "" : String.valueOf(fix.getLatitude());
        return gps;
    }

    /**
     * 30: location permission for the registration screen that asks (granted: the screen goes on to
     * its GPS stage, TYPE_GPS); false if none of them is open.
     */
    private boolean replyLocationPermission() {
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
        boolean gps = readLocation();
        if (mHandlerApp.getSelectGroupActivityHandler() != null) {
            sendMessage(mHandlerApp.getSelectGroupActivityHandler(), SelectGroupActivity.MSG_GPS_STATUS,
                    gps ? SelectGroupActivity.TYPE_GPS : SelectGroupActivity.TYPE_GPS_DISABLE);
        } else {
            sendMessage(mHandlerApp.getRegisterActivityHandler(), RegisterActivity.MSG_GPS_STATUS,
                    gps ? RegisterActivity.TYPE_GPS : RegisterActivity.TYPE_GPS_DISABLE);
        }
    }

    private void replyList(int commandType, int type) {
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
        useRegistrationSession();
        await(commandType, () -> replyList(commandType, SelectGroupActivity.TYPE_UNKNOWN));
        if (commandType == COMMAND_GET_BUSINESS_LIST) {
            mBDCCommand.getBusinessList(start, LIST_PAGE_SIZE);
        } else if (commandType == COMMAND_GET_SUB_BUSINESS_LIST) {
            mBDCCommand.getSubBusinessList(mHandlerApp.getBusinessList().get(mBusinessIndex).getID(), start, LIST_PAGE_SIZE);
        } else {
            mBDCCommand.getCaseList(subUnit(mSubUnitIndex).getID(), start, LIST_PAGE_SIZE);
        }
    }

    private void requestList(int commandType) {
        mListPages.put(commandType, new ArrayList<>());
        requestPage(commandType, 0);
    }

    private void onListPage(int commandType, List<BusinessUnit> page, boolean isLast) {
        if (!answer(commandType)) {
            return;
        }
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
        useRegistrationSession();
        mBDCCommand.setDscCode(mHandlerApp.getDscCode());
        await(COMMAND_ADD_DEVICE_LIST, () -> replyDevices(SelectGroupActivity.TYPE_UNKNOWN));
        mBDCCommand.addDeviceList(caseID, mHandlerApp.getmIDList(), mHandlerApp.getmNameList());
    }

    private void onNewCaseID(int caseID) {
        if (answer(COMMAND_CREATE_CASE)) {
            addDevices(caseID);
        }
    }

    private void onRegisterNameList(int commandType, ArrayList<String> names) {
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
        return !GPS_DISABLE.equals(data.getString("LONGITUDE"));
    }

    private boolean handleRegistrationMessage(Message msg) {
        Bundle data;
        switch (msg.what) {
            case 24:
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
                addDevices(subUnit(mSubUnitIndex).getSubCase().get(msg.arg1).getID());
                return true;
            case 28:
                // a new account with its business and case; the captcha token is the one of the last 21
                data = msg.getData();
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
                return replyLocationPermission();
            case 31:
                // arg1 0: a registration screen; 2 and 3 come from the device set-up screens
                if (msg.arg1 != 0) {
                    return false;
                }
                replyGPS();
                return true;
            case 47:
                mBDCCommand.setDscCode(mHandlerApp.getDscCode());
                return true;
            default:
                return false;
        }
    }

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
                if (answer(commandType)) {
                    replyRegister(registerType(code));
                }
                break;
            case COMMAND_CREATE_CASE:
            case COMMAND_ADD_DEVICE_LIST:
                if (answer(commandType)) {
                    replyDevices(deviceType(code));
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- door control

    private boolean handleDoorMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    /** A door command's numeric result (200 "Successfully", 401, 404, 500 ...). */
    private void onDoorCommandResult(int commandType, int code) {
    }

    // ---------------------------------------------------------------- device set-up over the module's access point

    private boolean handleDeviceSetupMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- push, notifications and the keep-alive alarm

    private boolean handlePushMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ----------------------------------------------------------------

    /** A command's numeric result (BDCCommand reports successes such as 200 and 777 this way too). */
    private void onCommandResult(int commandType, int code) {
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
        private final WeakReference<BDCService> mOuter;

        BDCServiceHandler(BDCService service) {
            mOuter = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BDCService service = mOuter.get();
            if (service == null) {
                return;
            }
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
        public void onResponseErrorMsg(int CommandType, int ErrorCode, String Msg) {
            Log.d(DEBUG_TITLE, "command " + CommandType + " result " + ErrorCode + " " + Msg);
            mBDCServiceHandler.post(() -> onCommandResult(CommandType, ErrorCode));
        }

        @Override
        public void onResponseDebugMsg(String Msg) {
            Log.d(DEBUG_TITLE, Msg);
        }

        @Override
        public void onUserRegistration(int Status) {
            mBDCServiceHandler.post(() -> BDCService.this.onUserRegistration(Status));
        }

        @Override
        public void onVerifyURL(String Msg) {
            mBDCServiceHandler.post(() -> BDCService.this.onVerifyURL(Msg));
        }

        @Override
        public void onWebToken(String Token) {
            mBDCServiceHandler.post(() -> BDCService.this.onWebToken(Token));
        }

        @Override
        public void onAppVersion(String Ver) {
            mBDCServiceHandler.post(() -> BDCService.this.onAppVersion(Ver));
        }

        @Override
        public void onCheckToken(int Valid) {
            mBDCServiceHandler.post(() -> BDCService.this.onCheckToken(Valid));
        }

        @Override
        public void onUserEmail(String Msg) {
            mBDCServiceHandler.post(() -> BDCService.this.onUserEmail(Msg));
        }

        @Override
        public void onLoginStatus(boolean loginStatus, String Token, String UID) {
            mBDCServiceHandler.post(() -> BDCService.this.onLoginStatus(loginStatus, Token, UID));
        }

        @Override
        public void onGetBusinessList(List<BusinessUnit> getList, boolean isLast) {
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_BUSINESS_LIST, getList, isLast));
        }

        @Override
        public void onGetSubBusinessList(List<BusinessUnit> getList, boolean isLast) {
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_SUB_BUSINESS_LIST, getList, isLast));
        }

        @Override
        public void onGetCaseList(List<BusinessUnit> getList, boolean isLast) {
            mBDCServiceHandler.post(() -> onListPage(COMMAND_GET_CASE_LIST, getList, isLast));
        }

        @Override
        public void onGetRegisterNameList(int type, ArrayList<String> getList) {
            mBDCServiceHandler.post(() -> onRegisterNameList(type, getList));
        }

        @Override
        public void onNewCaseID(int ID) {
            mBDCServiceHandler.post(() -> BDCService.this.onNewCaseID(ID));
        }

        @Override
        public void onGetControlDeviceUnit(int UserType, ArrayList<String> getList) {
        }

        @Override
        public void onUserPermission(List<Integer> getList) {
            mBDCServiceHandler.post(() -> BDCService.this.onUserPermission(getList));
        }

        @Override
        public void onServerAlive(boolean getStatus) {
        }

        @Override
        public void onUserDevicePermissionList(ArrayList<String> getList) {
        }
    }
}
