/*
 * Shows a looping hand-and-module animation and sends the user on to one of two Wi-Fi screens,
 * chosen by the name of the network the device is joined to. The activity registers its static
 * handler with the shared HandlerApp on resume and clears it on destroy. While registered, the
 * service can post permission and GPS status messages, which open dialogs that may send messages
 * back through the service handler. Each resume may restart the service and always queues message
 * 30. When launched with CHECK_LIST and the app already holds names, a one-time action dialog
 * picks what happens next.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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

public class StartConnectActivity extends Activity {
    /**
     * Values for Message.what handled by StartConnectActivityHandler; the TYPE_ constants below
     * travel in arg1.
     */
    public static final int MSG_PERMISSION_STATUS = 1;
    public static final int MSG_GPS_STATUS = 2;
    public static final int MSG_SEND_GET_MODULE_LIST = 3;
    /**
     * Of these arg1 values, only TYPE_NONE_PERMISSION and TYPE_GPS_DISABLE are checked in this
     * activity.
     */
    public static final int TYPE_NONE = 10;
    public static final int TYPE_WIFI = 11;
    public static final int TYPE_GPS = 13;
    public static final int TYPE_NONE_PERMISSION = 15;
    public static final int TYPE_GPS_DISABLE = 16;

    private HandlerApp mHandlerApp;
    private StartConnectActivityHandler mStartConnectActivityHandler;
    private Button mHomePageBtn;
    private Button mNextBtn;
    private ImageView mModuleIView;
    private ImageView mHandIView;
    private AnimatorSet mHandIViewAnimatorSet;

    /**
     * Read from the CHECK_LIST extra and cleared once the action dialog has been shown, so later
     * resumes skip the dialog.
     */
    private boolean mCheck = false;
    /**
     * Set on each Next tap from the current SSID; true sends the user to SelectWiFiActivity.
     */
    private boolean bPing = false;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive; a
     * message that arrives after the activity is collected is ignored.
     */
    private static class StartConnectActivityHandler extends Handler {
        private WeakReference<StartConnectActivity> mOuter;

        StartConnectActivityHandler(StartConnectActivity outer) {
            mOuter = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            StartConnectActivity outer = mOuter.get();
            if (outer != null) {
                switch (msg.what) {
                    case MSG_PERMISSION_STATUS:
                        // Any permission status other than TYPE_NONE_PERMISSION is passed back to
                        // the service as message 31 with arg1 2, but only on API 23 or later.
                        if (msg.arg1 == TYPE_NONE_PERMISSION) {
                            outer.showLocationMessageDialog();
                        } else {
                            if (Build.VERSION.SDK_INT >= 23)
                                outer.sendMessageToService(31, 2);
                        }
                        break;
                    case MSG_GPS_STATUS:
                        if (msg.arg1 == TYPE_GPS_DISABLE)
                            outer.showGPSMessageDialog();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_startconnect);

        // The application object is the shared point where activities and the service register and
        // look up each other's handlers.
        mHandlerApp = (HandlerApp) getApplicationContext();
        mStartConnectActivityHandler = new StartConnectActivityHandler(this);

        Intent intent = getIntent();
        mCheck = intent.getBooleanExtra("CHECK_LIST", false);

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backLogo();
            }
        });
        mNextBtn = findViewById(R.id.NextBtn);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                Context context = getApplicationContext().getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                String mSSID = wifiInfo.getSSID();
                wifiInfo.getBSSID();
                // getSSID wraps the name in double quotes, so the first and last characters are
                // dropped: "\"DEI_A1\"" becomes DEI_A1, which contains DEI_ and leads to
                // SelectWiFiActivity; "\"Home\"" becomes Home and leads to NoneSelectWiFiActivity.
                mSSID = mSSID.substring(1, mSSID.length()-1);
                bPing = mSSID.contains("DEI_");
                if (bPing) {
                    intent.setClass(StartConnectActivity.this, SelectWiFiActivity.class);
                } else {
                    intent.setClass(StartConnectActivity.this, NoneSelectWiFiActivity.class);
                }
                startActivity(intent);
            }
        });

        mModuleIView = findViewById(R.id.ModuleIView);
        mHandIView = findViewById(R.id.HandIView);

        startPressAnimator();
    }

    @Override
    protected void onDestroy() {
        // The press animation is stopped without starting the next one. Unregister before the
        // activity goes away so no sender reaches this handler, then drop anything already queued,
        // the next turn of the animation loop among it.
        mHandIViewAnimatorSet.removeAllListeners();
        mHandIViewAnimatorSet.cancel();
        mHandlerApp.setStartConnectActivityHandler(null);
        mStartConnectActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
        // Registration happens on every resume and is undone only in onDestroy, so the handler
        // stays reachable while the activity is paused.
        mHandlerApp.setStartConnectActivityHandler(mStartConnectActivityHandler);
        if (mHandlerApp.getServiceDestroy())
            mHandlerApp.startService();

        // The action dialog needs both a non-empty name list and the CHECK_LIST flag; otherwise
        // only the Wi-Fi check below runs.
        if (mHandlerApp.getNameListBySetOK().size() > 0 && mCheck) {
            SelectActionDialog mSelectActionDialog = new SelectActionDialog(this);
            mSelectActionDialog.setOnButtonClickListener(new SelectActionDialog.OnButtonClickListener() {
                @Override
                public void OnListItemClick(int iIndex) {
                    // Choices 1 and 2 both send message 10 when the Wi-Fi state is false, and
                    // choice 2 also clears the module info list; 3 opens DeviceListActivity, 4
                    // returns to the logo screen, and any other index does nothing.
                    switch (iIndex) {
                        case 1:
                            if (!mHandlerApp.getWiFiState())
                                sendMessageToService(10);
                            break;
                        case 2:
                            if (!mHandlerApp.getWiFiState())
                                sendMessageToService(10);
                            mHandlerApp.clearModuleInfoList();
                            break;
                        case 3:
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(StartConnectActivity.this, DeviceListActivity.class);
                            startActivity(intent);
                            break;
                        case 4:
                            backLogo();
                            break;
                    }
                }
            });
            mSelectActionDialog.show();
            // Cleared right after showing, so returning to this activity does not show the dialog
            // again.
            mCheck = false;
        } else {
            if (!mHandlerApp.getWiFiState())
                sendMessageToService(10);
        }

        // Sent on every resume, whichever branch ran above.
        sendMessageToService(30);

        super.onResume();
    }

    /**
     * CLEAR_TASK with NEW_TASK leaves LogoActivity as the only activity in a fresh task; finish()
     * then ends this one as well.
     */
    private void backLogo() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, LogoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * When the service has not registered its handler, the message is dropped without notice.
     */
    private void sendMessageToService(int iMessageType) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message message = new Message();
            message.what = iMessageType;
            mHandler.sendMessage(message);
        }
    }

    private void sendMessageToService(int iMessageType, int iType) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message message = new Message();
            message.what = iMessageType;
            message.arg1 = iType;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Index -1 reports back to the service as message 31 with arg1 3 on API 23+. Index 1 asks for
     * both fine and coarse location with request code 0.
     */
    private void showLocationMessageDialog() {
        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_title_location), getResources().getString(R.string.dialog_msg_location), getResources().getString(R.string.dialog_cancel), getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iIndex) {
                switch (iIndex) {
                    case -1:
                        if (Build.VERSION.SDK_INT >= 23)
                            sendMessageToService(31, 3);
                        break;
                    case 1:
                        List<String> permissionList = new ArrayList<>();
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        String[] permissions = permissionList.toArray(new String[0]);
                        ActivityCompat.requestPermissions(StartConnectActivity.this, permissions, 0);
                        break;
                }
            }
        });
        mShowMessageDialog.show();
    }

    /**
     * Only index 1 acts, by opening the system location settings; any other button just closes the
     * dialog.
     */
    private void showGPSMessageDialog() {
        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_title_gps), getResources().getString(R.string.dialog_msg_gps), getResources().getString(R.string.dialog_cancel), getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iIndex) {
                switch (iIndex) {
                    case 1:
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                }
            }
        });
        mShowMessageDialog.show();
    }

    /**
     * Second half of the loop. The hand fades out and moves down 80 px over 2 s while the module
     * runs its frame animation. The frame durations are summed to find when that animation ends,
     * for example five 200 ms frames give 1000 ms, and startPressAnimator is posted for that time.
     */
    private void startModuleAnimator() {
        final ObjectAnimator mHandIViewAnimator1 = ObjectAnimator.ofFloat(mHandIView, "alpha", 1.0f, 0.0f);
        final ObjectAnimator mHandIViewAnimator2 = ObjectAnimator.ofFloat(mHandIView, "translationY", 0.0f, 80.0f);
        final AnimatorSet handIViewAnimatorSet = new AnimatorSet();
        handIViewAnimatorSet.play(mHandIViewAnimator1);
        // playTogether adds the translation alongside the alpha animator, so both run at once, and
        // setDuration gives each of them 2000 ms.
        handIViewAnimatorSet.playTogether(mHandIViewAnimator2);
        handIViewAnimatorSet.setDuration(2000);
        handIViewAnimatorSet.start();

        mModuleIView.setBackgroundResource(R.drawable.module_flash);
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mModuleIView.getBackground();
        // start() has no effect on an AnimationDrawable that is already running, so it is stopped
        // first to restart it from frame zero.
        if (mAnimationDrawable.isRunning())
            mAnimationDrawable.stop();
        mAnimationDrawable.start();
        int iInterval = 0;
        for (int i = 0; i < mAnimationDrawable.getNumberOfFrames(); i++) {
            iInterval += mAnimationDrawable.getDuration(i);
        }
        // The delayed post on the main looper closes the cycle of press animation, then module
        // animation, then press animation again, for as long as the activity exists.
        mStartConnectActivityHandler.postDelayed(new Runnable() {
            public void run() {
                startPressAnimator();
            }
        }, iInterval);
    }

    /**
     * First half of the loop: the module shows its static image while the hand fades in and moves
     * up from 80 px to rest. With four evenly spaced keyframes over 4000 ms, it reaches full
     * opacity and zero offset at about 1333 ms and then holds still.
     */
    private void startPressAnimator() {
        mModuleIView.setBackgroundResource(R.mipmap.normal);

        final ObjectAnimator mHandIViewAnimator1 = ObjectAnimator.ofFloat(mHandIView, "alpha", 0.0f, 1.0f, 1.0f, 1.0f);
        final ObjectAnimator mHandIViewAnimator2 = ObjectAnimator.ofFloat(mHandIView, "translationY", 80.0f, 0.0f, 0.0f, 0.0f);
        mHandIViewAnimatorSet = new AnimatorSet();
        mHandIViewAnimatorSet.play(mHandIViewAnimator1);
        mHandIViewAnimatorSet.playTogether(mHandIViewAnimator2);
        mHandIViewAnimatorSet.setDuration(4000);
        mHandIViewAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end of the press animation starts the module animation, which in turn posts
                // this method again.
                startModuleAnimator();
                super.onAnimationEnd(animation);
            }
        });
        mHandIViewAnimatorSet.start();
    }
}
