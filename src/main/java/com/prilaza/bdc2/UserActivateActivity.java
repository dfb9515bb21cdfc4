/*
 * Lets the user activate an account by entering an activation code and a new password twice. The
 * login button turns on only when all three fields hold text. A tap with matching passwords shows
 * a wait overlay, locks the fields and sends message 41 with the code and password to the service.
 * The service replies through the handler registered on resume with MSG_VALIDATE_STATUS and a
 * result code in arg1. That code either shows a dialog or, for TYPE_LOGIN and TYPE_ACTIVE,
 * finishes the activity and moves on according to iFunctionType. While the overlay is visible, the
 * back, up and home buttons are ignored.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;

import java.lang.ref.WeakReference;

public class UserActivateActivity extends Activity {
    /**
     * The only Message.what handled here; the TYPE_ constants are the arg1 result codes that come
     * with it.
     */
    public static final int MSG_VALIDATE_STATUS = 0;
    public static final int TYPE_PASSWORD_FAIL = 10;
    public static final int TYPE_ACTIVE_FAIL = 11;
    public static final int TYPE_LOGIN = 12;
    public static final int TYPE_UNKNOWN = 13;
    public static final int TYPE_ACTIVE = 14;
    public static final int TYPE_SERVER_MAINTENACE = 15;

    private HandlerApp mHandlerApp;
    private UserActivateActivityHandler mUserActivateActivityHandler;
    private Button mHomePageBtn;
    private Button mLoginBtn;
    private ScrollView mScrollView;
    private TextView mSubTView;
    private HintEditView mActiveHEView;
    private HintEditView mPasswordHEView;
    private HintEditView mCheckHEView;
    private RelativeLayout mWaitRLayout;
    private LinearLayout mButtonLLayout;

    /**
     * Default 20, replaced by the FUNCTION_TYPE extra; it selects the message sent on login and
     * the screen opened after activation.
     */
    private int iFunctionType = 20;
    /**
     * Replaced by the RESEND_MAIL extra; it selects which mail-sent text is shown with the user's
     * email.
     */
    private boolean isResendMail = true;

    /**
     * Weak reference, so a late reply from the service does not keep a finished activity alive and
     * is ignored once it is gone.
     */
    private static class UserActivateActivityHandler extends Handler {
        private WeakReference<UserActivateActivity> mOuter;
        UserActivateActivityHandler(UserActivateActivity outer) {
            mOuter = new WeakReference<>(outer);
        }
        @Override
        public void handleMessage(Message msg) {
            UserActivateActivity outer = mOuter.get();
            if (outer != null) {
                switch (msg.what) {
                    case MSG_VALIDATE_STATUS:
                        // Every validation reply first hides the wait overlay and unlocks the
                        // fields, whatever the result.
                        outer.enableUI(true);
                        switch (msg.arg1) {
                            case TYPE_PASSWORD_FAIL:
                                outer.showWarnMessageDialog(outer.getResources().getString(R.string.dialog_msg_user_pass_fail));
                                break;
                            case TYPE_ACTIVE_FAIL:
                                outer.showWarnMessageDialog(outer.getResources().getString(R.string.dialog_msg_active_fail));
                                break;
                            case TYPE_LOGIN:
                                // Message 5 goes to the logo activity handler with arg1 31 for
                                // function type 20 without door-alarm login, and 34 for other
                                // types. With door-alarm login, message 8 with arg1 1 goes to the
                                // door alarm activity instead. The activity finishes in every case,
                                // even when the logo handler is null.
                                Handler logoActivityHandler = outer.mHandlerApp.getLogoActivityHandler();
                                if (logoActivityHandler != null) {
                                    Message logoMessage = new Message();
                                    logoMessage.what = LogoActivity.MSG_START_ACTIVITY;
                                    if (outer.iFunctionType == LogoActivity.FUNCTION_WEB && !outer.mHandlerApp.getDooralarmUserlogin()) {
                                        logoMessage.arg1 = LogoActivity.ACTIVITY_WEB;
                                        logoActivityHandler.sendMessage(logoMessage);
                                    } else if (outer.mHandlerApp.getDooralarmUserlogin()) {
                                        outer.sendMessageToDoorAlarmActivity(DoorAlarmActivity.MSG_TOKEN_STATUS, 1);
                                        outer.finish();
                                    } else {
                                        logoMessage.arg1 = LogoActivity.ACTIVITY_DOOR_LIST;
                                        logoActivityHandler.sendMessage(logoMessage);
                                    }
                                }
                                outer.finish();
                                break;
                            case TYPE_UNKNOWN:
                                outer.showServerMessageDialog(outer.getResources().getString(R.string.dialog_msg_server));
                                break;
                            case TYPE_ACTIVE:
                                // Type 20 first sends message 44 with TASK_ID and INSTANCE_ID both
                                // set to "-1" and opens WebActivity; 21 opens DoorListActivity and
                                // 22 opens SelectGroupActivity.
                                Intent intent = new Intent();
                                switch (outer.iFunctionType) {
                                    case LogoActivity.FUNCTION_WEB:
                                        Bundle mBundle = new Bundle();
                                        mBundle.putString("TASK_ID", "-1");
                                        mBundle.putString("INSTANCE_ID", "-1");
                                        outer.sendMessageToService(44, mBundle);
                                        intent.setClass(outer, WebActivity.class);
                                        break;
                                    case LogoActivity.FUNCTION_DOOR_CONTROL:
                                        intent.setClass(outer, DoorListActivity.class);
                                        break;
                                    case LogoActivity.FUNCTION_ADD_DEVICE:
                                        intent.setClass(outer, SelectGroupActivity.class);
                                        break;
                                    default:
                                        outer.finish();
                                        return;
                                }
                                // finish() only schedules the teardown, so startActivity on the
                                // next line still runs from this activity.
                                outer.finish();
                                outer.startActivity(intent);
                                break;
                            case TYPE_SERVER_MAINTENACE:
                                outer.showServerMessageDialog(outer.getResources().getString(R.string.dialog_msg_server_under_maintenace));
                                break;
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_useractivate);

        mHandlerApp = (HandlerApp) getApplicationContext();
        mUserActivateActivityHandler = new UserActivateActivityHandler(this);

        Intent mIntent = getIntent();
        // Each extra falls back to the field's starting value when it is missing.
        iFunctionType = mIntent.getIntExtra("FUNCTION_TYPE", iFunctionType);
        isResendMail = mIntent.getBooleanExtra("RESEND_MAIL", isResendMail);
        // The chosen string resource is a format template that takes the user's email as its
        // argument.
        String sSend = isResendMail ? String.format(getResources().getString(R.string.send_mail_1), mHandlerApp.getUserEmail()) : String.format(getResources().getString(R.string.send_mail_2), mHandlerApp.getUserEmail());
        mSubTView = findViewById(R.id.SubTView);
        mSubTView.setText(sSend);

        mWaitRLayout = findViewById(R.id.WaitRLayout);

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a validation request is in progress; otherwise LogoActivity
                // becomes the only activity in a fresh task.
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(UserActivateActivity.this, LogoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        mLoginBtn = findViewById(R.id.LoginBtn);
        // Starts disabled and gray; checkInput enables it once all three fields have text.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(getResources().getColor(R.color.colorGray));
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    // A mismatch between the confirmation and the password shows a warning and
                    // sends nothing to the service.
                    if (!mCheckHEView.getEditText().equals(mPasswordHEView.getEditText()))
                        showWarnMessageDialog(getResources().getString(R.string.dialog_msg_check_password));
                    else {
                        // Locks the UI until the handler receives MSG_VALIDATE_STATUS, which is
                        // what hides the overlay again.
                        enableUI(false);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("PW_ID", mPasswordHEView.getEditText());
                        mBundle.putString("ACTIVE_ID", mActiveHEView.getEditText());
                        sendMessageToService(41, mBundle);
                    }
                }
            }
        });

        mActiveHEView = findViewById(R.id.ActiveHEView);
        mActiveHEView.requestFocus();
        mActiveHEView.setHint(getResources().getString(R.string.active_text));
        mActiveHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mActiveHEView.setButtonType(HintEditView.TYPE_NONE);
        // A change in any field's empty state re-checks all three fields; the isEmpty argument is
        // not used.
        mActiveHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean isEmpty) {
                checkInput();
            }
        });
        mPasswordHEView = findViewById(R.id.PasswordHEView);
        mPasswordHEView.setHint(getResources().getString(R.string.new_password_text));
        mPasswordHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPasswordHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        mPasswordHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean isEmpty) {
                checkInput();
            }
        });
        mCheckHEView = findViewById(R.id.CheckHEView);
        mCheckHEView.setHint(getResources().getString(R.string.check_new_text));
        mCheckHEView.setImeOptions(HintEditView.TYPE_DONE);
        mCheckHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        mCheckHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean isEmpty) {
                checkInput();
            }
        });

        mScrollView = findViewById(R.id.ScrollView);
        mButtonLLayout = findViewById(R.id.ButtonLLayout);
        // Runs on every layout pass. When the root view is more than 100 px taller than the bottom
        // of the visible frame, the keyboard is taken as open and the scroll view is cut off at
        // that bottom; for example, root 1920 with visible bottom 1100 gives 820, so the bottom
        // becomes 1100. Otherwise the scroll view ends at the top of the button row.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect mRect = new Rect();
                mScrollView.getWindowVisibleDisplayFrame(mRect);

                if (mScrollView.getRootView().getHeight() - mRect.bottom > 100) { // if more than 100 pixels, its properly to be softkey show up
                    mScrollView.setBottom(mRect.bottom);
                } else {
                    mScrollView.setBottom(mButtonLLayout.getTop());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregister so replies from the service no longer reach this activity, then drop anything
        // already queued.
        mHandlerApp.setUserActivateActivityHandler(null);
        mUserActivateActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button is consumed even while waiting, but it closes the screen only when no
            // request is pending.
            if (mWaitRLayout.getVisibility() == View.GONE)
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWaitRLayout.getVisibility() == View.GONE)
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registering on every resume makes this activity the receiver of validation replies while
        // it is in front.
        mHandlerApp.setUserActivateActivityHandler(mUserActivateActivityHandler);
        if (mHandlerApp.getServiceDestroy())
            mHandlerApp.startService();
        super.onResume();
    }

    private void checkInput() {
        // All three fields must be non-empty; the button's enabled state and its white or gray
        // text always change together.
        if (!mActiveHEView.getEditText().isEmpty() && !mPasswordHEView.getEditText().isEmpty() && !mCheckHEView.getEditText().isEmpty()) {
            mLoginBtn.setEnabled(true);
            mLoginBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        }
        else {
            mLoginBtn.setEnabled(false);
            mLoginBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * Overlay visibility is the flag that the buttons and back handling check, so it must stay in
     * step with the field enable state.
     */
    private void enableUI(boolean bEnable) {
        if (bEnable)
            mWaitRLayout.setVisibility(View.GONE);
        else
            mWaitRLayout.setVisibility(View.VISIBLE);
        mActiveHEView.setEnable(bEnable);
        mPasswordHEView.setEnable(bEnable);
        mCheckHEView.setEnable(bEnable);
    }

    /**
     * The bundle is attached with setData; when the service handler is not registered, the request
     * is dropped and no reply will arrive.
     */
    private void sendMessageToService(int iMessageType, Bundle bundle) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message message = new Message();
            message.what = iMessageType;
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Dropped without notice when the door alarm activity has no handler registered.
     */
    private void sendMessageToDoorAlarmActivity(int iMessageType, int iType) {
        Handler mHandler = mHandlerApp.getDoorAlarmActivityHandler();
        if (mHandler != null) {
            Message message = new Message();
            message.what = iMessageType;
            message.arg1 = iType;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Single-button dialog titled with the app name and no listener, so the button only closes it.
     */
    private void showServerMessageDialog(String sMessage) {
        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(UserActivateActivity.this, getResources().getString(R.string.DEI_BDC), sMessage, getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.show();
    }

    private void showWarnMessageDialog(String sMessage) {
        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(UserActivateActivity.this, getResources().getString(R.string.DEI_BDC), sMessage, getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.show();
    }
}
