/*
 * Shows the information screen that comes before Wi-Fi signal detection, and routes the user
 * onward from it. The Next button checks whether Wi-Fi is connected and opens either the detection
 * screen or NoneSelectWiFiActivity. On each resume it does several things with the shared
 * HandlerApp: it registers the nested handler, restarts the service if the service was destroyed,
 * and sends numeric request codes to the service's handler. The nested handler receives permission
 * and GPS status messages through HandlerApp and answers them with dialogs or further service
 * messages. onDestroy unregisters the handler and drops any pending messages.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.prilaza.ui.SelectActionDialog;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CaseWifiSignalDetectionInfoActivity extends Activity {
    /**
     * StartConnectActivityHandler acts on MSG_PERMISSION_STATUS and MSG_GPS_STATUS. For each, it
     * compares arg1 with TYPE_NONE_PERMISSION or TYPE_GPS_DISABLE, and any other what value goes
     * only to the base Handler.
     */
    public final static int MSG_PERMISSION_STATUS = 1;
    public final static int MSG_GPS_STATUS = 2;
    public final static int TYPE_NONE = 10;
    public final static int TYPE_WIFI = 11;
    public final static int TYPE_GPS = 13;
    public final static int TYPE_NONE_PERMISSION = 15;
    public final static int TYPE_GPS_DISABLE = 16;
    public final static int MSG_SEND_GET_MODULE_LIST = 3;

    private Button mHomePageBtn;
    private Button mNextBtn;

    private ImageView mModuleIView;
    private ImageView mHandIView;

    /**
     * onCreate sets this from the CHECK_LIST extra, and onResume clears it after showing
     * SelectActionDialog once, so later resumes skip the dialog.
     */
    private boolean mCheck = false;
    private boolean bPing = false;
    
    private HandlerApp mHandlerApp;

    private StartConnectActivityHandler mStartConnectActivityHandler;
    /**
     * The handler is static and holds the activity only through a WeakReference, so queued
     * messages do not keep a finished activity alive. Once the activity has been collected,
     * incoming messages are ignored.
     */
    private static class StartConnectActivityHandler extends Handler {
        private WeakReference<CaseWifiSignalDetectionInfoActivity> mOuter;
        StartConnectActivityHandler(CaseWifiSignalDetectionInfoActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CaseWifiSignalDetectionInfoActivity activity = mOuter.get();
            if (null != activity) {
                switch (msg.what) {
                    case MSG_PERMISSION_STATUS:
                        // A missing permission opens the location dialog. Otherwise, on API 23 and
                        // later, the handler sends code 31 with argument 2 to the service, and on
                        // older APIs it sends nothing.
                        if (msg.arg1 == TYPE_NONE_PERMISSION) {
                            activity.showLocationMessageDialog();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                activity.sendMessageToService(31, 2);
                        }
                        break;
                    case MSG_GPS_STATUS:
                        if (msg.arg1 == TYPE_GPS_DISABLE) {
                            activity.showGPSMessageDialog();
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes LogoActivity the only activity in a fresh task, so
     * Back cannot return here.
     */
    private void backLogo() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(CaseWifiSignalDetectionInfoActivity.this, LogoActivity.class);
        startActivity(intent);
        finish();    
    }

    /**
     * Builds a Message that carries only what. If HandlerApp has no service handler yet, the
     * message is silently dropped.
     */
    private void sendMessageToService(int msg) {
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if(handler != null) {
            Message msgSvc = new Message();
            msgSvc.what = msg;
            handler.sendMessage(msgSvc);
        }
    }

    /**
     * Same as the one-argument form, but the value also travels in arg1. It is likewise dropped
     * when no service handler is available.
     */
    private void sendMessageToService(int msg, int value) {
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if(handler != null) {
            Message msgSvc = new Message();
            msgSvc.what = msg;
            msgSvc.arg1 = value;
            handler.sendMessage(msgSvc);
        }
    }

    private void showGPSMessageDialog() {
        ShowMessageDialog dialog = new ShowMessageDialog(this,getResources().getString(R.string.dialog_title_gps),getResources().getString(R.string.dialog_msg_gps),getResources().getString(R.string.dialog_cancel),getResources().getString(R.string.dialog_accept));
        dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int select) {
               // Only a selection of 1 opens the system location-source settings; any other value
               // does nothing here.
               if(select == 1) {
                   Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                   startActivity(callGPSSettingIntent);
               }
            }
        });
        dialog.show();
    }

    private void showLocationMessageDialog() {
        ShowMessageDialog dialog = new ShowMessageDialog(this,getResources().getString(R.string.dialog_title_location),getResources().getString(R.string.dialog_msg_location),getResources().getString(R.string.dialog_cancel),getResources().getString(R.string.dialog_accept));
        dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int select) {
                // On API 23 and later, a selection of -1 reports code 31 with argument 3 to the
                // service. A selection of 1 asks for both fine and coarse location with request
                // code 0.
                if(select == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        sendMessageToService(31, 3);
                } else if(select == 1) {
                    List<String> permissionList = new ArrayList<>();
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    ActivityCompat.requestPermissions(CaseWifiSignalDetectionInfoActivity.this, permissionList.toArray(new String[0]), 0);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView. The Up arrow enabled on the
        // following lines is handled in onOptionsItemSelected.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_case_wifi_signal_detection_info);

        // HandlerApp is application-wide state that this activity shares with the service and the
        // other screens.
        mHandlerApp = (HandlerApp) getApplicationContext();
        // Creating the handler does not register it; onResume hands it to HandlerApp.
        mStartConnectActivityHandler = new StartConnectActivityHandler(this);

        mCheck = getIntent().getBooleanExtra("CHECK_LIST", false);
        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                backLogo();
            }
        });
        mNextBtn = findViewById(R.id.NextBtn);
        mNextBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // REORDER_TO_FRONT brings an existing instance of the target forward instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ConnectivityManager mConnMgr=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi=mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // When Wi-Fi is connected, Next opens CaseWifiSignalDetectionActivity. Otherwise
                // it opens NoneSelectWiFiActivity with isWifiSignalDetection set to true.
                if(mWifi.isConnected()) {
                    intent.setClass(CaseWifiSignalDetectionInfoActivity.this, CaseWifiSignalDetectionActivity.class);
                } else {
                    intent.setClass(CaseWifiSignalDetectionInfoActivity.this, NoneSelectWiFiActivity.class);
                    //從此activity跳至NoneSelectWiFiActivity,true代表進行wifi訊號偵測,false代表否有進行wifi訊號偵測
                    intent.putExtra("isWifiSignalDetection", true);
                }
                startActivity(intent);
            }
        });

        mModuleIView = findViewById(R.id.ModuleIView);

        mHandIView = findViewById(R.id.HandIView);
    }

    @Override
    protected void onDestroy() {
        // The handler is unregistered before its queue is cleared, so HandlerApp stops routing new
        // messages to it before the pending ones are removed.
        mHandlerApp.setStartConnectActivityHandler(null);
        mStartConnectActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The handler is re-registered on every resume and cleared only in onDestroy, not in
        // onPause.
        mHandlerApp.setStartConnectActivityHandler(mStartConnectActivityHandler);
        if (mHandlerApp.getServiceDestroy())
            mHandlerApp.startService();
        // The dialog appears only when HandlerApp's name list is non-empty and mCheck is still
        // true. In that branch, code 10 is sent only for choices 1 or 2 and only while the Wi-Fi
        // state is false. Choice 2 also clears the module info list, choice 3 opens
        // DeviceListActivity, and choice 4 returns to the logo screen.
        if (mHandlerApp.getNameListBySetOK().size() > 0 && mCheck) {
            SelectActionDialog dialog = new SelectActionDialog(this);
            dialog.setOnButtonClickListener(new SelectActionDialog.OnButtonClickListener() {
                @Override
                public void OnListItemClick(int select) {
                    switch(select) {
                        case 1:
                            if(!mHandlerApp.getWiFiState())
                                sendMessageToService(10);
                            break;
                        case 2:
                            if(!mHandlerApp.getWiFiState())
                                sendMessageToService(10);
                            mHandlerApp.clearModuleInfoList();
                            break;
                        case 3:
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.setClass(CaseWifiSignalDetectionInfoActivity.this, DeviceListActivity.class);
                            startActivity(intent);
                            break;
                        case 4:
                            backLogo();
                            break;
                    }
                }
            });
            dialog.show();
            // Clearing the flag here means the dialog is shown only on the first resume after a
            // launch with CHECK_LIST set.
            mCheck = false;
        } else if (!mHandlerApp.getWiFiState()) {
            sendMessageToService(10);
        }
        // Code 30 is sent on every resume, whichever branch ran above.
        sendMessageToService(30);
        super.onResume();
    }
}
