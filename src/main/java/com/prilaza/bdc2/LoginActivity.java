/*
 * Runs the login step. The user enters a password and a verify code, and the code is shown as a
 * page in a WebView; the activity talks to a background service by exchanging Messages through
 * HandlerApp. On its first resume it asks the service for a verify code, and the service replies
 * to LoginActivityHandler, which loads the returned URL or reports a failure. Next stores the
 * password in HandlerApp and sends the code; the login status reply then opens SelectGroupActivity
 * or shows a dialog. While a request is pending the wait overlay is visible, and every exit or
 * action checks that overlay first, so its visibility serves as the busy flag.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class LoginActivity extends Activity {

    /**
     * Message what values this activity's handler accepts from the service: MSG_UPDATE_VERIFY
     * carries the verify URL in obj, and MSG_LOGIN_STATUS carries one of the TYPE_ codes below in
     * arg1.
     */
    public static final int MSG_UPDATE_VERIFY       = 0;
    public static final int MSG_LOGIN_STATUS        = 1;

    /**
     * Login result codes read from arg1 of a MSG_LOGIN_STATUS reply; any other value only
     * re-enables the UI.
     */
    public static final int TYPE_PASSWORD_FAIL      = 10;
    public static final int TYPE_VERIFY_FAIL        = 11;
    public static final int TYPE_LOGIN              = 12;
    public static final int TYPE_UNKNOWN            = 13;
    public static final int TYPE_SERVER_MAINTENACE  = 14;

    /**
     * Visible while waiting for the service, GONE when idle; the click handlers, the back key and
     * the home item act only when it is GONE.
     */
    private RelativeLayout  mWaitRLayout;
    private Button          mHomePageBtn;
    private Button          mNextBtn;
    private HintEditView    mPasswordHEView;
    private HintEditView    mVerifyHEView;
    private Button          mRecycleBtn;
    private WebView         mVerifyWView;
    /**
     * Stays true until the first onResume, so the verify code is fetched once per activity
     * instance rather than on every resume.
     */
    private boolean         isCreate = true;
    /**
     * Read from the IS_AD_ID extra; it picks which password setter is used and which case-control
     * flag decides the new case prompt.
     */
    private boolean         isADID = false;

    private ScrollView      mScrollView;
    private LinearLayout    mButtonLLayout;

    private HandlerApp      mHandlerApp;
    private LoginActivityHandler mLoginActivityHandler;

    /**
     * Static and holding only a weak reference, so queued service replies do not keep a destroyed
     * activity alive; replies that arrive after the activity is collected are ignored.
     */
    private static class LoginActivityHandler extends Handler {
        private WeakReference<LoginActivity>    mOuter;

        LoginActivityHandler(LoginActivity outer) {
            mOuter = new WeakReference<LoginActivity>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity   outer = mOuter.get();

            if (outer != null) {
                switch (msg.what) {
                case MSG_UPDATE_VERIFY:
                    outer.enableUI(true);
                    // An empty URL string is treated as the service failing to produce a code, so
                    // the server error dialog is shown instead of loading a page.
                    if (!msg.obj.toString().isEmpty()) outer.updateVerifyCode(msg.obj.toString());
                    else outer.showServerMessageDialog(outer.getResources().getString(R.string.dialog_msg_server));
                    break;
                case MSG_LOGIN_STATUS:
                    outer.enableUI(true);
                    switch (msg.arg1) {
                    case TYPE_LOGIN:
                        // The device list held by HandlerApp is cleared on every successful login,
                        // before either branch runs, so the next screen starts from an empty list.
                        outer.mHandlerApp.getmUserdevicelist().clear();
                        // The flag checked depends on the login kind: getCaseControl when isADID
                        // is false, getADCaseControl when it is true. If the flag is set the user
                        // is asked about a new case; otherwise the group screen opens directly
                        // with NewCase false.
                        if ((outer.isADID == false && outer.mHandlerApp.getCaseControl() == true) ||
                                (outer.isADID == true && outer.mHandlerApp.getADCaseControl() == true)) {
                            outer.showNewCaseMessageDialog();
                        }
                        else {
                            Intent      intent = new Intent();
                            // REORDER_TO_FRONT brings an existing SelectGroupActivity in the task
                            // forward instead of stacking a second one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.setClass(outer, SelectGroupActivity.class);
                            intent.putExtra("NewCase", false);
                            outer.startActivity(intent);
                        }
                        break;
                    case TYPE_PASSWORD_FAIL:
                        outer.showWarnMessageDialog(outer.getResources().getString(R.string.dialog_msg_pass_fail));
                        break;
                    case TYPE_VERIFY_FAIL:
                        outer.showWarnMessageDialog(outer.getResources().getString(R.string.dialog_msg_verify_fail));
                        break;
                    case TYPE_UNKNOWN:
                        outer.showServerMessageDialog(outer.getResources().getString(R.string.dialog_msg_server));
                        break;
                    case TYPE_SERVER_MAINTENACE:
                        outer.showServerMessageDialog(outer.getResources().getString(R.string.dialog_msg_server_under_maintenace));
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }

            }

            super.handleMessage(msg);
        }

    }

    /**
     * Both overloads send nothing when HandlerApp has no service handler registered.
     */
    private void sendMessageToService(int message) {
        Handler     serviceHandler = mHandlerApp.getBDCServiceHandler();

        if (serviceHandler != null) {
            Message     serviceMsg = new Message();

            serviceMsg.what = message;
            serviceHandler.sendMessage(serviceMsg);
        }
    }

    /**
     * Used for the login request, where obj carries the entered verify code text and arg1 is set
     * by the caller.
     */
    private void sendMessageToService(int message, int arg1, String str) {
        Handler     serviceHandler = mHandlerApp.getBDCServiceHandler();

        if (serviceHandler != null) {
            Message     serviceMsg = new Message();

            serviceMsg.what = message;
            serviceMsg.arg1 = arg1;
            serviceMsg.obj = str;
            serviceHandler.sendMessage(serviceMsg);
        }
    }

    /**
     * The UI is locked before the request goes out, so the reply handler's enableUI(true) is what
     * unlocks the screen again.
     */
    private void getVerifyCode() {
        enableUI(false);
        // ask the service for a new verify code
        sendMessageToService(21);
    }

    private void updateVerifyCode(String urlString) {
        mVerifyWView.loadUrl(urlString);
    }

    /**
     * Only the two text fields and the overlay change here; the buttons stay enabled, but their
     * listeners check the overlay's visibility.
     */
    private void enableUI(boolean flag) {
        mPasswordHEView.setEnable(flag);
        mVerifyHEView.setEnable(flag);

        if (flag) mWaitRLayout.setVisibility(View.GONE);
        else mWaitRLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Next is enabled only when both fields hold text. It runs from both fields' empty-state
     * listeners, so it reflects a change in either one. For example, password "abc" with an empty
     * code keeps Next gray and disabled.
     */
    private void checkInput() {
        if (mPasswordHEView.getEditText().isEmpty() || mVerifyHEView.getEditText().isEmpty()) {
            mNextBtn.setEnabled(false);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
        else {
            mNextBtn.setEnabled(true);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Same dialog as showWarnMessageDialog, with the login title and a single close button; the
     * two differ only in the message passed in.
     */
    private void showServerMessageDialog(String msg) {
        new ShowMessageDialog(this, getResources().getString(R.string.dialog_title_login_id), msg, getResources().getString(R.string.dialog_close)).show();
    }

    private void showWarnMessageDialog(String msg) {
        new ShowMessageDialog(this, getResources().getString(R.string.dialog_title_login_id), msg, getResources().getString(R.string.dialog_close)).show();
    }

    /**
     * Asks, after a successful login, whether to start a new case, using a two-button dialog.
     */
    private void showNewCaseMessageDialog() {
        String      title, message, left, right;

        title = getResources().getString(R.string.dialog_title_new_case);
        message = getResources().getString(R.string.dialog_msg_new_case);
        left = getResources().getString(R.string.dialog_no);
        right = getResources().getString(R.string.dialog_ok);

        ShowMessageDialog confirmDialog = new ShowMessageDialog(this, title, message, left, right);

        confirmDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int btn_type) {
                Intent      intent;
                boolean     newCase;

                // Codes 1 and -1 both open SelectGroupActivity with the same flags and differ only
                // in the NewCase extra: true for 1, false for -1. Any other code returns without
                // navigating.
                switch (btn_type) {
                    case 1:
                        intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setClass(LoginActivity.this, SelectGroupActivity.class);
                        newCase = true;
                        break;
                    case -1:
                        intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setClass(LoginActivity.this, SelectGroupActivity.class);
                        newCase = false;
                        break;
                        default:
                            return;
                }

                intent.putExtra("NewCase", newCase);
                startActivity(intent);
            }
        });

        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because window features cannot be requested after
        // content is set; the action bar then overlays the layout and shows only the up arrow.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_login);

        // The Application object is the shared state for this screen: it holds the service
        // handler, the login settings and the stored passwords.
        mHandlerApp = (HandlerApp)getApplicationContext();
        mLoginActivityHandler = new LoginActivityHandler(this);

        // Keeps the field's default of false when the extra is absent.
        isADID = getIntent().getBooleanExtra("IS_AD_ID", isADID);

        Resources       resources = super.getResources();
        Configuration   configuration = new Configuration();

        // Maps the stored language index to a locale: 0 English, 1 Taiwan, 2 China, 3 Japan, 4
        // Germany, 5 Spanish (Spain). Any other value leaves the new Configuration's locale unset.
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
            configuration.locale = new Locale("es","ES");
            break;
        default:
            break;
        }

        // Applied before any string is read from resources below, so the hints and dialogs use the
        // chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        mWaitRLayout = findViewById(R.id.WaitRLayout);

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to LogoActivity as the root of a fresh task, clearing everything above
                // it, then finishes this screen.
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    Intent      intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(LoginActivity.this, LogoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        mNextBtn = findViewById(R.id.NextBtn);
        mNextBtn.setEnabled(false);
        mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    enableUI(false);
                    // The password is stored in HandlerApp, through the AD or the normal setter
                    // depending on isADID, rather than sent in the message; only the verify code
                    // travels in the message obj.
                    if (isADID) mHandlerApp.setADUserPassWord(mPasswordHEView.getEditText());
                    else mHandlerApp.setUserPassWord(mPasswordHEView.getEditText());
                    // ask the service to log in with the entered verify code
                    sendMessageToService(22, 0, mVerifyHEView.getEditText());
                }
            }
        });

        mRecycleBtn = findViewById(R.id.RecycleBtn);
        mRecycleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new verify code can be requested only when no request is pending.
                if (mWaitRLayout.getVisibility() == View.GONE) getVerifyCode();
            }
        });

        // Must run after setContentView; the password field takes the initial focus and gets the
        // next IME action.
        mPasswordHEView = findViewById(R.id.PasswordHEView);
        mPasswordHEView.requestFocus();
        mPasswordHEView.setHint(getResources().getString(R.string.password_text));
        mPasswordHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPasswordHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        mPasswordHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean is_empty) {
                checkInput();
            }
        });

        mVerifyHEView = findViewById(R.id.VerifyHEView);
        // The phone input type gives a numeric-style keyboard for entering the code.
        mVerifyHEView.setInputType(InputType.TYPE_CLASS_PHONE);
        mVerifyHEView.setHint(getResources().getString(R.string.verify_text));
        mVerifyHEView.setImeOptions(HintEditView.TYPE_DONE);
        mVerifyHEView.setButtonType(HintEditView.TYPE_NONE);
        mVerifyHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean is_empty) {
                checkInput();
            }
        });

        mVerifyWView = findViewById(R.id.VerifyWView);

        mScrollView = findViewById(R.id.ScrollView);

        mButtonLLayout = findViewById(R.id.ButtonLLayout);

        // Runs on every layout pass. It shrinks the scroll view while the soft keyboard covers
        // part of the window and restores it when the keyboard is gone.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect        rect = new Rect();

                mScrollView.getWindowVisibleDisplayFrame(rect);

                // The height of the window below the visible frame. For example, a root height of
                // 1920 with a visible bottom of 1100 gives 820, which is above the 100 pixel
                // threshold, so the scroll view ends at 1100. A difference of 100 or less counts
                // as no keyboard, and the view ends at the top of the button row.
                int diffHeight = mScrollView.getRootView().getHeight() - (rect.bottom);

                if (diffHeight > 100) {     //show soft keyboard
                    mScrollView.setBottom(rect.bottom);
                }
                else {                      //hide soft keyboard
                    mScrollView.setBottom(mButtonLLayout.getTop());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int     itemID = item.getItemId();

        switch (itemID) {
        case android.R.id.home:
            // The up arrow, like the back key, is ignored while the wait overlay is shown, so the
            // screen cannot be left in the middle of a request.
            if (mWaitRLayout.getVisibility() == View.GONE) finish();
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key is handled only by this finish.
        if (mWaitRLayout.getVisibility() == View.GONE) finish();
    }

    @Override
    protected void onResume() {
        // Registers this activity's handler in HandlerApp each time the activity comes to the
        // front, which is how the service's replies reach it; onDestroy removes it again.
        mHandlerApp.setUserIDLogin(false);
        mHandlerApp.setLoginActivityHandler(mLoginActivityHandler);

        // Restarts the background service if HandlerApp reports it destroyed, before the first
        // verify code request is sent.
        if (mHandlerApp.getServiceDestroy()) mHandlerApp.startService();

        if (isCreate) {
            isCreate = false;
            getVerifyCode();
        }

        super .onResume();
    }

    @Override
    protected void onPause() {
        super .onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so the service stops posting here, then drops any replies already
        // queued for this activity.
        mHandlerApp.setLoginActivityHandler(null);
        mLoginActivityHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
