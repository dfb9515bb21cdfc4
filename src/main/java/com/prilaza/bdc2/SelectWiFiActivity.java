/*
 * Steps through a chain of device checks (Wi-Fi on, location permission, GPS on) and then asks a
 * background service for the module list, showing the phone's current Wi-Fi SSID as a single row.
 * Once that row is marked connected, the user can rename it or toggle four lights. Requests go out
 * as plain message codes on the service handler that HandlerApp exposes. Replies and worker-thread
 * results come back through SelectWiFiActivityHandler, which onResume registers with HandlerApp,
 * so every view change runs on the main thread. mCheckType holds the current step, and each
 * onResume restarts the chain from that step.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilaza.ui.EditNameDialog;
import com.prilaza.ui.LightControlDialog;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The check chain is a small state machine: mCheckType picks the step, the service's status
 * replies move it forward, and dialogs let the user skip or retry a step.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SelectWiFiActivity extends Activity {
    // volatile: the poll threads spin on them until they or onDestroy clear them
    private volatile boolean isWiFiOpenThreadFlag = false;
    private volatile boolean isConnectModuleThreadFlag = false;

    /**
     * Starts at TYPE_WIFI so the first onResume runs the Wi-Fi check. Once the chain finishes it
     * becomes TYPE_NONE, and later resumes only refresh the list. The Next button sets it back to
     * TYPE_WIFI, so coming back from SetWiFiActivity reruns the whole chain.
     */
    private int mCheckType = TYPE_WIFI;
    /**
     * The what-values SelectWiFiActivityHandler switches on; any other value falls through the
     * switch and is ignored.
     */
    public static final int MSG_CHECK_WIFI = 0;
    public static final int MSG_PERMISSION_STATUS = 1;
    public static final int MSG_GPS_STATUS = 2;
    public static final int MSG_SEND_GET_MODULE_LIST = 3;
    public static final int MSG_SHOW_MODULE_LIST = 4;
    public static final int MSG_SEND_CONNECT_MODULE = 5;
    public static final int MSG_UPDATE_CONNECT_MODULE = 6;
    public static final int MSG_UPDATE_DISCONNECT_MODULE = 7;
    public static final int MSG_SHOW_DIALOG = 8;
    /**
     * Two roles: TYPE_NONE, TYPE_WIFI, TYPE_PERMISSION and TYPE_GPS are the steps held in
     * mCheckType, and the rest travel in arg1 of status or dialog messages.
     */
    public static final int TYPE_NONE = 10;
    public static final int TYPE_WIFI = 11;
    public static final int TYPE_PERMISSION = 12;
    public static final int TYPE_GPS = 13;
    public static final int TYPE_WIFI_DISABLE = 14;
    public static final int TYPE_NONE_PERMISSION = 15;
    public static final int TYPE_GPS_DISABLE = 16;
    public static final int TYPE_NONE_MODULE = 17;
    public static final int TYPE_CONNECT_FAIL = 18;
    public static final int TYPE_OVER_32 = 19;
    public static final int TYPE_SPECIAL_WORD = 20;
    public static final int TYPE_EMPTY_GUID = 21;

    private HandlerApp mHandlerApp;
    private SelectWiFiActivityHandler mSelectWiFiActivityHandler;
    private WiFiOpenThread mWiFiOpenThread;
    private ConnectModuleThread mConnectModuleThread;

    private SwipeRefreshLayout mSRLayout;
    private ListView mListView;
    private Button mHomePageBtn;
    private Button mNextBtn;
    private RelativeLayout mWaitRLayout;

    /**
     * One holder field reused by every getView call; each call points it at the holder of the row
     * being bound before filling it.
     */
    private ModuleItem mItem;
    private ModuleItemAdapter mModuleItemAdapter;
    /**
     * Static, so the list outlives a single activity instance; updateListView clears and refills
     * it, so it holds exactly one row after each rebuild.
     */
    private static List<ModuleItemData> mModuleItemList = new ArrayList<>();

    /**
     * Returns true if any of < > / \ ` % & ' ? " appears anywhere in the text; find() scans the
     * whole string. For example "Lamp/2" gives true, "Lamp 2" gives false, and the empty string
     * gives false.
     */
    private boolean checkSpecialWord(String string) {
        String regEx="[<>/\\\\`%&'?\"]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * The service handler is fetched on every call; when HandlerApp has none the request is
     * dropped without any error, so a reply may never arrive.
     */
    private void sendMessageToService(int type) {
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if (null != handler) {
            Message msg = new Message();
            msg.what = type;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same as the one-argument version, with arg1 filled in; the service handler reads what and
     * arg1 only from these messages.
     */
    private void sendMessageToService(int type, int arg1) {
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if (null != handler) {
            Message msg = new Message();
            msg.what = type;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Button -1 gives up on GPS, ends the chain with TYPE_NONE and requests the list. Button 1
     * opens the system location settings and leaves mCheckType at its step, so the onResume after
     * returning asks the service for the GPS state again.
     */
    private void showGPSMessageDialog() {
        ShowMessageDialog mDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.dialog_title_gps),
                getResources().getString(R.string.dialog_msg_gps),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));

        mDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int whichBtn) {
                switch (whichBtn) {
                    case -1:
                        mCheckType = TYPE_NONE;
                        Message msg = new Message();
                        msg.what = MSG_SEND_GET_MODULE_LIST;
                        mSelectWiFiActivityHandler.sendMessage(msg);
                        break;

                    case 1:
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;

                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * Button -1 goes on without the permission. Button 1 raises the system prompt for fine and
     * coarse location with request code 0; that prompt pauses the activity, and the next onResume
     * reruns the unchanged mCheckType step to read the result.
     */
    private void showLocationMessageDialog() {
        ShowMessageDialog mDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.dialog_title_location),
                getResources().getString(R.string.dialog_msg_location),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));

        mDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int whichBtn) {
                switch (whichBtn) {
                    case -1:
                        // Same branch as in MSG_PERMISSION_STATUS: from API 23 the GPS step runs
                        // (code 31, arg1 2); on older platforms that step is skipped and the list
                        // is requested directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mCheckType = TYPE_GPS;
                            sendMessageToService(31, 2);
                        } else {
                            mCheckType = TYPE_NONE;
                            Message msg = new Message();
                            msg.what = MSG_SEND_GET_MODULE_LIST;
                            mSelectWiFiActivityHandler.sendMessage(msg);
                        }
                        break;

                    case 1:
                        final List<String> permissionList = new ArrayList<>();
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        String[] permissions = permissionList.toArray(new String[0]);
                        ActivityCompat.requestPermissions(SelectWiFiActivity.this, permissions, 0);
                        break;

                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * Builds the dialog for a TYPE_ value; unknown types return without showing anything. Only the
     * Wi-Fi-failure and empty-GUID dialogs attach a listener; the others have one button and no
     * listener.
     */
    private void showWarnMessageDialog(int type){
        ShowMessageDialog mDialog;

        switch (type) {
            case TYPE_WIFI_DISABLE:
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_open_wifi_fail),
                        getResources().getString(R.string.dialog_skip),
                        getResources().getString(R.string.dialog_retry)
                        );
                mDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int whichBtn) {
                        switch (whichBtn) {
                            // Skip goes on to the permission step with Wi-Fi still off. Retry
                            // resets to TYPE_WIFI and posts MSG_CHECK_WIFI; the timed-out thread
                            // has already cleared its flag, so that message starts a new poll.
                            case -1:
                                mCheckType = TYPE_PERMISSION;
                                sendMessageToService(30);
                                break;

                            case 1:
                                mCheckType = TYPE_WIFI;
                                Message msg = new Message();
                                msg.what = MSG_CHECK_WIFI;
                                mSelectWiFiActivityHandler.sendMessage(msg);
                                break;

                            default:
                                break;
                        }
                    }
                });
                break;

            case TYPE_NONE_MODULE:
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_scan_no_module),
                        getResources().getString(R.string.dialog_accept));

                break;

            case TYPE_CONNECT_FAIL:
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_connect_module_fail),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_OVER_32:
                // The message is the device-name label followed by the length-limit text.
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.device_name)
                                + getResources().getString(R.string.dialog_msg_more_32),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_SPECIAL_WORD:
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.device_name)
                                + getResources().getString(R.string.dialog_msg_special_word),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_EMPTY_GUID:
                mDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_guid_gone),
                        getResources().getString(R.string.dialog_accept));
                // Button 0 sends code 17, the same code sent before leaving the screen by back, up
                // or home.
                mDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    public void OnBtnClick(int whichBtn) {
                        switch (whichBtn) {
                            case 0:
                                sendMessageToService(17);
                                break;

                            default:
                                break;
                        }
                    }
                });
                break;

            default:
                return;
        }

        mDialog.show();
    }

    /**
     * Spins while isConnectModuleThreadFlag is set until HandlerApp reports no module connection.
     * It then clears the flag itself so it runs once, stores mIndex as the connect index, and
     * posts MSG_SEND_CONNECT_MODULE so the wait overlay and the connect request are handled on the
     * main thread.
     */
    private static class ConnectModuleThread extends Thread {
        private WeakReference<SelectWiFiActivity> mOuter;

        /**
         * Index handed to HandlerApp.setConnectIndex when the loop ends.
         */
        private int mIndex;

        public void run() {
            final SelectWiFiActivity mOuterActivity = mOuter.get();
            while (mOuterActivity.isConnectModuleThreadFlag) {
                if(!mOuterActivity.mHandlerApp.getModuleConnect()) {
                    mOuterActivity.isConnectModuleThreadFlag = false;
                    mOuterActivity.mHandlerApp.setConnectIndex(mIndex);
                    Message msg = new Message();
                    msg.what = MSG_SEND_CONNECT_MODULE;
                    mOuterActivity.mSelectWiFiActivityHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sends code 10, then polls HandlerApp.getWiFiState for up to 6000 ms. On success it moves to
     * the permission step and sends code 30 from this thread, which is fine because
     * Handler.sendMessage may be called from any thread. On timeout it posts a TYPE_WIFI_DISABLE
     * dialog request so the dialog is built on the main thread. Example: state turns true at 1200
     * ms, so the permission check follows; still false at 6001 ms, so the retry/skip dialog
     * appears.
     */
    private static class WiFiOpenThread extends Thread {
        private WeakReference<SelectWiFiActivity> mOuter;

        private WiFiOpenThread(SelectWiFiActivity outer) {
            mOuter = new WeakReference<>(outer);
        }

        public void run() {
            // Taken before code 10 is sent, so the 6000 ms counts from the request itself.
            long tStart = System.currentTimeMillis();
            final SelectWiFiActivity mOuterActivity = mOuter.get();
            mOuterActivity.sendMessageToService(10);

            // Only clearing the flag ends the loop, here on either outcome or from onDestroy; the
            // loop never checks interrupt status, so interrupt() alone does not stop it.
            while (mOuterActivity.isWiFiOpenThreadFlag) {
                if ( mOuterActivity.mHandlerApp.getWiFiState() ){
                    mOuterActivity.isWiFiOpenThreadFlag = false;
                    mOuterActivity.mCheckType = TYPE_PERMISSION;
                    mOuterActivity.sendMessageToService(30);
                }else{
                    if ( (System.currentTimeMillis() - tStart) > 6000 ){
                        mOuterActivity.isWiFiOpenThreadFlag = false;
                        Message msg = new Message();
                        msg.what = MSG_SHOW_DIALOG;
                        msg.arg1 = TYPE_WIFI_DISABLE;
                        mOuterActivity.mSelectWiFiActivityHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once it
     * is gone, messages are dropped. Built in onCreate with the no-argument Handler constructor,
     * so it runs on the main thread's Looper.
     */
    private static class SelectWiFiActivityHandler extends Handler {
        private WeakReference<SelectWiFiActivity> mOuter;

        private SelectWiFiActivityHandler(SelectWiFiActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            final SelectWiFiActivity mOuterActivity = mOuter.get();
            Message mMessage;
            if (null != mOuterActivity) {
                switch (msg.what) {
                    case MSG_CHECK_WIFI:
                        // A check still polling (a resume within its 6000 ms) goes on alone, so no
                        // second thread polls beside it. Past that, only the ended thread's
                        // reference is dropped here.
                        if (mOuterActivity.isWiFiOpenThreadFlag) break;
                        if (null != mOuterActivity.mWiFiOpenThread){
                            mOuterActivity.mWiFiOpenThread = null;
                        }
                        if (mOuterActivity.mCheckType == TYPE_WIFI) {
                            mOuterActivity.mWiFiOpenThread = new WiFiOpenThread(mOuterActivity);
                            mOuterActivity.isWiFiOpenThreadFlag = true;
                            mOuterActivity.mWiFiOpenThread.start();
                        }
                        break;

                    // Only TYPE_NONE_PERMISSION counts as missing permission; any other arg1 is
                    // treated as granted and moves to the GPS step.
                    case MSG_PERMISSION_STATUS:
                        if (msg.arg1 == TYPE_NONE_PERMISSION) {
                            mOuterActivity.showLocationMessageDialog();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mOuterActivity.mCheckType = TYPE_GPS;
                                mOuterActivity.sendMessageToService(31, 2);
                            } else {
                                mOuterActivity.mCheckType = TYPE_NONE;
                                mMessage = new Message();
                                mMessage.what = MSG_SEND_GET_MODULE_LIST;
                                sendMessage(mMessage);
                            }
                        }
                        break;

                    // Anything but TYPE_GPS_DISABLE ends the chain: TYPE_NONE makes later resumes
                    // only refresh the list.
                    case MSG_GPS_STATUS:
                        if (msg.arg1 == TYPE_GPS_DISABLE) {
                            mOuterActivity.showGPSMessageDialog();
                        } else {
                            mOuterActivity.mCheckType = TYPE_NONE;
                            mMessage = new Message();
                            mMessage.what = MSG_SEND_GET_MODULE_LIST;
                            sendMessage(mMessage);
                        }
                        break;

                    // Skipped while HandlerApp marks a module connected, so the connected row is
                    // never replaced. The spinner started here is stopped by MSG_SHOW_MODULE_LIST.
                    case MSG_SEND_GET_MODULE_LIST:
                        if (!mOuterActivity.mHandlerApp.getisWiFimoduleConnect()) {
                            mOuterActivity.mSRLayout.setRefreshing(true);
                            mOuterActivity.sendMessageToService(11, 1);
                        }
                        break;

                    // The spinner always stops, but the list is rebuilt only when no module is
                    // connected, since rebuilding resets every row to unconnected.
                    case MSG_SHOW_MODULE_LIST:
                        mOuterActivity.mSRLayout.setRefreshing(false);
                        if (!mOuterActivity.mHandlerApp.getisWiFimoduleConnect()) {
                            mOuterActivity.updateListView();
                        }
                        break;

                    // The wait overlay also blocks back, up and home, which all require it to be
                    // GONE. It stays up until a connect or disconnect update hides it.
                    case MSG_SEND_CONNECT_MODULE:
                        mOuterActivity.mWaitRLayout.setVisibility(View.VISIBLE);
                        mOuterActivity.mSRLayout.setEnabled(false);
                        mOuterActivity.sendMessageToService(12);
                        break;

                    case MSG_UPDATE_CONNECT_MODULE:
                        mOuterActivity.mWaitRLayout.setVisibility(View.GONE);
                        mOuterActivity.mSRLayout.setEnabled(true);
                        mOuterActivity.updateConnectView();
                        break;

                    // Code 13 goes out before the views are reset; unmarking the rows then makes
                    // getView clear HandlerApp's connect flag, which lets list requests run again.
                    case MSG_UPDATE_DISCONNECT_MODULE:
                        mOuterActivity.sendMessageToService(13);
                        mOuterActivity.mWaitRLayout.setVisibility(View.GONE);
                        mOuterActivity.mSRLayout.setEnabled(true);
                        mOuterActivity.updateDisconnectView();
                        break;

                    // arg1 carries the TYPE_ value for showWarnMessageDialog; unknown values show
                    // nothing.
                    case MSG_SHOW_DIALOG:
                        mOuterActivity.showWarnMessageDialog(msg.arg1);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * While a connect is pending the back press is swallowed; otherwise code 17 is sent before the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (mWaitRLayout.getVisibility() == View.GONE){
            sendMessageToService(17);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar ar = getActionBar();
        ar.setDisplayShowTitleEnabled(false);
        ar.setDisplayShowHomeEnabled(false);
        ar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_selectwifi);

        // The cast only works when the manifest's application class is HandlerApp.
        mHandlerApp = (HandlerApp)getApplicationContext();
        // Created here but registered with HandlerApp only in onResume, and unregistered in
        // onDestroy.
        mSelectWiFiActivityHandler = new SelectWiFiActivityHandler(this);

        mWaitRLayout = findViewById(R.id.WaitRLayout);
        mListView = findViewById(R.id.ModuleLView);

        // The empty header is added before any adapter, which older platforms require. It shifts
        // positions given to the item-click listener by one, while getView positions stay adapter
        // positions.
        View view = new View(this);
        mListView.addHeaderView(view);
        mSRLayout = findViewById(R.id.SRLayout);
        mSRLayout.setColorSchemeResources(R.color.colorBlack,
                R.color.colorRed,
                R.color.colorSkyBlue,
                R.color.colorAccent,
                R.color.colorPrimaryDark);
        // Pulling down only stops the spinner and sends no request; the list changes only through
        // handler messages.
        mSRLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mSRLayout.setRefreshing(false);
            }
        });

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        // Same overlay guard as back; it sends code 17 and restarts LogoActivity with the task
        // cleared, so this screen and everything above it are removed.
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mWaitRLayout.getVisibility() == View.GONE){
                    sendMessageToService(17);
                    Intent mIntent = new Intent();
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mIntent.setClass(SelectWiFiActivity.this, LogoActivity.class);
                    startActivity(mIntent);
                    finish();
                }
            }
        });

        mNextBtn = findViewById(R.id.NextBtn);
        // Stays disabled and gray until updateConnectView marks a module connected;
        // updateDisconnectView disables it again.
        mNextBtn.setEnabled(false);
        mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    // Resetting to TYPE_WIFI makes the next onResume here rerun the whole chain;
                    // REORDER_TO_FRONT brings an existing SetWiFiActivity forward instead of
                    // stacking a new one.
                    mCheckType =TYPE_WIFI;
                    Intent mIntent = new Intent();
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mIntent.setClass(SelectWiFiActivity.this, SetWiFiActivity.class);
                    startActivity(mIntent);
            }
        });
    }

    /**
     * Clears both poll flags so the threads leave their loops. It then unregisters the handler
     * from HandlerApp and drops its queued messages, so later replies do not reach this instance.
     */
    @Override
    protected void onDestroy() {
        if (null != mWiFiOpenThread) {
            isWiFiOpenThreadFlag = false;
            mWiFiOpenThread.interrupt();
            mWiFiOpenThread = null;
        }

        if (null != mConnectModuleThread) {
            isConnectModuleThreadFlag = false;
            mConnectModuleThread.interrupt();
            mConnectModuleThread = null;
        }

        mHandlerApp.setSelectWiFiActivityHandler(null);
        mSelectWiFiActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            if ( mWaitRLayout.getVisibility() == View.GONE) {
                sendMessageToService(17);
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The handler is registered before any request so the service's replies have a target; the
     * service is restarted if HandlerApp reports it destroyed. The switch then resumes at
     * mCheckType. Example: first launch, TYPE_WIFI, posts MSG_CHECK_WIFI and starts a poll thread;
     * after the chain ends, TYPE_NONE only requests the list. Other values do nothing.
     */
    @Override
    protected void onResume() {
        mHandlerApp.setSelectWiFiActivityHandler(mSelectWiFiActivityHandler);
        if (mHandlerApp.getServiceDestroy())
            mHandlerApp.startService();

        Message mMessage;
        switch (mCheckType) {
            case TYPE_NONE:
                mMessage = new Message();
                mMessage.what = MSG_SEND_GET_MODULE_LIST;
                mSelectWiFiActivityHandler.sendMessage(mMessage);
                break;

            case TYPE_WIFI:
                mMessage = new Message();
                mMessage.what = MSG_CHECK_WIFI;
                mSelectWiFiActivityHandler.sendMessage(mMessage);
                break;

            case TYPE_PERMISSION:
                sendMessageToService(30);
                break;

            case TYPE_GPS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendMessageToService(31, 2);
                } else {
                    mMessage = new Message();
                    mMessage.what = MSG_SEND_GET_MODULE_LIST;
                    mSelectWiFiActivityHandler.sendMessage(mMessage);
                }
                break;

            default:
                break;
        }
        super.onResume();
    }

    /**
     * Needs updateListView to have run, since it reads the adapter's row 0, the only row that
     * method builds. The row's text (the SSID) finds the module's index in HandlerApp, which
     * supplies the display name and GUID. Next is enabled before the GUID check, so an empty GUID
     * shows its dialog on top of an enabled button.
     */
    private void updateConnectView() {
        mModuleItemAdapter.isConnect.put(0, true);
        int nindex = mHandlerApp.getIndexFromAPName(mModuleItemAdapter.MList.get(0).getText());
        mModuleItemAdapter.MList.get(0).setName(mHandlerApp.getNameFromIndex(nindex));
        String guid = mHandlerApp.getGUIDFromIndex(nindex);
        mModuleItemAdapter.notifyDataSetChanged();
        mNextBtn.setEnabled(true);
        mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        if (guid.isEmpty()){
            showWarnMessageDialog(TYPE_EMPTY_GUID);
        }
    }

    /**
     * Unmarks every row; rebinding then clears HandlerApp's connect flag and hides the row
     * buttons.
     */
    private void updateDisconnectView() {
        for (int i=0; i<mModuleItemAdapter.getCount(); i++) {
            mModuleItemAdapter.isConnect.put(i, false);
        }
        mModuleItemAdapter.notifyDataSetChanged();
        mNextBtn.setEnabled(false);
        mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
    }

    /**
     * Rebuilds one row whose text and name are both the current SSID, with a new adapter whose
     * rows all start unconnected. A rebuild therefore drops both the connected mark and any
     * renamed display name.
     */
    private void updateListView() {
        mModuleItemList.clear();
        ModuleItemData itemData = new ModuleItemData();
        itemData.setText(mHandlerApp.getConnectWiFiSSID());
        itemData.setName(mHandlerApp.getConnectWiFiSSID());
        mModuleItemList.add(itemData);
        mModuleItemAdapter = new ModuleItemAdapter(SelectWiFiActivity.this,
                mModuleItemList);
        mListView.setAdapter(mModuleItemAdapter);
        mListView.setOnItemClickListener(ItemClickListener);
    }

    private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row clicks do nothing; the item buttons handle the actions.
        }
    };

    /**
     * isConnect maps adapter position to connected state, with keys 0 to size-1 filled at
     * construction; getView unboxes the value, so every position must have a key.
     */
    private class ModuleItemAdapter extends BaseAdapter {
        private Context ModuleContext;
        private List<ModuleItemData> MList;
        private HashMap<Integer, Boolean> isConnect;

        ModuleItemAdapter(Context context, List<ModuleItemData> itemList) {
            ModuleContext = context;
            MList = itemList;
            isConnect = new HashMap<>();
            for (int i=0; i<MList.size(); i++) {
                isConnect.put(i, false);
            }
        }

        public int getCount() {
            return MList.size();
        }

        public Object getItem(int position) {
            return MList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Holder pattern: the child views and both button listeners are set up only when a new row
         * is inflated, and recycled rows reuse the holder from the view tag. Binding also writes
         * HandlerApp's module-connect flag from the row's state, so with the single row that flag
         * mirrors row 0.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                mItem = new ModuleItem();
                convertView = LayoutInflater.from(ModuleContext).inflate(R.layout.item_module_list, null);

                mItem.titleText = convertView.findViewById(R.id.Item_Name_Text);
                mItem.nameText = convertView.findViewById(R.id.ItemNameText);
                mItem.itemImage = convertView.findViewById(R.id.ItemImage);
                mItem.nameButton = convertView.findViewById(R.id.ItemNameBtn);
                mItem.nameButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Renaming is blocked while the refresh spinner runs.
                        if(!mSRLayout.isRefreshing()) {
                            EditNameDialog mDialog = new EditNameDialog(ModuleContext, MList.get(position).getName());
                            mDialog.setOnButtonClickListener(new EditNameDialog.OnButtonClickListener() {
                                @Override
                                public void OnGetEditText(String szText) {
                                    // Checked in order: more than 32 characters, then forbidden
                                    // characters, and either one shows a dialog and saves nothing.
                                    // Empty text falls back to the row's SSID. Example: "" resets
                                    // the name to the SSID; a 33-character name shows the
                                    // TYPE_OVER_32 dialog.
                                    if (szText.length() > 32) {
                                        showWarnMessageDialog(TYPE_OVER_32);
                                    } else if (checkSpecialWord(szText)) {
                                        showWarnMessageDialog(TYPE_SPECIAL_WORD);
                                    }else {
                                        if(szText.equalsIgnoreCase("")) {
                                            szText = MList.get(position).getText();
                                        }
                                        // The name is stored in HandlerApp under the index found
                                        // from the SSID and mirrored into the row, so
                                        // updateConnectView later reads the same value back.
                                        int nindex = mHandlerApp.getIndexFromAPName(MList.get(position).getText());
                                        mHandlerApp.setNameFromIndex(nindex, szText);
                                        MList.get(position).setName(szText);
                                        mModuleItemAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            mDialog.show();
                        }
                    }
                });

                mItem.checkButton = convertView.findViewById(R.id.ItemCheckBtn);
                mItem.checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mSRLayout.isRefreshing()) {
                            // The dialog starts from HandlerApp's four light states. Each click
                            // flips that light between 0 and 1 and then sends code 16. Example:
                            // light 2 at 1, click 2, so it is set to 0 and code 16 goes out.
                            LightControlDialog mDialog = new LightControlDialog(ModuleContext,
                                    mHandlerApp.getLight1(),
                                    mHandlerApp.getLight2(),
                                    mHandlerApp.getLight3(),
                                    mHandlerApp.getLight4()
                            );
                            mDialog.setOnButtonClickListener(new LightControlDialog.OnButtonClickListener() {
                                @Override
                                public void OnLightClick(int nlightID) {
                                    switch (nlightID) {
                                        case 1:
                                            if (mHandlerApp.getLight1() == 0) {
                                                mHandlerApp.setLight1(1);
                                            } else {
                                                mHandlerApp.setLight1(0);
                                            }
                                            break;

                                        case 2:
                                            if (mHandlerApp.getLight2() == 0) {
                                                mHandlerApp.setLight2(1);
                                            } else {
                                                mHandlerApp.setLight2(0);
                                            }
                                            break;

                                        case 3:
                                            if (mHandlerApp.getLight3() == 0) {
                                                mHandlerApp.setLight3(1);
                                            } else {
                                                mHandlerApp.setLight3(0);
                                            }
                                            break;

                                        case 4:
                                            if (mHandlerApp.getLight4() == 0) {
                                                mHandlerApp.setLight4(1);
                                            } else {
                                                mHandlerApp.setLight4(0);
                                            }
                                            break;

                                        // IDs outside 1 to 4 return before code 16 is sent, so
                                        // nothing changes.
                                        default:
                                            return;
                                    }
                                    sendMessageToService(16);
                                }
                            });
                            mDialog.show();
                        }
                    }
                });

                convertView.setTag(mItem);
            }else{
                mItem = (ModuleItem) convertView.getTag();
            }

            ModuleItemData itemData = MList.get(position);
            if (null != itemData){
                mItem.titleText.setText(itemData.getText());
                mItem.nameText.setText(itemData.getName());
                // A connected row shows its image and both buttons and locks pull-to-refresh; an
                // unconnected row hides them with INVISIBLE, which keeps their layout space.
                if (isConnect.get(position)) {
                    mHandlerApp.setisWiFimoduleConnect(true);
                    mItem.itemImage.setVisibility(View.VISIBLE);
                    mItem.nameButton.setVisibility(View.VISIBLE);
                    mItem.nameButton.setEnabled(true);
                    mItem.checkButton.setVisibility(View.VISIBLE);
                    mItem.checkButton.setEnabled(true);
                    mSRLayout.setEnabled(false);
                }else{
                    mHandlerApp.setisWiFimoduleConnect(false);
                    mItem.itemImage.setVisibility(View.INVISIBLE);
                    mItem.nameButton.setVisibility(View.INVISIBLE);
                    mItem.nameButton.setEnabled(false);
                    mItem.checkButton.setVisibility(View.INVISIBLE);
                    mItem.checkButton.setEnabled(false);
                }

            }
            return convertView;
        }
    }
    /**
     * View holder kept in each row's tag, so findViewById runs only when a row is inflated.
     */
    private class ModuleItem {
        TextView titleText;
        TextView nameText;
        ImageView itemImage;
        Button nameButton;
        Button checkButton;
    }

    /**
     * szText holds the SSID, used as the lookup key into HandlerApp; szName holds the display name
     * shown and edited in the row.
     */
    private static class ModuleItemData {
        private String szText;
        private String szName;

        String getName() { return szName; }

        String getText() {
            return szText;
        }

        void setName(String szName) {
            this.szName = szName;
        }

        void setText(String szText) {
            this.szText = szText;
        }
    }
}
