/*
 * Builds JSON request bodies for a fixed set of server commands, posts each one on its own
 * background thread to a path under HandlerApp.WEB_ADDRESS, and turns the HTTP status and JSON
 * reply into calls on a registered ResultCallback. Each public request method packs its arguments
 * and stored session fields (access token, user ID, captcha token, DSC code, mobile ID) into a
 * JSONObject, then starts a SendThread with a command code and path. The thread posts the body and
 * passes the status to checkResponseCode; for commands that isGetReturnData admits, it reads the
 * body and hands it to getJSONData. The callback must be set first, the session setters must run
 * before the requests that read those fields, and every callback runs on the worker thread rather
 * than the caller's.
 */
package com.prilaza.object;

import android.util.Log;

import com.prilaza.bdc2.HandlerApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one session's state in plain fields, and it is shared by the caller's thread
 * and every SendThread it starts. Each request method returns as soon as its thread starts, and
 * its outcome arrives only through ResultCallback.
 */
public class BDCCommand {
    /**
     * Command codes are used only as switch keys in SendThread, checkResponseCode, isGetReturnData
     * and getJSONData. They must stay distinct across both groups, or one command's handling would
     * apply to another.
     */
    private static final int COMMAND_GET_APP_INFO                       = 21;
    private static final int COMMAND_GET_BUSINESS_LIST                  = 9;
    private static final int COMMAND_GET_CAPTCHA                        = 3;
    private static final int COMMAND_GET_CASE_LIST                      = 11;
    private static final int COMMAND_GET_DEVICE_PERMISSION_FOR_USER     = 22;
    /**
     * The first group holds lookups and the second holds actions, but both groups feed the same
     * switches, so the grouping has no effect on handling.
     */
    private static final int COMMAND_GET_REGISTRATION_STATUS            = 0;
    private static final int COMMAND_GET_SUB_BUSINESS_LIST              = 10;
    /**
     * Its reply is parsed, but the 401 branch of checkResponseCode has no case for it, so a 401 on
     * this command produces no callback.
     */
    private static final int COMMAND_GET_USER_PERMISSION                = 17;

    private static final int COMMAND_ACTIVATE_USER_ACCOUNT          = 1;
    private static final int COMMAND_ADD_DEVICE_LIST                = 18;
    private static final int COMMAND_CHECK_ACCESS_TOKEN             = 25;
    private static final int COMMAND_CREATE_CASE                    = 20;
    private static final int COMMAND_CREATE_USER                    = 19;
    /**
     * This command is never parsed. Its result comes only from checkResponseCode: "Successfully
     * left" on 200, and on 500 both "InterNet_error" and then "unknown fail".
     */
    private static final int COMMAND_FORCE_USER_EXIT                = 23;
    /**
     * Login and account validation share one reply shape, and getJSONData handles them in a single
     * case.
     */
    private static final int COMMAND_LOGIN                          = 4;
    /**
     * Only the status matters here. A 200 is reported as onLoginStatus(false, "", "").
     */
    private static final int COMMAND_LOGOUT                         = 5;
    /**
     * The ping is reported only through onServerAlive, never through onResponseErrorMsg. No reply
     * body is read for it.
     */
    private static final int COMMAND_PING_SERVER                    = 16;
    private static final int COMMAND_SAVE_AUTO_LOGIN_INFO           = 24;
    /**
     * Not in isGetReturnData, and a 200 triggers no callback, so a successful push update is
     * silent apart from updatePush's own debug message.
     */
    private static final int COMMAND_UPDATE_PUSH                    = 7;
    private static final int COMMAND_VALIDATE_ACCOUNT               = 2;

    /**
     * Android OS Platform 前端程式介接 參數說明
     */
    private static final String PATH_ACTIVATE_USER_ACCOUNT                 = "/api/activate_user_account";
    /**
     * Each path replaces the path part of HandlerApp.WEB_ADDRESS in SendThread.run. A path is tied
     * to its command code only at the call site, so every request method must pass a matching
     * pair.
     */
    private static final String PATH_ADD_DEVICE_LIST                       = "/api/add_device_list3";
    private static final String PATH_CHECK_ACCESS_TOKEN                    = "/api/check_access_token";
    private static final String PATH_CREATE_CASE                           = "/api/create_case3";
    private static final String PATH_CREATE_USER                           = "/api/create_user_biz_case3";
    private static final String PATH_FORCE_USER_EXIT                       = "/api/user_exit";
    private static final String PATH_GET_APP_INFO                          = "/api/get_app_info";
    private static final String PATH_GET_BUSINESS_LIST                     = "/api/get_biz_list";
    private static final String PATH_GET_CAPTCHA                           = "/api/get_captcha_token";
    private static final String PATH_GET_CASE_LIST                         = "/api/get_case_list";
    private static final String PATH_GET_DEVICE_PERMISSION_FOR_USER        = "/api/get_device_permission_info_by_user";
    private static final String PATH_GET_REGISTRATION_STATUS                = "/api/get_user_registration_status";
    private static final String PATH_GET_SUB_BUSINESS_LIST                 = "/api/get_sub_biz_list";
    private static final String PATH_GET_USER_PERMISSION                   = "/api/get_user_permission";
    private static final String PATH_LOGIN                                 = "/api/user_login";
    private static final String PATH_LOGOUT                                = "/api/user_logout";
    private static final String PATH_PING_SERVER                           = "/api/ping_server";
    private static final String PATH_SAVE_AUTO_LOGIN_INFO                  = "/api/save_auto_login_info";
    private static final String PATH_UPDATE_PUSH                           = "/api/update_push_token3";
    private static final String PATH_VALIDATE_ACCOUNT                      = "/api/validate_account_activation";

    /**
     * A fixed client identifier, sent under cert_id by the requests that carry no access token,
     * and by createUser alongside one.
     */
    private static final String mCID = "YOUR_CERT_ID";

