/*
 * Runs the screen shown while a user is inside a door-controlled area. It shows a
 * minute-and-second timer fed by messages, raises a looping alarm on error states, and talks to
 * the door controller over TCP port 4999 with JSON commands. Network work runs on short-lived
 * worker threads (getDoorState, sendDoorControl), which post results through the handler
 * registered with the application object. DoorAlarmActivityHandler receives them on the main
 * thread and updates views, starts the alarm or opens dialogs. Dialog buttons retry the controller
 * call, send numeric codes to the service, or leave through EndInitialization. Timer values, the
 * error text and the door-open flag are saved in onStop and restored in onStart through the
 * "GetTime" preferences and the application object.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaza.ui.ShowMessageDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class DoorAlarmActivity extends Activity {

    private ImageButton mDoorIBtn;
    private TextView mUserNameTView;
    private TextView mMinTView;
    private TextView mMTView;
    private TextView mSecTView;
    private TextView mSTView;
    private TextView mStatusTView;
    private TextView mstatusTViewError;
    private RelativeLayout mWaitRLayout;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;
    private HandlerApp mHandlerApp;
    /**
     * Static, so it outlives a single instance. It is set when the user accepts the re-enter
     * warning and cleared by EndInitialization. When a user-exit reply comes back with 404, it
     * picks between the too-fast warning and the retry dialog.
     */
    public static boolean isForceExit = false;
    private DoorAlarmActivityHandler mDoorAlarmActivityHandler;
    private MediaPlayer door_alarm;
    /**
     * Static, and also saved under "isget_door_stateMsg11" in onStop and read back in onStart.
     * Once true it stops further door-state polls and turns the timer red in updateUIType; only
     * EndInitialization clears it.
     */
    public static boolean isDoorOpened=false;

    /**
     * Partial wake lock, acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Values of msg.what that DoorAlarmActivityHandler dispatches on; MSG_FINISH also appears as
     * an arg1 value under MSG_SHOW_DIALOG.
     */
    public static final int MSG_UPDATE_TIMER = 0;
    public static final int MSG_SHOW_DIALOG = 1;
    public static final int MSG_FINISH = 2;
    public static final int MSG_CHECK_CURRENT_STATE = 7;
    public static final int MSG_TOKEN_STATUS = 8;
    public static final int MSG_USER_EXIT = 9;
    /**
     * Enter types kept in the application object. TYPE_NOT_ENTER also serves as a status for
     * showWarnMessageDialog255, so its value must stay distinct from the other statuses there
     * (404, 408, 255, 4042, 4088).
     */
    public static final int TYPE_NOT_ENTER = 10;
    public static final int TYPE_ENTER = 11;
    public static final int TYPE_TIMEOUT = 12;
    public static final int TYPE_CLOSE_FAIL = 20;
    public static final int MSG_SHOW_DIALOG_CHECK = 13;
    public static final int MSG_GET_DOOR_STATE_DIALOG = 14;//顯示事件內容
    public static final int MSG_START_GET_DOOR_STATE = 15;//取得狀態

    public static boolean isRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Acquired before any view is built and held until onDestroy, so the CPU stays on for the
        // whole life of the screen.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DoorAlarmActivity.class.getName());
        wakeLock.acquire();
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_dooralarm);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only a snapshot; every retry path reads the active network again before deciding.
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        mHandlerApp = (HandlerApp) getApplicationContext();
        // Created on the main thread, so its handleMessage runs there and may touch views.
        // onResume hands it to the application so worker threads can reach it.
        mDoorAlarmActivityHandler = new DoorAlarmActivityHandler(this);

        mWaitRLayout = findViewById(R.id.WaitRLayout);
        // One looping player serves every alarm path: it is started from several places, stopped
        // only by EndInitialization and released in onDestroy.
        door_alarm = MediaPlayer.create(this, R.raw.door_alarm);
        door_alarm.setLooping(true);
        mUserNameTView = findViewById(R.id.UserNameTView);
        mUserNameTView.setText(mHandlerApp.getUserID());
        mMinTView = findViewById(R.id.MinTView);
        mMTView = findViewById(R.id.MTView);
        mSecTView = findViewById(R.id.SecTView);
        mSTView = findViewById(R.id.STView);
        mStatusTView = findViewById(R.id.StatusTView);
        mstatusTViewError = findViewById(R.id.statusTViewError);

        // Lifts StrictMode's thread checks so disk or network use on the main thread is not
        // flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mDoorIBtn = findViewById(R.id.DoorIBtn);
        mDoorIBtn.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wait overlay doubles as a busy flag: taps are ignored while it is visible,
                // so only one exit confirmation is open at a time.
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    mWaitRLayout.setVisibility(View.VISIBLE);
                    // The enter type is reset first because the confirm dialog's OK branch acts
                    // only on TYPE_NOT_ENTER and would otherwise not send the command.
                    mHandlerApp.setEnterType(TYPE_NOT_ENTER);
                    switch (mHandlerApp.getEnterType()) {
                        case TYPE_NOT_ENTER:
                            showCheckDoorControlCloseDoor();
                            break;
                        case TYPE_ENTER:
                            showCheckDoorControlCloseDoor();
                            break;
                        case TYPE_TIMEOUT:
                            showCheckDoorControlCloseDoor();
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The login and token-check flags are cleared in the application object. The wake lock is
        // nulled after release so the null check cannot let it be released again.
        mHandlerApp.setDooralarmUserlogin(false);
        mHandlerApp.setDoorAlarmCheckToken(false);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // Codes 52 and 51 reach the service only if its handler is registered in the application;
        // otherwise they are dropped.
        sendMessageToService(52, 0);
        sendMessageToService(51, 0);
        door_alarm.release();
        isRestart = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the screen cannot be left with it; every other key returns false,
        // reporting it as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        mStatusTView.setVisibility(View.VISIBLE);
        mHandlerApp.setDoorListStatus(false);
        // Registering the handler on every resume makes the visible instance the one that
        // sendMessageToDoorAlarmActivity reaches.
        mHandlerApp.setDoorAlarmActivityHandler(mDoorAlarmActivityHandler);
        // If the application reports its service destroyed, the service is started again before
        // the screen resumes.
        if (mHandlerApp.getServiceDestroy()) {
            mHandlerApp.startService();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the error text saved by onStop. A non-empty text means an error was showing, so
        // it goes back in red and the alarm restarts. getDoorAlarmErrorText must not return null
        // here.
        if (!mHandlerApp.getDoorAlarmErrorText().equals("")) {
            mstatusTViewError.setText(mHandlerApp.getDoorAlarmErrorText());
            mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
            door_alarm.start();
        }

        // On a timeout with a nonzero maximum in-door time, the screen is repainted in its
        // timed-out look at 00:00. The default timeout text is used only when no saved error text
        // was restored.
        if (mHandlerApp.getEnterType() == TYPE_TIMEOUT && mHandlerApp.getControlInDoorMaxTimeFromIndex(mHandlerApp.getControlIndex()) != 0) {
            if (mHandlerApp.getDoorAlarmErrorText().equals("")) {
                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                mstatusTViewError.setText(getResources().getString(R.string.dooralarm_timeout));
            }
            mStatusTView.setText(getResources().getString(R.string.in_status));
            mMinTView.setText(String.format("%02d", 0));
            mSecTView.setText(String.format("%02d", 0));
            mMinTView.setTextColor(getResources().getColor(R.color.colorRed));
            mMTView.setTextColor(getResources().getColor(R.color.colorRed));
            mSecTView.setTextColor(getResources().getColor(R.color.colorRed));
            mSTView.setTextColor(getResources().getColor(R.color.colorRed));
            mStatusTView.setTextColor(getResources().getColor(R.color.colorRed));
            mStatusTView.setText(getResources().getString(R.string.in_status));
            mDoorIBtn.setBackgroundResource(R.mipmap.warn);
        }

        // All these values are milliseconds written by onStop, and the "DesyroyTime" key must
        // match the spelling used there. If onStop never ran, both saved timers default to 0 and
        // the restore branches below are skipped.
        long mTimeSinceStop = System.currentTimeMillis() - getSharedPreferences("GetTime", 0).getLong("DesyroyTime", 0);
        long mCountDownTime = getSharedPreferences("GetTime", 0).getLong("CountDownTime", 0);
        long mUPTIMER = getSharedPreferences("GetTime", 0).getLong("UPTIMER", 0);
        isDoorOpened = getSharedPreferences("GetTime", 0).getBoolean("isget_door_stateMsg11", false);

        // Without a maximum in-door time the timer counts up, so the time spent stopped is added.
        // A saved up time of 90,000 ms and a stop 30,000 ms ago give (30,000 + 90,000) / 1000 =
        // 120 s. Clearing the stop flag makes the restore run once per stop.
        if (mHandlerApp.getisDoorAlarmstop() && mUPTIMER != 0 && mHandlerApp.getControlInDoorMaxTimeFromIndex(mHandlerApp.getControlIndex()) == 0) {
            mHandlerApp.setUpTimer((mTimeSinceStop + mUPTIMER) / 1000);
            // Code 48 with arg1 1 is sent only after the new value is stored in the application
            // object.
            sendMessageToService(48, 1);
            mHandlerApp.setisDoorAlarmstop(false);
        }

        // With a maximum the timer counts down, so the elapsed time is subtracted: 300,000 ms
        // saved and 30,000 ms stopped give 270 s. The branch is skipped while the application
        // reports the timer running. If the stop outlasted the saved time, the result is zero or
        // negative: 10,000 − 30,000 gives −20.
        if (mHandlerApp.getisDoorAlarmstop() && mCountDownTime != 0 && !mHandlerApp.getmTimerStart() && mHandlerApp.getControlInDoorMaxTimeFromIndex(mHandlerApp.getControlIndex()) != 0) {
            mHandlerApp.setCountdownTimer((mCountDownTime - mTimeSinceStop) / 1000);
            sendMessageToService(53, 1);
            mHandlerApp.setisDoorAlarmstop(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The error line is saved so onStart can show it again. The stop flag set next is what
        // enables onStart's timer restore.
        String errorText = mstatusTViewError.getText().toString();
        mHandlerApp.setDoorAlarmErrorText(errorText);
        mHandlerApp.setisDoorAlarmstop(true);
        sendMessageToService(52, 0);
        long mStopTime = System.currentTimeMillis();
        // The application keeps timers in seconds; they are stored in milliseconds so onStart can
        // combine them with the millisecond stop time. commit writes synchronously, so the values
        // are stored before onStop returns.
        long mCountDownTime = mHandlerApp.getCountdownTimer() * 1000;
        long mUPTIMER = mHandlerApp.getUpTimer() * 1000;
        getSharedPreferences("GetTime", 0).edit().putLong("DesyroyTime", mStopTime).putLong("CountDownTime", mCountDownTime).putLong("UPTIMER", mUPTIMER).putBoolean("isget_door_stateMsg11", isDoorOpened).commit();
    }

    /**
     * Confirms leaving: code -1 only hides the overlay, code 1 sends the exit command.
     */
    private void showCheckDoorControlCloseDoor() {
        ShowMessageDialog message = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), getResources().getString(R.string.door_control_out), getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_ok));
        message.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int mMsg) {
                switch (mMsg) {
                    case -1:
                        mWaitRLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        // The check and the switch to TYPE_ENTER let only an OK from the
                        // not-entered state send. sendDoorControl(0) sends door_state "0", and its
                        // reply returns as MSG_SHOW_DIALOG.
                        if (mHandlerApp.getEnterType() == TYPE_NOT_ENTER) {
                            mHandlerApp.setEnterType(TYPE_ENTER);
                            mWaitRLayout.setVisibility(View.VISIBLE);
                            sendDoorControl(0);
                        }
                        break;
                }

            }
        });
        message.show();

    }

    /**
     * One-button warning. Its button (code 0) hides the overlay, sends code 43 to the service and
     * sets isForceExit, which changes how a later user-exit 404 is shown.
     */
    private void showWarnMessageDialog(String mMsg) {
        ShowMessageDialog message = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_accept));
        message.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int mMsg) {
                switch (mMsg) {
                    case 0:
                        mWaitRLayout.setVisibility(View.GONE);
                        sendMessageToService(43, 0);
                        isForceExit = true;
                        break;
                }
            }
        });
        message.show();
    }

    /**
     * One-button notice whose only action leaves the screen through EndInitialization.
     */
    private void showWarnMessageDialog1(String mMsg) {
        ShowMessageDialog message = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_close));
        message.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int mMsg) {
                switch (mMsg) {
                    case 0:
                        mWaitRLayout.setVisibility(View.GONE);
                        EndInitialization();
                        break;
                }
            }
        });
        message.show();
    }

    /**
     * Builds a two-button dialog chosen by mStatus; a status not listed shows nothing. Code -1
     * hides the overlay, and for TYPE_NOT_ENTER also ends the session, while code 1 retries.
     * Listeners are attached after show(), which works because a click can only arrive after this
     * method returns on the main thread.
     */
    private void showWarnMessageDialog255(String mMsg, int mStatus) {
        switch (mStatus) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                ShowMessageDialog message = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_ok));
                message.show();
                message.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                // The retry rereads the active network. With one, it flags a token
                                // check and sends code 45; with none, it reopens this dialog as
                                // status 4042, so the user can retry until a network appears or
                                // cancel.
                                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (mNetworkInfo != null) {
                                    mHandlerApp.setDoorAlarmCheckToken(true);
                                    sendMessageToService(45, 0);
                                } else {
                                    showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_10), 4042);
                                }
                                break;
                        }
                    }
                });
                break;
            case 255:
                ShowMessageDialog message1 = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_retry));
                message1.show();
                message1.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                // Statuses 255 and 408 retry the exit command itself rather than a
                                // token check.
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                sendDoorControl(0);
                                break;
                        }
                    }
                });
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                ShowMessageDialog message2 = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_ok));
                message2.show();
                message2.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                sendDoorControl(0);
                                break;
                        }
                    }
                });
                break;
            case 4042:
                ShowMessageDialog message3 = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.btn_home_page), getResources().getString(R.string.dialog_retry));
                message3.show();
                message3.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                // Same network-gated token retry as the 404 case; with no network,
                                // this 4042 dialog opens again.
                                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (mNetworkInfo != null) {
                                    mHandlerApp.setDoorAlarmCheckToken(true);
                                    sendMessageToService(45, 0);
                                } else {
                                    showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_10), 4042);
                                }
                                break;
                        }
                    }
                });
                break;
            case 4088:
                ShowMessageDialog message4 = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.dialog_no), getResources().getString(R.string.dialog_ok));
                message4.show();
                message4.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                break;
                            case 1:
                                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (mNetworkInfo != null) {
                                    mHandlerApp.setDoorAlarmCheckToken(true);
                                    sendMessageToService(45, 0);
                                } else {
                                    // Without a network, the 4088 retry falls back to the
                                    // TYPE_NOT_ENTER dialog, whose cancel leaves the screen.
                                    showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_10), TYPE_NOT_ENTER);
                                }
                                break;
                        }
                    }
                });
                break;
            case TYPE_NOT_ENTER:
                // Unlike the other statuses, cancelling here ends the session through
                // EndInitialization.
                ShowMessageDialog message5 = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.btn_home_page), getResources().getString(R.string.dialog_retry));
                message5.show();
                message5.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int mMsg) {
                        switch (mMsg) {
                            case -1:
                                mWaitRLayout.setVisibility(View.GONE);
                                EndInitialization();
                                break;
                            case 1:
                                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (mNetworkInfo != null) {
                                    mHandlerApp.setDoorAlarmCheckToken(true);
                                    sendMessageToService(45, 0);
                                } else {
                                    showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_10), TYPE_NOT_ENTER);
                                }
                                break;
                        }
                    }
                });
                break;
        }
    }

    /**
     * Shown for a user-exit 404 after a forced exit: code -1 leaves the screen, code 1 hides the
     * overlay and sends code 43 again.
     */
    private void showWarnMessageDialogRetryMsg(String mMsg) {
        ShowMessageDialog message = new ShowMessageDialog(DoorAlarmActivity.this, getResources().getString(R.string.door_control), mMsg, getResources().getString(R.string.btn_home_page), getResources().getString(R.string.dialog_retry));
        message.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int mMsg) {
                switch (mMsg) {
                    case -1:
                        mWaitRLayout.setVisibility(View.GONE);
                        EndInitialization();
                        break;
                    case 1:
                        mWaitRLayout.setVisibility(View.GONE);
                        sendMessageToService(43, 0);
                        break;
                }
            }
        });
        message.show();
    }

    /**
     * Every overload fetches the service handler from the application on each call; when none is
     * registered, the message is silently dropped.
     */
    private void sendMessageToService(int Type) {
        Handler BDCServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (BDCServiceHandler != null) {
            Message mMessage = new Message();
            mMessage.what = Type;
            BDCServiceHandler.sendMessage(mMessage);
        }
    }

    private void sendMessageToService(int Type, int arg1) {
        Handler BDCServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (BDCServiceHandler != null) {
            Message mMessage = new Message();
            mMessage.what = Type;
            mMessage.arg1 = arg1;
            BDCServiceHandler.sendMessage(mMessage);
        }
    }

    /**
     * Carries a Bundle, used here to pass notification text under the "MESSAGE" key.
     */
    private void sendMessageToService(int Type, int Msg, Bundle mBundle) {
        Handler BDCServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (BDCServiceHandler != null) {
            Message mMessage = new Message();
            mMessage.what = Type;
            mMessage.arg1 = Msg;
            mMessage.setData(mBundle);
            BDCServiceHandler.sendMessage(mMessage);
        }
    }

    /**
     * Worker threads call this to reach the main thread. It uses whichever handler onResume
     * registered last and drops the message if none is set.
     */
    private void sendMessageToDoorAlarmActivity(int Type, int arg1) {
        Handler handler = mHandlerApp.getDoorAlarmActivityHandler();
        if (handler != null) {
            Message mMessage = new Message();
            mMessage.what = Type;
            mMessage.arg1 = arg1;
            handler.sendMessage(mMessage);
        }
    }

    /**
     * Returns the current time as UTC text. It shifts a Calendar in the default time zone back by
     * its zone and daylight offsets, then formats its fields; at UTC+8 with no daylight offset,
     * 10:00 local becomes 02:00. The locale argument affects only locale rules, not the time zone.
     */
    private static CharSequence GetUTCTime() {
        Calendar cal = Calendar.getInstance(Locale.TAIWAN);
        cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));

        return DateFormat.format("yyyy'-'MM'-'dd'T'kk':'mm':'ss'", cal);
    }

    /**
     * Splits the given seconds into minutes and seconds (330 gives 05 and 30), then styles the
     * screen by enter type. TYPE_ENTER has no case, so only the digits change.
     */
    private void updateUIType(int mSecond) {
        int mMin = mSecond / 60;
        int mSec = mSecond % 60;
        mMinTView.setText(String.format("%02d", mMin));
        mSecTView.setText(String.format("%02d", mSec));
        switch (mHandlerApp.getEnterType()) {
            case TYPE_NOT_ENTER:
                mStatusTView.setText(getResources().getString(R.string.in_status));
                if (isDoorOpened) {
                    mDoorIBtn.setBackgroundResource(R.mipmap.warn);
                    mMinTView.setTextColor(getResources().getColor(R.color.colorRed));
                    mMTView.setTextColor(getResources().getColor(R.color.colorRed));
                    mSecTView.setTextColor(getResources().getColor(R.color.colorRed));
                    mSTView.setTextColor(getResources().getColor(R.color.colorRed));
                    mStatusTView.setTextColor(getResources().getColor(R.color.colorRed));
                } else {
                    mDoorIBtn.setBackgroundResource(R.mipmap.in);
                }

                // Fires at each whole minute from 5 down to 1, and only when a maximum in-door
                // time exists. 300 s gives mMin 5 and mSec 0, so code 32 with arg1 2 carries the
                // reminder formatted with 5. mMin != 0 excludes 0:00.
                if (mMin <= 5 && mSec == 0 && mMin != 0 && (mHandlerApp.getControlInDoorMaxTimeFromIndex(mHandlerApp.getControlIndex()) != 0)) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("MESSAGE", String.format(getResources().getString(R.string.notify_msg_expire_timeout), mMin));
                    sendMessageToService(32, 2, mBundle);
                }
                break;
            // In the timed-out state, every tick restarts the alarm, repaints the screen red and
            // sends notification code 32 with arg1 3 again.
            case TYPE_TIMEOUT:
                door_alarm.start();
                mMinTView.setTextColor(getResources().getColor(R.color.colorRed));
                mMTView.setTextColor(getResources().getColor(R.color.colorRed));
                mSecTView.setTextColor(getResources().getColor(R.color.colorRed));
                mSTView.setTextColor(getResources().getColor(R.color.colorRed));
                mStatusTView.setTextColor(getResources().getColor(R.color.colorRed));
                mStatusTView.setText(getResources().getString(R.string.in_status));
                mDoorIBtn.setBackgroundResource(R.mipmap.warn);
                // The default timeout text is used only when the error line is empty, so a
                // controller error shown earlier is kept.
                if (mstatusTViewError.getText().equals("")) {
                    mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                    mstatusTViewError.setText(getResources().getString(R.string.dooralarm_timeout));
                }
                Bundle mBundle = new Bundle();
                mBundle.putString("MESSAGE", getResources().getString(R.string.notify_msg_timeout));
                sendMessageToService(32, 3, mBundle);
                break;
        }
    }

    /**
     * Ends the session: it resets the up timer, enter type, stop flag and both static flags, and
     * stops the alarm. It then sends codes 51, 39 and 52 to the service, finishes this screen and
     * opens LogoActivity.
     */
    public void EndInitialization() {
        door_alarm.stop();
        mHandlerApp.setUpTimer(0);
        mHandlerApp.setisDoorAlarmstop(false);
        mHandlerApp.setEnterType(TYPE_ENTER);
        isForceExit = false;
        isDoorOpened = false;
        Intent mIntent;
        mIntent = new Intent(this, LogoActivity.class);
        sendMessageToService(51, 0);
        sendMessageToService(39, 0);
        sendMessageToService(52, 0);
        finish();
        startActivity(mIntent);
    }

    private class DoorAlarmActivityHandler extends Handler {

        /**
         * A weak reference, so this field does not keep a finished activity reachable while
         * messages are queued.
         */
        private WeakReference<DoorAlarmActivity> mOuter;

        DoorAlarmActivityHandler(DoorAlarmActivity mActivity) {
            mOuter = new WeakReference<DoorAlarmActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorAlarmActivity mActivity = mOuter.get();
            // a destroyed screen, whose player is released, takes no more messages
            if (mActivity != null && !mActivity.isDestroyed()) {
                switch (msg.what) {
                    // Both this and MSG_START_GET_DOOR_STATE poll the controller, but only the
                    // latter checks isDoorOpened first.
                    case MSG_CHECK_CURRENT_STATE:
                        getDoorState();
                        break;
                    // arg1 carries the timer value in seconds.
                    case MSG_UPDATE_TIMER:
                        mActivity.updateUIType(msg.arg1);
                        break;
                    case MSG_SHOW_DIALOG:
                        // The overlay is shown first so the door button stays locked while a
                        // dialog is up. arg1 is either the controller's wifi_states value or a
                        // failure code from sendDoorControl(0).
                        mActivity.mWaitRLayout.setVisibility(View.VISIBLE);
                        switch (msg.arg1) {
                            // Values 0 and MSG_FINISH (2) both end the session.
                            case 0:

                                EndInitialization();
                                break;
                            case MSG_FINISH:

                                EndInitialization();
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                mActivity.showWarnMessageDialog255(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_9), HttpURLConnection.HTTP_NOT_FOUND);
                                break;
                            // A 408 failure (refused connection or no route) is shown as status
                            // 4088, whose retry is a token check rather than a resend.
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                mActivity.showWarnMessageDialog255(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_9), 4088);
                                break;
                            case 3:
                                mActivity.showWarnMessageDialog(mActivity.getResources().getString(R.string.dialog_msg_reenter));
                                break;
                            case 1:
                                mActivity.showWarnMessageDialog1(mActivity.getResources().getString(R.string.dialog_msg_reenter_with_other_phone));
                                break;
                            case 254:
                                mActivity.showWarnMessageDialog1(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_5));
                                break;
                            case 255:
                                mActivity.showWarnMessageDialog255(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_1), 255);
                                break;
                        }

                        break;

                    // Replies to sendDoorControl(1), which is sent after a state poll failed. Each
                    // listed value shows its text in red and starts the alarm; other values are
                    // ignored. The text survives a stop through onStop.
                    case MSG_SHOW_DIALOG_CHECK:
                        switch (msg.arg1) {
                            case 0:
                                String sCopy4 = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_4);
                                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                                mstatusTViewError.setText(sCopy4);
                                door_alarm.start();
                                break;
                            case 1:
                                String sCopy3 = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_3);
                                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                                mstatusTViewError.setText(sCopy3);
                                door_alarm.start();
                                break;
                            case 253:
                                String sCopy2 = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_7);
                                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                                mstatusTViewError.setText(sCopy2);
                                door_alarm.start();
                                break;
                            case 254:
                                String sCopy = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_8);
                                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                                mstatusTViewError.setText(sCopy);
                                door_alarm.start();
                                break;
                        }
                        break;

                    // Results of a token check: 0 sets the login flag and opens UserLoginActivity,
                    // 1 sends code 43 to the service when a network exists, and -1 shows the
                    // TYPE_NOT_ENTER retry dialog.
                    case MSG_TOKEN_STATUS:
                        switch (msg.arg1) {
                            case 0:
                                mHandlerApp.setDooralarmUserlogin(true);
                                startActivity(new Intent(DoorAlarmActivity.this, UserLoginActivity.class));
                                break;
                            case 1:
                                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (mNetworkInfo != null) {
                                    sendMessageToService(43, 0);
                                } else {
                                    String sCopy = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_10);
                                    mActivity.showWarnMessageDialog255(sCopy, 4088);
                                }
                                break;

                            case -1:
                                String sCopy = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_10);
                                mActivity.showWarnMessageDialog255(sCopy, TYPE_NOT_ENTER);
                                break;

                        }
                        break;

                    // Exit replies: 200 ends the session, and 404 shows the overlay and picks its
                    // dialog by isForceExit.
                    case MSG_USER_EXIT:
                        switch (msg.arg1) {
                            case HttpURLConnection.HTTP_OK:
                                EndInitialization();
                                break;

                            case HttpURLConnection.HTTP_NOT_FOUND:
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                if (!isForceExit) {
                                    mActivity.showWarnMessageDialog(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_USER_EXIT_Too_Fast));
                                } else {
                                    showWarnMessageDialogRetryMsg(mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_14));
                                }
                                break;
                        }
                        break;

                    case MSG_START_GET_DOOR_STATE:
                        // Polling stops once the door is known to be open, including when the flag
                        // was restored from preferences in onStart.
                        if (!isDoorOpened) {
                            getDoorState();
                        }
                        break;

                    case MSG_GET_DOOR_STATE_DIALOG:
                        // Only door_state 0 is acted on: it marks the door open, shows the warning
                        // text and icon, and starts the alarm. Other values leave the screen
                        // unchanged.
                        switch (msg.arg1) {
                            case 0:
                                isDoorOpened = true;
                                String sCopy = mActivity.getResources().getString(R.string.dialog_msg_doorcontrol_12);
                                mstatusTViewError.setTextColor(getResources().getColor(R.color.colorRed));
                                mstatusTViewError.setText(sCopy);
                                mDoorIBtn.setBackgroundResource(R.mipmap.warn);
                                door_alarm.start();
                                break;
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Starts a thread that asks the controller for its door state. The request is
     * {"cmd":"get_door_state","param":{...}} with device, mobile and user ids. Connecting and each
     * read wait at most 3000 ms, and try-with-resources closes the socket.
     */
    public void getDoorState() {//取得當前門狀態
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socketSend = new Socket()) {
                    socketSend.connect(new InetSocketAddress(mHandlerApp.getControlIPFromIndex(mHandlerApp.getControlIndex()), 4999), 3000);
                    socketSend.setSoTimeout(3000);
                    JSONObject jCmd = new JSONObject();
                    JSONObject jData = new JSONObject();
                    jData.put("device_id", mHandlerApp.getControlGUIDFromIndex(mHandlerApp.getControlIndex()));
                    jData.put("mobile_id", mHandlerApp.getDeviceID());
                    jData.put("user_id", mHandlerApp.getCommandID());
                    jCmd.put("cmd", "get_door_state");
                    jCmd.put("param", jData);
                    OutputStream outStream = socketSend.getOutputStream();
                    outStream.write(jCmd.toString().getBytes("UTF-8"));
                    outStream.flush();
                    byte[] buf = new byte[1024];
                    InputStream in = socketSend.getInputStream();
                    int len;
                    // Each read takes at most 1024 bytes and is parsed on its own, so a reply must
                    // arrive whole within one read, from its first "{" to its last "}".
                    while ((len = in.read(buf, 0, buf.length)) > 0) {
                        if (len > 0) {
                            String msg = new String(buf, 0, len);
                            Log.e("SocketReader", len + msg);

                            if (msg.contains("{")) {
                                String JsonStr = msg.substring(msg.indexOf("{"), msg.lastIndexOf("}") + 1);
                                JSONObject data = new JSONObject(JsonStr);
                                // Both in_timestamp and door_state must be present and door_state
                                // must parse as an integer. Otherwise an exception reaches the
                                // catch below, which sends nothing for it.
                                String time_s = data.getString("in_timestamp");
                                final String doorState = data.getString("door_state");

                                sendMessageToDoorAlarmActivity(MSG_GET_DOOR_STATE_DIALOG, Integer.parseInt(doorState));
                                // Closing here makes the next read throw a socket exception that
                                // matches neither text test in the catch, so the thread ends
                                // quietly after one reply.
                                outStream.close();
                                socketSend.close();
                            }
                        }
                    }
                    Log.d("DoorAlarm", "Get_Door_State Respond: " + jCmd);
                } catch (Exception ex) {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    String mStatus = sw.toString();
                    Log.e("DooAlarm", "TimeOut " + mStatus);
                    // Failures are classified by searching the printed stack trace. A timeout or
                    // refused connection falls back to sendDoorControl(1), whose reply arrives as
                    // MSG_SHOW_DIALOG_CHECK.
                    if (mStatus.contains("java.net.SocketTimeoutException")) {
                        sendDoorControl(1);
                    }
                    if (mStatus.contains("java.net.ConnectException")) {
                        sendDoorControl(1);
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * Sends set_door_state with ckMsg as door_state and a UTC timestamp. With ckMsg 0, replies
     * arrive as MSG_SHOW_DIALOG and failures are reported as 404 or 408. With ckMsg 1, replies
     * arrive as MSG_SHOW_DIALOG_CHECK and failures are not reported.
     */
    public void sendDoorControl(final int ckMsg) {

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Created outside the try so the finally block can close it on every path.
                Socket socketSend = new Socket();
                try {
                    socketSend.connect(new InetSocketAddress(mHandlerApp.getControlIPFromIndex(mHandlerApp.getControlIndex()), 4999), 3000);
                    socketSend.setSoTimeout(3000);
                    JSONObject jCmd = new JSONObject();
                    JSONObject jData = new JSONObject();
                    jData.put("device_id", mHandlerApp.getControlGUIDFromIndex(mHandlerApp.getControlIndex()));
                    jData.put("mobile_id", mHandlerApp.getDeviceID());
                    jData.put("user_id", mHandlerApp.getCommandID());
                    jData.put("door_state", String.valueOf(ckMsg));
                    jData.put("timestamp", GetUTCTime().toString());
                    jCmd.put("cmd", "set_door_state");
                    jCmd.put("param", jData);
                    Log.d("Send ", "UTC::" + GetUTCTime().toString() + "Start mills: ");
                    jCmd.put("cmd", "set_door_state");
                    jCmd.put("param", jData);
                    Log.d("DoorAlarm jData", jCmd.toString());

                    while (socketSend.isConnected()) {
                        OutputStream outStream = socketSend.getOutputStream();
                        outStream.write(jCmd.toString().getBytes("UTF-8"));
                        outStream.flush();
                        byte[] buf = new byte[1024];
                        InputStream in = socketSend.getInputStream();
                        int len;
                        // As in getDoorState, each read of up to 1024 bytes is parsed on its own.
                        while ((len = in.read(buf, 0, buf.length)) > 0) {
                            if (len > 0) {
                                String msg = new String(buf, 0, len);
                                Log.e("DoorAlarm", len + msg);

                                if (msg.contains("{")) {
                                    String JsonStr = msg.substring(msg.indexOf("{"), msg.lastIndexOf("}") + 1);
                                    JSONObject data = new JSONObject(JsonStr);
                                    // Both device_id and wifi_states must be present and
                                    // wifi_states must be numeric, otherwise the catch takes over.
                                    String device_id = data.getString("device_id");
                                    String wifiStates = data.getString("wifi_states");

                                    if (ckMsg == 0) {
                                        sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG, Integer.parseInt(wifiStates));
                                    }
                                    if (ckMsg == 1) {
                                        sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG_CHECK, Integer.parseInt(wifiStates));
                                    }

                                    // After this close, the next read throws. Because the socket
                                    // is then closed, the catch's last branch sends nothing, so a
                                    // handled reply never also raises an error dialog.
                                    outStream.close();
                                    socketSend.close();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    String mStatus = sw.toString();
                    Log.e("DoorAlarm", "TimeOut " + mStatus);
                    // Pipe errors and timeouts report 404, while refused connections or no route
                    // report 408, and both only when ckMsg is 0. These are the codes the handler
                    // maps to the 404 and 4088 dialogs.
                    if (mStatus.contains("java.net.SocketException: sendto failed: EPIPE") || mStatus.contains("java.net.SocketException: Broken pipe")) {
                        if (ckMsg == 0) {
                            sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG, HttpURLConnection.HTTP_NOT_FOUND);
                        }
                    } else if (mStatus.contains("java.net.SocketTimeoutException")) {
                        if (ckMsg == 0) {
                            sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG, HttpURLConnection.HTTP_NOT_FOUND);
                        }
                    } else if (mStatus.contains("java.net.ConnectException") || mStatus.contains("java.net.NoRouteToHostException: No route to host")) {
                        if (ckMsg == 0) {
                            sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                        }
                    } else if (ckMsg == 0 && !socketSend.isClosed()) {
                        // any other failure before a reply closed the socket: a reset, a bad reply
                        sendMessageToDoorAlarmActivity(MSG_SHOW_DIALOG, HttpURLConnection.HTTP_NOT_FOUND);
                    }
                } finally {
                    try {
                        socketSend.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();
    }

}
