/*
 * Lets the user enter an SSID and key for a module, stores them in the application object and
 * posts numeric request codes to a service handler obtained from that object. Replies come back
 * through SetWiFiActivityHandler, which is registered with the application object in onResume and
 * removed in onDestroy. A reply either fills the SSID hint list or shows a result dialog chosen by
 * msg.arg1. The wait overlay's visibility acts as the busy flag: while it is visible, the home,
 * set and search buttons, back and up are ignored, and only a handler message sets it back to
 * GONE. After a successful set, ConnectModuleThread polls the application object and moves to the
 * next screen once the module connection reads false.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;

public class SetWiFiActivity extends Activity {

    /**
     * Result codes delivered in msg.arg1 of MSG_SHOW_DIALOG; showMessageDialog builds a dialog for
     * each of them and shows nothing for any other value.
     */
    public static final int TYPE_NO_WIFI = 10;
    public static final int TYPE_SEND_FAIL = 11;
    public static final int TYPE_GET_FAIL = 12;
    public static final int TYPE_COMPARE_FAIL = 13;
    public static final int TYPE_OK = 14;
    public static final int TYPE_NO_SSID = 15;

    /**
     * Values of msg.what that SetWiFiActivityHandler acts on; any other value is ignored.
     */
    public static final int MSG_SHOW_AP_LIST = 0;
    public static final int MSG_SHOW_DIALOG = 1;

    private Button        mHomePageBtn, mSetBtn;
    private RelativeLayout mWaitRLayout;

    /**
     * Loop condition of ConnectModuleThread; volatile because the worker reads it while the UI
     * thread sets it in the OK dialog and clears it in onDestroy, and the worker also clears it
     * itself once it acts.
     */
    private volatile boolean isConnectModuleThreadFlag = false;
    /**
     * Which OK-dialog button was pressed; ConnectModuleThread reads it to choose
     * DeviceListActivity (false) or StartConnectActivity (true).
     */
    private boolean mYes = false;
    private HintEditView mSSIDHEView, mKeyHEView;

    private HandlerApp mHandlerApp;
    private SetWiFiActivityHandler mSetWiFiActivityHandler;
    private ConnectModuleThread mConnectModuleThread;

    private static class SetWiFiActivityHandler extends Handler
    {
        /**
         * Weak so that a message still queued after the activity is gone does not keep it in
         * memory; such messages are dropped by the null check below.
         */
        private WeakReference<SetWiFiActivity> mOuter;

        SetWiFiActivityHandler(SetWiFiActivity act)
        {
            this.mOuter = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SetWiFiActivity act = mOuter.get();
            if (act != null)
            {
                switch (msg.what)
                {
                    // Both cases end the wait state by hiding the overlay and re-enabling the two
                    // fields, undoing what the set and search clicks did.
                    case MSG_SHOW_AP_LIST:
                        act.mWaitRLayout.setVisibility(View.GONE);
                        act.mKeyHEView.setEnable(true);
                        act.mSSIDHEView.setEnable(true);
                        // The list is read from the application object, not from the message, so
                        // the hints show whatever getAPList holds when this runs.
                        act.mSSIDHEView.setHintList(act, act.mHandlerApp.getAPList());
                        act.mSSIDHEView.showHintList();
                        break;

                    case MSG_SHOW_DIALOG:
                        act.mWaitRLayout.setVisibility(View.GONE);
                        act.mKeyHEView.setEnable(true);
                        act.mSSIDHEView.setEnable(true);
                        act.showMessageDialog(msg.arg1);
                        break;

                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed while the wait overlay is visible, so the screen cannot be left in the
        // middle of a request.
        if (mWaitRLayout.getVisibility() == View.GONE)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_setwifi);

        // The application object, cast to HandlerApp, holds the SSID, key, AP list, module-connect
        // state and the service handler used by sendMessageToService.
        mHandlerApp = (HandlerApp) getApplicationContext();
        mSetWiFiActivityHandler = new SetWiFiActivityHandler(this);

        mWaitRLayout = findViewById(R.id.WaitRLayout);

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mWaitRLayout.getVisibility() == View.GONE)
                {
                    // Code 17 is posted before restarting at LogoActivity; NEW_TASK with
                    // CLEAR_TASK removes every activity in the task, so LogoActivity is left as
                    // the only one.
                    sendMessageToService(17);

                    Intent localIntent = new Intent();
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    localIntent.setClass(SetWiFiActivity.this, LogoActivity.class);
                    startActivity(localIntent);

                    finish();
                }
            }
        });
        mSetBtn = findViewById(R.id.SetBtn);
        // Starts disabled and gray; the SSID field's OnTextEmpty listener below enables it once
        // the field has text and disables it again when emptied.
        mSetBtn.setEnabled(false);
        mSetBtn.setTextColor(getResources().getColor(R.color.colorGray));
        mSetBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mWaitRLayout.getVisibility() == View.GONE)
                {
                    // Enters the wait state first, then stores the typed SSID and key in the
                    // application object before posting code 14, because the posted message itself
                    // carries no data; a handler reply ends the wait.
                    mWaitRLayout.setVisibility(View.VISIBLE);
                    mSSIDHEView.setEnable(false);
                    mKeyHEView.setEnable(false);
                    mHandlerApp.setSID(mSSIDHEView.getEditText());
                    mHandlerApp.setKey(mKeyHEView.getEditText());
                    sendMessageToService(14);
                }
            }
        });

        mSSIDHEView = findViewById(R.id.SSIDHEView);
        mSSIDHEView.requestFocus();
        mSSIDHEView.setHint(getResources().getString(R.string.ssid_text));
        mSSIDHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mSSIDHEView.setButtonType(HintEditView.TYPE_SEARCH);
        mSSIDHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener()
        {
            @Override
            public void OnTextEmpty(boolean empty)
            {
                if (!empty)
                {
                    mSetBtn.setEnabled(true);
                    mSetBtn.setTextColor(getResources().getColor(R.color.colorWhite));
                }
                else
                {
                    mSetBtn.setEnabled(false);
                    mSetBtn.setTextColor(getResources().getColor(R.color.colorGray));
                }
            }
        });

        mSSIDHEView.setOnButtonClickListener(new HintEditView.OnButtonClickListener()
        {
            @Override
            public void OnButtonClick()
            {
                if (mWaitRLayout.getVisibility() == View.GONE)
                {
                    mWaitRLayout.setVisibility(View.VISIBLE);
                    mSSIDHEView.setEnable(false);
                    mKeyHEView.setEnable(false);
                    // The search button posts code 11 with arg1 set to 0; either handler case
                    // clears the wait state it enters here.
                    sendMessageToService(11, 0);
                }
            }
        });

        mKeyHEView = findViewById(R.id.KeyHEView);
        mKeyHEView.setHint(getResources().getString(R.string.key_text));
        mKeyHEView.setImeOptions(HintEditView.TYPE_DONE);
        mKeyHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);

    }

    @Override
    protected void onDestroy()
    {
        // Clearing the flag ends ConnectModuleThread's polling loop at its next check.
        if (mConnectModuleThread != null) {
            isConnectModuleThreadFlag = false;
            mConnectModuleThread.interrupt();
            mConnectModuleThread = null;
        }
        // Unregistering first stops the service from reaching this handler; removing callbacks
        // then discards anything already posted to it.
        mHandlerApp.setSetWiFiActivityHandler(null);
        mSetWiFiActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up is reported as handled (true) even when it is ignored during the wait state.
                if (mWaitRLayout.getVisibility() == View.GONE)
                {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Registered on every resume so replies reach this instance; the service is restarted if
        // it reports being destroyed, and the fields are refilled from the SSID and key last
        // stored in the application object.
        mHandlerApp.setSetWiFiActivityHandler(mSetWiFiActivityHandler);

        if (mHandlerApp.getServiceDestroy())
        {
            mHandlerApp.startService();
        }

        if (!mHandlerApp.getSID().isEmpty())
        {
            mSSIDHEView.setEditText(mHandlerApp.getSID());
        }

        if (!mHandlerApp.getKey().isEmpty())
        {
            mKeyHEView.setEditText(mHandlerApp.getKey());
        }
        super.onResume();
    }

    private void sendMessageToService(int arg)
    {
        Handler serviceHandler = mHandlerApp.getBDCServiceHandler();
        if (serviceHandler != null)
        {
            // Posts only the what code; if the application object has no service handler, nothing
            // is sent.
            Message msg = new Message();
            msg.what = arg;
            serviceHandler.sendMessage(msg);
        }
    }

    /**
     * Same as the one-argument form but also sets arg1, which the search request uses.
     */
    private void sendMessageToService(int what, int arg)
    {
        Handler serviceHandler = mHandlerApp.getBDCServiceHandler();
        if (serviceHandler != null)
        {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg;
            serviceHandler.sendMessage(msg);
        }
    }

    private void showMessageDialog(int type)
    {
        // dialog stays null for any type not handled below, so nothing is shown.
        ShowMessageDialog dialog = null;
        ShowMessageDialog.OnButtonClickListener listener;

        switch (type)
        {
            case TYPE_SEND_FAIL:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_send_fail),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_GET_FAIL:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_get_fail),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_COMPARE_FAIL:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_compare_fail),
                        getResources().getString(R.string.dialog_accept));
                break;

            case TYPE_NO_WIFI:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_scan_no_wifi),
                        getResources().getString(R.string.dialog_accept));
                break;

            // Two-button dialog whose listener receives n as -1 or 1. For example, n == 1 sets
            // mYes true, so when getModuleConnect turns false the thread opens
            // StartConnectActivity with CHECK_LIST false, while n == -1 leads to
            // DeviceListActivity.
            case TYPE_OK:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.dialog_title_set_module_successful),
                        getResources().getString(R.string.dialog_msg_set_ok),
                        getResources().getString(R.string.dialog_no),
                        getResources().getString(R.string.dialog_ok));

                listener = new ShowMessageDialog.OnButtonClickListener()
                {
                    @Override
                    public void OnBtnClick(int n)
                    {
                        switch (n) {
                            case -1:
                                mYes = false;
                                sendMessageToService(17);
                                if (mConnectModuleThread != null) {
                                    mConnectModuleThread = null;
                                }
                                // A new thread is started on each press; mYes is assigned before
                                // start so the thread sees the chosen branch.
                                mConnectModuleThread = new ConnectModuleThread(SetWiFiActivity.this);

                                isConnectModuleThreadFlag = true;
                                mConnectModuleThread.start();

                                mHandlerApp.setisWiFimoduleConnect(false);

                                // The overlay now blocks back, up and the buttons until the thread
                                // finishes the activity or a handler message hides it.
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                mYes = true;
                                sendMessageToService(17);
                                if (mConnectModuleThread != null) {
                                    mConnectModuleThread = null;
                                }
                                mConnectModuleThread = new ConnectModuleThread(SetWiFiActivity.this);

                                isConnectModuleThreadFlag = true;
                                mConnectModuleThread.start();

                                mHandlerApp.setisWiFimoduleConnect(false);

                                mWaitRLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                };

                dialog.setOnButtonClickListener(listener);

                break;

            case TYPE_NO_SSID:
                dialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_no_ssid),
                        getResources().getString(R.string.dialog_no),
                        getResources().getString(R.string.dialog_ok));

                listener = new ShowMessageDialog.OnButtonClickListener()
                {
                    @Override
                    public void OnBtnClick(int n)
                    {
                        // Only n == 1 acts: it repeats the set-button sequence under the same
                        // wait-state check, storing the SSID and key and posting code 14.
                        if (n == 1)
                        {
                            if (mWaitRLayout.getVisibility() == View.GONE)
                            {
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                mSSIDHEView.setEnable(false);
                                mKeyHEView.setEnable(false);
                                mHandlerApp.setSID(mSSIDHEView.getEditText());
                                mHandlerApp.setKey(mKeyHEView.getEditText());
                                sendMessageToService(14);
                            }
                        }
                    }
                };

                dialog.setOnButtonClickListener(listener);
                break;
        }

        if (dialog != null)
        {
            dialog.show();
        }
    }

    // Polls until the module connection drops, then opens the next screen.
    private static class ConnectModuleThread extends Thread {
        private WeakReference<SetWiFiActivity> mOuter;
        ConnectModuleThread(SetWiFiActivity act) {
            this.mOuter = new WeakReference<>(act);
        }

        @Override
        public void run() {
            // The activity is read once. The loop then re-reads the flag and getModuleConnect
            // without pausing, until the connection reads false or onDestroy clears the flag.
            SetWiFiActivity act = mOuter.get();
            while (act.isConnectModuleThreadFlag) {
                if (!act.mHandlerApp.getModuleConnect()) {
                    // Clearing the flag first makes this the last pass, so only one activity is
                    // started.
                    act.isConnectModuleThreadFlag = false;

                    if (!act.mYes) {
                        Intent localIntent = new Intent();
                        // With mYes false, REORDER_TO_FRONT brings an existing DeviceListActivity
                        // forward. With mYes true, StartConnectActivity is opened with CLEAR_TOP,
                        // which removes any activities above an existing instance, and it is
                        // passed CHECK_LIST false.
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        localIntent.setClass(act, DeviceListActivity.class);
                        act.startActivity(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setClass(act, StartConnectActivity.class);
                        localIntent.putExtra("CHECK_LIST", false);
                        act.startActivity(localIntent);
                    }
                    // finish is called from this worker thread right after the next screen is
                    // requested; onDestroy then finds the flag already cleared.
                    act.finish();
                }
            }

        }
    }
}