    /**
     * These are wire names shared by the request builders and getJSONData. Renaming a value here
     * changes both the field sent and the field parsed.
     */
    private static final String JSON_KEY_ACCESS_TOKEN = "access_token";
    private static final String JSON_KEY_ACT_LANGUAGE = "act_lang";
    private static final String JSON_KEY_APP_TYPE = "app_type";
    private static final String JSON_KEY_BUSINESS_ID = "biz_id";
    private static final String JSON_KEY_BUSINESS_NAME = "biz_name";
    private static final String JSON_KEY_CAPABILITY = "capability";
    private static final String JSON_KEY_CAPTCHA_CODE = "captcha_code";
    private static final String JSON_KEY_CAPTCHA_PATH = "captcha_img_path";
    private static final String JSON_KEY_CAPTCHA_TOKEN = "captcha_token";
    private static final String JSON_KEY_CASE_ADDRESS = "case_address";
    private static final String JSON_KEY_CASE_COUNTRY_ID = "case_country_id";
    private static final String JSON_KEY_CASE_ID = "case_id";
    private static final String JSON_KEY_CASE_LATITUDE = "case_latitude";
    private static final String JSON_KEY_CASE_LONGITUDE = "case_longitude";
    private static final String JSON_KEY_CASE_NAME = "case_name";
    private static final String JSON_KEY_CASE_PHONE = "case_phone_no";
    /**
     * The constant name says client ID, but the wire key is cert_id, the key mCID is sent under.
     */
    private static final String JSON_KEY_CLIENT_ID = "cert_id";
    private static final String JSON_KEY_DATA_LIST = "data_list";
    private static final String JSON_KEY_DEVICE_COUNT = "device_count";
    private static final String JSON_KEY_DEVICE_ID = "device_id";
    private static final String JSON_KEY_DEVICE_INSTANCE_ID = "device_instance_id";
    private static final String JSON_KEY_DEVICE_LIST = "device_list";
    private static final String JSON_KEY_DEVICE_NAME = "device_name";
    private static final String JSON_KEY_DEVICE_TOKEN = "device_token";
    private static final String JSON_KEY_DSC_CODE = "dsc_code";
    private static final String JSON_KEY_ERROR_MSG = "error_msg";
    private static final String JSON_KEY_LANG_CODE = "lang_code";
    private static final String JSON_KEY_LAST_RECORD = "last_record";
    private static final String JSON_KEY_LOGIN_TOKEN = "login_token";
    private static final String JSON_KEY_MAX_AMOUNT = "max_amount";
    private static final String JSON_KEY_MOBILE_ID = "mobile_id";
    private static final String JSON_KEY_MOBILE_MODEL = "mobile_model";
    private static final String JSON_KEY_OPENING_CODE = "opening_code";
    /**
     * Callers' password values are sent under this key exactly as given. No hashing happens in
     * this class.
     */
    private static final String JSON_KEY_PASSWORD = "hash_password";
    private static final String JSON_KEY_PERMISSION_LIST = "permission_list";
    private static final String JSON_KEY_PUSH_LANGUAGE = "push_lang";
    private static final String JSON_KEY_PUSH_TYPE = "push_type";
    private static final String JSON_KEY_REGISTER_DEVICE_LIST = "registered_device_list";
    private static final String JSON_KEY_REGISTER_STATUS = "reg_status";
    private static final String JSON_KEY_START_INDEX = "start_index";
    private static final String JSON_KEY_SUB_BUSINESS_ID = "sub_biz_id";
    private static final String JSON_KEY_SUB_BUSINESS_NAME = "sub_biz_name";
    private static final String JSON_KEY_SUB_BUSINESS_TYPE = "sub_biz_type";
    private static final String JSON_KEY_TASK_ID = "task_id";
    private static final String JSON_KEY_TOTAL_RECORD = "total_record";
    private static final String JSON_KEY_USER_EMAIL = "user_email";
    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_USER_NAME = "user_name";
    private static final String JSON_KEY_USER_TYPE = "user_type";
    private static final String JSON_KEY_VALID = "valid";
    private static final String JSON_KEY_VERIFY_CODE = "verify_code";
    private static final String JSON_KEY_VERSION = "version";

    /**
     * Only setAccessToken sets this. The login reply's token goes to onLoginStatus and is not
     * stored, so the app must pass it back before any token-bearing request.
     */
    private String mAccessToken;
    /**
     * Filled from the captcha reply and passed to onVerifyURL. Nothing else here reads it.
     */
    private String mCaptchaImagePath;
    /**
     * Filled by the reply to getCaptcha and read by userLogin and createUser. That reply must
     * arrive before either of them is called, or they send whatever value was there before.
     */
    private String mCaptchaToken;
    /**
     * Set only by setDscCode. It is sent by createUser and addDeviceList.
     */
    private String mDscCode;
    /**
     * Set only by setUserID, and read by every token-bearing request and by updatePush.
     */
    private String mUID;
    private String mDeviceToken;
    /**
     * Comes from the constructor and can be replaced by setMobileID. It is sent by updatePush and
     * forceUserExit.
     */
    private String mMobileID;
    private String mMobileModel;
    private int mPushType;
    /**
     * Written by activeUser and updatePush. Each sends the value it has just stored.
     */
    private int mLanguageType;

    /**
     * Holds only the most recently started thread. Each request overwrites it, and earlier threads
     * keep running on their own; nothing joins or cancels them.
     */
    private SendThread mSendCommand;
    /**
     * Sent as lang_code by saveLoginInfo. It stays 0 until setLanguageCode is called.
     */
    private int languageCode;
    /**
     * Every method is invoked on the SendThread that ran the request, not on the thread that
     * called the request method. An implementation that touches UI must switch threads itself.
     */
    public interface ResultCallback {
        /**
         * ErrorCode is either the HTTP status or a local code such as 555, 628, 638, 648, 658, 666
         * or 777. Success notices also arrive here: 777 with "success", and 200 with "verify code
         * is correct", "Successfully" or "Successfully left".
         */
        void onResponseErrorMsg(int CommandType, int ErrorCode, String Msg);
        void onResponseDebugMsg(String Msg);
        void onUserRegistration(int Status);
        void onVerifyURL(String Msg);
        void onWebToken(String Token);
        void onAppVersion(String Ver);
        /**
         * Receives the raw integer from the reply's valid field, with no mapping to a boolean.
         */
        void onCheckToken(int Valid);

