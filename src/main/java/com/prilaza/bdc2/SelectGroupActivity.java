/*
 * Drives a screen that either picks an existing business unit, sub-unit and case, or registers a
 * new case with phone and address, by trading messages with a background service. Requests go out
 * through the service handler that HandlerApp exposes. Replies come back to a weak-referenced
 * handler, which fills the three cascading HintEditView pickers in order: business list, then
 * sub-units, then cases. In new-case mode, onResume first runs a location permission check and
 * then a GPS check, and only after that loads the business list. The wait overlay doubles as a
 * busy flag that blocks navigation and submission until a reply hides it.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.prilaza.object.BusinessUnit;
import com.prilaza.object.PhoneCountryCode;
import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowMessageDialog;
import com.prilaza.ui.ShowMessageListDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectGroupActivity extends Activity {
    /**
     * Application object shared with the service; it holds the downloaded business tree, the
     * current country ID and name, and the service handler used by every sendMessageToService
     * overload.
     */
    private HandlerApp mHandlerApp;
    private PhoneCountryCode mPCCode;
    /**
     * Receives service replies on the main thread; msg.what picks the stage (MSG_*) and msg.arg1
     * carries the result (TYPE_*). It only holds a WeakReference, so a pending message does not
     * keep a finished activity alive.
     */
    private static class SelectGroupActivityHandler extends Handler {
        private WeakReference<SelectGroupActivity> mOuter;

        SelectGroupActivityHandler(SelectGroupActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the reply is dropped and only the base
            // handler runs.
            final SelectGroupActivity activity = mOuter.get();
            if (activity != null) {
                switch (msg.what) {
                    // Permission result: with no permission the user is asked about location;
                    // otherwise the GPS check starts and mCheckType records it, so a later
                    // onResume repeats that check.
                    case MSG_PERMISSION_STATUS:
                        if (msg.arg1 == TYPE_NONE_PERMISSION) {
                            activity.showLocationMessageDialog();
                        } else {
                            activity.mCheckType = TYPE_GPS;
                            activity.sendMessageToService(31);
                        }
                        break;
                    // GPS result: when disabled the user chooses between settings and continuing
                    // without GPS; otherwise the check state is cleared, both selections reset to
                    // 0 and the business list is requested behind the wait overlay.
                    case MSG_GPS_STATUS:
                        if (msg.arg1 == TYPE_GPS_DISABLE) {
                            activity.showGPSMessageDialog();
                        } else {
                            activity.mCheckType = TYPE_NONE;
                            activity.mBusinessSelect = 0;
                            activity.mSubunitSelect = 0;
                            activity.sendMessageToService(24);
                            activity.mWaitRLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Business list reply; each branch decides whether the wait overlay is hidden
                    // or left for the next request in the chain.
                    case MSG_UPDATE_BUSINESS:
                        switch (msg.arg1) {
                            // No business units: all pickers downstream of this one are left empty
                            // and Add is disabled, so nothing can be submitted against an empty
                            // tree.
                            case TYPE_DATA_ZERO:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                activity.mBusinessHEView.setEditText("");
                                if (!activity.isNewCase) {
                                    activity.mBusinessHEView.setReadOnly(true);
                                }
                                activity.mBusinessHEView.setHintList(activity, new ArrayList<String>());
                                activity.mAddBtn.setEnabled(false);
                                activity.mAddBtn.setTextColor(activity.getResources().getColor(R.color.colorGray));

                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_no_business_unit));
                                break;
                            case TYPE_ACCESS_FAIL:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                activity.showTokenMessageDialog();
                                break;
                            // Names are listed in the order the server returned them, so index i
                            // in the hint list matches index i in getBusinessList(). The first
                            // unit is preselected and its sub-units are requested at once with
                            // index 0. The overlay stays visible until the case stage answers.
                            case TYPE_GET:
                                ArrayList<String> mName = new ArrayList<>();
                                List<BusinessUnit> mList = activity.mHandlerApp.getBusinessList();

                                for (int i = 0; i < mList.size(); i++) {
                                    mName.add(mList.get(i).getName());
                                }

                                activity.mBusinessSelect = 0;
                                activity.mBusinessHEView.setEditText(mName.get(activity.mBusinessSelect));
                                if (!activity.isNewCase) {
                                    activity.mBusinessHEView.setReadOnly(true);
                                }
                                activity.mBusinessHEView.setHintList(activity, mName);
                                activity.sendMessageToService(25, activity.mBusinessSelect);
                                break;
                            case TYPE_UNKNOWN:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                String string = activity.getResources().getString(R.string.dialog_msg_server);
                                activity.showServerMessageDialog(string);
                                break;
                            case TYPE_SERVER_MAINTENACE:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                string = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(string);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Sub-unit reply for the business at mBusinessSelect; the displayed order
                    // differs from the server order, so later lookups go through find.
                    case MSG_UPDATE_SUBUNIT:
                        switch (msg.arg1) {
                            case TYPE_GET:
                                List<BusinessUnit> mList = activity.mHandlerApp.getBusinessList()
                                                .get(activity.mBusinessSelect).getSubCase();
                                List<String> mNameList = new ArrayList<>();
                                ArrayList<String> mSubunitList = new ArrayList<>();

                                // An entry named SET_DEFAULT_SUB_UNIT, in any letter case, is
                                // shown under the localized default label and put first; the
                                // remaining names follow in sorted order. Example: server names
                                // [b, SET_DEFAULT_SUB_UNIT, a] are shown as [default label, a, b].
                                for (int i = 0; i < mList.size(); i++) {
                                    if (mList.get(i).getName().equalsIgnoreCase("SET_DEFAULT_SUB_UNIT")) {
                                        String mName = activity.getResources().getString(R.string.default_sub_business);
                                        mSubunitList.add(mName);
                                    } else {
                                        mNameList.add(mList.get(i).getName());
                                    }
                                }
                                Collections.sort(mNameList);
                                for (int i = 0; i < mNameList.size(); i++) {
                                    mSubunitList.add(mNameList.get(i));
                                }
                                activity.mSubunitSelect = 0;
                                activity.mSubUnitHEView.setEditText(mSubunitList.get(activity.mSubunitSelect));
                                if (!activity.isNewCase) {
                                    activity.mSubUnitHEView.setReadOnly(true);
                                }
                                activity.mSubUnitHEView.setHintList(activity, mSubunitList);
                                // find maps the preselected display name back to its position in
                                // the unsorted server list; that position is kept for a new case
                                // and is what the case request carries.
                                activity.mServerSubUnitSelect = find(mList,
                                        activity.subUnitName(mSubunitList.get(activity.mSubunitSelect)));
                                activity.sendMessageToService(26, activity.mServerSubUnitSelect);
                                break;
                            // Without sub-units, the case picker is cleared as well, because its
                            // contents belonged to the previous sub-unit.
                            case TYPE_DATA_ZERO:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                activity.mSubUnitHEView.setEditText("");
                                activity.mCaseHEView.setEditText("");
                                if (!activity.isNewCase) {
                                    activity.mSubUnitHEView.setReadOnly(true);
                                }
                                activity.mSubUnitHEView.setHintList(activity, new ArrayList<String>());
                                activity.mCaseHEView.setHintList(activity, new ArrayList<String>());
                                activity.mAddBtn.setEnabled(false);
                                activity.mAddBtn.setTextColor(activity.getResources().getColor(R.color.colorGray));

                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_no_sub_unit));
                                break;
                            case TYPE_ACCESS_FAIL:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                activity.showTokenMessageDialog();
                                break;
                            case TYPE_SERVER_MAINTENACE:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                String string = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(string);
                                break;
                            case TYPE_UNKNOWN:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                string = activity.getResources().getString(R.string.dialog_msg_server);
                                activity.showServerMessageDialog(string);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Case reply. The overlay is hidden first in every branch, so the business,
                    // sub-unit and case chain ends here.
                    case MSG_UPDATE_CASE:
                        activity.mWaitRLayout.setVisibility(View.GONE);
                        // In new-case mode the case is typed rather than picked, so the reply only
                        // serves to end the wait.
                        if (activity.isNewCase) {
                            break;
                        }
                        switch (msg.arg1) {
                            case TYPE_GET:
                                List<BusinessUnit> mList = activity.mHandlerApp.getBusinessList()
                                        .get(activity.mBusinessSelect).getSubCase();
                                // Recomputes mServerSubUnitSelect from the shown sub-unit text (the
                                // default label as its server name): the loop stops at the first
                                // exact name match and leaves 0 when nothing matches. Example: text
                                // "a" against server names [b, x, a] gives 2.
                                for (int i = 0; i < mList.size(); i++) {
                                    if (activity.subUnitName(activity.mSubUnitHEView.getEditText()).equals(mList.get(i).getName())) {
                                        activity.mServerSubUnitSelect = i;
                                        break;
                                    } else {
                                        activity.mServerSubUnitSelect = 0;
                                    }
                                }
                                mList = activity.mHandlerApp.getBusinessList()
                                        .get(activity.mBusinessSelect).getSubCase().get(activity.mServerSubUnitSelect).getSubCase();

                                ArrayList<String> mCaseList = new ArrayList<>();
                                for (int i = 0; i < mList.size(); i++) {
                                    mCaseList.add(mList.get(i).getName());
                                }

                                // The first case in server order fills the text. The hint list is
                                // sorted afterwards, and only that sorted copy is offered for
                                // picking. Add becomes usable once a case list exists.
                                activity.mCaseSelect = 0;
                                activity.mCaseHEView.setEditText(mCaseList.get(activity.mCaseSelect));
                                activity.mCaseHEView.setReadOnly(true);
                                Collections.sort(mCaseList);
                                activity.mCaseHEView.setHintList(activity, mCaseList);

                                activity.mAddBtn.setEnabled(true);
                                activity.mAddBtn.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                                break;
                            case TYPE_DATA_ZERO:
                                activity.mWaitRLayout.setVisibility(View.GONE);
                                activity.mCaseHEView.setEditText("");
                                activity.mCaseHEView.setReadOnly(true);
                                activity.mCaseHEView.setHintList(activity, new ArrayList<String>());
                                activity.mAddBtn.setEnabled(false);
                                activity.mAddBtn.setTextColor(activity.getResources().getColor(R.color.colorGray));

                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_no_case));
                                break;
                            case TYPE_ACCESS_FAIL:
                                activity.showTokenMessageDialog();
                                break;
                            case TYPE_SERVER_MAINTENACE:
                                String string = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(string);
                                break;
                            case TYPE_UNKNOWN:
                                activity.showServerMessageDialog(activity.getResources().getString(R.string.dialog_msg_server));
                                break;
                            default:
                                break;
                        }
                        break;
                    // Result of a submission (Add); the overlay is hidden before any branch runs,
                    // so a new tap is accepted right after the dialog.
                    case MSG_DEVICE_STATUS:
                        activity.mWaitRLayout.setVisibility(View.GONE);
                        switch (msg.arg1) {
                            case TYPE_UNKNOWN:
                                activity.showServerMessageDialog(activity.getResources().getString(R.string.dialog_msg_server));
                                break;
                            case TYPE_ACCESS_FAIL:
                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_system_error));
                                break;
                            case TYPE_ADD_DEVICE_OK:
                                activity.showOKMessageDialog(activity.getResources().getString(R.string.dialog_msg_device));
                                break;
                            case TYPE_NOT_NEW_DEVICE:
                                // The service passes the names to show in the list dialog under
                                // the bundle key R_NAME_LIST.
                                Bundle data = msg.getData();
                                ArrayList<String> mReloadList = data.getStringArrayList("R_NAME_LIST");
                                String string = activity.getResources().getString(R.string.dialog_msg_device_add) + "\n";

                                activity.showOKMessageListDialog(string, mReloadList);
                                break;
                            case TYPE_CASE_EXIST:
                                activity.showWarnMessageDialog(activity.getResources().getString(R.string.dialog_msg_case_exist));
                                break;
                            case TYPE_SERVER_MAINTENACE:
                                string = activity.getResources().getString(R.string.dialog_msg_server_under_maintenace);
                                activity.showServerMessageDialog(string);
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
            // Reached for every message, whether or not the activity is still alive.
            super.handleMessage(msg);
        }
    }

    /**
     * Built in onCreate, registered with HandlerApp in onResume and cleared in onDestroy.
     */
    private SelectGroupActivityHandler mSelectGroupActivityHandler;

    /**
     * Stage codes the handler expects in msg.what; they are public so the sending side can use the
     * same values.
     */
    public static final int MSG_PERMISSION_STATUS = 0;
    public static final int MSG_GPS_STATUS = 1;
    public static final int MSG_UPDATE_BUSINESS = 2;
    public static final int MSG_UPDATE_SUBUNIT = 3;
    public static final int MSG_UPDATE_CASE = 4;
    public static final int MSG_DEVICE_STATUS = 5;
    /**
     * Result codes read from msg.arg1. TYPE_PERMISSION, TYPE_GPS and TYPE_NONE also serve as the
     * values of mCheckType.
     */
    public static final int TYPE_GET = 11;
    public static final int TYPE_UNKNOWN = 12;
    public static final int TYPE_DATA_ZERO = 13;
    public static final int TYPE_ADD_DEVICE_OK = 14;
    public static final int TYPE_NOT_NEW_DEVICE = 15;
    public static final int TYPE_CASE_EXIST = 16;
    public static final int TYPE_NONE_PERMISSION = 17;
    public static final int TYPE_GPS_DISABLE = 18;
    public static final int TYPE_NONE = 19;
    public static final int TYPE_PERMISSION = 20;
    public static final int TYPE_GPS = 21;
    public static final int TYPE_SERVER_MAINTENACE = 22;
    public static final int TYPE_ACCESS_FAIL = 10;

    /**
     * Positions in the business and sub-unit hint lists as displayed. mBusinessSelect also indexes
     * getBusinessList() directly, because business names keep server order.
     */
    private int mBusinessSelect;
    private int mSubunitSelect;
    private int mCaseSelect;
    /**
     * Positions in the unsorted server sub-case lists, found by name with find. These are the
     * indices sent to the service.
     */
    private int mServerSubUnitSelect;
    private int mServerCaseSelect;
    /**
     * Read once from the NewCase intent extra; it decides which fields are visible and editable
     * and which request Add sends.
     */
    private boolean isNewCase = false;
    /**
     * Limits the select-case flow to a single business-list request, on the first onResume.
     */
    private boolean isCreate = true;
    /**
     * Set to false only when the user declines enabling GPS; the new-case request then carries a
     * GPS_DISABLE marker.
     */
    private boolean isGPS = true;
    /**
     * Records which startup check is still pending, so onResume can resend it after the user
     * returns from a permission prompt or the settings screen.
     */
    private int mCheckType = TYPE_PERMISSION;

    /**
     * While visible, a request is in flight; back, home, Add and the up button all test for GONE
     * before acting.
     */
    private RelativeLayout mWaitRLayout;
    private TextView mSubTView;
    private Button mAddBtn;
    private Button mHomePageBtn;
    private HintEditView mBusinessHEView;
    private HintEditView mSubUnitHEView;
    private HintEditView mCaseHEView;
    private HintEditView mCountryCodeHEView;
    private HintEditView mPhoneHEView;
    private HintEditView mAddressHEView;
    private ScrollView mScrollView;
    private LinearLayout mButtonLLayout;

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is pending, so the activity cannot leave with a reply
        // still on its way.
        if (mWaitRLayout.getVisibility() == View.GONE) {
            backUserID();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_selectgroup);

        // The application context is expected to be a HandlerApp; every service exchange depends
        // on it.
        mHandlerApp = ((HandlerApp) getApplicationContext());
        mSelectGroupActivityHandler = new SelectGroupActivityHandler(this);
        // Defaults to the select-existing-case mode when the extra is absent.
        isNewCase = getIntent().getBooleanExtra("NewCase", false);

        mWaitRLayout = findViewById(R.id.WaitRLayout);
        mSubTView = findViewById(R.id.SubTView);
        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    backLogo();
                }
            }
        });
        mAddBtn = findViewById(R.id.AddBtn);
        // Add starts disabled and grey; it is enabled either by the case reply or, in new-case
        // mode, by the text-empty listener.
        mAddBtn.setEnabled(false);
        mAddBtn.setTextColor(getResources().getColor(R.color.colorGray));
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    // The checks run in a fixed order and only the first failure is reported.
                    // Example: a 40-character case name reports the case length error even if the
                    // phone also contains letters.
                    if (isNewCase) {
                        String warnMessage = "";
                        if (mCaseHEView.getEditText().length() > 32) {
                            warnMessage = getResources().getString(R.string.case_text) +
                                    getResources().getString(R.string.dialog_msg_more_32);
                        } else if (checkSpecialWord(mCaseHEView.getEditText())) {
                            warnMessage = getResources().getString(R.string.case_text) +
                                    getResources().getString(R.string.dialog_msg_special_word);
                        } else if (mPhoneHEView.getEditText().length() > 32) {
                            warnMessage = getResources().getString(R.string.phone_text) +
                                    getResources().getString(R.string.dialog_msg_more_32);
                        } else if (checkSpecialWord(mPhoneHEView.getEditText())) {
                            warnMessage = getResources().getString(R.string.phone_text) +
                                    getResources().getString(R.string.dialog_msg_special_word);
                        } else if (!mPhoneHEView.getEditText().isEmpty() && !checkPhoneFormat(mPhoneHEView.getEditText())) {
                            warnMessage = getResources().getString(R.string.dialog_msg_not_phone);
                        } else if (mAddressHEView.getEditText().length() > 128) {
                            warnMessage = getResources().getString(R.string.address_text) +
                                    getResources().getString(R.string.dialog_msg_more_128);
                        } else if (checkSpecialWord(mAddressHEView.getEditText())) {
                            warnMessage = getResources().getString(R.string.address_text) +
                                    getResources().getString(R.string.dialog_msg_special_word);
                        } else {
                            // All checks passed: the overlay is shown before sending, and the
                            // early return skips the warning dialog, since warnMessage is still
                            // empty.
                            mWaitRLayout.setVisibility(View.VISIBLE);

                            Bundle mCaseInfo = new Bundle();
                            mCaseInfo.putString("CASE", mCaseHEView.getEditText());
                            mCaseInfo.putString("COUNTRY_ID", String.valueOf(mHandlerApp.getCountryID()));
                            mCaseInfo.putString("PHONE", mPhoneHEView.getEditText());
                            mCaseInfo.putString("ADDRESS", mAddressHEView.getEditText());
                            // LONGITUDE is added only as this marker; no coordinates are put into
                            // the bundle here.
                            if (!isGPS) {
                                mCaseInfo.putString("LONGITUDE", "GPS_DISABLE");
                            }
                            sendMessageToService(29, mServerSubUnitSelect, mCaseInfo);
                            return;
                        }
                        showWarnMessageDialog(warnMessage);
                    } else {
                        // Select mode: the chosen case text is looked up in the server sub-case
                        // list of the selected sub-unit, because the hint list was sorted. With no
                        // match, index 0 is sent.
                        List<BusinessUnit> mList = mHandlerApp.getBusinessList()
                                .get(mBusinessSelect).getSubCase().get(mServerSubUnitSelect).getSubCase();
                        mServerCaseSelect = find(mList, mCaseHEView.getEditText());

                        mWaitRLayout.setVisibility(View.VISIBLE);
                        sendMessageToService(27, mServerCaseSelect);
                    }
                }
            }
        });
        mBusinessHEView = findViewById(R.id.BusinessHEView);
        mBusinessHEView.setHint(getResources().getString(R.string.business_text));
        mBusinessHEView.setButtonType(HintEditView.TYPE_SELECT);
        mBusinessHEView.setReadOnly(true);
        // Picking a business re-applies the current hint list and requests the sub-units of the
        // new index only when the index actually changed, so re-picking the same entry sends
        // nothing.
        mBusinessHEView.setOnItemSelectListener(new HintEditView.OnItemSelectListener() {
            @Override
            public void OnItemSelect(final int index) {
                mBusinessHEView.setHintList(SelectGroupActivity.this, mBusinessHEView.getHintList());
                if (mBusinessSelect != index) {
                    mBusinessSelect = index;
                    mWaitRLayout.setVisibility(View.VISIBLE);
                    sendMessageToService(25, mBusinessSelect);
                }
            }
        });
        mSubUnitHEView = findViewById(R.id.SubUnitHEView);
        mSubUnitHEView.setHint(getResources().getString(R.string.subunit_text));
        mSubUnitHEView.setButtonType(HintEditView.TYPE_SELECT);
        mSubUnitHEView.setReadOnly(true);
        // mServerSubUnitSelect is refreshed on every pick, even in new-case mode where no request
        // follows, because the new-case submission sends it.
        mSubUnitHEView.setOnItemSelectListener(new HintEditView.OnItemSelectListener() {
            @Override
            public void OnItemSelect(final int index) {
                mSubUnitHEView.setHintList(SelectGroupActivity.this, mSubUnitHEView.getHintList());
                List<BusinessUnit> mList = mHandlerApp.getBusinessList().get(mBusinessSelect).getSubCase();
                mServerSubUnitSelect = find(mList, subUnitName(mSubUnitHEView.getEditText()));
                // Only a changed pick in select mode reloads the cases; in new-case mode the case
                // is typed, so there is nothing to load.
                if (mSubunitSelect != index) {
                    mSubunitSelect = index;
                    if (!isNewCase) {
                        mWaitRLayout.setVisibility(View.VISIBLE);
                        sendMessageToService(26, mServerSubUnitSelect);
                    }
                }
            }
        });
        mCaseHEView = findViewById(R.id.CaseHEView);
        mCaseHEView.setHint(getResources().getString(R.string.case_text));

        mPCCode = new PhoneCountryCode(this);
        mCountryCodeHEView = findViewById(R.id.CountryCodeHEView);
        mCountryCodeHEView.setReadOnly(true);
        mCountryCodeHEView.setHint(getResources().getString(R.string.country_text));
        mCountryCodeHEView.setEditText(mHandlerApp.getCountryName());
        mCountryCodeHEView.setButtonType(HintEditView.TYPE_SELECT_SEARCH);
        mCountryCodeHEView.setHintList(this, mPCCode.getSelectList());

        mPhoneHEView = findViewById(R.id.PhoneHEView);
        mPhoneHEView.setHint(getResources().getString(R.string.phone_text));
        mPhoneHEView.setImeOptions(HintEditView.TYPE_NEXT);
        mPhoneHEView.setButtonType(HintEditView.TYPE_NONE);

        mAddressHEView = findViewById(R.id.AddressHEView);
        mAddressHEView.setHint(getResources().getString(R.string.address_text));
        mAddressHEView.setImeOptions(HintEditView.TYPE_DONE);
        mAddressHEView.setButtonType(HintEditView.TYPE_NONE);

        // New-case mode makes the three pickers required, shows the country, phone and address
        // fields and makes the case field editable; select mode hides those fields and turns the
        // case field into a picker.
        if (isNewCase) {
            mSubTView.setText(getResources().getString(R.string.new_case));
            mBusinessHEView.setRequired(true);
            mSubUnitHEView.setRequired(true);
            mCaseHEView.setRequired(true);
            mCountryCodeHEView.setVisibility(View.VISIBLE);
            mPhoneHEView.setReadOnly(false);
            mPhoneHEView.setVisibility(View.VISIBLE);
            mAddressHEView.setReadOnly(false);
            mAddressHEView.setVisibility(View.VISIBLE);

            mCaseHEView.setImeOptions(HintEditView.TYPE_NEXT);
            mCaseHEView.setButtonType(HintEditView.TYPE_NONE);
            mCaseHEView.setReadOnly(false);
            // Add is enabled only when the case text and both the business and sub-unit texts are
            // non-empty.
            mCaseHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener() {
                @Override
                public void OnTextEmpty(boolean isEmpty) {
                    if (isEmpty || mBusinessHEView.getEditText().isEmpty() || mSubUnitHEView.getEditText().isEmpty()) {
                        mAddBtn.setEnabled(false);
                        mAddBtn.setTextColor(getResources().getColor(R.color.colorGray));
                    } else {
                        mAddBtn.setEnabled(true);
                        mAddBtn.setTextColor(getResources().getColor(R.color.colorWhite));
                    }
                }
            });
        } else {
            mSubTView.setText(getResources().getString(R.string.select_case));
            mCountryCodeHEView.setVisibility(View.GONE);
            mPhoneHEView.setReadOnly(true);
            mPhoneHEView.setVisibility(View.GONE);
            mAddressHEView.setReadOnly(true);
            mAddressHEView.setVisibility(View.GONE);

            mCaseHEView.setButtonType(HintEditView.TYPE_SELECT);
            mCaseHEView.setReadOnly(true);
            // Picking a case stores its position in the sorted list; the Add handler resolves the
            // case again from the field text with find.
            mCaseHEView.setOnItemSelectListener(new HintEditView.OnItemSelectListener() {
                @Override
                public void OnItemSelect(final int index) {
                    mCaseSelect = index;
                    mCaseHEView.setHintList(SelectGroupActivity.this, mCaseHEView.getHintList());
                }
            });
        }

        mScrollView = findViewById(R.id.ScrollView);
        mButtonLLayout = findViewById(R.id.ButtonLLayout);
        // Runs on every layout pass. The gap between the root view height and the bottom of the
        // visible frame decides where the scroll view ends.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                mScrollView.getWindowVisibleDisplayFrame(r);

                int dif = mScrollView.getRootView().getHeight() - r.bottom;

                // A gap over 100 px means part of the window is covered, for example by an
                // on-screen keyboard, so the scroll view is cut at the visible bottom. Example:
                // root 1920 and r.bottom 1100 give a gap of 820, so the bottom is set to 1100.
                // Otherwise it ends at the top of the button bar.
                if (dif > 100) {
                    mScrollView.setBottom(r.bottom);
                } else {
                    mScrollView.setBottom(mButtonLLayout.getTop());
                }
            }
        });
    }

    /**
     * Returns true when no character outside 0-9 is found, so an empty string also counts as
     * valid; the caller skips this check when the phone is empty.
     */
    private boolean checkPhoneFormat(String text) {
        Pattern mPattern;
        Matcher mMatcher;
        mPattern = Pattern.compile("[^0-9]");
        mMatcher = mPattern.matcher(text);
        return !mMatcher.find();
    }

    /**
     * Returns true as soon as any of < > / \ ` % & ' ? or a double quote appears anywhere in the
     * text.
     */
    private boolean checkSpecialWord(String text) {
        Pattern mPattern;
        Matcher mMatcher;
        mPattern = Pattern.compile("[<>/\\\\`%&'?\"]");
        mMatcher = mPattern.matcher(text);
        return mMatcher.find();
    }

    /**
     * Linear search by exact, case-sensitive name. The first match wins, and no match yields 0,
     * which callers cannot tell apart from a real match at position 0. target must not be null,
     * since equals is called on it.
     */
    public static int find(List<BusinessUnit> list, String target) {
        for (int i = 0; i < list.size(); i++) {
            if (target.equals(list.get(i).getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The server name of a shown sub-unit: the default sub-unit is shown under its localized label.
     */
    private String subUnitName(String shown) {
        return shown.equals(getResources().getString(R.string.default_sub_business)) ? "SET_DEFAULT_SUB_UNIT" : shown;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the handler from HandlerApp first, so no new replies are routed here, then
        // drops any messages already queued for it.
        mHandlerApp.setSelectGroupActivityHandler(null);
        mSelectGroupActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow behaves like back: it goes to UserIDActivity, and only when no
        // request is pending.
        if (id == android.R.id.home) {
            if (mWaitRLayout.getVisibility() == View.GONE) {
                backUserID();
            }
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
        // Country IDs are 1-based positions in the select list: an empty stored name resets the ID
        // to the default index, and that index minus 1 is shown. Example: ID 3 shows list entry 2.
        // ID 0 leaves the field unchanged.
        if (mHandlerApp.getCountryName().equals("")) {
            mHandlerApp.setCountryID(mPCCode.getDefaultIndex());
            mCountryCodeHEView.setEditText(mPCCode.getSelectList().get(mPCCode.getDefaultIndex() - 1));
        } else {
            if (mHandlerApp.getCountryID() != 0) {
                int index = mHandlerApp.getCountryID() - 1;
                mCountryCodeHEView.setEditText(mPCCode.getSelectList().get(index));
            }
        }

        // The handler must be registered before any request goes out, or replies would have
        // nowhere to land. The service is restarted first if HandlerApp reports it destroyed.
        mHandlerApp.setSelectGroupActivityHandler(mSelectGroupActivityHandler);
        if (mHandlerApp.getServiceDestroy()) {
            mHandlerApp.startService();
        }
        // Resends whichever check is still pending, so returning from the permission prompt or the
        // location settings continues the flow. Once mCheckType is TYPE_NONE, nothing is sent
        // here.
        if (isNewCase) {
            if (mCheckType == TYPE_PERMISSION) {  //檢查權限
                sendMessageToService(30);
            } else if (mCheckType == TYPE_GPS) {
                sendMessageToService(31);
            }
        } else {
            // The select-case flow loads the business list once; later resumes keep the existing
            // selections.
            if (isCreate) {
                mBusinessSelect = 0;
                mSubunitSelect = 0;
                sendMessageToService(24);
                mWaitRLayout.setVisibility(View.VISIBLE);
                isCreate = false;
            }
        }
        super.onResume();
    }

    /**
     * All three overloads silently drop the request when HandlerApp has no service handler, which
     * leaves the wait overlay in whatever state the caller set.
     */
    private void sendMessageToService(int access) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = access;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Sends a request code with one integer argument in arg1, used for list indices.
     */
    private void sendMessageToService(int access, int param) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = access;
            msg.arg1 = param;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Adds a Bundle payload to the request, used for the new-case fields.
     */
    private void sendMessageToService(int access, int param, Bundle data) {
        Handler mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = access;
            msg.arg1 = param;
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Index 1 requests both location permissions with request code 0; index -1 skips the
     * permission and moves straight to the GPS check.
     */
    private void showLocationMessageDialog() {
        ShowMessageDialog mStartDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_location),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));
        mStartDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index) {
                    case 1:
                        List<String> permissionList = new ArrayList<>();
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        final String[] permissions = permissionList.toArray(new String[0]);
                        ActivityCompat.requestPermissions(SelectGroupActivity.this, permissions, 0);
                        break;
                    case -1:
                        mCheckType = TYPE_GPS;
                        sendMessageToService(31);
                        break;
                }
            }
        });
        mStartDialog.show();
    }

    /**
     * Index 1 opens the system location settings, and the TYPE_GPS check is resent when the
     * activity resumes. Index -1 continues without GPS and loads the business list immediately.
     */
    private void showGPSMessageDialog() {
        ShowMessageDialog mExitDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_gps_case),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));
        mExitDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index) {
                    case 1:
                        isGPS = true;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    case -1:
                        isGPS = false;
                        mCheckType = TYPE_NONE;
                        mBusinessSelect = 0;
                        mSubunitSelect = 0;
                        sendMessageToService(24);
                        mWaitRLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        mExitDialog.show();
    }

    /**
     * Shown after a successful submission; its single button, index 0, restarts at LogoActivity.
     */
    private void showOKMessageDialog(String message) {
        ShowMessageDialog mOKDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                message,
                getResources().getString(R.string.btn_home_page));
        mOKDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index) {
                    case 0:
                        backLogo();
                        break;
                    default:
                        break;
                }
            }
        });
        mOKDialog.show();
    }

    /**
     * Informational only: no listener is set, so closing it leaves the screen as it was.
     */
    private void showWarnMessageDialog(String message) {
        ShowMessageDialog mWarnDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                message,
                getResources().getString(R.string.dialog_accept));
        mWarnDialog.show();
    }

    /**
     * Built the same way as the warning dialog; the different name only separates server error
     * messages at the call sites.
     */
    private void showServerMessageDialog(String message) {
        ShowMessageDialog mWarnDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                message,
                getResources().getString(R.string.dialog_accept));
        mWarnDialog.show();
    }

    /**
     * Lists the names from R_NAME_LIST under the given message; button 0 returns to LogoActivity
     * just like the plain OK dialog.
     */
    private void showOKMessageListDialog(String message, ArrayList<String> mReloadList) {
        ShowMessageListDialog mOKDialog = new ShowMessageListDialog(this, getResources().getString(R.string.dialog_title_device),
                message,
                getResources().getString(R.string.btn_home_page),
                mReloadList);
        mOKDialog.setOnButtonClickListener(new ShowMessageListDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index) {
                    case 0:
                        backLogo();
                        break;
                    default:
                        break;
                }
            }
        });
        mOKDialog.show();
    }

    /**
     * An access failure returns the user to UserIDActivity when button 0 is pressed.
     */
    private void showTokenMessageDialog() {
        ShowMessageDialog mTokenWarnDialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_accesstoke_fail),
                getResources().getString(R.string.dialog_accept));
        mTokenWarnDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int index) {
                switch (index) {
                    case 0:
                        backUserID();
                        break;
                    default:
                        break;
                }
            }
        });
        mTokenWarnDialog.show();
    }

    /**
     * CLEAR_TOP with NEW_TASK brings back an existing UserIDActivity and removes the activities
     * above it; finish makes sure this screen goes too.
     */
    private void backUserID() {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.setClass(SelectGroupActivity.this, UserIDActivity.class);
        startActivity(mIntent);
        finish();
    }

    /**
     * CLEAR_TASK empties the whole task, so LogoActivity becomes its only activity.
     */
    private void backLogo() {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.setClass(SelectGroupActivity.this, LogoActivity.class);
        startActivity(mIntent);
        finish();
    }
}
