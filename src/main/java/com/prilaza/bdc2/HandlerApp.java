/*
 * Holds process-wide state for the app as an Application subclass: message Handlers that screens
 * and a service register, login and command credentials, push settings, timer values and two
 * ordered lists of device records. On creation it first restores stored values from the default
 * SharedPreferences and then starts BDCService. Many setters call savePreferences, which rewrites
 * every persisted key at once, so a change is on disk when the setter returns. Other values, such
 * as the handlers, Wi-Fi flags, lights, SID and key, live only in memory for the life of the
 * process. Each device record carries an index equal to its list position, and loadPreferences
 * uses it to rebuild order from the unordered saved string sets.
 */
package com.prilaza.bdc2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.prilaza.object.BusinessUnit;
import com.prilaza.object.ControlDeviceInfo;
import com.prilaza.object.ModuleInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HandlerApp extends Application {

    /**
     * Read from the bdc.module.url system property once, when the class is initialized, so a later
     * change to that property has no effect on this constant.
     */
    public static final String I_STORE_URL = System.getProperty("bdc.module.url", "http://192.168.1.1");
    public static final String WIFI_AP_NAME = "DEI_";

    /**
     * Not final, so it can be reassigned at run time; getURL reads it on every call, so a new
     * value affects only URLs built afterwards.
     */
    public static String WEB_ADDRESS = System.getProperty("bdc.web.address", "https://portal.example");

    /**
     * API paths that each begin with a slash, unlike the UC_ and BC_ command names below, which
     * are bare words.
     */
    public static final String PC_GET_ALL_INFO = "/api/get_all_info";
    public static final String PC_GET_AP_INFO = "/api/get_wifi_ap_info";
    public static final String PC_SET_AP_INFO = "/api/set_wifi_ap_info";
    public static final String PC_END_AP = "/api/end_ap_mode";
    public static final String PC_SET_LIGHT = "/api/set_light_mode";

    public static final String UC_GET_DOOR_STATE = "get_door_state";
    public static final String UC_SET_DOOR_STATE = "set_door_state";
    public static final String UC_WIFI_ACK = "wifi_ack";

    public static final String BC_POLL_DEVICE_INFO = "poll_device_info";
    public static final String BC_REPORT_DEVICE_INFO = "report_device_info";

    public static final String JSON_TIMESTAMP = "timestamp";
    public static final String JSON_DEVICE_NAME = "device_name";
    public static final String JSON_DEVICE_ID = "device_id";
    public static final String JSON_RSSI = "rssi";
    public static final String JSON_DOOR_STATE = "door_state";
    public static final String JSON_SSID = "ssid";
    /**
     * The four numbered light keys carry different wire names: 1 is device_connection, 2 upload, 3
     * download and 4 wifi_connection.
     */
    public static final String JSON_LIGHT1 = "device_connection";
    public static final String JSON_LIGHT2 = "upload";
    public static final String JSON_LIGHT3 = "download";
    public static final String JSON_LIGHT4 = "wifi_connection";
    public static final String JSON_SERVER_DOMAIN_NAME = "server_domain_name";
    public static final String JSON_SERVER_IP = "server_ip";
    public static final String JSON_SECURITY_KEY = "security_key";
    public static final String JSON_CMD = "cmd";
    public static final String JSON_PARAM = "param";
    public static final String JSON_WIFI_STATUS = "wifi_status";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_MOBILE_ID = "mobile_id";
    public static final String JSON_CAPABILITY = "capability";
    public static final String JSON_INDOOR_MAX_TIME = "indoor_max_time";
    public static final String JSON_BATCH = "batch_id";

    /**
     * Starts true, but loadPreferences replaces it with the stored DEBUG_MODE value when one
     * exists.
     */
    private boolean mIsDebug = true;
    /**
     * Each handler slot holds whatever reference was last set and is null until then, so code that
     * posts to one must check for null; none of them is persisted.
     */
    private Handler mHandlerSettingActivity = null;
    private Handler mHandlerSelectWiFiActivity = null;
    private Handler mHandlerStartConnectActivity = null;
    private Handler mHandlerSetWiFiActivity = null;
    private Handler mHandlerDoorListActivity = null;
    private Handler mHandlerDoorAlarmActivity = null;
    private Handler mHandlerBDCService = null;
    private Handler mHandlerLoginActivity = null;
    private Handler mHandlerRegisterActivity = null;
    private Handler mHandlerSelectGroupActivity = null;
    private Handler mHandlerUserLoginActivity = null;
    private Handler mHandlerEngineerModeActivity = null;
    private Handler mHandlerUserActivateActivity = null;
    private Handler mHandlerWebActivity = null;
    private Handler mHandlerLogoActivity = null;
    private Handler mHandlerUserIDActivity = null;
    /**
     * Has no initializer, so it is null until setDscCode runs; savePreferences does not write it
     * and loadPreferences does not read it, so it lasts only for the process.
     */
    private String mszDscCode;
    private String mCaseCode = "";
    private String mPhone = "";
    private String mConnectWiFiSSID = "";
    /**
     * Device identity placed in getURL; loadPreferences chooses it from a fresh random UUID or the
     * stored BDC_GUID.
     */
    private String mszDeviceGUID = "";
    private String mszPushyToken = "";
    private String mszFCMToken = "";
    private boolean mInstallForPushy = false;
    private boolean mInstall = false;
    /**
     * Push type defaults to 0 and the forced type to 1; both are replaced by stored values at
     * launch.
     */
    private int mPushType = 0;
    private int mForcePushType = 1;
    private boolean mSupportFCM = false;
    private boolean misWebViewAlive = false;
    private String mszURLToken = "";
    private boolean mReadFromFile = false;
    private boolean mTimerStart = false;
    private boolean isUpTimerRunning = false;
    private boolean isDoorAlarmStop = false;
    private boolean mDoorListStatus = true;
    // volatile: the set-up screens' threads poll these until the service flips them
    private volatile boolean mWiFiState = false;
    private volatile boolean mModuleConnect = false;

    /**
     * -1 means no connection index has been chosen yet.
     */
    private int mConnectIndex = -1;
    private ArrayList<String> mModuleList = new ArrayList<String>();
    private ArrayList<String> mAPList = new ArrayList<String>();
    private ArrayList<String> mNameList = new ArrayList<String>();
    private ArrayList<String> mIDList = new ArrayList<String>();
    private ArrayList<String> mUserdevicelist = new ArrayList<String>();
    /**
     * Invariant: each record's index equals its position, because addModuleInfo assigns the
     * current size and removal happens only through clearModuleInfoList; saved under MODULE_LIST.
     */
    private ArrayList<ModuleInfo> mModuleInfoList = new ArrayList<ModuleInfo>();
    private String mCountryName = "";
    private String mDoorAlarmErrorText = "";
    private String mszSID = "";
    private String mszKey = "";
    private int mCountryID = 0;
    /**
     * The four light values default to 1 and are kept only in memory, so they reset on each
     * launch.
     */
    private int mLight1 = 1;
    private int mLight2 = 1;
    private int mLight3 = 1;
    private int mLight4 = 1;
    private String mszUserID = "";
    private String mszADUserID = "";
    private String mHistory = "";
    private String mszServiceCompanyName = "";
    /**
     * Holds the SHA-1 hex digest produced by setUserPassWord, never the text that was passed in;
     * the AD field below works the same way.
     */
    private String mszUserPassWord = "";
    private String mszADUserPassWord = "";
    private boolean mDuplicateStatus = false;
    private boolean mCaseControl = false;
    private boolean mADCaseControl = false;
    private String mszUserEmail = "";
    /**
     * Kept in memory only; setbundle calls savePreferences, but the bundle is not among the values
     * that method writes.
     */
    private Bundle bundle;
    private boolean bLanguageChange = false;
    private int mLanguage = 0;
    private boolean mLoginStatus = false;
    private boolean mDoorAlarmCheckToken = false;
    private boolean mEnableDoorControl = false;
    private List<BusinessUnit> mBusinessList = new ArrayList<BusinessUnit>();
    /**
     * -1 until a control index is chosen; persisted under CONTROL_INDEX.
     */
    private int mControlIndex = -1;
    private ArrayList<String> mszControlIDList = new ArrayList<String>();
    private List<ControlDeviceInfo> mControlDeviceInfoList = new ArrayList<ControlDeviceInfo>();
    /**
     * Update, countdown, start, up-timer and login times are persisted; mResultTime is kept only
     * in memory.
     */
    private long mUpdateTime = 0;
    private long mResultTime = 0;
    private long mLoginTime = 0;
    private long mStartTime = 0;
    private long mCountdownTimer = 0;
    private long mUpTimer = 0;
    /**
     * No initializer, so it is 0 until loadPreferences or setEnterType sets it.
     */
    private int mEnterType;
    private String mszCommandID = "";
    private String mszCommandToken = "";
    private String mszADCommandID = "";
    private String mszADCommandToken = "";
    private boolean mDooralarmUserlogin = false;
    private boolean mServiceDestroy = false;
    private boolean mDoor = false;
    private boolean bUserIDLogin = false;
    private boolean misWiFimoduleConnect = false;
    private boolean mDevicePermission = false;

    /**
     * Public and never persisted; only setRegisterNameFromIndex touches it here, so its contents
     * come from outside this class.
     */
    public ArrayList<ModuleInfo> RegisterModuleInfoList = new ArrayList<ModuleInfo>();

    /**
     * Masks each byte with 0xFF so a negative byte becomes 128 to 255 instead of sign-extending,
     * then pads one-digit values with a leading zero. Example: byte -1 gives 0xFF and "ff"; byte
     * 10 gives "a", padded to "0a". The result is lowercase and always twice the array length.
     */
    private static String byteToHex(final byte[] bytes) {

        final StringBuilder builder = new StringBuilder();
        for (final byte b : bytes) {

            final String szHex = Integer.toHexString(b & 0xFF);
            if (szHex.length() == 1) {

                builder.append("0");
            }
            builder.append(szHex);
        }
        return builder.toString();
    }

    /**
     * Hashes the text's bytes in the platform default charset and returns 40 lowercase hex
     * characters. A null argument throws NullPointerException.
     */
    private String getSHA1(final String szData) {

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(szData.getBytes());
            return byteToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        // Reached only when the runtime has no SHA-1 provider; the caller then stores an empty
        // string as the password value.
        return "";
    }
    /**
     * Stored state is restored before the service is started, so reads made after startService see
     * saved values instead of field defaults.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        loadPreferences(this);
        startService();

    }

    /**
     * Rewrites every persisted key on each call rather than only the changed one, and every setter
     * that persists goes through here.
     */
    public void savePreferences(final Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();

        // BDC_GUID is always written, but loadPreferences reads it back only when mInstall is
        // true.
        preferencesEditor.putString("BDC_GUID", mszDeviceGUID);
        preferencesEditor.putString("PUSHY_TOKEN", mszPushyToken);
        preferencesEditor.putString("FCM_TOKEN", mszFCMToken);

        // The stored key names differ from the field names, for example UNKNOWN_ID for the user ID
        // and UNKNOWN_PD for the password digest; renaming a key would leave values stored under
        // the old name unread after an update.
        preferencesEditor.putString("UNKNOWN_ID", mszUserID);
        preferencesEditor.putString("AD_UNKNOWN_ID", mszADUserID);
        preferencesEditor.putString("UNKNOWN_PD", mszUserPassWord);
        preferencesEditor.putString("AD_UNKNOWN_PD", mszADUserPassWord);

        preferencesEditor.putString("COMMAND_ID", mszCommandID);
        preferencesEditor.putString("COMMAND_TOKEN",mszCommandToken);
        preferencesEditor.putString("AD_COMMAND_ID", mszADCommandID);
        preferencesEditor.putString("AD_COMMAND_TOKEN",mszADCommandToken);

        preferencesEditor.putString("USER_EMAIL", mszUserEmail);

        preferencesEditor.putInt("PUSH_TYPE", mPushType);
        preferencesEditor.putInt("FORCE_PUSH_TYPE", mForcePushType);
        preferencesEditor.putInt("ENTER_TYPE",mEnterType);
        preferencesEditor.putInt("CONTROL_INDEX",mControlIndex);

        preferencesEditor.putBoolean("PUSHY_APP_INSTALL", mInstallForPushy);
        preferencesEditor.putBoolean("DEI_APP_INSTALL", mInstall);
        preferencesEditor.putBoolean("READ_FROM_FILE", mReadFromFile);
        preferencesEditor.putBoolean("SUPPORT_FCM", mSupportFCM);
        preferencesEditor.putBoolean("LOGIN_STATUS", mLoginStatus);
        preferencesEditor.putBoolean("DEBUG_MODE", mIsDebug);
        preferencesEditor.putBoolean("ENABLE_DOOR", mEnableDoorControl);
        preferencesEditor.putBoolean("CASE_CONTROL", mCaseControl);
        preferencesEditor.putBoolean("AD_CASE_CONTROL", mADCaseControl);
        preferencesEditor.putLong("UPDATE_TIME", mUpdateTime);
        preferencesEditor.putLong("CountdownTimer", mCountdownTimer);
        preferencesEditor.putLong("StartTime", mStartTime);
        preferencesEditor.putLong("UPTIMER", mUpTimer);
        preferencesEditor.putBoolean("ISDOOR_ALARM_STOP", isDoorAlarmStop);
        preferencesEditor.putBoolean("isUpTimerRunning", isUpTimerRunning);
        preferencesEditor.putBoolean("mDoor",mDoor);
        preferencesEditor.putBoolean("misWiFimoduleConnect", misWiFimoduleConnect);

        preferencesEditor.putLong("LoginTime", mLoginTime);
        // The door alarm error text is stored under the key mString.
        preferencesEditor.putString("mString", mDoorAlarmErrorText);
        preferencesEditor.putInt("mLanguage", mLanguage);
        preferencesEditor.putBoolean("bLanguageChange", bLanguageChange);
        preferencesEditor.putString("mCountryName", mCountryName);
        preferencesEditor.putInt("mCountryID", mCountryID);
        preferencesEditor.putString("mHistory", mHistory);
        preferencesEditor.putString("mCaseCode", mCaseCode);
        preferencesEditor.putString("mPhone", mPhone);

        // Each record becomes its save string; putting them in a HashSet drops exact duplicate
        // strings and loses order, which is why the strings carry their index.
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < mModuleInfoList.size(); ++i) {

            array.add(mModuleInfoList.get(i).getSaveString());
        }
        Set<String> set = new HashSet<String>(array);
        preferencesEditor.putStringSet("MODULE_LIST", set);
        ArrayList<String> array2 = new ArrayList<String>();
        for (int i = 0; i < mControlDeviceInfoList.size(); ++i) {

            array2.add(mControlDeviceInfoList.get(i).getSaveString());
        }
        Set<String> set2 = new HashSet<String>(array2);
        preferencesEditor.putStringSet("CONTROL_DEVICE_LIST", set2);
        // commit writes synchronously on the calling thread and blocks it until the write
        // completes; its boolean result is not checked here.
        preferencesEditor.commit();
    }

    /**
     * Each read passes the current field value as the default, so a key that was never stored
     * leaves the field at its initializer value. The two lists are appended to without being
     * cleared first, so this expects to run once on empty lists, as onCreate does.
     */
    public void loadPreferences(final Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mszPushyToken = sharedPref.getString("PUSHY_TOKEN", mszPushyToken);
        mszFCMToken = sharedPref.getString("FCM_TOKEN", mszFCMToken);

        mszUserID = sharedPref.getString("UNKNOWN_ID", mszUserID);
        mszADUserID = sharedPref.getString("AD_UNKNOWN_ID", mszADUserID);
        mszUserPassWord = sharedPref.getString("UNKNOWN_PD", mszUserPassWord);
        mszADUserPassWord = sharedPref.getString("AD_UNKNOWN_PD", mszADUserPassWord);
        mszCommandID = sharedPref.getString("COMMAND_ID", mszCommandID);
        mszCommandToken = sharedPref.getString("COMMAND_TOKEN",mszCommandToken);
        mszADCommandID = sharedPref.getString("AD_COMMAND_ID", mszADCommandID);
        mszADCommandToken = sharedPref.getString("AD_COMMAND_TOKEN",mszADCommandToken);

        mszUserEmail = sharedPref.getString("USER_EMAIL", mszUserEmail);

        mPushType = sharedPref.getInt("PUSH_TYPE", mPushType);
        mForcePushType = sharedPref.getInt("FORCE_PUSH_TYPE", mForcePushType);
        mEnterType = sharedPref.getInt("ENTER_TYPE",mEnterType);
        mControlIndex = sharedPref.getInt("CONTROL_INDEX",mControlIndex);

        mInstallForPushy = sharedPref.getBoolean("PUSHY_APP_INSTALL", mInstallForPushy);
        mInstall = sharedPref.getBoolean("DEI_APP_INSTALL", mInstall);
        mReadFromFile = sharedPref.getBoolean("READ_FROM_FILE", mReadFromFile);
        mSupportFCM = sharedPref.getBoolean("SUPPORT_FCM", mSupportFCM);
        mLoginStatus = sharedPref.getBoolean("LOGIN_STATUS", mLoginStatus);
        mIsDebug = sharedPref.getBoolean("DEBUG_MODE", mIsDebug);
        mEnableDoorControl = sharedPref.getBoolean("ENABLE_DOOR", mEnableDoorControl);
        mCaseControl = sharedPref.getBoolean("CASE_CONTROL", mCaseControl);
        mADCaseControl = sharedPref.getBoolean("AD_CASE_CONTROL",mADCaseControl);
        mUpdateTime = sharedPref.getLong("UPDATE_TIME", mUpdateTime);
        mCountdownTimer = sharedPref.getLong("CountdownTimer", mCountdownTimer);
        mStartTime = sharedPref.getLong("StartTime", mStartTime);
        mUpTimer = sharedPref.getLong("UPTIMER", mUpTimer);
        isDoorAlarmStop = sharedPref.getBoolean("ISDOOR_ALARM_STOP", isDoorAlarmStop);
        isUpTimerRunning = sharedPref.getBoolean("isUpTimerRunning", isUpTimerRunning);
        mDoor = sharedPref.getBoolean("mDoor",mDoor);
        misWiFimoduleConnect = sharedPref.getBoolean("misWiFimoduleConnect", misWiFimoduleConnect);

        mLoginTime = sharedPref.getLong("LoginTime", mLoginTime);
        mDoorAlarmErrorText = sharedPref.getString("mString",mDoorAlarmErrorText);
        mLanguage = sharedPref.getInt("mLanguage", mLanguage);
        bLanguageChange = sharedPref.getBoolean("bLanguageChange", bLanguageChange);
        mCountryName = sharedPref.getString("mCountryName", mCountryName);
        mCountryID = sharedPref.getInt("mCountryID", mCountryID);
        mHistory = sharedPref.getString("mHistory", mHistory);
        mCaseCode = sharedPref.getString("mCaseCode",mCaseCode);
        mPhone = sharedPref.getString("mPhone",mPhone);

        // GUID choice: when mReadFromFile is false, a new random UUID is made. When mInstall is
        // true, the stored BDC_GUID replaces it, and the new UUID is kept only if nothing was
        // stored. With install false and readFromFile false, every launch gets a different UUID.
        // With install false and readFromFile true, the field stays at its empty initializer.
        if (!mReadFromFile) {
            mszDeviceGUID = UUID.randomUUID().toString();
        }
        if(mInstall) {

            mszDeviceGUID = sharedPref.getString("BDC_GUID", mszDeviceGUID);
        }

        // the saved sets are unordered, so rebuild each list in the order of the stored indexes
        Set<String> set = sharedPref.getStringSet("MODULE_LIST", null);
        if(set != null) {

            ArrayList<String> array = new ArrayList<String>(set);
            // For each target index i from 0 to n-1, every string is parsed again, and the record
            // whose stored index equals i is added, which costs n squared parses. Example: stored
            // indexes 1, 0, 2 are re-added in the order 0, 1, 2. A record whose index lies outside
            // 0 to n-1 is never added, and two records with the same index are both added.
            for (int i = 0; i < array.size(); ++i) {

                for (int j = 0; j < array.size(); ++j) {

                    ModuleInfo moduleInfo = new ModuleInfo();
                    moduleInfo.updateFromSaveString(array.get(j));
                    if (moduleInfo.getIndex() == i) {

                        mModuleInfoList.add(moduleInfo);
                    }
                }
            }
        }
        Set<String> set2 = sharedPref.getStringSet("CONTROL_DEVICE_LIST", null);
        if(set2 != null) {

            ArrayList<String> array2 = new ArrayList<String>(set2);
            // Same index-ordered rebuild as for modules, applied to the control device strings
            // from CONTROL_DEVICE_LIST.
            for (int i = 0; i < array2.size(); ++i) {

                for (int j = 0; j < array2.size(); ++j) {

                    ControlDeviceInfo controlDeviceInfo = new ControlDeviceInfo();
                    controlDeviceInfo.updateFromSaveString(array2.get(j));
                    if (controlDeviceInfo.getIndex() == i) {

                        mControlDeviceInfoList.add(controlDeviceInfo);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setURLToken(final String token) {

        mszURLToken = token;
    }

    public String getURLToken() {

        return mszURLToken;
    }

    /**
     * Joins the current WEB_ADDRESS, push type, device GUID, a fixed -2 segment and the URL token.
     * Example: push type 0, GUID "abc" and token "t" give WEB_ADDRESS + "/app/0/abc/-2/t"; an
     * empty token leaves a trailing slash.
     */
    public String getURL() {

        return WEB_ADDRESS + "/app/" + mPushType + "/" + mszDeviceGUID + "/-2/" + mszURLToken;
    }

    /**
     * Each handler setter and getter pair only stores and returns the reference; setting null
     * unregisters the screen, and nothing is saved.
     */
    public void setSettingActivityHandler(final Handler handler) {

        mHandlerSettingActivity = handler;
    }

    public Handler getSettingActivityHandler() {

        return mHandlerSettingActivity;
    }

    public void setSelectWiFiActivityHandler(final Handler handler) {

        mHandlerSelectWiFiActivity = handler;
    }

    public Handler getSelectWiFiActivityHandler() {

        return mHandlerSelectWiFiActivity;
    }

    public void setStartConnectActivityHandler(final Handler handler) {

        mHandlerStartConnectActivity = handler;
    }

    public Handler getStartConnectActivityHandler() {

        return mHandlerStartConnectActivity;
    }

    public void setSetWiFiActivityHandler(final Handler handler) {

        mHandlerSetWiFiActivity = handler;
    }

    public Handler getSetWiFiActivityHandler() {

        return mHandlerSetWiFiActivity;
    }

    public void setDoorListActivityHandler(final Handler handler) {

        mHandlerDoorListActivity = handler;
    }

    public Handler getDoorListActivityHandler() {

        return mHandlerDoorListActivity;
    }

    public void setDoorAlarmActivityHandler(final Handler handler) {

        mHandlerDoorAlarmActivity = handler;
    }

    public Handler getDoorAlarmActivityHandler() {

        return mHandlerDoorAlarmActivity;
    }

    public void setBDCServiceHandler(final Handler handler) {

        mHandlerBDCService = handler;
    }

    public Handler getBDCServiceHandler() {

        return mHandlerBDCService;
    }

    public void setLoginActivityHandler(final Handler handler) {

        mHandlerLoginActivity = handler;
    }

    public Handler getLoginActivityHandler() {

        return mHandlerLoginActivity;
    }
    public void setRegisterActivityHandler(final Handler handler) {

        mHandlerRegisterActivity = handler;
    }

    public Handler getRegisterActivityHandler() {

        return mHandlerRegisterActivity;
    }

    public void setSelectGroupActivityHandler(final Handler handler) {

        mHandlerSelectGroupActivity = handler;
    }

    public Handler getSelectGroupActivityHandler() {

        return mHandlerSelectGroupActivity;
    }
    public void setUserLoginActivityHandler(final Handler handler) {

        mHandlerUserLoginActivity = handler;
    }

    public Handler getUserLoginActivityHandler() {

        return mHandlerUserLoginActivity;
    }
    public Handler getEngineerModeActivityHandler() {

        return mHandlerEngineerModeActivity;
    }

    public void setEngineerModeActivityHandler(final Handler handler) {

        mHandlerEngineerModeActivity = handler;
    }
    public Handler getUserActivateActivityHandler() {

        return mHandlerUserActivateActivity;
    }

    public void setUserActivateActivityHandler(final Handler handler) {

        mHandlerUserActivateActivity = handler;
    }
    public Handler getWebActivityHandler() {

        return mHandlerWebActivity;
    }

    public void setWebActivityHandler(final Handler handler) {

        mHandlerWebActivity = handler;
    }

    public Handler getLogoActivityHandler() {

        return mHandlerLogoActivity;
    }

    public void setLogoActivityHandler(final Handler handler) {

        mHandlerLogoActivity = handler;
    }

    public Handler getUserIDActivityHandler() {

        return mHandlerUserIDActivity;
    }

    public void setUserIDActivityHandler(final Handler handler) {

        mHandlerUserIDActivity = handler;
    }

    /**
     * Filters the module list by isSetOK and keeps list order; getGUIDListBySetOK applies the same
     * filter, so position k in both results refers to the same record if the list does not change
     * between the two calls.
     */
    public ArrayList<String> getNameListBySetOK() {

        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < mModuleInfoList.size(); ++i) {

            if (mModuleInfoList.get(i).isSetOK()) {

                array.add(mModuleInfoList.get(i).getName());
            }
        }
        return array;
    }

    public ArrayList<String> getGUIDListBySetOK() {

        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < mModuleInfoList.size(); ++i) {

            if (mModuleInfoList.get(i).isSetOK()) {

                array.add(mModuleInfoList.get(i).getGUID());
            }
        }
        return array;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this field.
     */
    public ArrayList<String> getmUserdevicelist() {

        return mUserdevicelist;
    }

    /**
     * Stores the caller's list by reference and saves preferences, but this list is not among the
     * values savePreferences writes.
     */
    public void setmUserdevicelist(final ArrayList<String> mUserdevicelist) {

        this.mUserdevicelist = mUserdevicelist;
        savePreferences(this);
    }

    public void setPushyToken(final String token) {

        mszPushyToken = token;
        savePreferences(this);
    }

    public String getPushyToken() {

        return mszPushyToken;
    }

    public void setFCMToken(final String token) {

        mszFCMToken = token;
        savePreferences(this);
    }

    public String getFCMToken() {

        return mszFCMToken;
    }

    public String getDeviceID() {

        return mszDeviceGUID;
    }

    /**
     * Does not save by itself; the new ID reaches storage on the next savePreferences call made by
     * any persisting setter.
     */
    public void setDeviceID(final String deviceID) {

        mszDeviceGUID = deviceID;
    }

    public void setPushType(final int type) {

        mPushType = type;
        savePreferences(this);
    }

    public int getPushType() {

        return mPushType;
    }

    public void setForcePushType(final int type) {

        mForcePushType = type;
        savePreferences(this);
    }

    public int getForcePushType() {

        return mForcePushType;
    }

    public void setDscCode(final String szDscCode) {

        mszDscCode = szDscCode;
        savePreferences(this);
    }

    public String getDscCode() {

        return mszDscCode;
    }

    /**
     * Uses an explicit intent for BDCService; on Android a repeated start is delivered to the
     * running service rather than creating a second instance.
     */
    public void startService() {

        Intent intent = new Intent();
        intent.setClass(this, BDCService.class);
        startService(intent);
    }

    public void setConnectWiFiSSID(final String ssid) {

        mConnectWiFiSSID = ssid;
    }

    public String getConnectWiFiSSID() {

        return mConnectWiFiSSID;
    }

    public void setInstallForPushy(final boolean state) {

        mInstallForPushy = state;
        savePreferences(this);
    }

    public boolean getInstallForPushy() {

        return mInstallForPushy;
    }

    /**
     * The stored value decides, at the next launch, whether loadPreferences restores the saved
     * GUID or keeps a fresh one.
     */
    public void setInstall(final boolean state) {

        mInstall = state;
        savePreferences(this);
    }

    public boolean getInstall() {

        return mInstall;
    }

    public void setDebug(final boolean state) {

        mIsDebug = state;
    }

    public boolean getDebug() {

        return mIsDebug;
    }

    public void setSupportFCM(final boolean state) {

        mSupportFCM = state;
        savePreferences(this);
    }

    public boolean getSupportFCM() {

        return mSupportFCM;
    }

    public void setisWebViewAlive(final boolean state) {
        misWebViewAlive = state;
        savePreferences(this);
    }

    public boolean getisWebViewAlive() {
        return misWebViewAlive;
    }

    public boolean getReadFromFile() {

        return mReadFromFile;
    }

    /**
     * When true at the next launch, loadPreferences skips generating a random GUID.
     */
    public void setReadFromFile(final boolean state) {

        mReadFromFile = state;
        savePreferences(this);
    }

    public boolean getisUpTimerRunning() {

        return isUpTimerRunning;
    }

    public void setisUpTimerRunning(final boolean state) {

        isUpTimerRunning = state;
        savePreferences(this);
    }

    public boolean getisDoorAlarmstop() {

        return isDoorAlarmStop;
    }

    public void setisDoorAlarmstop(final boolean state) {

        isDoorAlarmStop = state;
        savePreferences(this);
    }

    public boolean getmTimerStart() {

        return mTimerStart;
    }

    public void setmTimerStart(final boolean state) {

        mTimerStart = state;
        savePreferences(this);
    }

    public boolean getDoorListStatus() {

        return mDoorListStatus;
    }

    public void setDoorListStatus(final boolean state) {

        mDoorListStatus = state;
        savePreferences(this);
    }

    public boolean getWiFiState() {

        return mWiFiState;
    }

    /**
     * Writes a volatile field, so a thread that polls getWiFiState sees the new value without
     * extra locking.
     */
    public void setWiFiState(final boolean state) {

        mWiFiState = state;
    }

    public boolean getModuleConnect() {

        return mModuleConnect;
    }

    public void setModuleConnect(final boolean state) {

        mModuleConnect = state;
    }


    public void setConnectIndex(final int index) {

        mConnectIndex = index;
    }

    public int getConnectIndex() {

        return mConnectIndex;
    }


    /**
     * Keeps the caller's list by reference; later changes to that list show through getModuleList.
     */
    public void setModuleList(final ArrayList<String> array) {

        mModuleList = array;
    }

    public ArrayList<String> getModuleList() {

        return mModuleList;
    }

    public void setAPList(final ArrayList<String> array) {

        mAPList = array;
    }

    public ArrayList<String> getAPList() {

        return mAPList;
    }

    /**
     * Duplicates, as judged by ModuleInfo.equals, are skipped, but preferences are saved either
     * way. A new record gets the current size as its index. Example: with two records stored, the
     * new one gets index 2 at position 2, which keeps the index-equals-position rule that
     * loadPreferences relies on.
     */
    public void addModuleInfo(final ModuleInfo info) {

        if (!mModuleInfoList.contains(info)) {

            info.setIndex(mModuleInfoList.size());
            mModuleInfoList.add(info);
        }
        savePreferences(this);
    }

    /**
     * Case-insensitive match on the AP name that returns the first matching position, or -1 when
     * none matches.
     */
    public int getIndexFromAPName(final String APName) {

        for (int i = 0; i < mModuleInfoList.size(); ++i) {

            if (mModuleInfoList.get(i).getAPName().equalsIgnoreCase(APName)) {

                return i;
            }
        }
        return -1;
    }

    public int getIndexFromGUID(final String GUID) {

        for (int i = 0; i < mModuleInfoList.size(); ++i) {

            if (mModuleInfoList.get(i).getGUID().equalsIgnoreCase(GUID)) {

                return i;
            }
        }
        return -1;
    }

    /**
     * The index goes straight to the list, so -1 from a lookup or any value outside 0 to size-1
     * throws IndexOutOfBoundsException; callers must check first.
     */
    public String getNameFromIndex(final int index) {

        return mModuleInfoList.get(index).getName();
    }

    public String getGUIDFromIndex(final int index) {

        return mModuleInfoList.get(index).getGUID();
    }

    /**
     * Marks the record so it appears in the set-OK name and GUID lists, then saves.
     */
    public void setOKFromIndex(final int index) {

        mModuleInfoList.get(index).setOK();
        savePreferences(this);
    }
    public void setNameFromIndex(final int index, final String name) {

        mModuleInfoList.get(index).setName(name);
        savePreferences(this);
    }
    /**
     * Renames a record in RegisterModuleInfoList, not in the persisted module list; the following
     * save does not store this change.
     */
    public void setRegisterNameFromIndex(final int index, final String name){
        RegisterModuleInfoList.get(index).setName(name);
        savePreferences(this);
    }

    public void setGUIDFromIndex(final int index, final String guid) {

        mModuleInfoList.get(index).setGUID(guid);
        savePreferences(this);
    }

    /**
     * After clearing, the next addModuleInfo assigns index 0 again.
     */
    public void clearModuleInfoList() {

        mModuleInfoList.clear();
        savePreferences(this);
    }

    public boolean getUserDevicePermission() {

        return mDevicePermission;
    }

    public void setUserDevicePermission(final boolean state) {

        mDevicePermission = state;
    }

    public void setControlIDList(final ArrayList<String> array) {

        mszControlIDList = array;
    }

    public ArrayList<String> getControlIDList() {

        return mszControlIDList;
    }

    /**
     * Each control getter indexes mControlDeviceInfoList directly; the valid range is 0 to
     * getControlDeviceSize()-1.
     */
    public String getControlNameFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getName();
    }
    public String getControlGUIDFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getGUID();
    }

    public boolean getIsControlFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).isControl();
    }

    public String getControlAPNameFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getAPName();
    }

    public String getControlIPFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getIP();
    }

    public int getControlPortFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getPort();
    }

    public int getControlInDoorMaxTimeFromIndex(final int index) {

        return mControlDeviceInfoList.get(index).getInDoorMaxTime();
    }

    public void setbLanguageChange(boolean languageChange) {
        bLanguageChange = languageChange;
        savePreferences(this);
    }

    public boolean getbLanguageChange() {
        return bLanguageChange;
    }

    public void setDoorAlarmErrorText(final String string) {

        mDoorAlarmErrorText = string;
        savePreferences(this);
    }

    public String getDoorAlarmErrorText() {

        return mDoorAlarmErrorText;
    }

    public void setmIDList(final ArrayList<String> array) {

        mIDList = array;
    }

    public ArrayList<String> getmIDList() {

        return mIDList;
    }

    public void setmNameList(final ArrayList<String> array) {

        mNameList = array;
    }

    public ArrayList<String> getmNameList() {

        return mNameList;
    }

    public void setSID(final String sID) {

        mszSID = sID;
    }

    public String getSID() {

        return mszSID;
    }

    public void setKey(final String key) {

        mszKey = key;
    }

    public String getKey() {

        return mszKey;
    }

    public void setCountryID(final int ID) {

        mCountryID = ID;
        savePreferences(this);
    }

    public int getCountryID() {

        return mCountryID;
    }

    /**
     * Light values are kept only in memory and never saved.
     */
    public void setLight1(final int OffOn) {

        mLight1 = OffOn;
    }

    public int getLight1() {

        return mLight1;
    }

    public void setLight2(final int OffOn) {

        mLight2 = OffOn;
    }

    public int getLight2() {

        return mLight2;
    }

    public void setLight3(final int OffOn) {

        mLight3 = OffOn;
    }

    public int getLight3() {

        return mLight3;
    }

    public void setLight4(final int OffOn) {

        mLight4 = OffOn;
    }

    public int getLight4() {

        return mLight4;
    }

    public void setUserID(final String UserID) {

        mszUserID = UserID;
        savePreferences(this);
    }

    public String getUserID() {

        return mszUserID;
    }
    public void setADUserID(final String ADUserID) {

        mszADUserID = ADUserID;
        savePreferences(this);
    }

    public String getADUserID() {

        return mszADUserID;
    }
    public void setServiceCompanyName(final String szServiceCompanyName) {

        mszServiceCompanyName = szServiceCompanyName;
        savePreferences(this);
    }

    public String getServiceCompanyName() {

        return mszServiceCompanyName;
    }
    /**
     * Stores the SHA-1 digest, 40 hex characters, so getUserPassWord later returns the digest
     * rather than the original text.
     */
    public void setUserPassWord(final String UserPassWord) {

        mszUserPassWord = getSHA1(UserPassWord);
        savePreferences(this);
    }
    public void setADUserPassWord(final String ADUserPassWord) {

        mszADUserPassWord = getSHA1(ADUserPassWord);
        savePreferences(this);
    }
    /**
     * Copies the already hashed AD value as it is, without hashing it again, so both fields then
     * hold the same digest.
     */
    public void copyPWFromAD() {

        mszUserPassWord = mszADUserPassWord;
        savePreferences(this);
    }

    public String getUserPassWord() {

        return mszUserPassWord;
    }
    public String getADUserPassWord() {

        return mszADUserPassWord;
    }
    public void setDuplicateStatus(final boolean state) {

        mDuplicateStatus = state;
        savePreferences(this);
    }
    public boolean getDuplicateStatus() {

        return mDuplicateStatus;
    }
    public void setCaseControl(final boolean b) {

        mCaseControl = b;
        savePreferences(this);
    }
    public boolean getCaseControl() {

        return mCaseControl;
    }
    public void setADCaseControl(final boolean b) {

        mADCaseControl = b;
        savePreferences(this);
    }

    public boolean getADCaseControl() {

        return mADCaseControl;
    }
    public void setUserEmail(final String szUserEmail) {

        mszUserEmail = szUserEmail;
        savePreferences(this);
    }
    public String getUserEmail() {

        return mszUserEmail;
    }
    public void setbundle(final Bundle notifyBundle) {

        bundle = notifyBundle;
        savePreferences(this);
    }
    public Bundle getbundle() {

        return bundle;
    }

    public void setmLanguage(final int ID) {

        mLanguage = ID;
        savePreferences(this);
    }
    public int getmLanguage() {

        return mLanguage;
    }
    public void setLoginStatus(final boolean status) {

        mLoginStatus = status;
        savePreferences(this);
    }

    public boolean getLoginStatus() {

        return mLoginStatus;
    }
    public void setDoorAlarmCheckToken(final boolean b) {

        mDoorAlarmCheckToken = b;
    }

    public boolean getDoorAlarmCheckToken() {

        return mDoorAlarmCheckToken;
    }
    public void setEnableDoorControl(final boolean b) {

        mEnableDoorControl = b;
        savePreferences(this);
    }

    public boolean getEnableDoorControl() {

        return mEnableDoorControl;
    }

    public void setBusinessList(final List<BusinessUnit> Blist) {

        mBusinessList = Blist;
    }

    public List<BusinessUnit> getBusinessList() {

        return mBusinessList;
    }

    public void setControlIndex(final int mControlIndex) {

        this.mControlIndex = mControlIndex;
        savePreferences(this);
    }

    public int getControlIndex() {

        return mControlIndex;
    }

    public void setEnterType(final int mEnterType) {

        this.mEnterType = mEnterType;
        savePreferences(this);
    }

    public int getEnterType() {

        return mEnterType;
    }

    /**
     * Same rule as addModuleInfo: skip records that equals finds, give new ones the current size
     * as index, and save either way.
     */
    public void addControlDeviceInfo(final ControlDeviceInfo info) {

        if (!mControlDeviceInfoList.contains(info)) {

            info.setIndex(mControlDeviceInfoList.size());
            mControlDeviceInfoList.add(info);
        }
        savePreferences(this);
    }

    public void clearControlDeviceInfoList() {

        mControlDeviceInfoList.clear();
        savePreferences(this);
    }

    public int getControlDeviceSize() {

        return mControlDeviceInfoList.size();
    }

    /**
     * Returns the live list; adding to it directly skips the index assignment in
     * addControlDeviceInfo, which the reload order depends on.
     */
    public List<ControlDeviceInfo> getControlDeviceInfoList() {

        return mControlDeviceInfoList;
    }

    /**
     * Returns false at the first record that is not in control mode; an empty list returns true.
     */
    public boolean isAllControlList() {

        for (int i = 0;i < mControlDeviceInfoList.size();++i) {

            if (!mControlDeviceInfoList.get(i).isControl()) {

                return false;
            }
        }
        return true;
    }

    public long getUpdateTime() {

        return mUpdateTime;
    }

    /**
     * Does not save; the value reaches storage under UPDATE_TIME with the next savePreferences
     * call.
     */
    public void setUpdateTime(long mUpdateTime) {

        this.mUpdateTime = mUpdateTime;
    }

    public long getResultTime() {

        return mResultTime;
    }

    public void setResultTime(long mResultTime) {

        this.mResultTime = mResultTime;
    }

    public String getCaseCode() {

        return mCaseCode;
    }

    public void setCaseCode(String mCaseCode) {

        this.mCaseCode = mCaseCode;
        savePreferences(this);
    }

    public String getPhone() {

        return mPhone;
    }

    public void setPhone(String mPhone) {

        this.mPhone = mPhone;
        savePreferences(this);
    }

    /**
     * The DSC code history is stored under the key mHistory.
     */
    public void setDscCodeHistory(String history){

        this.mHistory = history;
        savePreferences(this);
    }

    public String getDscCodeHistory(){

        return mHistory;
    }

    public void setLoginTime(long time){

        this.mLoginTime = time;
        savePreferences(this);

    }

    public long getLoginTime(){

        return mLoginTime;
    }

    public void setCountryName(String countryname){

        this.mCountryName = countryname;
        savePreferences(this);
    }

    public String getCountryName(){

        return mCountryName;
    }
    public boolean getDooralarmUserlogin(){

        return mDooralarmUserlogin;
    }

    public void setDooralarmUserlogin(boolean b){

        mDooralarmUserlogin = b;
    }
    public String getCommandID() {

        return mszCommandID;
    }

    /**
     * Persisted under COMMAND_ID; the token and the AD variants below follow the same pattern,
     * each with its own key.
     */
    public void saveCommandID(String ID) {

        mszCommandID = ID;
        savePreferences(this);
    }
    public String getCommandToken() {

        return mszCommandToken;
    }

    public void saveCommandToken(String Token) {

        mszCommandToken = Token;
        savePreferences(this);
    }

    public String getADCommandID() {

        return mszADCommandID;
    }

    public void saveADCommandID(String ID) {

        mszADCommandID = ID;
        savePreferences(this);
    }
    public String getADCommandToken() {

        return mszADCommandToken;
    }

    public void saveADCommandToken(String Token) {

        mszADCommandToken = Token;
        savePreferences(this);
    }

    public boolean getServiceDestroy(){

        return mServiceDestroy;
    }

    public void setServiceDestroy(boolean b){

        mServiceDestroy = b;
    }


    /**
     * The door enable status is stored under the key mDoor and restored at launch.
     */
    public void setDoorEnableStatus(final boolean status) {

        mDoor = status;
        savePreferences(this);
    }

    public boolean getDoorEnableStatus() {

        return mDoor;
    }

    public void setStartTime(long mStartTime) {

        this.mStartTime = mStartTime;
        savePreferences(this);
    }
    public long getStartTime() {

        return mStartTime;
    }

    public void setCountdownTimer(long mCountdownTimer) {

        this.mCountdownTimer = mCountdownTimer;
        savePreferences(this);
    }
    public long getCountdownTimer() {

        return mCountdownTimer;
    }
    /**
     * Persisted under UPTIMER, so the value survives a restart together with isUpTimerRunning.
     */
    public void setUpTimer(long mUpTime) {

        this.mUpTimer = mUpTime;
        savePreferences(this);
    }
    public long getUpTimer() {

        return mUpTimer;
    }

    public boolean getUserIDLogin(){

        return bUserIDLogin;
    }

    public void setUserIDLogin(boolean b){

        bUserIDLogin = b;
    }

    /**
     * Does not save; the stored misWiFimoduleConnect value changes only when another setter
     * triggers savePreferences.
     */
    public void setisWiFimoduleConnect(boolean b){

        misWiFimoduleConnect = b;
    }
    public boolean getisWiFimoduleConnect(){

        return misWiFimoduleConnect;
    }
}
