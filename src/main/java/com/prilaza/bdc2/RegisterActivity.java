/*
 * Drives a registration screen that gathers account, business and contact fields, checks them
 * locally and sends them to a background service through a Handler held by the HandlerApp
 * application object. On resume it runs a staged check kept in mCheckType: it asks the service
 * about location permission, then GPS, and only after both answer (or the user declines) does it
 * request a verification code. Replies come back through RegisterActivityHandler, which re-enables
 * the form and shows result dialogs. While a request is pending, mWaitRLayout is visible and every
 * button and the back key ignore input until enableUI(true) hides it again.
 */
package com.prilaza.bdc2;

import android.Manifest;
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
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;

import com.prilaza.object.PhoneCountryCode;
import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;
import com.prilaza.ui.ShowMessageListDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {
    //主要訊息
    public static final int MSG_PERMISSION_STATUS = 0;
    /**
     * The MSG_ values are the msg.what codes that RegisterActivityHandler switches on; the
     * matching detail sits in msg.arg1 as one of the TYPE_ values below.
     */
    public static final int MSG_GPS_STATUS = 1;

    /**
     * Both of these replies run enableUI(true) first, so they are the only shown messages that
     * lift the wait layer set by getVerifyCode or the Next button.
     */
    public static final int MSG_UPDATE_VERIFY = 2;
    public static final int MSG_REGISTER_STATUS = 3;

    //次要訊息

    //bdService回傳
    public static final int TYPE_REGISTER_OK = 10;             //使用者註冊成功
    /**
     * These arrive in arg1 of MSG_REGISTER_STATUS; any arg1 not listed in the handler's inner
     * switch shows no dialog but still re-enables the form.
     */
    public static final int TYPE_WRONG_VERIFY = 11;            //輸入錯誤的驗證碼
    public static final int TYPE_BUSINESS_EXIST = 12;          //公司名稱Key已存在
    public static final int TYPE_USER_EXIST = 13;              //使用者存在已註冊
    public static final int TYPE_NOT_NEW_DEVICE = 14;          //不是新裝置
    public static final int TYPE_UNKNOWN = 15;                 //不知名問題

    //手機內部回傳
    public static final int TYPE_NONE_PERMISSION = 16;         //傳送的權限未開啟
    /**
     * Compared against arg1 of MSG_PERMISSION_STATUS and MSG_GPS_STATUS; any other arg1 counts as
     * a pass and moves the check to the next stage.
     */
    public static final int TYPE_GPS_DISABLE = 17;             //GPS未開啟
    public static final int TYPE_NONE = 18;                    //未傳送定位
    public static final int TYPE_PERMISSION = 19;              //未取得定位權限
    public static final int TYPE_GPS = 20;                     //GPS可以取得的值
    public static final int TYPE_SERVER_MAINTENACE = 21;       //伺服器在進行註冊維護中

    //--- 內部變數 -------------------------------------------------------------------------------------------------
    private HandlerApp mHandlerApp;
    /**
     * Supplies the country list shown by mCountryCodeHEView; list positions are offset by one from
     * the country IDs kept in HandlerApp.
     */
    private PhoneCountryCode mPCCode;

    private Button mNextBtn, mRecycleBtn, mHomePageBtn;

    private HintEditView mIDHEView, mEmailHEView, mPasswordHEView, mCheckHEView, mVerifyHEView, mBusinessHEView,
                         mCaseHEView, mCountryCodeHEView, mPhoneHEView, mAddressHEView; //所有輸入元件

    private WebView mVerifyWView;               //驗證碼
    private RelativeLayout mWaitRLayout;        //當註冊中阻擋所有元件用，處理中則其下方執行緒
    private LinearLayout mButtonLLayout;        //下方按鈕圖層
    private ScrollView mScrollView;             //滑動頁面
    private RegisterActivityHandler mRegisterActivityHandler;   //訊息
    /**
     * Stage of the location checks: TYPE_PERMISSION, then TYPE_GPS, then TYPE_NONE. onResume reads
     * it to decide which query to resend, so a stage survives a trip to the permission prompt or
     * the settings screen.
     */
    private int mCheckType = TYPE_PERMISSION;
    /**
     * Lets onResume fetch a code in the TYPE_NONE stage only while still true; every shown path
     * that moves to TYPE_NONE clears it as it fetches its own code, so later resumes do not
     * request another.
     */
    private boolean isCreate = true;
    /**
     * Becomes false only when the user declines the GPS dialog; the registration bundle then
     * carries a LONGITUDE marker.
     */
    private boolean isGPS = true;

    /**
     * Sets the UI language before inflating text, wires every input field to checkInput, and
     * builds the validation chain behind the Next button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-----------------------------------
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);      //標題列覆蓋於內容上
        // The overlay feature requested just above must come before setContentView, which Android
        // rejects once content exists; the action bar then shows only the up arrow handled in
        // onOptionsItemSelected.
        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(false);       //不顯示標題文字
        ab.setDisplayShowHomeEnabled(false);        //不顯示home圖示
        ab.setDisplayHomeAsUpEnabled(true);         //顯示向左返回鈕

        setContentView(R.layout.activity_register);

        mHandlerApp = ((HandlerApp)this.getApplicationContext());
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        // When a language was chosen in the app, mLanguage 0 to 5 picks the locale; any other
        // value leaves config untouched, so updateConfiguration below applies an empty
        // Configuration.
        if(mHandlerApp.getbLanguageChange()) {
            Locale locale;
            switch (mHandlerApp.getmLanguage()) {
                case 0:
                    locale = Locale.ENGLISH;
                    config.locale = locale;
                    config.setLocale(locale);
                    break;
                case 1:
                    locale = Locale.TAIWAN;
                    config.locale = locale;
                    config.setLocale(locale);
                    break;
                case 2:
                    locale = Locale.CHINA;
                    config.locale = locale;
                    config.setLocale(locale);
                    break;
                case 3:
                    locale = Locale.JAPAN;
                    config.locale = locale;
                    config.setLocale(locale);
                    break;
                case 4:
                    config.locale = Locale.GERMANY;
                    config.setLocale(Locale.GERMAN);
                    break;
                case 5:
                    locale = new Locale("es", "ES");
                    config.locale = locale;
                    config.setLocale(locale);
                    break;
                default:
                    break;
            }
        }else{
            // Without an app choice, the system locale is mapped back to an mLanguage index; e.g.
            // tag "zh-CN" lowercases to "zh-cn", contains "cn", and gives 2, "zh-TW" gives 1, and
            // an unlisted language such as "fr" falls to default and gives 0.
            Locale locale = getResources().getConfiguration().locale;

            String language = locale.getLanguage();
            switch (language) {
                case "en":
                default:
                    mHandlerApp.setmLanguage(0);
                    break;
                case "zh":
                    if (locale.toLanguageTag().toLowerCase().contains("cn")) {
                        mHandlerApp.setmLanguage(2);
                    }else{
                        mHandlerApp.setmLanguage(1);
                    }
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
            }
            resources = super.getResources();
            config.setToDefaults();
        }
        // Runs for both branches, so resource strings read after this point follow the chosen
        // configuration.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        //--- 得到所有元件 ---------------------------------------------------------------------------------
        mRegisterActivityHandler = new RegisterActivityHandler(this);

        mWaitRLayout = findViewById(R.id.WaitRLayout);
        mVerifyWView = findViewById(R.id.VerifyWView);
        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {      //返回登入
            @Override
            public void onClick(View v) {
                // Every button handler tests this visibility first, so taps made while a request
                // is pending are dropped rather than queued.
                if(mWaitRLayout.getVisibility() == View.GONE){
                    backLogo();
                }
            }
        });

        mNextBtn = findViewById(R.id.NextBtn);
        mNextBtn.setEnabled(false);
        mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure, so the user sees one
                // dialog naming one field at a time.
                if(mWaitRLayout.getVisibility() == View.GONE) {
                    String msg = "";
                    // Length limit of 32 characters applies to ID, email, business, case and
                    // phone; address allows 128.
                    if (mIDHEView.getEditText().length() > 32) {
                        msg = getResources().getString(R.string.id_text) + getResources().getString(R.string.dialog_msg_more_32);
                        showWarnMessageDialog(msg);
                    } else if (checkSpecialWord(mIDHEView.getEditText())) {
                        msg = getResources().getString(R.string.id_text) + getResources().getString(R.string.dialog_msg_special_word);
                        showWarnMessageDialog(msg);
                    } else if (mEmailHEView.getEditText().length() > 32) {
                        msg = getResources().getString(R.string.email_text) + getResources().getString(R.string.dialog_msg_more_32);
                        showWarnMessageDialog(msg);
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailHEView.getEditText()).matches()) {
                        msg = getResources().getString(R.string.dialog_msg_not_email);
                        showWarnMessageDialog(msg);
                    } else if (checkSpecialWord(mEmailHEView.getEditText())) {
                        msg = getResources().getString(R.string.email_text) + getResources().getString(R.string.dialog_msg_special_word);
                        showWarnMessageDialog(msg);
                    } else if (!mCheckHEView.getEditText().equals(mPasswordHEView.getEditText())) {
                        msg = getResources().getString(R.string.dialog_msg_check_password);
                        showWarnMessageDialog(msg);
                    } else if (mBusinessHEView.getEditText().length() > 32) {
                        msg = getResources().getString(R.string.business_text) + getResources().getString(R.string.dialog_msg_more_32);
                        showWarnMessageDialog(msg);
                    } else if (checkSpecialWord(mBusinessHEView.getEditText())) {
                        msg = getResources().getString(R.string.business_text) + getResources().getString(R.string.dialog_msg_special_word);
                        showWarnMessageDialog(msg);
                    } else if (mCaseHEView.getEditText().length() > 32) {
                        msg = getResources().getString(R.string.case_text) + getResources().getString(R.string.dialog_msg_more_32);
                        showWarnMessageDialog(msg);
                    } else if (checkSpecialWord(mCaseHEView.getEditText())) {
                        msg = getResources().getString(R.string.case_text) + getResources().getString(R.string.dialog_msg_special_word);
                        showWarnMessageDialog(msg);
                    } else if (mPhoneHEView.getEditText().length() > 32) {
                        msg = getResources().getString(R.string.phone_text) + getResources().getString(R.string.dialog_msg_more_32);
                        showWarnMessageDialog(msg);
                    } else if (checkSpecialWord(mPhoneHEView.getEditText())) {
                        msg = getResources().getString(R.string.phone_text) + getResources().getString(R.string.dialog_msg_special_word);
                        showWarnMessageDialog(msg);
                    } else if (mPhoneHEView.getEditText().isEmpty() || checkPhoneFormat(mPhoneHEView.getEditText())) {
                        // Reached when the phone is empty or all digits; e.g. "0912345678" passes,
                        // while "+886..." fails checkPhoneFormat and falls to the not-phone dialog
                        // further down.
                        if (mAddressHEView.getEditText().length() > 128) {
                            msg = getResources().getString(R.string.address_text) + getResources().getString(R.string.dialog_msg_more_128);
                            showWarnMessageDialog(msg);
                        } else if (checkSpecialWord(mAddressHEView.getEditText())) {
                            msg = getResources().getString(R.string.address_text) + getResources().getString(R.string.dialog_msg_special_word);
                            showWarnMessageDialog(msg);
                        } else {
                            // Disables the form before sending, so only a MSG_REGISTER_STATUS
                            // reply through the handler brings the fields back.
                            enableUI(false);
                            // The password and the ID (editable after "user exists") go to
                            // HandlerApp instead of the bundle.
                            mHandlerApp.setADUserPassWord(mPasswordHEView.getEditText());
                            mHandlerApp.setADUserID(mIDHEView.getEditText());

                            // Keys here must match the names the service reads from
                            // Message.getData(); COUNTRY_ID is sent as a string of the stored ID.
                            Bundle infoBundle = new Bundle();
                            infoBundle.putString("EMAIL", mEmailHEView.getEditText());
                            infoBundle.putString("VERIFY", mVerifyHEView.getEditText());
                            infoBundle.putString("BUSINESS", mBusinessHEView.getEditText());
                            infoBundle.putString("CASE", mCaseHEView.getEditText());
                            infoBundle.putString("COUNTRY_ID", String.valueOf(mHandlerApp.getCountryID()));
                            infoBundle.putString("PHONE", mPhoneHEView.getEditText());
                            infoBundle.putString("ADDRESS", mAddressHEView.getEditText());

                            // Only added after the user refused GPS in showGPSMessageDialog;
                            // otherwise the key is absent.
                            if(!isGPS)
                                infoBundle.putString("LONGITUDE", "GPS_DISABLE");

                            // If the service handler is missing, sendMessageToService drops this
                            // message and the wait layer stays up.
                            sendMessageToService(28, infoBundle);
                        }
                    } else {
                        // Phone text that has no special character but contains something other
                        // than a digit, such as a dash or space, ends here.
                        msg = getResources().getString(R.string.dialog_msg_not_phone);
                        showWarnMessageDialog(msg);
                    }
                }
            }
        });

        mRecycleBtn = findViewById(R.id.RecycleBtn);
        mRecycleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWaitRLayout.getVisibility() == View.GONE) {
                    getVerifyCode();
                }
            }
        });

        // The ID is prefilled from HandlerApp and read-only; it becomes editable only after a
        // TYPE_USER_EXIST reply.
        mIDHEView = findViewById(R.id.IDHEView);
        mIDHEView.setHint(getResources().getString(R.string.id_text));
        // Set before any user typing, so checkInput sees this field as filled when the others are.
        mIDHEView.setEditText(mHandlerApp.getADUserID());
        mIDHEView.setReadOnly(true);
        mIDHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mIDHEView.setButtonType(HintEditView.TYPE_NONE);
        mIDHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        // Each required field calls checkInput whenever its empty state changes, which keeps
        // mNextBtn in step with the form.
        mEmailHEView = findViewById(R.id.EmailHEView);
        mEmailHEView.setRequired(true);
        mEmailHEView.setHint(getResources().getString(R.string.email_text));
        mEmailHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mEmailHEView.setButtonType(HintEditView.TYPE_NONE);
        mEmailHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        mPasswordHEView = findViewById(R.id.PasswordHEView);
        mPasswordHEView.setRequired(true);
        mPasswordHEView.setHint(getResources().getString(R.string.password_text));
        mPasswordHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPasswordHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        mPasswordHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        mCheckHEView = findViewById(R.id.CheckHEView);
        mCheckHEView.setRequired(true);
        mCheckHEView.setHint(getResources().getString(R.string.check_text));
        mCheckHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mCheckHEView.setButtonType(HintEditView.TYPE_NOT_SEE_KEY);
        mCheckHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        mBusinessHEView = findViewById(R.id.BusinessHEView);
        mBusinessHEView.setRequired(true);
        mBusinessHEView.setHint(getResources().getString(R.string.business_text));
        mBusinessHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mBusinessHEView.setButtonType(HintEditView.TYPE_NONE);
        mBusinessHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        mCaseHEView = findViewById(R.id.CaseHEView);
        mCaseHEView.setRequired(true);
        mCaseHEView.setHint(getResources().getString(R.string.case_text));
        mCaseHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mCaseHEView.setButtonType(HintEditView.TYPE_NONE);
        mCaseHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        // The country field is read-only and filled from a picker list; onResume refreshes its
        // text from the stored country ID.
        mPCCode = new PhoneCountryCode(this);
        mCountryCodeHEView = findViewById(R.id.CountryCodeHEView);
        mCountryCodeHEView.setHint(getResources().getString(R.string.country_text));
        mCountryCodeHEView.setReadOnly(true);
        mCountryCodeHEView.setEditText(mHandlerApp.getCountryName());
        mCountryCodeHEView.setButtonType(HintEditView.TYPE_SELECT_SEARCH);
        mCountryCodeHEView.setHintList(this, mPCCode.getSelectList());

        mPhoneHEView = findViewById(R.id.PhoneHEView);
        mPhoneHEView.setHint(getResources().getString(R.string.phone_text));
        mPhoneHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPhoneHEView.setButtonType(HintEditView.TYPE_NONE);

        mAddressHEView = findViewById(R.id.AddressHEView);
        mAddressHEView.setHint(getResources().getString(R.string.address_text));
        mAddressHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mAddressHEView.setButtonType(HintEditView.TYPE_NONE);

        // Verification code field; its empty state also gates the Next button through checkInput.
        mVerifyHEView = findViewById(R.id.VerifyHEView);
        mVerifyHEView.setInputType(InputType.TYPE_CLASS_PHONE);
        mVerifyHEView.setRequired(true);
        mVerifyHEView.setHint(getResources().getString(R.string.verify_text));
        mVerifyHEView.setImeOptions(HintEditView.TYPE_DONE);
        mVerifyHEView.setButtonType(HintEditView.TYPE_NONE);
        mVerifyHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
            @Override
            public void OnTextEmpty(boolean status) {
                checkInput();
            }
        });

        mScrollView = findViewById(R.id.ScrollView);
        mButtonLLayout = findViewById(R.id.ButtonLLayout);

        // Runs after every layout pass, so the scroll area's bottom edge is reapplied each time
        // the keyboard opens or closes.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 取得視窗可見範圍
                Rect scrollViewVisibleRect = new Rect();
                // Fills the rect with the part of the window not covered by system UI such as the
                // soft keyboard.
                mScrollView.getWindowVisibleDisplayFrame(scrollViewVisibleRect);

                // 根視圖高度與可見範圍底部的差距
                int heightDiff = mScrollView.getRootView().getHeight() - scrollViewVisibleRect.bottom;

                // With the keyboard shown, e.g. root height 2000 px and visible bottom 1200 px
                // give 800, so the scroll area shrinks to the visible frame; a gap of 100 px or
                // less is treated as no keyboard.
                if (heightDiff > 100) {
                    // 差距大於100視為鍵盤顯示中，捲動區底部對齊可見範圍底部
                    mScrollView.setBottom(scrollViewVisibleRect.bottom);
                } else {
                    // 鍵盤未顯示，捲動區底部對齊下方按鈕圖層頂端
                    mScrollView.setBottom(mButtonLLayout.getTop());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Restores the country text, registers this activity's handler with HandlerApp, restarts the
     * service if flagged as destroyed, and then resends the query for the current location-check
     * stage.
     */
    @Override
    protected void onResume() {
        // An empty stored name means no country yet: the default index is saved and the entry one
        // position lower is shown, e.g. default index 5 shows list item 4.
        if(mHandlerApp.getCountryName().equals("")){
            mHandlerApp.setCountryID(mPCCode.getDefaultIndex());
            mCountryCodeHEView.setEditText(mPCCode.getSelectList().get(mPCCode.getDefaultIndex() - 1));
        }else{
            // ID 0 means no country is chosen, so the field keeps the name set in onCreate.
            if(mHandlerApp.getCountryID() != 0)
                mCountryCodeHEView.setEditText(mPCCode.getSelectList().get(mHandlerApp.getCountryID() - 1));
        }
        // Must precede the service messages below so replies can reach this activity's handler.
        mHandlerApp.setRegisterActivityHandler(mRegisterActivityHandler);
        if(mHandlerApp.getServiceDestroy()) {
            mHandlerApp.startService();
        }

        // Each stage re-asks the service when the user returns from a dialog, the permission
        // prompt or location settings.
        switch (mCheckType){
            case TYPE_NONE:{
                if(isCreate) {
                    getVerifyCode();

                    isCreate = false;
                }
                break;
            }
            // Starting stage: asks the service for location-permission status, answered with
            // MSG_PERMISSION_STATUS.
            case TYPE_PERMISSION : {
                sendMessageToService(30);
                break;
            }
            // Permission stage passed: asks for GPS status, answered with MSG_GPS_STATUS.
            case TYPE_GPS : {
                sendMessageToService(31);
                break;
            }
            default:{
                break;
            }
        }

        super.onResume();
    }

    /**
     * Unregisters the handler and clears its queue so late service replies are not delivered to a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        mHandlerApp.setRegisterActivityHandler(null);
        mRegisterActivityHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Back is ignored while a request is pending, so the user cannot leave mid-registration.
     */
    @Override
    public void onBackPressed() {
        if(mWaitRLayout.getVisibility() == View.GONE) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like back, including the wait-layer guard.
            case android.R.id.home:  //按下向左鍵
                if(mWaitRLayout.getVisibility() == View.GONE) {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 返回登入. */
    private void backLogo(){
        // NEW_TASK with CLEAR_TASK empties the current task, so LogoActivity becomes the only
        // activity and back cannot return here.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, LogoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Enables Next only when ID, email, password, confirmation, verify code, business and case are
     * all non-empty; phone, address and country are optional here.
     */
    private void checkInput() {
        if (!mIDHEView.getEditText().isEmpty() && !mEmailHEView.getEditText().isEmpty() &&
                !mPasswordHEView.getEditText().isEmpty() && !mCheckHEView.getEditText().isEmpty() &&
                !mVerifyHEView.getEditText().isEmpty() && !mBusinessHEView.getEditText().isEmpty() &&
                !mCaseHEView.getEditText().isEmpty()) {
            mNextBtn.setEnabled(true);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            mNextBtn.setEnabled(false);
            mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    /** 檢查是否包含一些特殊字元. */
    private boolean checkSpecialWord(String str){
        // 不允許的字元：< > / \ ` % & ' ? "
        String regEx = "[<>/\\\\`%&'?\"]";
        // 編譯正規表示法
        Pattern pattern =  Pattern.compile(regEx);
        // The class holds < > / \ ` % & ' ? and a double quote; find() reports any one occurrence,
        // e.g. "a&b" returns true and "a-b" returns false. An empty string returns false.
        Matcher matcher =  pattern.matcher(str);
        // 字串是否包含有特殊字元
        return (matcher.find());
    }

    /** 檢查輸入是否為電話格式. */
    private boolean checkPhoneFormat(String str){
        // 只允許數字
        String regEx = "[^0-9]";
        // 編譯正規表示法
        Pattern pattern =  Pattern.compile(regEx);
        // Looks for any non-digit and negates the result, so "0912" returns true, "09 12" returns
        // false, and an empty string returns true.
        Matcher matcher =  pattern.matcher(str);
        // 字串是否只包含數字
        return (!matcher.find());
    }

    /** 取得驗證碼. */
    private void getVerifyCode(){
        // Locks the form and shows the wait layer until the handler receives MSG_UPDATE_VERIFY.
        enableUI(false);
        sendMessageToService(21);
    }

    /** 當有需要驗證或等待時停用所有輸入Module. */
    private void enableUI(boolean status){
        // The wait layer and the field states always change together; the buttons are not disabled
        // here but check the layer's visibility themselves.
        if(status){
            mWaitRLayout.setVisibility(View.GONE);
            mIDHEView.setEnable(true);
            mEmailHEView.setEnable(true);
            mPasswordHEView.setEnable(true);
            mCheckHEView.setEnable(true);
            mVerifyHEView.setEnable(true);
            mBusinessHEView.setEnable(true);
            mCaseHEView.setEnable(true);
            mPhoneHEView.setEnable(true);
            mAddressHEView.setEnable(true);
        }else{
            mWaitRLayout.setVisibility(View.VISIBLE);
            mIDHEView.setEnable(false);
            mEmailHEView.setEnable(false);
            mPasswordHEView.setEnable(false);
            mCheckHEView.setEnable(false);
            mVerifyHEView.setEnable(false);
            mBusinessHEView.setEnable(false);
            mCaseHEView.setEnable(false);
            mPhoneHEView.setEnable(false);
            mAddressHEView.setEnable(false);
        }
    }

    /**
     * Offered when the service reports GPS disabled; either button leaves the stage machine in a
     * state onResume or the handler can continue from.
     */
    private void showGPSMessageDialog(){
        ShowMessageDialog showMessageDialog =
                new ShowMessageDialog(this,
                        this.getResources().getString(R.string.dialog_title_gps),
                        this.getResources().getString(R.string.dialog_msg_gps_case),
                        this.getResources().getString(R.string.dialog_no),
                        this.getResources().getString(R.string.dialog_ok));
        showMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                // Only indexes 1 and -1 are handled; any other index does nothing.
                switch (index){
                    // Opens system location settings; mCheckType stays TYPE_GPS, so returning here
                    // triggers onResume to query GPS again.
                    case 1:{
                        isGPS = true;
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    }
                    // Skips GPS: marks the stage done, clears isCreate so onResume does not
                    // refetch, and requests the verification code right away.
                    case -1:{
                        isGPS = false;
                        mCheckType = TYPE_NONE;
                        isCreate = false;
                        getVerifyCode();
                        break;
                    }
                }
            }
        });
        showMessageDialog.show();
    }

    /**
     * Offered when the service reports no location permission; one button asks the system, the
     * other skips to the GPS stage.
     */
    private void showLocationMessageDialog(){
        ShowMessageDialog showMessageDialog =
                new ShowMessageDialog(this,
                        this.getResources().getString(R.string.dialog_title_location),
                        this.getResources().getString(R.string.dialog_msg_location),
                        this.getResources().getString(R.string.dialog_no),
                        this.getResources().getString(R.string.dialog_ok));
        showMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index){
                    // Asks for both fine and coarse location; mCheckType stays TYPE_PERMISSION, so
                    // the next onResume asks the service to recheck permission.
                    case 1:{
                        List<String> permissionList = new ArrayList<>();
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        String[] permissionStr = permissionList.toArray(new String[0]);
                        // MSG_PERMISSION_STATUS doubles as the request code for this permission
                        // prompt.
                        ActivityCompat.requestPermissions(RegisterActivity.this, permissionStr, MSG_PERMISSION_STATUS);
                        break;
                    }
                    // Declining moves straight to the GPS check without waiting for another
                    // resume.
                    case -1:{
                        mCheckType = TYPE_GPS;
                        sendMessageToService(31);
                        break;
                    }
                }
            }
        });
        showMessageDialog.show();
    }

    /** 更新驗證碼的圖片. */
    private void updateVerifyCode(String url){
        // The service supplies the URL; an empty one never gets here because the handler shows a
        // server dialog instead.
        mVerifyWView.loadUrl(url);
    }

    /** 顯示註冊成功訊息. */
    private void showOKMessageDialog(String txt){
        // Single-button dialog: its index 0 button returns to LogoActivity.
        ShowMessageDialog showMessageDialog =
                new ShowMessageDialog(this,
                        this.getResources().getString(R.string.dialog_title_device),
                        txt,
                        this.getResources().getString(R.string.btn_home_page));
        showMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                if (index == 0) {
                    backLogo();
                }
            }
        });
        showMessageDialog.show();
    }

    /**
     * Same as the success dialog but lists names passed from the service's R_NAME_LIST.
     */
    private void showOKMessageListDialog(String txt, ArrayList<String> nameList){
        ShowMessageListDialog showMessageListDialog =
                new ShowMessageListDialog(this,
                        this.getResources().getString(R.string.dialog_title_device),
                        txt,
                        this.getResources().getString(R.string.btn_home_page),
                        nameList);
        // Index 0 is the only button, so any press leads back to LogoActivity.
        showMessageListDialog.setOnButtonClickListener(new ShowMessageListDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                if (index == 0) {
                    backLogo();
                }
            }
        });
        showMessageListDialog.show();
    }

    /** 顯示詳細註冊的錯誤輸入資訊. */
    private void showWarnMessageDialog(String txt){
        // Informational only: no listener is attached, so closing it leaves the form as it was for
        // correction.
        ShowMessageDialog showMessageDialog =
                new ShowMessageDialog(this,
                        this.getResources().getString(R.string.dialog_title_register),
                        txt,
                        this.getResources().getString(R.string.dialog_close));
        // Shown both by local validation failures and by service replies for a wrong code or an
        // existing business or user.
        showMessageDialog.show();
    }

    /** 與伺服器有關的訊息. */
    private void showServerMessageDialog(String txt){
        // Same layout as the warning dialog; used for server failure and maintenance replies.
        ShowMessageDialog showMessageDialog =
                new ShowMessageDialog(this,
                        this.getResources().getString(R.string.dialog_title_register),
                        txt,
                        this.getResources().getString(R.string.dialog_close));
        showMessageDialog.show();
    }

    /** 與服務執行緒溝通. */
    private void sendMessageToService(int type){
        // The service handler is fetched each call; when none is registered the message is dropped
        // without notice.
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if(handler != null){
            Message message = new Message();
            message.what = type;
            handler.sendMessage(message);
        }
    }

    /**
     * Carries a single int in arg1 alongside the message code.
     */
    private void sendMessageToService(int  type, int value){
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if(handler != null){
            Message message = new Message();
            message.what = type;
            message.arg1 = value;
            handler.sendMessage(message);
        }
    }

    /**
     * Carries form data as the message's data bundle; the service reads it with getData().
     */
    private void sendMessageToService(int type, Bundle bundle){
        Handler handler = mHandlerApp.getBDCServiceHandler();
        if(handler != null){
            Message message = new Message();
            message.what = type;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /** 訊息處理. */
    private static class RegisterActivityHandler extends Handler{
        /**
         * Holds the activity weakly so queued messages do not keep a finished activity alive; a
         * cleared reference makes handleMessage ignore the message.
         */
        private WeakReference<RegisterActivity> mOuter;

        /**
         * Created in onCreate and handed to HandlerApp in onResume, which is how service replies
         * reach this screen.
         */
        RegisterActivityHandler(RegisterActivity activity){
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null after the activity is collected; then nothing happens except the base
            // call at the end.
            RegisterActivity activity = mOuter.get();
            if(activity != null){
                switch (msg.what){
                    // Reply to the onResume permission query sent in the TYPE_PERMISSION stage.
                    case MSG_PERMISSION_STATUS:{
                        // Missing permission asks the user; any other arg1 counts as granted and
                        // moves to the GPS query.
                        if(msg.arg1 == TYPE_NONE_PERMISSION){
                            activity.showLocationMessageDialog();
                        }else{
                            // Updating mCheckType first means a later onResume resends the GPS
                            // query, not the permission one.
                            activity.mCheckType = TYPE_GPS;
                            activity.sendMessageToService(31);
                        }
                        break;
                    }
                    // Reply to the GPS query sent in the TYPE_GPS stage.
                    case MSG_GPS_STATUS:{
                        // GPS off asks the user; any other arg1 ends the checks and requests a
                        // verification code.
                        if(msg.arg1 == TYPE_GPS_DISABLE) {
                            activity.showGPSMessageDialog();
                        }else{
                            // isCreate is cleared so onResume in the TYPE_NONE stage does not
                            // request a second code.
                            activity.mCheckType = TYPE_NONE;
                            activity.isCreate = false;
                            activity.getVerifyCode();
                        }
                        break;
                    }
                    // Reply to the code request from getVerifyCode; obj must be non-null because
                    // toString() is called on it.
                    case MSG_UPDATE_VERIFY:{
                        // The form is unlocked before checking the result, so the user can retry
                        // with the refresh button after a failure.
                        activity.enableUI(true);
                        // An empty string signals a server failure; otherwise it is a URL loaded
                        // into the WebView.
                        if(!msg.obj.toString().isEmpty()) {
                            activity.updateVerifyCode(msg.obj.toString());
                        }else{
                            String text = activity.getResources().getString(R.string.dialog_msg_server);
                            activity.showServerMessageDialog(text);
                        }
                        break;
                    }
                    // Reply to the registration message sent by the Next button.
                    case MSG_REGISTER_STATUS:{
                        // Unlocked for every result so the user can correct fields after a
                        // warning.
                        activity.enableUI(true);
                        String text;
                        // arg1 chooses the dialog: success and known-device results lead back to
                        // the login screen, the others keep the form open.
                        switch (msg.arg1){
                            case TYPE_REGISTER_OK:{
                                text = activity.getResources().getString(R.string.dialog_msg_device);
                                activity.showOKMessageDialog(text);
                                break;
                            }
                            case TYPE_WRONG_VERIFY:{
                                text = activity.getResources().getString(R.string.dialog_msg_verify_fail);
                                activity.showWarnMessageDialog(text);
                                break;
                            }
                            case TYPE_BUSINESS_EXIST:{
                                text = activity.getResources().getString(R.string.dialog_msg_business_exist);
                                activity.showWarnMessageDialog(text);
                                break;
                            }
                            // Unlocks the prefilled ID so the user can choose another before
                            // resubmitting.
                            case TYPE_USER_EXIST:{
                                activity.mIDHEView.setReadOnly(false);
                                text = activity.getResources().getString(R.string.dialog_msg_user_exist);
                                activity.showWarnMessageDialog(text);
                                break;
                            }
                            // The data bundle is expected to carry the name list under
                            // R_NAME_LIST, shown below the device message.
                            case TYPE_NOT_NEW_DEVICE:{
                                Bundle bundle = msg.getData();
                                ArrayList<String> rNameList = bundle.getStringArrayList("R_NAME_LIST");
                                String listText = activity.getResources().getString(R.string.dialog_msg_device_add) + "\n";
                                activity.showOKMessageListDialog(listText, rNameList);
                                break;
                            }
                            // Maintenance and unknown errors share the server dialog style but
                            // show different text.
                            case TYPE_SERVER_MAINTENACE:{
                                text = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(text);
                                break;
                            }
                            // Any arg1 value outside these cases falls through without a dialog.
                            case TYPE_UNKNOWN:{
                                text = activity.getResources().getString(R.string.dialog_msg_server);
                                activity.showServerMessageDialog(text);
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            // Passed to the base Handler for every message, whether or not the activity still
            // exists.
            super.handleMessage(msg);
        }
    }
}