        void onUserEmail(String Msg);
        /**
         * Called with true plus the token and user ID from a login or validation reply, and with
         * false and two empty strings after a logout returns 200.
         */
        void onLoginStatus(boolean loginStatus, String Token, String UID);
        /**
         * isLast is copied from the reply's last_record. These three list methods are called only
         * when total_record is nonzero and matches the array length.
         */
        void onGetBusinessList(List<BusinessUnit> getList, boolean isLast);
        void onGetSubBusinessList(List<BusinessUnit> getList, boolean isLast);
        void onGetCaseList(List<BusinessUnit> getList, boolean isLast);
        /**
         * type receives the command code, COMMAND_CREATE_USER or COMMAND_ADD_DEVICE_LIST, so the
         * app can tell which request returned the name list.
         */
        void onGetRegisterNameList(int type, ArrayList<String> getList);
        void onNewCaseID(int ID);
        /**
         * getList holds the device IDs whose capability has bit 0 set. It is always called for a
         * parsed device-permission reply, with an empty list when there are no devices.
         */
        void onGetControlDeviceUnit(int UserType, ArrayList<String> getList);
        void onUserPermission(List<Integer> getList);
        void onServerAlive(boolean getStatus);
        /**
         * Called only when device_list is present and device_count is above zero. It receives a
         * separate copy of the list given to onGetControlDeviceUnit.
         */
        void onUserDevicePermissionList(ArrayList<String> getList);
    }

    /**
     * One thread runs one request. The command code, path and body are fixed at construction,
     * while mResultCallback is read from the outer instance when run executes.
     */
    private class SendThread extends Thread {
        private int mCommandType;
        private String mCommandPath;
        private JSONObject mSendJSON;

        SendThread(int commandType, String commandPath, JSONObject sendJSON) {
            this.mCommandType = commandType;
            this.mCommandPath = commandPath;
            this.mSendJSON = sendJSON;
        }

        @Override
        public void run() {
            HttpURLConnection mHttpConn = null;
            try {
                // WEB_ADDRESS supplies the scheme, user info, host, port, query and fragment. Only
                // the path is swapped for mCommandPath, and a port of -1 (unset) keeps the
                // scheme's default.
                URL sendPathUrl = new URL(HandlerApp.WEB_ADDRESS);
                // The multi-argument URI constructor quotes characters that are illegal in each
                // part, so a path constant may not contain an already-encoded sequence without it
                // being encoded again.
                URI sendTarget = new URI(sendPathUrl.getProtocol(), sendPathUrl.getUserInfo(), sendPathUrl.getHost(), sendPathUrl.getPort(),
                        mCommandPath, sendPathUrl.getQuery(), sendPathUrl.getRef());
                sendPathUrl = sendTarget.toURL();
                mHttpConn = (HttpURLConnection) sendPathUrl.openConnection();
                mHttpConn.setRequestMethod("POST");
                mHttpConn.setDoInput(true);
                mHttpConn.setDoOutput(true);
                mHttpConn.setUseCaches(false);
                // Both timeouts are 12 seconds. Expiry throws a SocketTimeoutException into the
                // catch below, which reports it as code 500.
                mHttpConn.setReadTimeout(12000);
                mHttpConn.setConnectTimeout(12000);
                mHttpConn.setRequestProperty("Content-Type", "application/json");
                mHttpConn.connect();
                OutputStream mOutStream = mHttpConn.getOutputStream();
                String str = mSendJSON.toString();
                // The body is encoded as UTF-8 so that non-ASCII names and addresses match the
                // JSON content type.
                byte[] bytes = str.getBytes("utf-8");
                mOutStream.write(bytes);
                mOutStream.flush();
                mOutStream.close();
                // getResponseCode blocks until the status line arrives. For an error status it
                // returns the code rather than throwing, which lets checkResponseCode decide.
                int mCheckCode = mHttpConn.getResponseCode();
                // The callback is called here before any status handling, so it must already be
                // set when the thread runs.
                mResultCallback.onResponseDebugMsg("HTTPConnection.getResponseCode = " + mCheckCode + " mCommandType = " + mCommandType);
                // checkResponseCode sends every status-only callback and returns true only when
                // the body still has to be read.
                if (checkResponseCode(mCheckCode, mCommandType)) {
                    if (isGetReturnData(mCommandType)) {
                        InputStream mInStream;
                        // The only 500 responses that reach here are for CREATE_CASE,
                        // ADD_DEVICE_LIST and CREATE_USER. Their body is on the error stream,
                        // because getInputStream throws for an error status.
                        if (mCheckCode == 500) {
                            mInStream = mHttpConn.getErrorStream();
                        } else {
                            mInStream = mHttpConn.getInputStream();
                        }
                        // readLine drops line breaks. Between JSON tokens they are only
                        // whitespace, so joining the lines does not change how the body parses.
                        BufferedReader in = new BufferedReader(new InputStreamReader(mInStream, "UTF-8"));
                        String line = "";
                        StringBuilder mResponseMsg = new StringBuilder();
                        while ((line = in.readLine()) != null) {
                            mResponseMsg.append(line);
                        }
                        getJSONData(mCommandType, mResponseMsg.toString());
                        // The response body may carry access or login tokens, so only its size is logged
                        Log.d("BDCCommand: ", "response length = " + mResponseMsg.length());
                    }
                }
            } catch (Exception ex) {
                // Any failure is reported as code 500 with the exception text. This covers a bad
                // URL, a timeout, an I/O error, or a NumberFormatException from a non-numeric
                // error_msg. A JSONException does not reach this point, because getJSONData
                // catches it.
                mResultCallback.onResponseErrorMsg(mCommandType, 500, ex.toString());
                ex.printStackTrace();
            } finally {
                if (mHttpConn != null) {
                    try {
                        // For an error status getInputStream throws an IOException. It is caught
                        // here so that disconnect below still runs.
                        mHttpConn.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mHttpConn.disconnect();
                }
            }
        }
    }

    /**
     * The ID and model are the only values set at construction. The callback, user ID, token and
     * codes must be supplied through the setters before the requests that use them.
     */
    public BDCCommand(String getID, String getModel) {
        mMobileID = getID;
        mMobileModel = getModel;
    }

