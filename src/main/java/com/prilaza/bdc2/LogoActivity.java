/*
 * Acts as the launcher screen. It requests runtime permissions, applies the in-app or system
 * language, and shows a grid of function tiles whose clicks become messages on its own
 * LogoActivityHandler. That handler is the hub for all of this screen's work: grid clicks, the
 * corner-tap gesture, dialog buttons and anything posted through the handler that onResume
 * registers on HandlerApp all arrive there. From there it starts the next activity or sends
 * numbered requests to the service handler held by HandlerApp. A startup check chain kept in
 * mCheckType runs the write-permission, notification, power and network checks in that order, and
 * onResume re-enters it at the stored step. mFunctionType, isFromNotify and mTempBundle record
 * which tile or notification began a login or token check, so a later MSG_TOKEN_STATUS can route
 * to the right screen.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prilaza.ui.ShowMessageDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LogoActivity extends AppCompatActivity {

    /**
     * Values for Message.what handled by LogoActivityHandler. They are public, so code outside
     * this activity can post them through the handler registered on HandlerApp.
     */
    public static final int MSG_CHECK_WRITE_PERMISSION = 0;
    public static final int MSG_CHECK_NOTIFICATION = 1;
    public static final int MSG_POWER_STATUS = 2;
    public static final int MSG_NET_STATUS = 3;
    public static final int MSG_VERSION_UPDATE = 4;
    public static final int MSG_START_ACTIVITY = 5;
    public static final int MSG_TOKEN_STATUS = 6;
    public static final int MSG_SWITCH_WEB = 7;
    public static final int MSG_LANGUAGE_CHANGED = 8;

    /**
     * Values stored in mFunctionType. MSG_TOKEN_STATUS branches on them to decide whether a token
     * result continues the web flow or the door-control flow.
     */
    public static final int FUNCTION_WEB = 20;
    public static final int FUNCTION_DOOR_CONTROL = 21;
    public static final int FUNCTION_ADD_DEVICE = 22;

    /**
     * Values for arg1 of MSG_START_ACTIVITY. The handler's inner switch maps each one to a target
     * activity class.
     */
    public static final int ACTIVITY_LOGIN = 30;
    public static final int ACTIVITY_WEB = 31;
    public static final int ACTIVITY_WEB_FROM_USER_LOGIN_ACTIVITY = 32;
    public static final int ACTIVITY_ADD_MODULE = 33;
    public static final int ACTIVITY_DOOR_LIST = 34;
    public static final int ACTIVITY_DOOR_ALARM = 35;
    public static final int ACTIVITY_ENGINEER = 36;
    public static final int ACTIVITY_REGISTER = 37;

    /**
     * Steps of the startup check chain held in mCheckType. onResume re-sends the check for the
     * current step, and a value outside its switch, such as TYPE_NONE, starts no check.
     */
    public static final int TYPE_NONE = 10;
    public static final int TYPE_WRITE_PERMISSION = 11;
    public static final int TYPE_NOTIFY = 12;
    public static final int TYPE_POWER = 13;
    public static final int TYPE_NET = 14;

    private LogoActivityHandler mLogoActivityHandler;
    private HandlerApp mHandlerApp;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;
    /**
     * Starts at the write-permission step. The handler and dialog callbacks only ever move it
     * forward, so returning from a settings screen retries the step that has not yet passed.
     */
    private int mCheckType = TYPE_WRITE_PERMISSION;


    private GridView mFunctionGView;
    private RelativeLayout mWaitRLayout;
    private FunctionItemAdapter mFunctionItemAdapter;
    /**
     * Holder for the tile currently being bound. getView overwrites it on every call, so it only
     * means something during that call.
     */
    private FunctionItem mItem;
    /**
     * Kept so the handler can dismiss the dialog once the permission is granted, and so
     * showWriteMessageDialog builds it only once per activity instance.
     */
    private ShowMessageDialog mWriteDialog = null;
    /**
     * Door-control tile. onCreate builds it, but onResume inserts it into the grid at index 3 only
     * while door control is enabled.
     */
    private FunctionItemData mDoorControlItem;
    private ImageButton mSetupBtn;
    /**
     * Counts consecutive presses in the top-left corner for the engineer-mode gesture in
     * dispatchTouchEvent.
     */
    private int iEngCount = 0;

    /**
     * Set from arg1 of MSG_SWITCH_WEB. When true, mTempBundle holds the notification bundle that
     * is forwarded to login or to the service.
     */
    private boolean isFromNotify;
    private int mFunctionType;
    private Bundle mTempBundle;
    /**
     * Cached in onResume from HandlerApp and written back through setEnableDoorControl. It decides
     * whether the door tile is in the grid.
     */
    private boolean isDoorControlEnable = false;

    /**
     * Posts a bare what-code to the service handler held by HandlerApp. When that handler is null,
     * the request is dropped with no retry.
     */
    private void sendMessageToService(int iMessage) {
        Handler tmpHandler = mHandlerApp.getBDCServiceHandler();
        if (tmpHandler != null) {
            Message bdcMessage = new Message();
            bdcMessage.what = iMessage;
            tmpHandler.sendMessage(bdcMessage);
        }
    }

    /**
     * Same as the one-argument form but also carries iArg in arg1, as in sendMessageToService(9,
     * 2) for the network step.
     */
    private void sendMessageToService(int iMessage, int iArg) {
        Handler tmpHandler = mHandlerApp.getBDCServiceHandler();
        if (tmpHandler != null) {
            Message bdcMessage = new Message();
            bdcMessage.what = iMessage;
            bdcMessage.arg1 = iArg;
            tmpHandler.sendMessage(bdcMessage);
        }
    }

    /**
     * Queues the request on the service handler after iDelay milliseconds. As with the other
     * senders, nothing is queued when no service handler is registered.
     */
    private void delaySendMessageToService(int iMessage, int iDelay) {

        Handler tmpHandler = mHandlerApp.getBDCServiceHandler();
        if (tmpHandler != null) {
            Message bdcMessage = new Message();
            bdcMessage.what = iMessage;
            tmpHandler.sendMessageDelayed(bdcMessage, iDelay);
        }
    }

    /**
     * Attaches the bundle as the message data. The web flow uses it for request 44, whose bundle
     * carries TASK_ID and INSTANCE_ID.
     */
    private void sendMessageToService(int iMessage, Bundle bundle) {
        Handler tmpHandler = mHandlerApp.getBDCServiceHandler();
        if (tmpHandler != null) {
            Message bdcMessage = new Message();
            bdcMessage.what = iMessage;
            bdcMessage.setData(bundle);
            tmpHandler.sendMessage(bdcMessage);
        }
    }

    /**
     * Notifies the door list screen through its handler on HandlerApp. Nothing is sent while that
     * screen has no handler registered.
     */
    private void sendMessageToDoorListActivity(int iMessage, int iArg) {
        Handler tmpHandler = mHandlerApp.getDoorListActivityHandler();
        if (tmpHandler != null) {
            Message sendMessage = new Message();
            sendMessage.what = iMessage;
            sendMessage.arg1 = iArg;
            tmpHandler.sendMessage(sendMessage);
        }
    }

    /**
     * Same null-guarded pattern, aimed at the web screen's handler.
     */
    private void sendMessageToWebActivity(int iMessage) {
        Handler tmpHandler = mHandlerApp.getWebActivityHandler();
        if (tmpHandler != null) {
            Message sendMessage = new Message();
            sendMessage.what = iMessage;
            tmpHandler.sendMessage(sendMessage);
        }
    }

    /**
     * Maps a grid position to an action, so positions must match the order in which onCreate
     * builds the list: 0 device setup, 1 registration, 2 user login (web flow), 3 door control.
     * Position 3 exists only while onResume has inserted that tile.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
            Message tmpMessage;
            // The tapped tile is marked pressed and redrawn first, so its pressed artwork shows
            // before the queued navigation message is handled.
            mFunctionItemAdapter.isPress.put(index, true);
            mFunctionItemAdapter.notifyDataSetChanged();
            switch (index) {
                case 0:
                    tmpMessage = new Message();
                    tmpMessage.what = MSG_START_ACTIVITY;
                    tmpMessage.arg1 = ACTIVITY_ADD_MODULE;
                    mLogoActivityHandler.sendMessage(tmpMessage);
                    break;
                case 1:
                    tmpMessage = new Message();
                    tmpMessage.what = MSG_START_ACTIVITY;
                    tmpMessage.arg1 = ACTIVITY_REGISTER;
                    mLogoActivityHandler.sendMessage(tmpMessage);
                    break;
                case 2:
                    tmpMessage = new Message();
                    tmpMessage.what = MSG_SWITCH_WEB;
                    // arg1 0 tells MSG_SWITCH_WEB that the user, not a notification, started the
                    // web flow, so no bundle is kept.
                    tmpMessage.arg1 = 0;
                    mLogoActivityHandler.sendMessage(tmpMessage);
                    break;
                case 3:
                    mFunctionType = FUNCTION_DOOR_CONTROL;
                    // Door control goes straight ahead only when no door-alarm entry is recorded.
                    // Otherwise showHintControlMessageDialog asks the user to confirm first.
                    if (mHandlerApp.getEnterType() == DoorAlarmActivity.TYPE_NOT_ENTER) {
                        if (mHandlerApp.getLoginStatus()) {
                            // The wait overlay stays visible until a later MSG_START_ACTIVITY or
                            // MSG_TOKEN_STATUS branch hides it.
                            mWaitRLayout.setVisibility(View.VISIBLE);
                            sendMessageToService(45);
                        } else {
                            tmpMessage = new Message();
                            tmpMessage.what = MSG_START_ACTIVITY;
                            tmpMessage.arg1 = ACTIVITY_LOGIN;
                            mLogoActivityHandler.sendMessage(tmpMessage);
                        }
                    } else {
                        showHintControlMessageDialog();

                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set when onCreate finishes this instance at once. onDestroy then leaves the handler on
     * HandlerApp and this handler's queue alone.
     */
    private boolean isReCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mConnectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();


        // Collects only the permissions not yet granted. Storage read and write are requested
        // together whenever write is missing. Whether the grant succeeded is checked later by
        // MSG_CHECK_WRITE_PERMISSION, once onResume runs.
        List<String> power_permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            power_permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            power_permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            power_permissions.add(Manifest.permission.CAMERA);
        }


        if (ContextCompat.checkSelfPermission(this,
               Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
           power_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
       }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            power_permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // requestPermissions is asynchronous, so the rest of onCreate keeps running while the
        // system prompt is pending.
        if(power_permissions.size()!=0) {
            String[] permissions_temp = power_permissions.toArray(new String[]{});
            ActivityCompat.requestPermissions(this, permissions_temp, 0);
        }

        // The application object holds the shared state and the handler registry for all screens.
        // The cast throws ClassCastException unless HandlerApp is the application class.
        mHandlerApp = (HandlerApp) getApplicationContext();
        mLogoActivityHandler = new LogoActivityHandler(this);

        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes
        // before inflating any views. Because finish() is called inside onCreate, Android calls
        // onDestroy without running onResume, so the view fields are never needed.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            isReCreate = true;
            finish();
            return;
        }

        setContentView(R.layout.activity_logo);


        mWaitRLayout = findViewById(R.id.WaitRLayout);
        mFunctionGView = findViewById(R.id.FunctionGView);
        mSetupBtn = findViewById(R.id.SetupBtn);
        mSetupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LogoActivity.this, SettingActivity.class));
            }
        });


        // A fresh Configuration is filled in and applied to the resources, so the tile labels and
        // drawables loaded below use that locale.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        // With a language chosen in the app, index 0 to 5 selects the locale, in the same order
        // the else branch and getView use.
        if (mHandlerApp.getbLanguageChange()) {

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
        } else {
            // Without an in-app choice, the system locale is mapped back to the same index so
            // later screens see a consistent value. Unlisted languages fall into the default
            // branch as 0. For Chinese the language tag decides: "zh-TW" contains no "cn" and
            // gives 1, while "zh-CN" or "zh-Hans-CN" gives 2.
            Locale locale = getResources().getConfiguration().locale;
            String lang = locale.getLanguage();

            switch (lang) {
                case "en":
                default:
                    mHandlerApp.setmLanguage(0);
                    break;
                case "zh":
                    String localeTag = locale.toLanguageTag();
                    if (!localeTag.toLowerCase().contains("cn")) {
                        mHandlerApp.setmLanguage(1);

                    } else {
                        mHandlerApp.setmLanguage(2);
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
            // setToDefaults resets every field of the fresh Configuration before
            // updateConfiguration applies it below.
            configuration.setToDefaults();
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // The three tiles that are always present, in the order the click listener's index switch
        // expects.
        ArrayList<FunctionItemData> functionItemList = new ArrayList<>();
        functionItemList.clear();

        FunctionItemData tmpItemData = new FunctionItemData();

        tmpItemData.setDwNormalImage(getResources().getDrawable(R.mipmap.device_setup_normal));
        tmpItemData.setDwPressImage(getResources().getDrawable(R.mipmap.device_setup_press));
        tmpItemData.setSzText(getResources().getString(R.string.btn_new_device));
        functionItemList.add(tmpItemData);

        tmpItemData = new FunctionItemData();
        tmpItemData.setDwNormalImage(getResources().getDrawable(R.mipmap.device_register_normal));
        tmpItemData.setDwPressImage(getResources().getDrawable(R.mipmap.device_register_press));
        tmpItemData.setSzText(getResources().getString(R.string.device_registration));
        functionItemList.add(tmpItemData);

        tmpItemData = new FunctionItemData();
        tmpItemData.setDwNormalImage(getResources().getDrawable(R.mipmap.bdc_normal));
        tmpItemData.setDwPressImage(getResources().getDrawable(R.mipmap.bdc_press));
        tmpItemData.setSzText(getResources().getString(R.string.btn_user_login));
        functionItemList.add(tmpItemData);

        // Built but not added to the list here. onResume inserts it at index 3 when door control
        // is enabled.
        mDoorControlItem = new FunctionItemData();
        mDoorControlItem.setDwNormalImage(getDrawable(R.mipmap.door_control_normal));
        mDoorControlItem.setDwPressImage(getResources().getDrawable(R.mipmap.door_control_press));
        mDoorControlItem.setSzText(getString(R.string.door_control));

        // The adapter keeps this same list as FList, so onResume edits the grid by changing FList
        // directly and calling notifyDataSetChanged.
        mFunctionItemAdapter = new FunctionItemAdapter(LogoActivity.this, functionItemList);
        mFunctionGView.setAdapter(mFunctionItemAdapter);
        mFunctionGView.setOnItemClickListener(mItemClickListener);

        // The extra is consumed here, so a notification bundle sends MSG_SWITCH_WEB once.
        Bundle bundle = getIntent().getBundleExtra("NOTIFY_BUNDLE");
        // arg1 1 tells MSG_SWITCH_WEB that a notification started the web flow, and the bundle
        // travels along as message data.
        if (bundle != null) {
            Message tmpMessage = new Message();
            tmpMessage.what = MSG_SWITCH_WEB;
            tmpMessage.arg1 = 1;
            tmpMessage.setData(bundle);

            mLogoActivityHandler.sendMessage(tmpMessage);
            getIntent().removeExtra("NOTIFY_BUNDLE");
        }
    }

    /**
     * Sees every touch before the views do. Each ACTION_DOWN inside the 100 by 100 pixel top-left
     * square adds one to iEngCount, and any press outside it resets the count. Example: four taps
     * at (20, 30) then one at (150, 10) reset the count to 0, while a fifth tap at (50, 50)
     * reaches 5, sends ACTIVITY_ENGINEER and restarts the count. The event is always passed on, so
     * taps still reach the grid.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (x > 100 || y > 100) {
                iEngCount = 0;
            } else {
                ++iEngCount;
            }
            if (iEngCount == 5) {
                iEngCount = 0;
                Message tmpMessage = new Message();
                tmpMessage.what = MSG_START_ACTIVITY;
                tmpMessage.arg1 = ACTIVITY_ENGINEER;
                mLogoActivityHandler.sendMessage(tmpMessage);

            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only an instance that did not finish itself in onCreate unregisters the shared handler and
     * removes the messages still pending on it.
     */
    @Override
    protected void onDestroy() {
        if (!isReCreate) {
            mHandlerApp.setLogoActivityHandler(null);
            mLogoActivityHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs on every return to this screen. It expires an old login, resets app flags, registers
     * this handler on HandlerApp, restarts the service when needed, syncs the door tile, then
     * resumes the check chain at mCheckType.
     */
    @Override
    protected void onResume() {
        // 24H need to login again
        if (System.currentTimeMillis() - mHandlerApp.getLoginTime() > 86400000L) {
            mHandlerApp.setStartTime(0);
            mHandlerApp.getmUserdevicelist().clear();
            mWaitRLayout.setVisibility(View.INVISIBLE);
        }


        mHandlerApp.setDooralarmUserlogin(false);
        mHandlerApp.setisWiFimoduleConnect(false);


        mHandlerApp.setLogoActivityHandler(mLogoActivityHandler);

        // The service is started again when HandlerApp flags it as destroyed or holds no service
        // handler, because every sendMessageToService call is silently dropped without that
        // handler.
        if (mHandlerApp.getServiceDestroy() || mHandlerApp.getBDCServiceHandler() == null) {
            mHandlerApp.startService();
        }

        // Read on every resume, so a change made in another screen shows up as soon as the user
        // returns here.
        isDoorControlEnable = mHandlerApp.getDoorEnableStatus();
        mHandlerApp.setEnableDoorControl(isDoorControlEnable);


        // The size checks make repeated resumes harmless: with 3 entries and door control enabled
        // the tile is added at index 3, and with 4 entries and door control disabled index 3 is
        // removed.
        if (isDoorControlEnable) {
            if (mFunctionItemAdapter.FList.size() == 3)
                mFunctionItemAdapter.FList.add(3, mDoorControlItem);
        } else {
            if (mFunctionItemAdapter.FList.size() == 4)
                mFunctionItemAdapter.FList.remove(3);
        }
        // Clears any pressed state a click left behind, so every tile shows its normal artwork
        // after returning from the screen that click opened.
        for (int i = 0; i < 4; i++)
            mFunctionItemAdapter.isPress.put(i, false);
        mFunctionItemAdapter.notifyDataSetChanged();



        // The self-start hint appears only on a resume that finds the install flag false, and the
        // flag is set before the dialog is shown.
        if (!mHandlerApp.getInstall()) {
            mHandlerApp.setInstall(true);

            showHintMessageDialog();
        }

        Message tmpMessage;

        // Resumes the chain at the stored step. Each branch sends exactly what the previous step
        // sends on success. For example, after leaving notification settings with mCheckType at
        // TYPE_NOTIFY, the notification check simply runs again.
        switch (mCheckType) {
            case TYPE_WRITE_PERMISSION:
                tmpMessage = new Message();
                tmpMessage.what = MSG_CHECK_WRITE_PERMISSION;
                mLogoActivityHandler.sendMessage(tmpMessage);
                break;
            case TYPE_NOTIFY:
                tmpMessage = new Message();
                tmpMessage.what = MSG_CHECK_NOTIFICATION;

                mLogoActivityHandler.sendMessage(tmpMessage);
                break;
            case TYPE_POWER:
                sendMessageToService(19);

                break;
            case TYPE_NET:
                sendMessageToService(9, 2);
                break;

            default:
                break;
        }
        super.onResume();
    }


    /**
     * Adapter over the function tiles. The outer activity reads and changes FList and isPress
     * directly. isPress is keyed by position with keys 0 to 3, matching the most tiles the grid
     * holds.
     */
    public class FunctionItemAdapter extends BaseAdapter {
        private Context FunctionContext;
        private List<FunctionItemData> FList;
        private HashMap<Integer, Boolean> isPress;


        FunctionItemAdapter(Context context, List<FunctionItemData> list) {
            FunctionContext = context;
            FList = list;
            isPress = new HashMap<>();
            for (int i = 0; i < 4; i++)
                isPress.put(i, false);

        }

        @Override
        public int getCount() {
            return FList.size();
        }

        @Override
        public Object getItem(int index) {
            return FList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Reuses the holder from a recycled view when there is one, measures the display on each
         * bind to place the guideline, then picks normal or pressed artwork from isPress.
         */
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {

            if (view == null) {
                mItem = new FunctionItem();
                view = LayoutInflater.from(FunctionContext).inflate(R.layout.item_function_list, null);
                mItem.iconImage = view.findViewById(R.id.FunctionItemIcon);
                mItem.textView = view.findViewById(R.id.FunctionItemText);
                mItem.backgroundImage = view.findViewById(R.id.BgimageView);
                mItem.guideline = view.findViewById(R.id.guideline10);
                view.setTag(mItem);
            } else {
                mItem = (FunctionItem) view.getTag();
            }

            //根據不同文字 調整背景大小
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 1: 繁體中文, 2: 簡體中文
            if (mHandlerApp.getmLanguage() == 1 || mHandlerApp.getmLanguage() == 2) {
                // Chinese labels get a wider start offset. On a 1080-pixel-wide display this is
                // 1080 / 4 + 30 = 300 px, against 1080 / 5 = 216 px for other languages.
                mItem.guideline.setGuidelineBegin(dm.widthPixels / 4 + 30);
            } else {

                mItem.guideline.setGuidelineBegin((dm.widthPixels / 5));

            }


            FunctionItemData tmpitem = FList.get(index);

            if (tmpitem != null) {
                // The pressed branch swaps only the background and icon, and leaves the label and
                // its colour as the last bind set them.
                if (isPress.get(index)) {
                    mItem.backgroundImage.setBackground(getResources().getDrawable(R.mipmap.logo_bg_press_btn));
                    mItem.iconImage.setBackground(tmpitem.getDwPressImage());
                } else {

                    mItem.backgroundImage.setBackground(getResources().getDrawable(R.mipmap.logo_bg_btn));

                    mItem.iconImage.setBackground(tmpitem.getDwNormalImage());
                    mItem.textView.setText(tmpitem.getSzText());
                    mItem.textView.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }


            return view;
        }


    }

    /**
     * Plain holder for one tile's normal and pressed icons and its label, filled once in onCreate.
     */
    public class FunctionItemData {
        private Drawable dwNormalImage, dwPressImage, dwBgPressImage;
        private String szText;

        Drawable getDwNormalImage() {
            return dwNormalImage;
        }

        Drawable getDwPressImage() {
            return dwPressImage;
        }

        String getSzText() {
            return szText;
        }

        void setDwNormalImage(Drawable dwNormalImage) {
            this.dwNormalImage = dwNormalImage;
        }

        void setDwPressImage(Drawable dwPressImage) {
            this.dwPressImage = dwPressImage;
        }

        void setSzText(String szText) {
            this.szText = szText;
        }
    }

    /**
     * View holder stored in each tile view's tag, so getView can skip findViewById on recycled
     * views.
     */
    private class FunctionItem {
        ImageView iconImage;
        ImageView backgroundImage;
        TextView textView;
        Guideline guideline;
    }

    // Create a WeakReference to handle LogoActivity message
    private class LogoActivityHandler extends Handler {
        /**
         * handleMessage checks this reference before any case runs. When it is cleared, only the
         * base handleMessage is called.
         */
        private WeakReference<LogoActivity> mOuter;

        LogoActivityHandler(LogoActivity activity) {
            mOuter = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogoActivity outer = mOuter.get();
            if (outer != null) {
                Message tmpMessage;

                // The cases form four groups: the startup check chain (write permission, then
                // notification, power and network), the version update prompt, navigation through
                // MSG_START_ACTIVITY, and the login and token flow of MSG_SWITCH_WEB and
                // MSG_TOKEN_STATUS.
                switch (msg.what) {
                    // Check write external storage permission
                    case MSG_CHECK_WRITE_PERMISSION:
                        if (ContextCompat.checkSelfPermission(outer, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            showWriteMessageDialog();
                        } else {
                            // The dialog may still be showing from an earlier denial. It is
                            // dismissed here, but the field keeps its reference.
                            if (mWriteDialog != null) {
                                mWriteDialog.dismiss();
                            }

                            // Request 33 is sent only while getReadFromFile() is false.
                            if (!mHandlerApp.getReadFromFile()) {
                                sendMessageToService(33);
                            }

                            // mCheckType advances before the next check is posted, so a resume
                            // during the notification check starts there rather than at the
                            // permission check.
                            mCheckType = TYPE_NOTIFY;
                            tmpMessage = new Message();
                            tmpMessage.what = MSG_CHECK_NOTIFICATION;
                            sendMessage(tmpMessage);
                        }
                        break;
                    // Check notification service
                    case MSG_CHECK_NOTIFICATION:
                        // On success the power step begins with request 19. This handler acts on
                        // its outcome only when a MSG_POWER_STATUS message arrives.
                        boolean isNotifyEnable = NotificationManagerCompat.from(getApplicationContext()).
                                areNotificationsEnabled();
                        if (!isNotifyEnable) {
                            showNotifyMessageDialog();
                        } else {
                            mCheckType = TYPE_POWER;
                            sendMessageToService(19);
                        }
                        break;
                    // Check power manager
                    case MSG_POWER_STATUS:
                        // arg1 0 shows the power dialog and leaves mCheckType at TYPE_POWER, so
                        // the next resume asks again. Any other value moves on to the network step
                        // with request 9, argument 2.
                        if (msg.arg1 == 0) {
                            showPowerMessageDialog();
                        } else {
                            mCheckType = TYPE_NET;
                            sendMessageToService(9, 2);

                        }
                        break;
                    // Only arg1 1 continues, with request 35. mCheckType stays TYPE_NET, so every
                    // later resume sends the network request again.
                    case MSG_NET_STATUS:
                        if (msg.arg1 == 1) {

                            sendMessageToService(35);
                        }
                        break;

                    // A stored update time of 0 is replaced by now, so the first version message
                    // never forces an update. After that, more than 24 hours since the stored time
                    // forces one. Stored 25 h ago gives 90000000 ms, which exceeds 86400000, so
                    // the forced dialog shows; stored 2 h ago gives the skippable one. The time is
                    // written here only when it was 0.
                    case MSG_VERSION_UPDATE:
                        long longCurrentTime = System.currentTimeMillis();
                        long longUpdateTime = mHandlerApp.getUpdateTime();
                        if (longUpdateTime == 0) {
                            mHandlerApp.setUpdateTime(longCurrentTime);
                            longUpdateTime = longCurrentTime;
                        }
                        // 24H upgrade once
                        if (longCurrentTime - longUpdateTime > 86400000L) {
                            showUpdateMessageDialog(true);
                        } else {
                            showUpdateMessageDialog(false);
                        }
                        break;
                    // Start another activity
                    case MSG_START_ACTIVITY:
                        // Every navigation hides the wait overlay first. NEW_TASK with
                        // REORDER_TO_FRONT brings an existing instance of the target forward
                        // instead of stacking another.
                        outer.mWaitRLayout.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        switch (msg.arg1) {
                            // 進入<設備註冊>
                            case ACTIVITY_REGISTER:
                                intent.setClass(outer, RegisterDeviceActivity.class);
                                break;
                            // 進入<設備配置>
                            case ACTIVITY_ADD_MODULE:
                                intent.setClass(outer, StartConnectActivity.class);
                                intent.putExtra("CHECK_LIST", true);
                                break;
                            // 進入門列表
                            case ACTIVITY_DOOR_LIST:
                                intent.setClass(outer, DoorListActivity.class);
                                break;
                            //進入 關門警
                            case ACTIVITY_DOOR_ALARM:
                                intent.setClass(outer, DoorAlarmActivity.class);
                                break;
                            //進入工程模式
                            case ACTIVITY_ENGINEER:
                                intent.setClass(outer, EngineerModeActivity.class);
                                break;
                            // 進入<登入>
                            case ACTIVITY_LOGIN:
                                // Login receives mFunctionType so it can continue the same flow
                                // afterwards. The notification bundle goes into the intent only
                                // for flows a notification started, but it is stored on HandlerApp
                                // every time.
                                intent.setClass(outer, UserLogoLoginIDActivity.class);
                                intent.putExtra("FUNCTION_TYPE", mFunctionType);

                                if (isFromNotify) {
                                    intent.putExtra("NOTIFY_BUNDLE", mTempBundle);
                                }
                                mHandlerApp.setbundle(mTempBundle);
                                break;
                            case ACTIVITY_WEB:
                                intent.setClass(outer, WebActivity.class);

                                break;
                        }
                        startActivity(intent);
                        break;
                    // Handle token status
                    case MSG_TOKEN_STATUS:
                        // arg1 selects the outcome, and -1, 0, 1, 2 and 3 are handled below. For
                        // -1, the web flow shows the ping-based server dialog, while door control
                        // depends on connectivity, the door-alarm entry state and how old the
                        // login is.
                        if (msg.arg1 == -1) {
                            switch (mFunctionType) {
                                case FUNCTION_WEB:
                                    outer.mWaitRLayout.setVisibility(View.GONE);
                                    outer.showServerMessageDialog();
                                    break;
                                case FUNCTION_DOOR_CONTROL:
                                    // Connectivity is read fresh here rather than taken from
                                    // mNetworkInfo.
                                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                                    if (networkInfo != null) {
                                        // With no door-alarm entry recorded, the user goes to the
                                        // alarm screen first. The break inside this if leaves the
                                        // FUNCTION_DOOR_CONTROL case.
                                        if (mHandlerApp.getEnterType() == DoorAlarmActivity.TYPE_NOT_ENTER) {
                                            tmpMessage = new Message();
                                            tmpMessage.what = MSG_START_ACTIVITY;
                                            tmpMessage.arg1 = ACTIVITY_DOOR_ALARM;
                                            sendMessage(tmpMessage);
                                            break;
                                        }

                                        // 24H need to login again
                                        if (System.currentTimeMillis() - mHandlerApp.getLoginTime() > 86400000L) {
                                            // An expired login clears the start time and every
                                            // cached control and device list. Request 42 is then
                                            // sent with the duplicate status set to false, and the
                                            // overlay is left visible.
                                            mHandlerApp.setStartTime(0);
                                            mHandlerApp.getControlIDList().clear();
                                            mHandlerApp.clearControlDeviceInfoList();
                                            mHandlerApp.getmUserdevicelist().clear();
                                            outer.mWaitRLayout.setVisibility(View.INVISIBLE);
                                            if (networkInfo != null) {

                                                mHandlerApp.setDuplicateStatus(false);
                                                sendMessageToService(42);
                                                outer.mWaitRLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            outer.mWaitRLayout.setVisibility(View.GONE);
                                            tmpMessage = new Message();
                                            tmpMessage.what = MSG_START_ACTIVITY;
                                            tmpMessage.arg1 = ACTIVITY_DOOR_LIST;
                                            Log.e("MSG_TOKEN_STATU: -1", "ACTIVITY_DOOR_LIST");
                                            // The door list screen, if it has a handler
                                            // registered, is told to show its module list before
                                            // the navigation message is handled.
                                            sendMessageToDoorListActivity(DoorListActivity.MSG_SHOW_MODULE_LIST,0);
                                            sendMessage(tmpMessage);
                                        }
                                    } else {
                                        // 24H need to login again
                                        if (System.currentTimeMillis() - mHandlerApp.getLoginTime() > 86400000L) {
                                            // Offline with an expired login shows the
                                            // permission-refresh dialog. Otherwise it shows the
                                            // server dialog, which runs its own ping probe.
                                            outer.mWaitRLayout.setVisibility(View.INVISIBLE);

                                            outer.showServerMessageDialogUserPermission();
                                        } else {
                                            outer.mWaitRLayout.setVisibility(View.INVISIBLE);

                                            outer.showServerMessageDialog();
                                        }
                                    }
                                    break;
                            }
                        } else if (msg.arg1 == 0) {
                            // arg1 0 resets the up timer and the door-alarm stop flag, marks the
                            // door alarm as entered, sends requests 39 and 52 with argument 0, and
                            // then opens login.
                            mHandlerApp.setUpTimer(0L);
                            mHandlerApp.setisDoorAlarmstop(false);
                            mHandlerApp.setEnterType(DoorAlarmActivity.TYPE_ENTER);
                            sendMessageToService(39, 0);

                            sendMessageToService(52, 0);
                            tmpMessage = new Message();
                            tmpMessage.what = MSG_START_ACTIVITY;
                            tmpMessage.arg1 = ACTIVITY_LOGIN;
                            sendMessage(tmpMessage);
                        } else if (msg.arg1 == 1) {
                            // arg1 1 in the web flow sends request 44 with the notification
                            // bundle. When the user started the flow, it sends a new bundle whose
                            // TASK_ID and INSTANCE_ID are both "-1".
                            switch (mFunctionType) {
                                case FUNCTION_WEB:
                                    Bundle data = new Bundle();
                                    if (isFromNotify)
                                        data = mTempBundle;
                                    else {
                                        data.putString("TASK_ID", "-1");
                                        data.putString("INSTANCE_ID", "-1");
                                    }
                                    sendMessageToService(44, data);
                                    break;
                                case FUNCTION_DOOR_CONTROL:
                                    // With no entry or a timed-out one, the alarm screen opens
                                    // first. Otherwise request 42 goes out with the duplicate
                                    // status true, and the door list opens behind the overlay.
                                    if (mHandlerApp.getEnterType() == DoorAlarmActivity.TYPE_NOT_ENTER ||
                                            mHandlerApp.getEnterType() == DoorAlarmActivity.TYPE_TIMEOUT) {
                                        tmpMessage = new Message();
                                        tmpMessage.what = MSG_START_ACTIVITY;
                                        tmpMessage.arg1 = ACTIVITY_DOOR_ALARM;
                                        sendMessage(tmpMessage);
                                        break;
                                    }
                                    tmpMessage = new Message();
                                    tmpMessage.what = MSG_START_ACTIVITY;
                                    tmpMessage.arg1 = ACTIVITY_DOOR_LIST;
                                    Log.e("MSG_TOKEN_STATU: 1", "ACTIVITY_DOOR_LIST");
                                    outer.mWaitRLayout.setVisibility(View.VISIBLE);
                                    outer.mHandlerApp.setDuplicateStatus(true);
                                    sendMessageToService(42);
                                    sendMessageToDoorListActivity(DoorListActivity.MSG_SHOW_MODULE_LIST,0);
                                    sendMessage(tmpMessage);
                                    break;
                            }
                        } else if (msg.arg1 == 2) {
                            // arg1 2 clears the login status and shows the not-exist dialog, whose
                            // button leads back to login.
                            outer.mWaitRLayout.setVisibility(View.GONE);
                            outer.mHandlerApp.setLoginStatus(false);
                            outer.showUserNotExistMessageDialog();
                        } else if (msg.arg1 == 3) {
                            // arg1 3 refreshes the stored connectivity fields. It then opens login
                            // for a user who is not logged in, or shows the permission-refresh
                            // dialog for one who is.
                            outer.mWaitRLayout.setVisibility(View.INVISIBLE);
                            // Check connectivity
                            mConnectivityManager = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

                            if (!mHandlerApp.getLoginStatus()) {
                                tmpMessage = new Message();
                                tmpMessage.what = MSG_START_ACTIVITY;
                                tmpMessage.arg1 = ACTIVITY_LOGIN;
                                sendMessage(tmpMessage);
                            } else {
                                outer.mWaitRLayout.setVisibility(View.GONE);

                                outer.showServerMessageDialogUserPermission();
                            }
                        }
                        break;
                    case MSG_SWITCH_WEB:
                        // arg1 1 marks a start from a notification and keeps its data bundle. Any
                        // other value clears isFromNotify.
                        if (msg.arg1 == 1)
                            outer.isFromNotify = true;
                        else
                            outer.isFromNotify = false;
                        if (outer.isFromNotify) {
                            outer.mTempBundle = msg.getData();
                        }

                        mFunctionType = FUNCTION_WEB;

                        // mFunctionType is set before this point, so a later MSG_TOKEN_STATUS
                        // takes the web branch. A logged-in user gets the overlay and request 45;
                        // anyone else goes to login first.
                        if (mHandlerApp.getLoginStatus()) {
                            outer.mWaitRLayout.setVisibility(View.VISIBLE);
                            sendMessageToService(45);
                        } else {
                            tmpMessage = new Message();
                            tmpMessage.what = MSG_START_ACTIVITY;
                            tmpMessage.arg1 = ACTIVITY_LOGIN;
                            sendMessage(tmpMessage);
                        }
                        break;
                    case MSG_LANGUAGE_CHANGED:
                        // recreate() runs onCreate again, which reapplies the language setting
                        // held by HandlerApp to the resources and tile labels.
                        recreate();//重新改變語系
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Single-button reminder shown from onResume on the first install. No button listener is
     * attached.
     */
    private void showHintMessageDialog() {
        ShowMessageDialog tmpDialog;
        tmpDialog = new ShowMessageDialog(this, getResources().getString(R.string.dialog_title_remind),
                getResources().getString(R.string.dialog_msg_self_start),
                getResources().getString(R.string.dialog_close));
        tmpDialog.show();
    }

    /**
     * Confirmation shown when a door-alarm entry is already recorded. Result 0 does what the
     * logged-in door tile path does: it shows the overlay and sends request 45. The click has
     * already set mFunctionType to FUNCTION_DOOR_CONTROL.
     */
    private void showHintControlMessageDialog() {
        ShowMessageDialog dialog;
        dialog = new ShowMessageDialog(this, getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_control_hint),
                getResources().getString(R.string.dialog_accept));
        dialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iResultMsg) {
                if (iResultMsg == 0) {
                    mConnectivityManager = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    mWaitRLayout.setVisibility(View.VISIBLE);
                    sendMessageToService(45);
                }
            }
        });
        dialog.show();
    }


    /**
     * Two-button dialog. Result 1 opens the app's notification settings and leaves mCheckType at
     * TYPE_NOTIFY, so onResume checks again. Result -1 skips ahead to the power step.
     */
    private void showNotifyMessageDialog() {
        ShowMessageDialog tmpDialog;

        tmpDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.dialog_title_remind),
                getResources().getString(R.string.dialog_msg_notify),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));
        tmpDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int iResultMsg) {
                if (iResultMsg == 1) {

                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                    // API 26 and up take the package from Settings.EXTRA_APP_PACKAGE. API 21 to 25
                    // use the "app_package" and "app_uid" extras instead. Older versions get
                    // neither.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                    }
                    startActivity(intent);
                } else if (iResultMsg == -1) {
                    mCheckType = TYPE_POWER;
                    sendMessageToService(19);
                }
            }
        });
        tmpDialog.show();
    }

    /**
     * Result 0 opens the system request to ignore battery optimizations for this package.
     * mCheckType stays TYPE_POWER, so onResume sends request 19 again when the user comes back.
     */
    private void showPowerMessageDialog() {
        ShowMessageDialog tmpDialog;

        tmpDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.dialog_title_remind),
                getResources().getString(R.string.dialog_msg_power),
                getResources().getString(R.string.dialog_close));
        tmpDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int iResultMsg) {
                if (iResultMsg == 0) {
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
        tmpDialog.show();
    }


    /**
     * Built once and kept in mWriteDialog, so a repeated permission check while it exists builds
     * and shows nothing new. Result -1 skips the notification and power steps and jumps to the
     * network step. Result 1 requests both storage permissions again.
     */
    private void showWriteMessageDialog() {
        if (mWriteDialog == null) {
            mWriteDialog = new ShowMessageDialog(this,
                    getResources().getString(R.string.dialog_title_write),
                    getResources().getString(R.string.dialog_msg_write),
                    getResources().getString(R.string.dialog_no),
                    getResources().getString(R.string.dialog_ok));
            mWriteDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                public void OnBtnClick(int iResultMsg) {
                    if (iResultMsg == -1) {
                        if (!mHandlerApp.getReadFromFile()) {
                            sendMessageToService(33);
                        }
                        mCheckType = TYPE_NET;
                        sendMessageToService(9, 2);
                    } else if (iResultMsg == 1) {
                        List<String> power_permissions = new ArrayList<>();
                        power_permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        power_permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        String[] permissions = power_permissions.toArray(new String[]{});
                        ActivityCompat.requestPermissions(LogoActivity.this, permissions, 0);
                    }
                }
            });
            mWriteDialog.show();
        }
    }

    /**
     * Runs up to two blocking pings one after the other on a thread of its own; the dialog appears
     * on the main thread only after both processes exit.
     */
    private void showServerMessageDialog() {
        new Thread(() -> {
            boolean bPingResult[] = new boolean[2];
            final ArrayList<String> ipList = new ArrayList<>();
            ipList.add(0, "www.microsoft.com");//美國軟體服務微軟
            ipList.add(1, "www.amazon.com");//亞馬遜
            Process p = null;
            for (int i = 0; i < ipList.size(); i++) {
                try {
                    // Each host is pinged once. Error output is merged into standard output, so
                    // error text is part of the output that gets checked.
                    p = new ProcessBuilder().command("/system/bin/ping", "-c 1", ipList.get(i)).redirectErrorStream(true).start();
                    StringBuilder ping_result = new StringBuilder();
                    InputStream input = p.getInputStream();
                    OutputStream out = p.getOutputStream();
                    InputStreamReader reader = new InputStreamReader(input, "utf-8");

                    int ch;
                    // Reading to the end of the stream blocks until ping exits, so the second ping
                    // starts only after the first has finished.
                    while ((ch = input.read()) != -1) {
                        ping_result.append((char) ch);
                    }

                    out.close();
                    input.close();
                    reader.close();

                    // A ping counts as passing when its output contains either expected substring.
                    // An exception, such as ping failing to start, counts as a failure.
                    if (ping_result.toString().contains("deploy.static.akamaitechnologies.com")
                            || ping_result.toString().contains("r.cloudfront.net")) {

                        if (mHandlerApp.getDebug()) {
                            Log.d("LogoActivity", "Ping " + ping_result + ipList.get(i) + " Server ok");
                        }
                        bPingResult[i] = true;

                    } else {
                        bPingResult[i] = false;
                        Log.e("LogoActivity", "Ping " + ping_result + ipList.get(i) + " Server fail ");
                    }


                } catch (Exception e) {
                    if (mHandlerApp.getDebug()) {
                        Log.e("LogoActivity", "Ping " + ipList.get(i) + " Server fail exception");
                    }
                    bPingResult[i] = false;
                    e.printStackTrace();
                } finally {
                    // The process is destroyed each round and p is reset to null, so a round that
                    // fails to start does not destroy the previous round's process a second time.
                    if (p != null) {
                        p.destroy();
                        p = null;
                    }
                }
            }
            // The dialog must be built on the main thread, so the two results are handed back
            // through runOnUiThread.
            runOnUiThread(() -> {
                if (isDestroyed()) return;   // closed while the pings ran
                ShowMessageDialog tmpDialog = null;
                // Only when both pings fail is the server error text shown. Any success selects
                // the maintenance text, so results {false, true} give the maintenance dialog.
                if (!bPingResult[0] && !bPingResult[1]) {
                    tmpDialog = new ShowMessageDialog(LogoActivity.this,
                            getResources().getString(R.string.DEI_BDC),
                            getResources().getString(R.string.dialog_msg_server),
                            getResources().getString(R.string.dialog_accept));
                    Log.e("LogoActivity", "Ping Server Network error");
                } else {
                    tmpDialog = new ShowMessageDialog(LogoActivity.this,
                            getResources().getString(R.string.DEI_BDC),
                            getResources().getString(R.string.dialog_msg_server_under_maintenace),
                            getResources().getString(R.string.dialog_accept));
                }
                tmpDialog.show();
            });
        }).start();
    }

    /**
     * Single-button dialog asking the user to refresh permissions. No listener is attached.
     */
    private void showServerMessageDialogUserPermission() {
        ShowMessageDialog tmpDialog = null;
        tmpDialog = new ShowMessageDialog(LogoActivity.this,
                getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.dialog_msg_userperimission_refresh),
                getResources().getString(R.string.dialog_accept));
        tmpDialog.show();
    }

    // Display different dialog depending on whether force update
    private ShowMessageDialog mUpdateDialog = null;

    /**
     * The mUpdateDialog guard keeps a single update dialog at a time. A later call, even with a
     * different isForceUpdate, is ignored until a button clears the field.
     */
    private void showUpdateMessageDialog(boolean isForceUpdate) {
        if (mUpdateDialog == null) {
            ShowMessageDialog tmpDialog;
            // Force update
            if (isForceUpdate) {
                tmpDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.dialog_title_remind),
                        getResources().getString(R.string.dialog_msg_force_update),
                        getResources().getString(R.string.dialog_accept));
                mUpdateDialog = tmpDialog;
                mUpdateDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    public void OnBtnClick(int iResultMsg) {
                        // Forced mode has one button. Result 0 opens the download page in a new
                        // task, clears the guard and schedules another version check with request
                        // 35.
                        if (iResultMsg == 0) {
                            Uri url = Uri.parse("https://app-updates.example/download");
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mUpdateDialog = null;
                            // check the version again after 10 minutes
                            delaySendMessageToService(35, 600000);
                        }
                    }
                });

            } else {
                tmpDialog = new ShowMessageDialog(this,
                        getResources().getString(R.string.dialog_title_remind),
                        getResources().getString(R.string.dialog_msg_update),
                        getResources().getString(R.string.dialog_skip),
                        getResources().getString(R.string.dialog_accept));
                mUpdateDialog = tmpDialog;
                mUpdateDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    public void OnBtnClick(int iResultMsg) {
                        // Result 1 opens the download page and then falls through to case -1, so
                        // both accepting and skipping clear mUpdateDialog. Any other result keeps
                        // it set.
                        switch (iResultMsg) {
                            case 1: {
                                Uri url = Uri.parse("https://app-updates.example/download");
                                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                            case -1: {
                                mUpdateDialog = null;
                                break;
                            }
                            default:

                        }
                    }
                });
            }
            mUpdateDialog.show();
        }
    }

    // When user is not exist in server
    private void showUserNotExistMessageDialog() {
        ShowMessageDialog tmpDialog;

        tmpDialog = new ShowMessageDialog(this,
                getResources().getString(R.string.dialog_title_login_id),
                getResources().getString(R.string.dialog_msg_not_exist),
                getResources().getString(R.string.dialog_close));
        tmpDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            public void OnBtnClick(int iResultMsg) {
                // Result 0 reopens login through the handler, which passes along the mFunctionType
                // left by the flow that ended here.
                if (iResultMsg == 0) {
                    Message tmpMessage = new Message();
                    tmpMessage.what = MSG_START_ACTIVITY;
                    tmpMessage.arg1 = ACTIVITY_LOGIN;
                    mLogoActivityHandler.sendMessage(tmpMessage);
                }
            }
        });
        tmpDialog.show();
    }
}
