/*
 * Runs a login screen on which the user enters a password and a verification code shown in a
 * WebView. The activity talks to a background service only through Android Handler messages, and
 * it finds that service's handler through the shared HandlerApp application object. onResume
 * checks connectivity and, on the first resume, asks the service for a code. Replies come back to
 * UserLoginActivityHandler, which loads the code page, shows error dialogs or sends the next
 * request. The login button stores the password and sends what 20. A TYPE_REGISTER reply then
 * sends what 22 with the code, or what 40 after the forget dialog. A TYPE_LOGIN reply opens the
 * next screen chosen by iFunctionType. While a request is pending, a wait overlay is shown, and
 * every button and the back key ignore input until it is hidden again.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginActivity extends Activity {
    /**
     * Stays true until the first verification-code request is sent. onResume and MSG_NET_STATUS
     * both clear it, so later resumes reuse the code already shown instead of fetching a new one.
     */
    private boolean isCreate = true;
    /**
     * Set by the forget dialog and cleared by the login button. It decides what a TYPE_REGISTER
     * reply triggers: what 40 with arg1 0 when true, or the login request with the verification
     * code when false.
     */
    private boolean isForget = false;
    /**
     * Passed as the RESEND_MAIL extra to UserActivateActivity. TYPE_DISABLE sets it to false
     * before that screen opens, while the forget path and TYPE_DISABLE_RESEND set it to true.
     */
    private boolean isResendMail = true;

    /**
     * Read from the FUNCTION_TYPE intent extra, defaulting to 0. Only the values 21 and 20 are
     * routed when a TYPE_LOGIN reply arrives.
     */
    private int iFunctionType;

    /**
     * The application context cast in onCreate. It holds the handlers of the other components as
     * well as the user ID, password, language index and pending bundle shared across screens.
     */
    private HandlerApp mHandlerApp;
    /**
     * Registered in HandlerApp in onCreate and again in onResume so that service replies reach
     * this screen. onDestroy unregisters it.
     */
    private UserLoginActivityHandler mUserLoginActivityHandler;

    /**
     * Read once in onCreate from HandlerApp. When it is non-null, a function-type-20 login
     * forwards it to the service as what 44 instead of opening a page.
     */
    private Bundle mTempBundle;

    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;

    /**
     * Wait overlay. It is visible while a service reply is awaited, and its visibility is the flag
     * that click handlers, back and home test.
     */
    private RelativeLayout mWaitRLayout;

    private ScrollView mScrollView;

    private LinearLayout mButtonLLayout;

    private Button mHomePageBtn;
    private Button mLoginBtn;
    private Button mForgetBtn;
    private Button mRecycleBtn;

    private HintEditView mPasswordHEView;
    private HintEditView mVerifyHEView;

    /**
     * Loads the string returned by the service as a URL to display the verification code.
     */
    private WebView mVerifyWView;

    /**
     * Values carried in arg1 of a MSG_REGISTER_STATUS message.
     */
    public static final int TYPE_NOT_REGISTER = 10;
    public static final int TYPE_REGISTER = 11;
    public static final int TYPE_NONE_PERMISSION = 12;
    public static final int TYPE_DISABLE = 13;
    public static final int TYPE_DISABLE_RESEND = 14;
    public static final int TYPE_UNKNOWN = 15;
    public static final int TYPE_SERVER_MAINTENACE = 16;

    /**
     * Values carried in arg1 of a MSG_LOGIN_STATUS message.
     */
    public static final int TYPE_PASSWORD_FAIL = 20;
    public static final int TYPE_VERIFY_FAIL = 21;
    public static final int TYPE_LOGIN = 22;

    /**
     * what codes handled by UserLoginActivityHandler. MSG_START_ACTIVITY is also posted by the
     * handler to itself and by the disable dialog.
     */
    public static final int MSG_NET_STATUS = 0;
    public static final int MSG_UPDATE_VERIFY = 1;
    public static final int MSG_REGISTER_STATUS = 2;
    public static final int MSG_LOGIN_STATUS = 3;
    public static final int MSG_START_ACTIVITY = 4;

    /**
     * arg1 values of MSG_START_ACTIVITY that select the screen to open.
     */
    public static final int ACTIVITY_WEB = 30;
    public static final int ACTIVITY_DOOR_LIST = 31;
    public static final int ACTIVITY_USERACTIVATE = 32;

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity from
     * being collected. Messages that arrive after collection are dropped.
     */
    private static class UserLoginActivityHandler extends Handler {
        private WeakReference<UserLoginActivity> mOuter;

        UserLoginActivityHandler(UserLoginActivity activity) {
            mOuter = new WeakReference<UserLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Message tmpMsg;
            UserLoginActivity activity = mOuter.get();
            if (activity != null) {
                switch (msg.what) {
                    // arg1 0 is handled as "no network": unlock the UI and offer the network
                    // settings dialog. Otherwise, the first time through requests a code and keeps
                    // the overlay up.
                    case MSG_NET_STATUS:
                        if (msg.arg1 == 0) {
                            activity.enableUI(true);
                            activity.showNetMessageDialog();
                        } else if (activity.isCreate) {
                            activity.getVerifyCode();
                            activity.isCreate = false;
                        } else {
                            activity.enableUI(true);
                        }
                        break;

                    // The reply object is turned into a string. A non-empty value is loaded into
                    // the WebView, and an empty one brings up the server error dialog.
                    case MSG_UPDATE_VERIFY:
                        activity.enableUI(true);
                        if (!msg.obj.toString().isEmpty()) {
                            activity.updateVerifyCode(msg.obj.toString());
                        } else {
                            String mMessage = activity.getResources().getString(R.string.dialog_msg_server);
                            activity.showServerMessageDialog(mMessage);
                        }
                        break;

                    case MSG_REGISTER_STATUS:
                        // TYPE_REGISTER and TYPE_DISABLE_RESEND immediately send another service
                        // request, so the overlay stays until that request's reply arrives.
                        if (msg.arg1 != TYPE_REGISTER && msg.arg1 != TYPE_DISABLE_RESEND) {
                            activity.enableUI(true);
                        }
                        switch (msg.arg1) {
                            case TYPE_NOT_REGISTER:
                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_not_register));
                                break;

                            // After the login button, isForget is false, so this sends what 22
                            // with arg1 1 and the typed verification code. After the forget
                            // dialog, it sends what 40 with arg1 0 instead.
                            case TYPE_REGISTER:
                                if (activity.isForget) {
                                    activity.sendMessageToService(40, 0);
                                    activity.isResendMail = true;
                                } else {
                                    activity.sendMessageToService(22, 1, activity.mVerifyHEView.getEditText());
                                }
                                break;

                            case TYPE_NONE_PERMISSION:
                            case TYPE_UNKNOWN:
                                String mMessage = activity.getResources().getString(R.string.dialog_msg_server);
                                activity.showServerMessageDialog(mMessage);
                                break;

                            // The overlay was already released above. This clears isResendMail and
                            // posts MSG_START_ACTIVITY, so UserActivateActivity opens with
                            // RESEND_MAIL false.
                            case TYPE_DISABLE:
                                activity.isResendMail = false;
                                tmpMsg = new Message();
                                tmpMsg.what = MSG_START_ACTIVITY;
                                tmpMsg.arg1 = ACTIVITY_USERACTIVATE;
                                sendMessage(tmpMsg);
                                break;

                            case TYPE_DISABLE_RESEND:
                                activity.sendMessageToService(40, 0);
                                activity.isResendMail = true;
                                break;

                            case TYPE_SERVER_MAINTENACE:
                                mMessage = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(mMessage);
                                break;
                        }
                        break;

                    case MSG_LOGIN_STATUS:
                        // Every result except TYPE_LOGIN unlocks the UI. TYPE_LOGIN keeps the
                        // overlay until the next screen opens, the activity finishes or the what
                        // 44 request is answered.
                        if (msg.arg1 != TYPE_LOGIN) {
                            activity.enableUI(true);
                        }
                        switch (msg.arg1) {
                            case TYPE_PASSWORD_FAIL:
                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_user_pass_fail));
                                break;

                            case TYPE_VERIFY_FAIL:
                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_verify_fail));
                                break;

                            case TYPE_LOGIN:
                                // A re-login from the door-alarm screen (no FUNCTION_TYPE) returns there.
                                if (activity.mHandlerApp.getDooralarmUserlogin()) {
                                    activity.sendMessageToDoorAlarmActivity(DoorAlarmActivity.MSG_TOKEN_STATUS, 1);
                                    activity.finish();
                                    break;
                                }
                                switch (activity.iFunctionType) {
                                    // Opens DoorListActivity through a posted MSG_START_ACTIVITY,
                                    // then sends what 42 to the service.
                                    case LogoActivity.FUNCTION_DOOR_CONTROL:
                                        tmpMsg = new Message();
                                        tmpMsg.what = MSG_START_ACTIVITY;
                                        tmpMsg.arg1 = ACTIVITY_DOOR_LIST;
                                        sendMessage(tmpMsg);
                                        activity.sendMessageToService(42);
                                        break;

                                    case LogoActivity.FUNCTION_WEB:
                                        // With a pending bundle, the bundle goes to the service as
                                        // what 44. Without one, the door-alarm flag chooses
                                        // between clearing the URL token and opening WebActivity,
                                        // or telling the door alarm screen what 8 with arg1 1 and
                                        // closing this one.
                                        if (activity.mTempBundle != null) {
                                            activity.sendMessageToService(44, activity.mTempBundle);
                                        } else {
                                            if (!activity.mHandlerApp.getDooralarmUserlogin()) {
                                                activity.mHandlerApp.setURLToken("");
                                                tmpMsg = new Message();
                                                tmpMsg.what = MSG_START_ACTIVITY;
                                                tmpMsg.arg1 = ACTIVITY_WEB;
                                                sendMessage(tmpMsg);
                                            } else {
                                                activity.sendMessageToDoorAlarmActivity(DoorAlarmActivity.MSG_TOKEN_STATUS, 1);
                                                activity.finish();
                                            }
                                        }
                                        break;
                                }
                                break;

                            case TYPE_UNKNOWN:
                                String mMessage = activity.getResources().getString(R.string.dialog_msg_server);
                                activity.showServerMessageDialog(mMessage);
                                break;
                        }
                        break;

                    case MSG_START_ACTIVITY:
                        activity.enableUI(true);

                        Intent intent = new Intent();
                        // NEW_TASK lets the start run from the handler. REORDER_TO_FRONT brings an
                        // already running instance of the target forward instead of creating
                        // another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        switch (msg.arg1) {
                            case ACTIVITY_WEB:
                                intent.setClass(activity, WebActivity.class);
                                break;

                            case ACTIVITY_DOOR_LIST:
                                activity.mHandlerApp.setDuplicateStatus(true);

                                intent.setClass(activity, DoorListActivity.class);
                                break;

                            // This case calls finish before startActivity. The check after
                            // startActivity therefore skips the second finish for this case only.
                            case ACTIVITY_USERACTIVATE:
                                intent.setClass(activity, UserActivateActivity.class);
                                intent.putExtra("FUNCTION_TYPE", activity.iFunctionType);
                                intent.putExtra("RESEND_MAIL", activity.isResendMail);

                                activity.finish();
                                break;
                        }
                        activity.startActivity(intent);
                        if (msg.arg1 != ACTIVITY_USERACTIVATE) {
                            activity.finish();
                        }
                        break;
                }
            }
            // Runs for every message, including those that arrive after the activity has been
            // collected.
            super.handleMessage(msg);
        }
    }

    /**
     * Looks the target handler up in HandlerApp at send time and drops the message without error
     * when that handler is null.
     */
    private void sendMessageToUserIDActivity(int nMsgWhat) {
        Handler userIDActivityHandler = mHandlerApp.getUserIDActivityHandler();
        if (userIDActivityHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            userIDActivityHandler.sendMessage(message);
        }
    }

    private void sendMessageToDoorAlarmActivity(int nMsgWhat, int nMsgArg1) {
        Handler doorAlarmActivityHandler = mHandlerApp.getDoorAlarmActivityHandler();
        if (doorAlarmActivityHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            message.arg1 = nMsgArg1;
            doorAlarmActivityHandler.sendMessage(message);
        }
    }

    /**
     * Each service overload fetches the service handler at send time and silently drops the
     * message when the service has not registered one. These overloads differ only in which of
     * arg1, obj or data they fill.
     */
    private void sendMessageToService(int nMsgWhat) {
        Handler bdcServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (bdcServiceHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            bdcServiceHandler.sendMessage(message);
        }
    }

    private void sendMessageToService(int nMsgWhat, int nMsgArg1) {
        Handler bdcServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (bdcServiceHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            message.arg1 = nMsgArg1;
            bdcServiceHandler.sendMessage(message);
        }
    }

    private void sendMessageToService(int nMsgWhat, int nMsgArg1, String nMsgObj) {
        Handler bdcServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (bdcServiceHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            message.arg1 = nMsgArg1;
            message.obj = nMsgObj;
            bdcServiceHandler.sendMessage(message);
        }
    }

    /**
     * Only what and the attached Bundle are set; arg1 stays 0.
     */
    private void sendMessageToService(int nMsgWhat, Bundle nMsgBundle) {
        Handler bdcServiceHandler = mHandlerApp.getBDCServiceHandler();
        if (bdcServiceHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            message.setData(nMsgBundle);
            bdcServiceHandler.sendMessage(message);
        }
    }

    private void sendMessageToLogoActivity(int nMsgWhat, int nMsgArg1) {
        Handler logoActivityHandler = mHandlerApp.getLogoActivityHandler();
        if (logoActivityHandler != null) {
            Message message = new Message();
            message.what = nMsgWhat;
            message.arg1 = nMsgArg1;
            logoActivityHandler.sendMessage(message);
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK clears the current task, so LogoActivity starts as its only
     * activity.
     */
    private void backLogo() {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(this, LogoActivity.class);
        startActivity(mIntent);
        finish();
    }

    /**
     * Shows the overlay first. The MSG_UPDATE_VERIFY reply unlocks the UI again, whether or not
     * the code is non-empty.
     */
    private void getVerifyCode() {
        enableUI(false);
        sendMessageToService(21);
    }

    private void updateVerifyCode(String msgHtml) {
        mVerifyWView.loadUrl(msgHtml);
    }

    /**
     * Single-button dialog. Its text matches showWarnMessageDialog, and the two names only
     * separate the kinds of message at the call sites.
     */
    private void showServerMessageDialog(String message) {
        new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC), message, getResources().getString(R.string.dialog_accept)).show();
    }

    private void showWarnMessageDialog(String message) {
        new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC), message, getResources().getString(R.string.dialog_accept)).show();
    }

    /**
     * Button index 0 opens airplane-mode settings and index 1 opens Wi-Fi settings. Any other
     * index does nothing here. A failing startActivity, for example when no activity handles the
     * settings intent, is caught and printed so the screen stays open.
     */
    private void showNetMessageDialog() {
        ShowMessageDialog mShowDialog;
        ShowMessageDialog.OnButtonClickListener mOnButtonClickListener;

        mShowDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_net),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_cell),
                getResources().getString(R.string.dialog_wifi));
        mOnButtonClickListener = new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int which) {
                switch (which) {
                    case 0:
                        try {
                            startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                }
            }
        };
        mShowDialog.setOnButtonClickListener(mOnButtonClickListener);
        mShowDialog.show();
    }

    /**
     * Index -1 restores the UI and clears isForget. Index 1 locks the UI, sets isForget and sends
     * the same what 20 with arg1 0 that the login button sends, so the TYPE_REGISTER reply
     * branches to what 40.
     */
    private void showForgetMessageDialog() {
        ShowMessageDialog mShowDialog;
        ShowMessageDialog.OnButtonClickListener mOnButtonClickListener;

        mShowDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_forget),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));
        mOnButtonClickListener = new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int which) {
                switch (which) {
                    case -1:
                        enableUI(true);
                        isForget = false;
                        break;
                    case 1:
                        enableUI(false);
                        isForget = true;
                        sendMessageToService(20, 0);
                        break;
                }
            }
        };
        mShowDialog.setOnButtonClickListener(mOnButtonClickListener);
        mShowDialog.show();
    }

    /**
     * The parameter shadows the field of the same name and only chooses which dialog is shown.
     * With true, accepting locks the UI and sends what 40 with arg1 0. With false, accepting posts
     * MSG_START_ACTIVITY to open UserActivateActivity.
     */
    private void showDisableMessageDialog(boolean isResendMail) {
        ShowMessageDialog mShowDialog;
        ShowMessageDialog.OnButtonClickListener mOnButtonClickListener;

        if (isResendMail) {
            mShowDialog = new ShowMessageDialog(this,
                    getResources().getString(R.string.dialog_title_login_id),
                    getResources().getString(R.string.dialog_msg_disable_resend),
                    getResources().getString(R.string.dialog_cancel),
                    getResources().getString(R.string.dialog_accept));
            mOnButtonClickListener = new ShowMessageDialog.OnButtonClickListener() {
                public void OnBtnClick(int which) {
                    switch (which) {
                        case 1:
                            enableUI(false);
                            sendMessageToService(40, 0);
                            break;
                    }
                }
            };
        } else {
            mShowDialog = new ShowMessageDialog(this,
                    getResources().getString(R.string.DEI_BDC),
                    getResources().getString(R.string.dialog_msg_disable),
                    getResources().getString(R.string.dialog_cancel),
                    getResources().getString(R.string.dialog_accept));
            mOnButtonClickListener = new ShowMessageDialog.OnButtonClickListener() {
                public void OnBtnClick(int which) {
                    switch (which) {
                        case 1:
                            Message tmpMsg = new Message();
                            tmpMsg.what = MSG_START_ACTIVITY;
                            tmpMsg.arg1 = ACTIVITY_USERACTIVATE;
                            mUserLoginActivityHandler.sendMessage(tmpMsg);
                            break;
                    }
                }
            };
        }
        mShowDialog.setOnButtonClickListener(mOnButtonClickListener);
        mShowDialog.show();
    }

    /**
     * While the overlay is visible, back presses are ignored, so the activity cannot close while a
     * reply is pending.
     */
    @Override
    public void onBackPressed() {
        if (mWaitRLayout.getVisibility() == View.GONE) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_userlogin);
        mHandlerApp = (HandlerApp) getApplicationContext();
        mUserLoginActivityHandler = new UserLoginActivityHandler(this);
        mHandlerApp.setUserLoginActivityHandler(mUserLoginActivityHandler);
        // The default is the field's current value, 0, when the extra is absent.
        iFunctionType = getIntent().getIntExtra("FUNCTION_TYPE", iFunctionType);
        mTempBundle = mHandlerApp.getbundle();

        mWaitRLayout = findViewById(R.id.WaitRLayout);

        // Applies the language index stored in HandlerApp, 0 through 5, to this activity's
        // resources. This runs after setContentView, so layout text keeps the earlier
        // configuration. The buttons and hints below are set again through getString so that they
        // use this locale.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        switch (mHandlerApp.getmLanguage()) {
            case 0:
                configuration.locale = Locale.ENGLISH;
                break;
            case 1:
                configuration.locale = Locale.TAIWAN;
                break;
            case 2:
                configuration.locale = Locale.CHINA;
                break;
            case 3:
                configuration.locale = Locale.JAPAN;
                break;
            case 4:
                configuration.locale = Locale.GERMANY;
                break;
            case 5:
                configuration.locale = new Locale("es", "ES");
                break;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setText(getString(R.string.btn_home_page));
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    backLogo();
                }
            }
        });

        // Starts disabled and gray; checkInput enables it once the password field is non-empty.
        mLoginBtn = findViewById(R.id.LoginBtn);
        mLoginBtn.setText(getString(R.string.btn_next));
        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(getResources().getColor(R.color.colorGray));
        // Stores the password in HandlerApp before the service is asked, and clears isForget so
        // that a TYPE_REGISTER reply continues to the code login.
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    enableUI(false);
                    isForget = false;
                    mHandlerApp.setUserPassWord(mPasswordHEView.getEditText());
                    sendMessageToService(20, 0);
                }
            }
        });

        mForgetBtn = findViewById(R.id.ForgetBtn);
        // Stays disabled until onResume finds a non-empty user ID in HandlerApp.
        enableForgetBtn(false);
        mForgetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    showForgetMessageDialog();
                }
            }
        });

        // Fetches a fresh verification code, but only when no request is pending.
        mRecycleBtn = findViewById(R.id.RecycleBtn);
        mRecycleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    getVerifyCode();
                }
            }
        });

        mPasswordHEView = findViewById(R.id.PasswordHEView);
        mPasswordHEView.requestFocus();
        mPasswordHEView.setHint(getResources().getString(R.string.user_password_logo));
        mPasswordHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPasswordHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        // The empty flag is ignored, because checkInput rereads the password text itself. The
        // verify field's listener below also calls it, but only the password decides the button
        // state.
        mPasswordHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            public void OnTextEmpty(boolean empty) {
                checkInput();
            }
        });

        mVerifyHEView = findViewById(R.id.VerifyHEView);
        mVerifyHEView.setInputType(InputType.TYPE_CLASS_PHONE);
        mVerifyHEView.setHint(getResources().getString(R.string.verify_text));
        mVerifyHEView.setImeOptions(HintEditView.TYPE_DONE);
        mVerifyHEView.setButtonType(HintEditView.TYPE_NONE);
        mVerifyHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            public void OnTextEmpty(boolean empty) {
                checkInput();
            }
        });

        mVerifyWView = findViewById(R.id.VerifyWView);

        mScrollView = findViewById(R.id.ScrollView);
        mButtonLLayout = findViewById(R.id.ButtonLLayout);
        // Estimates keyboard height as the root height minus the bottom of the visible frame. For
        // example, a root of 1920 and a frame bottom of 1100 give 820, which is above 100, so the
        // scroll view ends at 1100 above the keyboard. Otherwise it ends at the top of the button
        // row. This runs on every global layout pass.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mScrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mScrollView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > 100) {
                    mScrollView.setBottom(r.bottom);
                } else {
                    mScrollView.setBottom(mButtonLLayout.getTop());
                }
            }
        });
    }

    /**
     * Clears the login flag and the handler registration in HandlerApp, then drops queued messages
     * so none are handled after destruction.
     */
    @Override
    protected void onDestroy() {
        mHandlerApp.setUserIDLogin(false);
        mHandlerApp.setUserLoginActivityHandler(null);
        mUserLoginActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Home-as-up closes the screen only when no request is pending, and it reports the item as
     * handled either way. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    finish();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Marks this login screen as active in HandlerApp. onDestroy clears the flag again.
        mHandlerApp.setUserIDLogin(true);

        // Locks the UI before the network check; each branch below either unlocks it or leaves it
        // locked for the code reply.
        enableUI(false);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so the settings dialog is offered and the UI
        // is unlocked. With a connection, only the first resume requests a code.
        if (mNetworkInfo == null) {
            showNetMessageDialog();
            enableUI(true);
        } else {
            if (isCreate) {
                getVerifyCode();
                isCreate = false;
            } else {
                enableUI(true);
            }
        }

        // Re-registers the handler and restarts the service if HandlerApp reports it destroyed.
        // These steps follow the code request above, and that request is dropped if no service
        // handler is registered yet.
        mHandlerApp.setUserLoginActivityHandler(mUserLoginActivityHandler);
        if (mHandlerApp.getServiceDestroy()) {
            mHandlerApp.startService();
        }
        if (!mHandlerApp.getUserID().isEmpty()) {
            enableForgetBtn(true);
        }

        super.onResume();
    }

    /**
     * Only the password decides the login button. An empty verification code does not disable it.
     */
    private void checkInput() {
        if (!mPasswordHEView.getEditText().isEmpty()) {
            mLoginBtn.setEnabled(true);
            mLoginBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            mLoginBtn.setEnabled(false);
            mLoginBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * Returns true if the text contains any of the characters < > / \ ` % & ' ? " anywhere. For
     * example, "a/b" gives true and "abc" gives false. The pattern is compiled on every call.
     */
    private boolean checkSpecialWord(String checkWord) {
        Pattern mPattern = Pattern.compile ("[<>/\\\\`%&'?\"]");
        Matcher mMatcher = mPattern.matcher (checkWord);
        return mMatcher.find();
    }

    /**
     * The text color follows the enabled state: title blue when enabled, gray when disabled.
     */
    private void enableForgetBtn(boolean isEnable) {
        if (isEnable){
            mForgetBtn.setEnabled(true);
            mForgetBtn.setTextColor(getResources().getColor(R.color.colorTitleBlue));
        } else {
            mForgetBtn.setEnabled(false);
            mForgetBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * false shows the overlay and disables both input fields, and true reverses this. The
     * overlay's visibility is the pending-request flag tested by every click handler.
     */
    private void enableUI(boolean isEnable) {
        if (isEnable) {
            mWaitRLayout.setVisibility(View.GONE);
        } else {
            mWaitRLayout.setVisibility(View.VISIBLE);
        }
        mPasswordHEView.setEnable(isEnable);
        mVerifyHEView.setEnable(isEnable);
    }
}
