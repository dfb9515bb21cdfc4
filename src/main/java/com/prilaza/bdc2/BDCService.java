package com.prilaza.bdc2;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prilaza.object.BDCCommand;
import com.prilaza.object.BusinessUnit;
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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
    private static final int MODULE_TIMEOUT_MS = 8000;

    // module requests run one at a time, in the order the screens asked (a light toggled twice ends as toggled last)
    private final ThreadPoolExecutor mModuleRequests = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // the connected module took the home Wi-Fi, so leaving it (17) ends its access-point mode
    private boolean mModuleTookWiFi;

    private boolean handleDeviceSetupMessage(Message msg) {
        switch (msg.what) {
            case MSG_WIFI_ON:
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
                if (mModuleTookWiFi) {
                    // it joins the home Wi-Fi, and the phone goes back to its own network as the module's goes away
                    mModuleTookWiFi = false;
                    postInBackground(HandlerApp.PC_END_AP, new JSONObject());
                }
                return true;
            case MSG_LOCATION_PERMISSION:
                return replyLocation(SelectWiFiActivity.MSG_PERMISSION_STATUS,
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                ? SelectWiFiActivity.TYPE_NONE : SelectWiFiActivity.TYPE_NONE_PERMISSION);
            case MSG_LOCATION_ENABLED:
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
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
        Handler target = mHandlerApp.getSelectWiFiActivityHandler();
        if (target == null) {
            target = mHandlerApp.getStartConnectAcitvityHandler();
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
        if (!ssid.startsWith(HandlerApp.WIFI_AP_NAME)) {
            sendMessage(target, SelectWiFiActivity.MSG_SHOW_DIALOG, SelectWiFiActivity.TYPE_NONE_MODULE);
            return;
        }
        mHandlerApp.setConnectWiFiSSID(ssid);
        if (mHandlerApp.getIndexFromAPName(ssid) == -1) {
            ModuleInfo info = new ModuleInfo();
            info.setAPName(ssid);
            info.setName(ssid);
            mHandlerApp.addModuleInfo(info);
        }
        mHandlerApp.setConnectIndex(mHandlerApp.getIndexFromAPName(ssid));
        sendMessage(target, SelectWiFiActivity.MSG_SHOW_MODULE_LIST, 0);
        sendMessage(target, SelectWiFiActivity.MSG_SEND_CONNECT_MODULE, 0);
    }

    /** 12: the module's GUID, name and lights, asked over its access point. */
    private void connectModule() {
        final int index = mHandlerApp.getConnectIndex();
        mModuleRequests.execute(() -> {
            JSONObject info = null;
            try {
                info = postToModule(HandlerApp.PC_GET_ALL_INFO, new JSONObject());
            } catch (IOException | JSONException e) {
                Log.d(DEBUG_TITLE, "module info: " + e);
            }
            final JSONObject answer = info;
            mBDCServiceHandler.post(() -> onModuleInfo(index, answer));
        });
    }

    /** 12 answered: the module's GUID, name and lights into its entry, or the connect failed (info null). */
    private void onModuleInfo(int index, JSONObject info) {
        Handler target = mHandlerApp.getSelectWiFiActivityHandler();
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
        mHandlerApp.setAPList(ssids);
        if (ssids.isEmpty()) {
            sendMessage(target, SetWiFiActivity.MSG_SHOW_DIALOG, SetWiFiActivity.TYPE_NO_WIFI);
        } else {
            sendMessage(target, SetWiFiActivity.MSG_SHOW_AP_LIST, 0);
        }
    }

    /** 14: the home Wi-Fi typed on SetWiFi (getSID/getKey) to the connected module. */
    private void setModuleWiFi() {
        final String ssid = mHandlerApp.getSID();
        final String key = mHandlerApp.getKey();
        final int index = mHandlerApp.getConnectIndex();
        final String name = index < 0 ? "" : mHandlerApp.getNameFromIndex(index);
        mModuleRequests.execute(() -> {
            final int result = setWiFiOnModule(ssid, key, name);
            mBDCServiceHandler.post(() -> {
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
            String host = new URL(HandlerApp.WEB_ADDRESS).getHost();
            String ip;
            try {
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (IOException e) {
                ip = ""; // the module's access point may lead nowhere: it looks the host up itself
            }
            wifi = new JSONObject().put(HandlerApp.JSON_SSID, ssid).put(HandlerApp.JSON_SECURITY_KEY, key)
                    .put(HandlerApp.JSON_SERVER_DOMAIN_NAME, host).put(HandlerApp.JSON_SERVER_IP, ip);
            postToModule(HandlerApp.PC_SET_AP_INFO, new JSONObject(wifi.toString()).put(HandlerApp.JSON_DEVICE_NAME, name));
        } catch (IOException | JSONException e) {
            Log.d(DEBUG_TITLE, "set Wi-Fi: " + e);
            return SetWiFiActivity.TYPE_SEND_FAIL;
        }
        JSONObject taken;
        try {
            taken = postToModule(HandlerApp.PC_GET_AP_INFO, new JSONObject());
        } catch (IOException | JSONException e) {
            Log.d(DEBUG_TITLE, "read Wi-Fi back: " + e);
            return SetWiFiActivity.TYPE_GET_FAIL;
        }
        if (taken.optString(HandlerApp.JSON_SSID).isEmpty()) {
            return SetWiFiActivity.TYPE_NO_SSID;
        }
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
            postInBackground(HandlerApp.PC_SET_LIGHT, new JSONObject().put(HandlerApp.JSON_LIGHT1, mHandlerApp.getLight1())
                    .put(HandlerApp.JSON_LIGHT2, mHandlerApp.getLight2()).put(HandlerApp.JSON_LIGHT3, mHandlerApp.getLight3())
                    .put(HandlerApp.JSON_LIGHT4, mHandlerApp.getLight4()));
        } catch (JSONException e) {
            Log.d(DEBUG_TITLE, "lights: " + e);
        }
    }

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
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                text.append(line);
            }
            in.close();
            return new JSONObject(text.toString());
        } finally {
            connection.disconnect();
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