    /**
     * 讀取JSON內容，透過 ResultCallback onfunction return data to app
     *
     * @param CommandType
     * @param getJsonString
     */
    private void getJSONData(int CommandType, String getJsonString) {
        // Turns a response body into callbacks for each command. A malformed body, or a missing
        // required key, throws a JSONException that is reported as code 500, as run reports its
        // failures.
        try {
            // Every command that isGetReturnData admits has a case below, so a newly parsed
            // command needs entries in both places.
            JSONObject getJSON = new JSONObject(getJsonString);
            switch (CommandType) {
                case COMMAND_GET_REGISTRATION_STATUS:
                    mResultCallback.onUserRegistration(getJSON.getInt(JSON_KEY_REGISTER_STATUS));
                    break;

                case COMMAND_ACTIVATE_USER_ACCOUNT:
                    mResultCallback.onUserEmail(getJSON.getString(JSON_KEY_USER_EMAIL));
                    break;

                case COMMAND_LOGIN:
                case COMMAND_VALIDATE_ACCOUNT:
                    // The token and user ID go straight to the callback and are not kept. The app
                    // must call setAccessToken and setUserID before any request that sends them.
                    mResultCallback.onLoginStatus(true, getJSON.getString(JSON_KEY_ACCESS_TOKEN), getJSON.getString(JSON_KEY_USER_ID));
                    break;

                case COMMAND_GET_CAPTCHA:
                    // The token is kept for the next userLogin or createUser, and only the image
                    // path goes out to the app.
                    mCaptchaToken = getJSON.getString(JSON_KEY_CAPTCHA_TOKEN);
                    mCaptchaImagePath = getJSON.getString(JSON_KEY_CAPTCHA_PATH);
                    mResultCallback.onVerifyURL(mCaptchaImagePath);
                    break;

                case COMMAND_GET_APP_INFO:
                    mResultCallback.onAppVersion(getJSON.getString(JSON_KEY_VERSION));
                    break;

                case COMMAND_GET_BUSINESS_LIST:
                    // The order matters. last_record and total_record are read first, and a total
                    // of 0 reports 666 and returns before data_list is read, so an empty page
                    // arrives as an error rather than as an empty list.
                    boolean isLast = getJSON.getBoolean(JSON_KEY_LAST_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_BUSINESS_LIST isLast = " + isLast);
                    int iLen = getJSON.getInt(JSON_KEY_TOTAL_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_BUSINESS_LIST iLen = " + iLen);
                    if (iLen == 0) {
                        mResultCallback.onResponseErrorMsg(CommandType, 666, "get length = 0");
                        return;
                    }
                    JSONArray dataGetList = getJSON.getJSONArray(JSON_KEY_DATA_LIST);
                    // For example, total_record 3 with a two-entry data_list reports 555, and no
                    // list callback is made.
                    if (iLen != dataGetList.length()) {
                        mResultCallback.onResponseErrorMsg(CommandType, 555, "get length != array.size");
                        return;
                    }
                    List<BusinessUnit> businessList = new ArrayList<>();
                    // If any entry lacks biz_id or biz_name, a JSONException is thrown and the
                    // whole page is reported as 500; no partial list is delivered.
                    for (int i = 0; i < dataGetList.length(); ++i) {
                        BusinessUnit oneUnit = new BusinessUnit();
                        JSONObject oneJSON = dataGetList.getJSONObject(i);
                        oneUnit.setID(oneJSON.getInt(JSON_KEY_BUSINESS_ID));
                        oneUnit.setName(oneJSON.getString(JSON_KEY_BUSINESS_NAME));
                        businessList.add(oneUnit);
                    }
                    mResultCallback.onGetBusinessList(businessList, isLast);
                    break;

                case COMMAND_GET_USER_PERMISSION:
                    JSONArray permissionList = getJSON.getJSONArray(JSON_KEY_PERMISSION_LIST);
                    List<Integer> pArray = new ArrayList<>();
                    for (int i = 0; i < permissionList.length(); i++) {
                        // optInt gives 0 for an entry that is not a number, without throwing. An
                        // empty permission_list still produces a callback with an empty list.
                        pArray.add(permissionList.optInt(i));
                    }
                    mResultCallback.onUserPermission(pArray);
                    break;

                case COMMAND_GET_SUB_BUSINESS_LIST:
                    // isLast, iLen and dataGetList were declared in the business-list case. A
                    // switch shares one scope, so they are reassigned here, not redeclared.
                    isLast = getJSON.getBoolean(JSON_KEY_LAST_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_SUB_BUSINESS_LIST isLast = " + isLast);
                    iLen = getJSON.getInt(JSON_KEY_TOTAL_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_SUB_BUSINESS_LIST iLen = " + iLen);
                    if (iLen == 0) {
                        mResultCallback.onResponseErrorMsg(CommandType, 666, "get length = 0");
                        return;
                    }
                    dataGetList = getJSON.getJSONArray(JSON_KEY_DATA_LIST);
                    if (iLen != dataGetList.length()) {
                        mResultCallback.onResponseErrorMsg(CommandType, 555, "get length != array.size");
                        return;
                    }
                    List<BusinessUnit> subBusinessList = new ArrayList<>();
                    for (int i = 0; i < dataGetList.length(); ++i) {
                        BusinessUnit oneUnit = new BusinessUnit();
                        JSONObject oneJSON = dataGetList.getJSONObject(i);
                        oneUnit.setID(oneJSON.getInt(JSON_KEY_SUB_BUSINESS_ID));
                        String Name = "";
                        // Type 0 marks a default sub unit. Its name becomes the fixed marker and
                        // sub_biz_name is not read, so that key may be absent on such entries.
                        if (oneJSON.getInt(JSON_KEY_SUB_BUSINESS_TYPE) == 0) {
                            Name = "SET_DEFAULT_SUB_UNIT";
                        } else {
                            Name = oneJSON.getString(JSON_KEY_SUB_BUSINESS_NAME);
                        }
                        oneUnit.setName(Name);
                        subBusinessList.add(oneUnit);
                    }
                    mResultCallback.onGetSubBusinessList(subBusinessList, isLast);
                    break;

                case COMMAND_GET_CASE_LIST:
                    isLast = getJSON.getBoolean(JSON_KEY_LAST_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_CASE_LIST isLast = " + isLast);
                    iLen = getJSON.getInt(JSON_KEY_TOTAL_RECORD);
                    mResultCallback.onResponseDebugMsg("COMMAND_GET_CASE_LIST iLen = " + iLen);
                    if (iLen == 0) {
                        mResultCallback.onResponseErrorMsg(CommandType, 666, "get length = 0");
                        return;
                    }
                    dataGetList = getJSON.getJSONArray(JSON_KEY_DATA_LIST);
                    if (iLen != dataGetList.length()) {
                        mResultCallback.onResponseErrorMsg(CommandType, 555, "get length != array.size");
                        return;
                    }
                    List<BusinessUnit> caseList = new ArrayList<>();
                    for (int i = 0; i < dataGetList.length(); ++i) {
                        BusinessUnit oneUnit = new BusinessUnit();
                        JSONObject oneJSON = dataGetList.getJSONObject(i);
                        oneUnit.setID(oneJSON.getInt(JSON_KEY_CASE_ID));
                        oneUnit.setName(oneJSON.getString(JSON_KEY_CASE_NAME));
                        caseList.add(oneUnit);
                    }
                    mResultCallback.onGetCaseList(caseList, isLast);
                    break;

                case COMMAND_CREATE_CASE:
                    // error_msg arrives as a numeric string. isNull is true when the key is
                    // missing or JSON null, and that path reports 500 "unknown fail".
                    if (!getJSON.isNull(JSON_KEY_ERROR_MSG)) {
                        // Only values 0 to 5 are handled. A value of 6 or more reaches no case and
                        // produces no callback. For example, "5" reports 628 "case name exist",
                        // and "0" reads case_id.
                        switch (Integer.valueOf(getJSON.getString(JSON_KEY_ERROR_MSG))) {
                            case 0:
                                mResultCallback.onNewCaseID(getJSON.getInt(JSON_KEY_CASE_ID));
                                break;

                            case 1:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "not define error");
                                break;

                            case 2:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "no this user");
                                break;

                            case 3:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "no this sub business");
                                break;

                            case 4:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "no permission to create case");
                                break;

                            case 5:
                                mResultCallback.onResponseErrorMsg(CommandType, 628, "case name exist");
                                break;
                        }
                    } else {
                        mResultCallback.onResponseErrorMsg(CommandType, 500, "unknown fail");
                    }
                    break;

                case COMMAND_GET_DEVICE_PERMISSION_FOR_USER:
                    // user_type is required. A missing key throws, and then neither device
                    // callback is made.
                    int userType = getJSON.getInt(JSON_KEY_USER_TYPE);
                    ArrayList<String> ControlList = new ArrayList<>();
                    if (!getJSON.isNull(JSON_KEY_DEVICE_LIST) &&
                            getJSON.getInt(JSON_KEY_DEVICE_COUNT) > 0) {
                        JSONArray jsonList = getJSON.getJSONArray(JSON_KEY_DEVICE_LIST);
                        for (int i = 0; i < jsonList.length(); ++i) {
                            JSONObject oneJSON = jsonList.getJSONObject(i);
                            // Bit 0 of capability decides control. For example, 3 & 1 is 1, so the
                            // device is kept, while 2 & 1 is 0, so it is skipped.
                            if ((oneJSON.getInt(JSON_KEY_CAPABILITY) & 1) == 1) {
                                ControlList.add(oneJSON.getString(JSON_KEY_DEVICE_ID));
                            }
                        }
                        // This runs once, after every entry is read, with a copy of the whole list.
                        mResultCallback.onUserDevicePermissionList(new ArrayList<>(ControlList));
                    }
                    // Always called for this reply, with the original list and not the copy given
                    // above.
                    mResultCallback.onGetControlDeviceUnit(userType, ControlList);
                    break;

                case COMMAND_CREATE_USER:
                    if (!getJSON.isNull(JSON_KEY_ERROR_MSG)) {
                        // This switch is reached for both 200 and 500 replies, because
                        // checkResponseCode lets 500 through for this command.
                        switch (Integer.valueOf(getJSON.getString(JSON_KEY_ERROR_MSG))) {
                            case 0:
                                // Success is reported through the error callback with the local
                                // code 777.
                                mResultCallback.onResponseErrorMsg(CommandType, 777, "success");
                                break;

                            case 1:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "not define error");
                                break;

                            case 2:
                                mResultCallback.onResponseErrorMsg(CommandType, 658, "user name exist");
                                break;

                            case 3:
                                mResultCallback.onResponseErrorMsg(CommandType, 648, "business exit");
                                break;

                            case 4:
                                mResultCallback.onResponseErrorMsg(CommandType, 638, "wrong verify code");
                                break;

                            case 5:
                                // Code 5 carries registered_device_list. Each entry's device_name
                                // is collected and sent with the command code as the type.
                                JSONArray RegisterList = getJSON.getJSONArray(JSON_KEY_REGISTER_DEVICE_LIST);
                                ArrayList<String> DeviceNameList = new ArrayList<>();
                                for (int i = 0; i < RegisterList.length(); ++i) {
                                    DeviceNameList.add(RegisterList.optJSONObject(i).getString(JSON_KEY_DEVICE_NAME));
                                }
                                mResultCallback.onGetRegisterNameList(CommandType, new ArrayList<>(DeviceNameList));
                                break;
                        }
                    } else {
                        mResultCallback.onResponseErrorMsg(CommandType, 500, "unknown fail");
                    }
                    break;

                case COMMAND_ADD_DEVICE_LIST:
                    if (!getJSON.isNull(JSON_KEY_ERROR_MSG)) {
                        // Codes 0 and 7 both count as success. Code 6 and codes above 7 produce no
                        // callback.
                        switch (Integer.valueOf(getJSON.getString(JSON_KEY_ERROR_MSG))) {
                            case 0:
                            case 7:
                                mResultCallback.onResponseErrorMsg(CommandType, 777, "success");
                                break;

                            case 1:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "not define error");
                                break;

                            case 2:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "no this user");
                                break;

                            case 3:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "no this case");
                                break;

                            case 4:
                                mResultCallback.onResponseErrorMsg(CommandType, 555, "user no permission to add device");
                                break;

                            case 5:
                                JSONArray RegisterList = getJSON.getJSONArray(JSON_KEY_REGISTER_DEVICE_LIST);
                                ArrayList<String> DeviceNameList = new ArrayList<>();
                                for (int i = 0; i < RegisterList.length(); ++i) {
                                    DeviceNameList.add(RegisterList.optJSONObject(i).getString(JSON_KEY_DEVICE_NAME));
                                }
                                mResultCallback.onGetRegisterNameList(CommandType, new ArrayList<>(DeviceNameList));
                                break;
                        }
                    } else {
                        mResultCallback.onResponseErrorMsg(CommandType, 500, "unknown fail");
                    }
                    break;

