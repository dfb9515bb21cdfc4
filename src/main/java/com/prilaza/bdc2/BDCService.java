package com.prilaza.bdc2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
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

import me.pushy.sdk.Pushy;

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
        startPush();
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

    private boolean handleAccountMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- registration and case

    private boolean handleRegistrationMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- door control

    private boolean handleDoorMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- device set-up over the module's access point

    private boolean handleDeviceSetupMessage(Message msg) {
        switch (msg.what) {
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- push, notifications and the keep-alive alarm

    private static final int MSG_NOTIFY_CLICKED = 1;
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
    private static final int NOTIFY_FCM = 1;

    // push types (HandlerApp get/setPushType, getForcePushType; 0 = Default only as a choice)
    private static final int PUSH_PUSHY = 1;
    private static final int PUSH_FCM = 2;

    private static final String NOTIFY_CHANNEL_ID = "bdc_notify";
    private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private int mNotifyID = 0;
    // the push notifications on show, which the page's unread count 0 clears
    private final ArrayList<Integer> mPushNotifyIDs = new ArrayList<>();

    /**
     * Push type from the engineer-mode choice: Pushy when chosen or when the phone has no Google
     * Play services, FCM otherwise (Default prefers FCM).
     */
    private static int choosePushType(int forcePushType, boolean supportFCM) {
        return supportFCM && forcePushType != PUSH_PUSHY ? PUSH_FCM : PUSH_PUSHY;
    }

    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Start-up: the keep-alive alarm, then the push tokens from the push SDKs. Their servers may be
     * out of reach: a token that can't be had stays as stored (FCM's also comes later through
     * MyFirebaseMessagingService.onNewToken, message 4). The push type is chosen once Pushy answers.
     */
    private void startPush() {
        scheduleAlarm();
        mHandlerApp.setSupportFCM(isPlayServicesInstalled());
        if (mHandlerApp.getSupportFCM()) {
            try {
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
        new Thread(() -> {
            String token = "";
            try {
                Pushy.listen(context);
                token = Pushy.register(context);
            } catch (Exception e) {
                Log.d(DEBUG_TITLE, "Pushy token: " + e);
            }
            String pushyToken = token;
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
        String token = type == PUSH_FCM ? mHandlerApp.getFCMToken() : mHandlerApp.getPushyToken();
        mBDCCommand.updatePush(token, type, mHandlerApp.getmLanguage());
        sendMessage(mHandlerApp.getEngineerModeActivityHandler(), EngineerModeActivity.MSG_UPDATE_PUSH_TYPE, 0);
    }

    /** The next tick of the keep-alive alarm: an explicit broadcast to AlarmReceiver. */
    private void scheduleAlarm() {
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, operation);
    }

    /**
     * Posts a notification; a tap sends NotificationReceiver an explicit NOTIFY_CLICK broadcast with
     * the task, the notification id and whether it is the door alarm's.
     */
    private void postNotification(String message, String taskID, String instanceID, boolean doorControl) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        if (!doorControl) {
            mPushNotifyIDs.add(notifyID);
        }
    }

    private void cancelNotification(int notifyID) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyID);
        mPushNotifyIDs.remove(Integer.valueOf(notifyID));
    }

    private boolean handlePushMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY_CLICKED:
                cancelNotification(msg.arg1);
                return true;
            case MSG_SELECT_PUSH:
                selectPush();
                return true;
            case MSG_ALARM:
                if (msg.arg1 == ALARM_PING) {
                    mBDCCommand.pingServer();
                }
                return true;
            case MSG_FCM_TOKEN:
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
                scheduleAlarm();
                return true;
            case MSG_NOTIFY:
                if (msg.arg1 != NOTIFY_PUSHY && msg.arg1 != NOTIFY_FCM) {
                    return false;
                }
                Bundle data = msg.getData();
                postNotification(data.getString("MESSAGE"), data.getString("TASK_ID"), data.getString("INSTANCE_ID"), false);
                return true;
            case MSG_PUSH_LANGUAGE:
                mBDCCommand.setmiLt(mHandlerApp.getmLanguage());
                updatePush();
                return true;
            default:
                return false;
        }
    }

    // ----------------------------------------------------------------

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
        }

        @Override
        public void onResponseDebugMsg(String Msg) {
            Log.d(DEBUG_TITLE, Msg);
        }

        @Override
        public void onUserRegistration(int Status) {
        }

        @Override
        public void onVerifyURL(String Msg) {
        }

        @Override
        public void onWebToken(String Token) {
        }

        @Override
        public void onAppVersion(String Ver) {
            mBDCServiceHandler.post(() -> BDCService.this.onAppVersion(Ver));
        }

        @Override
        public void onCheckToken(int Valid) {
        }

        @Override
        public void onUserEmail(String Msg) {
        }

        @Override
        public void onLoginStatus(boolean loginStatus, String Token, String UID) {
        }

        @Override
        public void onGetBusinessList(List<BusinessUnit> getList, boolean isLast) {
        }

        @Override
        public void onGetSubBusinessList(List<BusinessUnit> getList, boolean isLast) {
        }

        @Override
        public void onGetCaseList(List<BusinessUnit> getList, boolean isLast) {
        }

        @Override
        public void onGetRegisterNameList(int type, ArrayList<String> getList) {
        }

        @Override
        public void onNewCaseID(int ID) {
        }

        @Override
        public void onGetControlDeviceUnit(int UserType, ArrayList<String> getList) {
        }

        @Override
        public void onUserPermission(List<Integer> getList) {
        }

        @Override
        public void onServerAlive(boolean getStatus) {
            // the alarm's ping: a portal that is up gets this phone's push registration again
            if (getStatus) {
                mBDCServiceHandler.post(BDCService.this::updatePush);
            }
        }

        @Override
        public void onUserDevicePermissionList(ArrayList<String> getList) {
        }
    }
}
