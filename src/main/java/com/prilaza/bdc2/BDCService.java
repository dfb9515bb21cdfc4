package com.prilaza.bdc2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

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

    private boolean handlePushMessage(Message msg) {
        switch (msg.what) {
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
        }

        @Override
        public void onUserDevicePermissionList(ArrayList<String> getList) {
        }
    }
}