                case COMMAND_CHECK_ACCESS_TOKEN:
                    // The integer is passed on as received, so the app decides what each value
                    // means.
                    mResultCallback.onCheckToken(getJSON.getInt(JSON_KEY_VALID));
                    break;

                case COMMAND_SAVE_AUTO_LOGIN_INFO:
                    // The login token goes only to onWebToken and is not stored.
                    mResultCallback.onWebToken(getJSON.getString(JSON_KEY_LOGIN_TOKEN));
                    break;
            }
        } catch (JSONException e) {
            mResultCallback.onResponseErrorMsg(CommandType, 500, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 檢查response code 的狀態，對http傳出的狀態碼及應對方式
     *
     * @param httpCode
     * @return
     */
    private boolean checkResponseCode(int httpCode, int CommandType) {
        // Returns true for 200 on every command, and for 500 only on CREATE_CASE, ADD_DEVICE_LIST
        // and CREATE_USER. Every other status is reported here and returns false, so its body is
        // never read.
        switch (httpCode) {
            case 500:
                // FORCE_USER_EXIT gets two error callbacks on a 500: this one, and then "unknown
                // fail" from the branch below.
                if (CommandType == COMMAND_FORCE_USER_EXIT) {
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "InterNet_error");
                }
                if (CommandType != COMMAND_PING_SERVER) {
                    // These three send error_msg in a 500 body, so no error is reported here and
                    // getJSONData reports it instead.
                    if (CommandType == COMMAND_CREATE_CASE) return true;
                    if (CommandType == COMMAND_ADD_DEVICE_LIST) return true;
                    if (CommandType == COMMAND_CREATE_USER) return true;
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "unknown fail");
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;

            case 404:
                if (CommandType != COMMAND_PING_SERVER) {
                    String msg = "don't have this user info";
                    // Only login adds the captcha wording, because a login request also carries
                    // the captcha token.
                    if (CommandType == COMMAND_LOGIN) msg += " or captcha token";
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, msg);
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;

            case 416:
                if (CommandType != COMMAND_PING_SERVER) {
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "query range fail");
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;

            case 400:
                if (CommandType != COMMAND_PING_SERVER) {
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "password format is wrong");
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;

            case 403:
                if (CommandType != COMMAND_PING_SERVER) {
                    String msg = "verify code or password is wrong";
                    if (CommandType == COMMAND_VALIDATE_ACCOUNT) msg = "verify code is wrong";
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, msg);
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;

            case 401:
                // Commands not listed here (app info, user permission, device permission, create
                // user, force exit, check token) get no callback on a 401 and simply return false.
                switch (CommandType) {
                    case COMMAND_PING_SERVER:
                        mResultCallback.onServerAlive(false);
                        break;

                    case COMMAND_ADD_DEVICE_LIST:
                    case COMMAND_CREATE_CASE:
                    case COMMAND_SAVE_AUTO_LOGIN_INFO:
                        mResultCallback.onResponseErrorMsg(CommandType, httpCode, "unauthorized");
                        break;

                    case COMMAND_GET_BUSINESS_LIST:
                    case COMMAND_GET_SUB_BUSINESS_LIST:
                    case COMMAND_GET_CASE_LIST:
                        mResultCallback.onResponseErrorMsg(CommandType, httpCode, "wrong access token or it isn't work");
                        break;

                    case COMMAND_GET_REGISTRATION_STATUS:
                    case COMMAND_ACTIVATE_USER_ACCOUNT:
                    case COMMAND_GET_CAPTCHA:
                    case COMMAND_LOGIN:
                    case COMMAND_LOGOUT:
                    case COMMAND_UPDATE_PUSH:
                    case COMMAND_VALIDATE_ACCOUNT:
                        mResultCallback.onResponseErrorMsg(CommandType, httpCode, "unauthorized");
                        break;

                }
                return false;

            case 200:
                // Success notices reuse onResponseErrorMsg with code 200. Returning true below
                // then lets validation and device-permission replies be parsed as well.
                if (CommandType == COMMAND_VALIDATE_ACCOUNT) {
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "verify code is correct");
                }
                if (CommandType == COMMAND_GET_DEVICE_PERMISSION_FOR_USER) mResultCallback.onResponseErrorMsg(CommandType, httpCode, "Successfully");
                if (CommandType == COMMAND_FORCE_USER_EXIT) mResultCallback.onResponseErrorMsg(CommandType, httpCode, "Successfully left");
                if (CommandType != COMMAND_PING_SERVER) {
                    // A logout only reports the status. mAccessToken and mUID in this instance
                    // stay as they were.
                    if (CommandType == COMMAND_LOGOUT) mResultCallback.onLoginStatus(false, "", "");
                } else {
                    mResultCallback.onServerAlive(true);
                }
                return true;

            // Any other status, 2xx codes other than 200 included, is an error here. For example,
            // 502 is reported as "error code = 502".
            default:
                if (CommandType != COMMAND_PING_SERVER) {
                    mResultCallback.onResponseErrorMsg(CommandType, httpCode, "error code = " + httpCode);
                } else {
                    mResultCallback.onServerAlive(false);
                }
                return false;
        }
    }

    /**
     * 分析需求上網取得或回傳資料的command
     *
     * @param CommandType
     * @return
     */
    private boolean isGetReturnData(int CommandType) {
        // Excluded commands (logout, ping, push update, force exit) are judged by status alone.
        // Their reply body is never read.
        switch (CommandType) {
            case COMMAND_GET_REGISTRATION_STATUS:
            case COMMAND_ACTIVATE_USER_ACCOUNT:
            case COMMAND_VALIDATE_ACCOUNT:
            case COMMAND_GET_CAPTCHA:
            case COMMAND_LOGIN:
            case COMMAND_GET_APP_INFO:
            case COMMAND_GET_BUSINESS_LIST:
            case COMMAND_GET_SUB_BUSINESS_LIST:
            case COMMAND_GET_CASE_LIST:
            case COMMAND_CREATE_CASE:
            case COMMAND_GET_DEVICE_PERMISSION_FOR_USER:
            case COMMAND_CREATE_USER:
            case COMMAND_ADD_DEVICE_LIST:
            case COMMAND_CHECK_ACCESS_TOKEN:
            case COMMAND_SAVE_AUTO_LOGIN_INFO:
            case COMMAND_GET_USER_PERMISSION:
                return true;
        }
        return false;
    }

    /** 取得使用者註冊狀態 **/
    public void checkRegistration(String UserName) {
        // If a put throws, the object built so far is still sent, because the thread starts after
        // the catch.
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, UserName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_REGISTRATION_STATUS, PATH_GET_REGISTRATION_STATUS, sendJson);
        // start returns at once. The registration status arrives later through onUserRegistration.
        mSendCommand.start();
    }

    /** 取得使用者權限 **/
    public void getUserPermission(String UserName) {
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, UserName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_USER_PERMISSION, PATH_GET_USER_PERMISSION, sendJson);
        mSendCommand.start();
    }

    /** 註冊APP activate_mail **/
    public void activeUser(String userName, int actLang) {
        // The language is stored first and then sent as act_lang. The reply's email goes to
        // onUserEmail.
        mLanguageType = actLang;
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, userName).put(JSON_KEY_ACT_LANGUAGE, mLanguageType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_ACTIVATE_USER_ACCOUNT, PATH_ACTIVATE_USER_ACCOUNT, sendJson);
        mSendCommand.start();
    }

    /** 驗證註冊 **/
    public void validateAccount(String userName, String passWord, String certKey) {
        JSONObject sendJson = new JSONObject();
        try {
            // certKey is sent under opening_code and passWord under hash_password. A 200 gives
            // "verify code is correct" and then onLoginStatus from the body.
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, userName).put(JSON_KEY_OPENING_CODE, certKey).put(JSON_KEY_PASSWORD, passWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_VALIDATE_ACCOUNT, PATH_VALIDATE_ACCOUNT, sendJson);
        mSendCommand.start();
    }

    /** 跟server 要圖片驗證碼 **/
    public void getCaptcha() {
        JSONObject sendJson = new JSONObject();
        try {
            // This must complete before userLogin or createUser, because both of them send the
            // mCaptchaToken that this reply stores.
            sendJson.put(JSON_KEY_CLIENT_ID, mCID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_CAPTCHA, PATH_GET_CAPTCHA, sendJson);
        mSendCommand.start();
    }

    /**
     * 使用者登入回傳 AccessToken
     **/
    public void userLogin(String userName, String passWord, String verifyCode) {
        JSONObject sendJson = new JSONObject();
        try {
            // verifyCode is the user's answer, sent as captcha_code alongside the stored captcha
            // token. Login never reads the access token.
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, userName).put(JSON_KEY_CAPTCHA_TOKEN, mCaptchaToken).put(JSON_KEY_CAPTCHA_CODE, verifyCode).put(JSON_KEY_PASSWORD, passWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_LOGIN, PATH_LOGIN, sendJson);
        mSendCommand.start();
    }

    /**
     * 使用者註銷
     **/
    public void userLogout(String userName) {
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_LOGOUT, PATH_LOGOUT, sendJson);
        mSendCommand.start();
    }

    /**
     * 取得app 版本號
     */
    public void getAppVersion() {
        JSONObject sendJson = new JSONObject();
        try {
            // The app type is fixed at 1, so this class always asks for the same app's version.
            sendJson.put(JSON_KEY_APP_TYPE, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_APP_INFO, PATH_GET_APP_INFO, sendJson);
        mSendCommand.start();
    }

    /**
     * 回傳所有的事業單位清單
     */
    public void getBusinessList(int startIndex, int maxAmount) {
        JSONObject sendJson = new JSONObject();
        try {
            // startIndex and maxAmount are sent as given. The reply's isLast tells the caller
            // whether to request another page.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID)
                    .put(JSON_KEY_START_INDEX, startIndex).put(JSON_KEY_MAX_AMOUNT, maxAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_BUSINESS_LIST, PATH_GET_BUSINESS_LIST, sendJson);
        mSendCommand.start();
    }

    /**
     * 回傳特定事業單位下的子單位清單
     */
    public void getSubBusinessList(int bizID, int startIndex, int maxAmount) {
        JSONObject sendJson = new JSONObject();
        try {
            // bizID is expected to be an ID from the business list reply, sent under biz_id.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID)
                    .put(JSON_KEY_BUSINESS_ID, bizID).put(JSON_KEY_START_INDEX, startIndex)
                    .put(JSON_KEY_MAX_AMOUNT, maxAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_SUB_BUSINESS_LIST, PATH_GET_SUB_BUSINESS_LIST, sendJson);
        mSendCommand.start();
    }

    /**
     * 回傳特定子單位下的所有 case ID 清單
     */
    public void getCaseList(int subBizID, int startIndex, int maxAmount) {
        JSONObject sendJson = new JSONObject();
        try {
            // subBizID is sent under sub_biz_id, the same key createCase uses.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID)
                    .put(JSON_KEY_SUB_BUSINESS_ID, subBizID).put(JSON_KEY_START_INDEX, startIndex)
                    .put(JSON_KEY_MAX_AMOUNT, maxAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_CASE_LIST, PATH_GET_CASE_LIST, sendJson);
        mSendCommand.start();
    }

    /**
     * 在子單位下建立新的 case
     */
    public void createCase(int subBizID, String caseName, String caseLongitude,
                           String caseLati, String countryId, String phoneNo, String caseAddress) {
        JSONObject sendJson = new JSONObject();
        try {
            // Coordinates, country ID and phone number are sent as strings exactly as given. The
            // new case ID comes back through onNewCaseID.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID)
                    .put(JSON_KEY_SUB_BUSINESS_ID, subBizID).put(JSON_KEY_CASE_NAME, caseName)
                    .put(JSON_KEY_CASE_LONGITUDE, caseLongitude).put(JSON_KEY_CASE_LATITUDE, caseLati)
                    .put(JSON_KEY_CASE_COUNTRY_ID, countryId).put(JSON_KEY_CASE_PHONE, phoneNo)
                    .put(JSON_KEY_CASE_ADDRESS, caseAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_CREATE_CASE, PATH_CREATE_CASE, sendJson);
        mSendCommand.start();
    }

    /**
     * 取得App用戶的控制Device清單
     */
    public void getUserDevicePermissionForUser() {
        JSONObject sendJson = new JSONObject();
        try {
            // Sends only the token and user ID. The reply produces onGetControlDeviceUnit, and
            // onUserDevicePermissionList when devices exist.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_GET_DEVICE_PERMISSION_FOR_USER, PATH_GET_DEVICE_PERMISSION_FOR_USER, sendJson);
        mSendCommand.start();
    }

    /**
     * APP 端新增使用者 callback APP
     */
    public void createUser(String userName, String userEmail, String captchaToken,
                           String hashPassword, String bizName, String caseName,
                           String caseLongitude, String caseLati, String countryCode,
                           String phoneNo, String caseAddress, ArrayList<String> ID,
                           ArrayList<String> Name) {
        JSONObject sendJson = new JSONObject();
        JSONArray deviceList = new JSONArray();
        // ID and Name are paired by index, so Name must be at least as long as ID; otherwise
        // Name.get throws on the calling thread. An empty ID list sends an empty device_list.
        for (int i = 0; i < ID.size(); ++i) {
            JSONObject oneJSON = new JSONObject();
            try {
                oneJSON.put(JSON_KEY_DEVICE_ID, ID.get(i));
                oneJSON.put(JSON_KEY_DEVICE_NAME, Name.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceList.put(oneJSON);
        }

        try {
            // The captchaToken argument goes under captcha_code, while the stored mCaptchaToken
            // goes under captcha_token, so getCaptcha must have completed first.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_USER_NAME, userName)
                    .put(JSON_KEY_USER_EMAIL, userEmail).put(JSON_KEY_CAPTCHA_TOKEN, mCaptchaToken).put(JSON_KEY_CAPTCHA_CODE, captchaToken)
                    .put(JSON_KEY_PASSWORD, hashPassword).put(JSON_KEY_BUSINESS_NAME, bizName).put(JSON_KEY_CASE_NAME, caseName)
                    .put(JSON_KEY_CASE_LONGITUDE, caseLongitude).put(JSON_KEY_CASE_LATITUDE, caseLati).put(JSON_KEY_CASE_COUNTRY_ID, countryCode)
                    .put(JSON_KEY_CASE_PHONE, phoneNo).put(JSON_KEY_CASE_ADDRESS, caseAddress).put(JSON_KEY_DSC_CODE, mDscCode)
                    .put(JSON_KEY_DEVICE_LIST, deviceList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_CREATE_USER, PATH_CREATE_USER, sendJson);
        mSendCommand.start();
    }

    /**
     * APP 端新增設備(使用者)
     */
    public void addDeviceList(int caseID, ArrayList<String> ID, ArrayList<String> Name) {
        JSONObject sendJson = new JSONObject();
        JSONArray deviceList = new JSONArray();
        // Same index pairing as createUser: Name must have an entry for every ID.
        for (int i = 0; i < ID.size(); ++i) {
            JSONObject oneJSON = new JSONObject();
            try {
                oneJSON.put(JSON_KEY_DEVICE_ID, ID.get(i));
                oneJSON.put(JSON_KEY_DEVICE_NAME, Name.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceList.put(oneJSON);
        }

        try {
            // caseID is sent under case_id together with the stored DSC code. The reply's
            // error_msg decides the callback.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_USER_ID, mUID)
                    .put(JSON_KEY_CASE_ID, caseID).put(JSON_KEY_DSC_CODE, mDscCode)
                    .put(JSON_KEY_DEVICE_LIST, deviceList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_ADD_DEVICE_LIST, PATH_ADD_DEVICE_LIST, sendJson);
        mSendCommand.start();
    }

    /**
     * APP 端強制離開原有的設備
     */
    public void forceUserExit(String DeviceID) {
        JSONObject sendJson = new JSONObject();
        try {
            // Sends the stored mobile ID together with the target device ID. No body is read; only
            // the status is reported.
            sendJson.put(JSON_KEY_ACCESS_TOKEN, mAccessToken).put(JSON_KEY_MOBILE_ID, mMobileID)
                    .put(JSON_KEY_USER_ID, mUID).put(JSON_KEY_DEVICE_ID, DeviceID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_FORCE_USER_EXIT, PATH_FORCE_USER_EXIT, sendJson);
        mSendCommand.start();
    }

    /**
     * Check access token valid
     */
    public void checkAccessToken() {
        JSONObject sendJson = new JSONObject();
        try {
            // The reply's valid integer goes to onCheckToken unchanged.
            sendJson.put(JSON_KEY_USER_ID, mUID).put(JSON_KEY_ACCESS_TOKEN, mAccessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_CHECK_ACCESS_TOKEN, PATH_CHECK_ACCESS_TOKEN, sendJson);
        mSendCommand.start();
    }

    /**
     * 儲存自動登入資訊
     */
    public void saveLoginInfo(String taskID, String getInstanceID) {
        JSONObject sendJson = new JSONObject();
        try {
            // languageCode comes from setLanguageCode. The reply's login_token goes to onWebToken.
            sendJson.put(JSON_KEY_USER_ID, mUID).put(JSON_KEY_ACCESS_TOKEN, mAccessToken)
                    .put(JSON_KEY_TASK_ID, taskID).put(JSON_KEY_DEVICE_INSTANCE_ID, getInstanceID)
                    .put(JSON_KEY_LANG_CODE, languageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_SAVE_AUTO_LOGIN_INFO, PATH_SAVE_AUTO_LOGIN_INFO, sendJson);
        mSendCommand.start();

    }

    /**
     * Server 保持連線
     */
    public void pingServer() {
        JSONObject sendJson = new JSONObject();
        try {
            // Carries only the client ID. The outcome is onServerAlive(true) on 200 and
            // onServerAlive(false) on any other status.
            sendJson.put(JSON_KEY_CLIENT_ID, mCID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_PING_SERVER, PATH_PING_SERVER, sendJson);
        mSendCommand.start();
    }

    /**
     * A setter affects only requests built after it runs. A thread already started keeps the body
     * it was given.
     */
    public void setUserID(String getUserID) {
        mUID = getUserID;
    }

    public void setAccessToken(String getAccessToken) {
        mAccessToken = getAccessToken;
    }

    public void setDscCode(String getDscCode) {
        mDscCode = getDscCode;
    }

    public void setMobileID(String getMobileID) {
        mMobileID = getMobileID;
    }

    public void setLanguageCode(int getLanguageCode)  {
        languageCode = getLanguageCode;
    }
    /**
     * Device Push to Server
     */
    public void updatePush(String Token, int Type, int Language) {
        // The three values are stored before being sent, so they reflect the last push update.
        mDeviceToken = Token;
        mPushType = Type;
        mLanguageType = Language;
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put(JSON_KEY_CLIENT_ID, mCID).put(JSON_KEY_MOBILE_ID, mMobileID)
                    .put(JSON_KEY_MOBILE_MODEL, mMobileModel).put(JSON_KEY_PUSH_TYPE, mPushType)
                    .put(JSON_KEY_DEVICE_TOKEN, mDeviceToken).put(JSON_KEY_PUSH_LANGUAGE, mLanguageType)
                    .put(JSON_KEY_USER_ID, mUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSendCommand = new SendThread(COMMAND_UPDATE_PUSH, PATH_UPDATE_PUSH, sendJson);
        mSendCommand.start();
        // This runs after start, so it may arrive before or after the thread's own callbacks;
        // their order is not fixed.
        mResultCallback.onResponseDebugMsg("updatePush = " + mPushType);
    }

    /**
     * Must be set before the first request or updatePush. Every path in this class calls it
     * without a null check.
     */
    private ResultCallback mResultCallback;
    public void setResultCallback(ResultCallback callback) {
        mResultCallback = callback;
    }
}
