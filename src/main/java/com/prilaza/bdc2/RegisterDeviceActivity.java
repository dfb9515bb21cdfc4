/*
 * A registration screen where the user enters a phone number and a case code, which are sent to
 * the server to fetch the devices not yet assigned to them. Next stays disabled until both fields
 * are non-empty. Pressing it shows a wait overlay and runs the request on a background thread,
 * which reports back through runOnUiThread. A non-empty list is stored in HandlerApp with the
 * phone and code, and RegisterDeviceListActivity opens. An exception triggers a ping check that
 * picks between a maintenance warning and a network warning. onCreate also applies the stored
 * language and reads the last location when permission allows.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilaza.object.ModuleInfo;
import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterDeviceActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    private static final String DEBUG_TITLE = "(RegisterDevice)";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this screen's location
     * request.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION_CODE = 0;

    /**
     * Sent as cert_id with every device-list request.
     */
    private static final String mCID = "YOUR_CERT_ID";

    private HandlerApp mHandlerApp;

    private Button mHomePageBtn = null;
    private Button mNextBtn = null;

    private  HintEditView mPhoneHEView, mCodeHEView;

    /**
     * Joined onto the scheme, host and port of HandlerApp.WEB_ADDRESS, replacing any path that
     * address carries.
     */
    private String mCommandPath = "/api/get_unassigned_device_list";

    /**
     * Filled by the request thread and then handed to HandlerApp; the Next button clears it first
     * so entries from an earlier press do not pile up.
     */
    private ArrayList<ModuleInfo> mDeviceList = new ArrayList<>();

    /**
     * Filled in onConnected with the last known coordinates as decimal strings, or left empty when
     * no location is available.
     */
    public  String mMoblieGPSLongitude = "";
    public String mMoblieGPSLatitude = "";

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    private RelativeLayout mWaitRLayout;

    /**
     * CLEAR_TASK together with NEW_TASK wipes this activity's task before LogoActivity starts, so
     * Back cannot return here.
     */
    private void backLogo() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(RegisterDeviceActivity.this, LogoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on every empty/non-empty change of either field and once at the end of onCreate. For
     * example, a filled phone with an empty code leaves Next disabled and grey.
     */
    private void checkInput() {
        if (!mPhoneHEView.getEditText().isEmpty() && !mCodeHEView.getEditText().isEmpty()) {
            mNextBtn.setEnabled(true);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            mNextBtn.setEnabled(false);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * Builds a one-button dialog titled with the DEI_BDC string; used for the empty-device-list
     * result.
     */
    private void showMessageDialog(String message) {
        ShowMessageDialog smd = new ShowMessageDialog(
                RegisterDeviceActivity.this,
                getResources().getString(R.string.DEI_BDC),
                message,
                getResources().getString(R.string.dialog_accept));
        smd.show();
    }

    /**
     * Builds the same dialog as showMessageDialog; used for the maintenance and network warnings
     * from the ping check.
     */
    private void showWarnMessageDialog(String message) {
        ShowMessageDialog smd = new ShowMessageDialog(
                RegisterDeviceActivity.this,
                getResources().getString(R.string.DEI_BDC),
                message,
                getResources().getString(R.string.dialog_accept));
        smd.show();
    }

    /**
     * Each call starts a new thread, so the network work stays off the UI thread. Every view
     * change it makes goes through runOnUiThread, although it reads the two fields' text directly
     * from this thread.
     */
    public void get_unassigned_device_list() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int mResponseCode = 0;
                HttpURLConnection mHTTPConnection = null;
                // The URI is rebuilt so that only the path changes to mCommandPath, while
                // protocol, user info, host, port, query and fragment are kept from the base
                // address.
                try {
                    // 建立URL連結
                    URL url = new URL(HandlerApp.WEB_ADDRESS);
                    // 建立URI
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), mCommandPath, url.getQuery(), url.getRef());
                    // 開啟連結
                    url = uri.toURL();
                    mHTTPConnection = (HttpURLConnection) url.openConnection();
                    mHTTPConnection.setRequestMethod("POST");                               // 限制內只有 POST
                    mHTTPConnection.setConnectTimeout(12000);          // 設置連線伺服器的超時時間12秒
                    mHTTPConnection.setReadTimeout(12000);             // 設置讀取時間12秒
                    mHTTPConnection.setDoInput(true);                               // 允許輸入
                    mHTTPConnection.setDoOutput(true);                              // 允許輸出
                    mHTTPConnection.setUseCaches(false);                            // 設定是否使用快取
                    mHTTPConnection.setRequestProperty("Content-Type", "application/json");
                    mHTTPConnection.connect();

                    // The request takes trimmed copies of both inputs, so leading or trailing
                    // spaces never reach the server.
                    JSONObject jData = new JSONObject();
                    JSONObject mJSONData = new JSONObject();
                    mJSONData.put("cert_id", mCID);
                    mJSONData.put("case_loc_id", mCodeHEView.getEditText().trim());
                    mJSONData.put("registration_phone", mPhoneHEView.getEditText().trim());
                    jData.put("cmd", "get_unassigned_device_list");
                    jData.put("param", mJSONData);

                    Log.d("RegisterDeviceActivity", "jData : " + jData);
                    // The body goes out as UTF-8 bytes, and the stream is closed before
                    // getResponseCode is called to read the reply.
                    OutputStream os = mHTTPConnection.getOutputStream();
                    os.write(mJSONData.toString().getBytes("utf-8"));                 // 輸入參數
                    os.flush();
                    os.close();

                     int mResponse;
                     mResponse = mHTTPConnection.getResponseCode();
                     // Only HTTP 200 is parsed; any other code just hides the wait overlay, and
                     // the user gets no dialog.
                     if (mResponse == 200) {
                         BufferedReader in=new BufferedReader(new InputStreamReader(mHTTPConnection.getInputStream()));
                         StringBuffer sb=new StringBuffer();
                         String line;
                         // Lines are joined with no separator, which keeps the JSON text intact.
                         while((line=in.readLine())!=null){
                             sb.append(line);
                             Log.d("RegisterDeviceActivity","DeviceList :" + sb.toString());
                         }

                         JSONObject jsonData = new JSONObject(sb.toString());
                         // Any value other than the literal text "{}" is read as an array. Each
                         // entry becomes a ModuleInfo with master_device_id as its GUID and
                         // device_name as its name, inserted at its own index so the server's
                         // order is kept.
                         if (!jsonData.getString("device_list").equals("{}")) {         // 有回傳註冊設備列表

                             JSONArray deviceArray = jsonData.getJSONArray("device_list");
                             for(int i = 0;i < deviceArray.length();i++) {
                                 ModuleInfo mModuleInfo = new ModuleInfo();
                                 mModuleInfo.setGUID(deviceArray.getJSONObject(i).getString("master_device_id"));
                                 mModuleInfo.setName(deviceArray.getJSONObject(i).getString("device_name"));
                                 mDeviceList.add(i,mModuleInfo);
                                 Log.e("",mDeviceList.get(i).toString());
                             }

                             // Assigned before the list screen is started on the UI thread, which
                             // reads it.
                             mHandlerApp.RegisterModuleInfoList = mDeviceList;
                             // Phone and code are saved only on this success path, so a failed
                             // lookup leaves the values HandlerApp already held. onResume refills
                             // the fields from those values.
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     mHandlerApp.setPhone(mPhoneHEView.getEditText().trim());                    // 儲存手機號碼及防災編號
                                     mHandlerApp.setCaseCode(mCodeHEView.getEditText().trim());
                                     mWaitRLayout.setVisibility(View.GONE);                                         // 取得註冊設備列表後Wait顯示消失
                                     Intent intent = new Intent();                                               // 取得註冊設備列表跳資料顯示頁面
                                     intent.setClass(RegisterDeviceActivity.this, RegisterDeviceListActivity.class);
                                     startActivity(intent);
                                 }
                             });

                         } else {                                                                // 防災編號無使用者註冊設備
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     mWaitRLayout.setVisibility(View.GONE);                                 // 註冊防災編號結果，無設備Wait顯示消失
                                     showMessageDialog(getResources().getString(R.string.dialog_null_device_list));   // 顯示註冊防災編號結果
                                 }
                             });

                         }
                         mResponseCode = mResponse;
                     }else{                                                         // 回應狀態不是200
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 mWaitRLayout.setVisibility(View.GONE);         // HTTP連接失敗Wait顯示消失
                             }
                         });

                         mResponseCode = mResponse;
                     }

                    if (mHandlerApp.getDebug())
                        Log.d("RegisterDeviceActivity", "Thread HTTPConnection.getResponseCode = " + mResponseCode);

                    // The non-200 case was already handled in the else branch above; this only
                    // logs it.
                    if (mResponseCode != HttpURLConnection.HTTP_OK) {              // 狀態不是OK
                        Log.e("RegisterDeviceActivity", " send data fail: " + mResponseCode);
                    }

                }catch(Exception ex) {                          // 連線失敗，檢查網路
                    // Any exception lands here, such as a timeout after 12 s, a bad address or
                    // malformed JSON. The ping check then decides which warning replaces the wait
                    // overlay.
                    new PingServerTask().execute();
                }

                // Runs after both the success and the failure paths, because the catch does not
                // rethrow.
                if (mHTTPConnection  != null )  mHTTPConnection.disconnect();
            }
        }).start();
    }

    /**
     * Pings two public hosts off the UI thread and records in serverReachable whether either
     * answered. If one did, the user is told the server is under maintenance; if neither did, the
     * network is blamed.
     */
    class PingServerTask extends AsyncTask<String, Integer, String> {
        boolean serverReachable;

        @Override
        protected String doInBackground(String... params) {

            // One slot per host, where index i matches the entry in mPingServerAddress.
            boolean [] result = new boolean[2];
            ArrayList<String> mPingServerAddress = new ArrayList<>();

            mPingServerAddress.add(0,"www.microsoft.com");
            mPingServerAddress.add(1,"www.amazon.com");

            Process process = null;

        for (int i = 0; i < mPingServerAddress.size(); i++)
        {
            try {
                // Errors are merged into the output stream, and the loop below reads that stream
                // to its end before the result is judged.
                process = new ProcessBuilder().command("/system/bin/ping", "-c 1" ,"-w 1",mPingServerAddress.get(i))
                        .redirectErrorStream(true).start();
                StringBuilder echo = new StringBuilder();

                InputStream in =  process.getInputStream();
                OutputStream out = process.getOutputStream();
                InputStreamReader reader = new InputStreamReader(in,"utf-8");

                int c;
                while((c=in.read())!=-1){
                    echo.append((char)c);
                }
                out.close();
                in.close();
                reader.close();
                process.destroy();

                // Success is decided by the output text, not by the exit code: it must contain one
                // of two expected host-name fragments.
                if (echo.toString().contains("deploy.static.akamaitechnologies.com")||
                        echo.toString().contains("r.cloudfront.net")){
                    result[i] = true;
                    Log.d(DEBUG_TITLE, "Ping " + echo.toString() + mPingServerAddress.get(i) + " Server ok");
                }
                else {
                    result[i] = false;
                    Log.e(DEBUG_TITLE, "Ping " + mPingServerAddress.get(i) + " Server fail");
                }
            } catch (Exception e) {
                Log.e(DEBUG_TITLE, "Ping " + mPingServerAddress.get(i) + " Server fail exception");
                result[i] = false;
                e.printStackTrace();
            } finally {
                // Destroying again in finally also ends a process left running when an exception
                // skipped the destroy above.
                if (process != null) {
                    process.destroy();
                }
            }
        }

            // One reachable host is enough; for example, a failed first ping and a successful
            // second one still gives true.
            if (result[0] || result[1]) {
                serverReachable = true;
            } else {
                serverReachable = false;
                Log.d(DEBUG_TITLE,"Ping Server Network error");
            }

            return null;
        }

        @Override
        public void onPostExecute(String result)
        {
            super.onPreExecute();

            // Runs on the UI thread, so it can hide the overlay and show the dialog directly; both
            // outcomes hide the overlay.
            if (serverReachable) {
                mWaitRLayout.setVisibility(View.GONE);
                showWarnMessageDialog(getResources().getString(R.string.dialog_msg_server_under_maintenace));
            } else {
                mWaitRLayout.setVisibility(View.GONE);
                showWarnMessageDialog(getResources().getString(R.string.dialog_msg_server));
                Log.d(DEBUG_TITLE ,"Ping Server Network error");
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be requested before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);         //顯示或隱藏標題欄位
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mHandlerApp = (HandlerApp) getApplicationContext();

        Resources res = super.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = new Configuration();

        // When the user has chosen a language, the stored index 0–5 forces that locale. Otherwise
        // the system locale is mapped back to an index and saved, and the configuration is reset
        // to defaults.
        if(mHandlerApp.getbLanguageChange()) {

            // An index outside 0–5 leaves conf.locale untouched before updateConfiguration.
            switch (mHandlerApp.getmLanguage()) {
                case 0: // 英文

					conf.locale = Locale.ENGLISH;
                    break;
                case 1: // 台灣

                    conf.locale = Locale.TAIWAN;
                    break;
                case 2: // 簡體中文

                    conf.locale = Locale.CHINA;
                    break;
                case 3: // 日文

                    conf.locale = Locale.JAPAN;
                    break;
                case 4: // 德文

                   conf.locale = Locale.GERMANY;
                    break;
                case 5: // 西班牙文

                    conf.locale = new Locale("es", "ES");
                    break;

                default:
                    break;
            }
            res.updateConfiguration(conf, dm);
        } else {

            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();

            // Maps the system language to the stored index: zh-CN gives 2 because its lowercased
            // tag contains "cn", zh-TW gives 1, and an unlisted language such as fr falls to 0.
            switch (language) {

                case "en":
                    mHandlerApp.setmLanguage(0);
                    break;
                case "zh":
                    String tag = locale.toLanguageTag().toLowerCase();
                    if(tag.contains("cn"))
                        mHandlerApp.setmLanguage(2);
                    else
                        mHandlerApp.setmLanguage(1);
                    break;
                case "ja":
                    mHandlerApp.setmLanguage(3);
                    break;
                case "de":
                    mHandlerApp.setmLanguage(4);
                    break;
                case "es":
                    mHandlerApp.setmLanguage(5);
                    break;
                default:
                    mHandlerApp.setmLanguage(0);
                    break;
            }

            res = super.getResources();
            conf.setToDefaults();
            res.updateConfiguration(conf, dm);

        }

        setContentView(R.layout.activity_register_device);

    // 權限setting
        mWaitRLayout = findViewById(R.id.WaitRLayout);

        // Fine location is requested only when both permissions are missing. If either one is
        // already held, the location client connects at once.
        if (ContextCompat.checkSelfPermission(RegisterDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(RegisterDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                !=  PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(RegisterDeviceActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_LOCATION_CODE);
        } else {        //google API

            // Once connected, the client calls onConnected, which reads the location and
            // disconnects.
            mGoogleApiClient = new GoogleApiClient.Builder(RegisterDeviceActivity.this)
                    .addConnectionCallbacks(RegisterDeviceActivity.this)
                    .addOnConnectionFailedListener(RegisterDeviceActivity.this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }

        mHomePageBtn = findViewById(R.id.HomePageBtn);

        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backLogo();
            }
        });

       mNextBtn = findViewById(R.id.NextBtn);
       mNextBtn.setEnabled(false);
       mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
       // The list is cleared before the thread starts so a previous press's devices are not shown
       // again; the overlay appears right after the thread is launched.
       mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeviceList.clear();
                get_unassigned_device_list();
                mWaitRLayout.setVisibility(View.VISIBLE);
            }
        });

       mPhoneHEView = findViewById(R.id.PhoneHEView);
       mPhoneHEView.requestFocus();
       mPhoneHEView.setInputType(InputType.TYPE_CLASS_PHONE);
       mPhoneHEView.setHint(getResources().getString(R.string.hint_case_phone));
       // The fields start from the phone and code HandlerApp saved after the last successful
       // lookup.
       mPhoneHEView.setEditText(mHandlerApp.getPhone());
       mPhoneHEView.setImeOptions(HintEditView.TYPE_NEXT);
       mPhoneHEView.setButtonType(HintEditView.TYPE_NONE);
       // The listener ignores isEmpty and re-checks both fields, because Next depends on the two
       // of them together.
       mPhoneHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
           @Override
           public void OnTextEmpty(boolean isEmpty) {
             checkInput();
           }
       });

       mCodeHEView = findViewById(R.id.CodeHEView);
       mCodeHEView.setHint(getResources().getString(R.string.hint_case_code));
       mCodeHEView.setEditText(mHandlerApp.getCaseCode());
       mCodeHEView.setMaxLength(8);
       mCodeHEView.setImeOptions(HintEditView.TYPE_DONE);
       mCodeHEView.setButtonType(HintEditView.TYPE_NONE);
       mCodeHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
           @Override
           public void OnTextEmpty(boolean isEmpty) {
            checkInput();
           }
       });

       // Sets the button's initial state for the prefilled values.
       checkInput();

    }

    @Override
    public  boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getLastLocation can return null when no fix is cached, and both coordinates then become
        // empty. The client is disconnected afterwards, so each connect yields one reading.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation == null) {
            mMoblieGPSLongitude = "";
            mMoblieGPSLatitude = "";
        } else {
            mMoblieGPSLatitude = String.valueOf(mLastLocation.getLatitude());
            mMoblieGPSLongitude = String.valueOf(mLastLocation.getLongitude());
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSIONS_LOCATION_CODE:
                // Only a grant of the first requested permission (fine location) builds the
                // client; a denial leaves it null and the coordinates empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // 連線後於 onConnected 取得位置
                    mGoogleApiClient = new GoogleApiClient.Builder(RegisterDeviceActivity.this)
                            .addConnectionCallbacks(RegisterDeviceActivity.this)
                            .addOnConnectionFailedListener(RegisterDeviceActivity.this)
                            .addApi(LocationServices.API)
                            .build();
                    mGoogleApiClient.connect();

                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and on every return, for example back from the device list, so the
        // fields show HandlerApp's saved phone and code. Any unsaved edits in the fields are
        // overwritten.
        mPhoneHEView.setEditText(mHandlerApp.getPhone());
        mCodeHEView.setEditText(mHandlerApp.getCaseCode());
    }
}
