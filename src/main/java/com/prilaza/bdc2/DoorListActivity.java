/*
 * Shows the door controllers that a background service finds and lets the user send an open
 * command to one of them over TCP. On each resume or pull-to-refresh, the activity clears the
 * shared row list and asks the service for a scan through the application object's service
 * handler. It also registers its own handler, so results come back as messages, and
 * MSG_SHOW_MODULE_LIST then rebuilds the rows from the application object's per-index controller
 * data. Tapping a row checks the user's device list, asks for confirmation, and starts
 * sendDoorControl on a worker thread, which posts the controller's reply code back as
 * MSG_SHOW_DIALOG. The handler turns that code into a dialog, a retry or a switch to
 * DoorAlarmActivity, and hides the wait overlay that was shown at the send.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DoorListActivity extends Activity {
    /**
     * Message codes read by DoorListActivityHandler; MSG_START_ALARM has no case there and falls
     * to default.
     */
    public static final int MSG_SHOW_MODULE_LIST = 0;
    public static final int MSG_SHOW_DIALOG = 1;
    public static final int MSG_START_ALARM = 2;
    public static final int MSG_LIST_TIME_OUT = 3;
    public static final int MSG_SHOW_MODULE_TIMEOUT = 4;
    /**
     * Row kinds stored in ControlItemTreeData; getView draws the two control kinds as device rows
     * and the two node kinds as blue header rows with an expand or collapse icon.
     */
    public static final int TYPE_NODE_CONTROL = 10;
    public static final int TYPE_NODE_NOT_CONTROL = 11;
    public static final int TYPE_CONTROL = 12;
    public static final int TYPE_NOT_CONTROL = 13;

    public static final int TYPE_OPEN_FAIL=20;
    private ListView mListView;
    private  static int Dialogshow =-1;
    /**
     * View holder of the row being bound; getView reassigns it on every bind, so it only ever
     * points at the current row.
     */
    private ControlItem mItem;
    private HandlerApp mHandlerApp;
    private DoorListActivityHandler mDoorListActivityHandler;
    private ControlItemTreeAdapter mControlItemTreeAdapter;
    /**
     * Static, so the rows outlive a single activity instance and are the same object every adapter
     * wraps; each refresh path clears it before asking for a new scan.
     */
    private static List<ControlItemTreeData> mControlItemTreeList = new ArrayList<>();
    /**
     * Wait overlay shown while a door command is pending; back, home and logout act only when it
     * is GONE.
     */
    private RelativeLayout mWaitRLayout;
    private boolean isCreate=true;

    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mNetworkInfo;

    /**
     * Pull-to-refresh container; its spinner is turned on when a scan is requested and turned off
     * by MSG_SHOW_MODULE_LIST or MSG_SHOW_MODULE_TIMEOUT.
     */
    private SwipeRefreshLayout mSRLayout;
    /**
     * Returns the current time as UTC by moving a calendar in the default time zone back by its
     * zone and daylight offsets, so its local fields read as UTC; the locale argument does not
     * change the zone. For example, with a UTC+8 zone and no daylight saving, 09:30:00 local is
     * moved back 8 hours and formats as 01:30:00; before 08:00 the date also rolls back one day.
     */
    private static CharSequence GetUTCTime() {

        Calendar cal = Calendar.getInstance(Locale.TAIWAN);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        // android.text.format.DateFormat formats "kk" as hours 0-23, like "HH", so midnight is 00.
        return DateFormat.format("yyyy'-'MM'-'dd'T'kk':'mm':'ss'", cal);
    }

    /**
     * Starts LogoActivity in a new task with the old task cleared, then finishes this activity, so
     * this screen is not left underneath the logo screen.
     */
    private void backLogo(){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(DoorListActivity.this, LogoActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Created in onCreate, so it runs on the main looper and can update views from results that
     * worker threads post; the activity is held weakly and messages are dropped once it is gone.
     */
    private class DoorListActivityHandler extends Handler {
        private WeakReference<DoorListActivity> mOuter;

        DoorListActivityHandler(DoorListActivity doorListActivity) {
            mOuter = new WeakReference<>(doorListActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorListActivity mDoorListActivity = mOuter.get();
            if (mDoorListActivity != null) {
                switch (msg.what) {
                    case MSG_SHOW_MODULE_LIST:
                        mDoorListActivity.mSRLayout.setRefreshing(false);
                        mDoorListActivity.updateListView();
                        break;
                    // arg1 is a controller's wifi_states reply code, or 404/408 from a failed
                    // send; the overlay is hidden first because every outcome ends the pending
                    // command.
                    case MSG_SHOW_DIALOG:
                        mDoorListActivity.mWaitRLayout.setVisibility(View.GONE);
                        Dialogshow=msg.arg1;
                        switch (msg.arg1) {
                            case 1:
                                mDoorListActivity.showWarnMessageDialog(getResources().getString(R.string.dialog_msg_reenter_with_other_phone));
                                break;
                            case 0:
                                // Code 0 sends service codes 38 and 49 with arg1 1, clears the
                                // alarm error text and replaces this screen with
                                // DoorAlarmActivity.
                                mDoorListActivity.sendMessageToService(38,1);
                                sendMessageToService(49,1);
                                mHandlerApp.setDoorAlarmErrorText("");
                                mDoorListActivity.finish();
                                mDoorListActivity.startActivity(new Intent(DoorListActivity.this, DoorAlarmActivity.class));
                                break;
                            // Code 3 sends door state 0, which posts no dialog, keeps the overlay
                            // up and the list status false for 7000 ms, then sends state 1 again;
                            // the reply to that second send comes back here like any other.
                            case 3:
                                mHandlerApp.setDoorListStatus(false);
                                sendDoorControl(0);
                                mWaitRLayout.setVisibility(View.VISIBLE);

                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        mWaitRLayout.setVisibility(View.INVISIBLE);
                                        sendDoorControl(1);
                                        mHandlerApp.setDoorListStatus(true);
                                    }
                                }, 7000);

                                break;
                            // Code 255 offers a retry dialog; 404 and 408 come from the catch
                            // block in sendDoorControl, not from a controller, and share one
                            // single-button notice.
                            case 255:
                                mDoorListActivity.showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_1),255);
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                mDoorListActivity.showWarnMessageDialog255(getResources().getString(R.string.dialog_msg_doorcontrol_11),11);

                                break;
                            // Codes 253 and 254 show plain warnings; any other code only hides the
                            // overlay.
                            case 253:
                                mDoorListActivity.showWarnMessageDialog(getResources().getString(R.string.dialog_msg_doorcontrol_6));
                                break;
                            case 254:
                                mDoorListActivity.showWarnMessageDialog(getResources().getString(R.string.dialog_msg_doorcontrol_5));
                                break;

                            default:
                                break;
                        }
                        break;
                    case MSG_LIST_TIME_OUT:
                        // The tree list is static, so clearing it here affects every instance and
                        // the adapter that wraps it; rebinding tells the list view, as onResume does.
                        mControlItemTreeList.clear();
                        mDoorListActivity.mListView.setAdapter(mDoorListActivity.mControlItemTreeAdapter);
                        break;
                    // Stops the spinner after a scan times out and warns only if no rows have been
                    // built by then.
                    case MSG_SHOW_MODULE_TIMEOUT:
                        mDoorListActivity.mSRLayout.setRefreshing(false);
                        if (mControlItemTreeList.size() == 0) {
                            mDoorListActivity.showWarnMessageDialog(getResources().getString(R.string.dialog_msg_scan_no_control));
                        }
                        break;
                    default:
                        break;
                }
            }
            // The base Handler implementation does nothing, so this call is harmless even when the
            // activity is gone.
            super.handleMessage(msg);
        }
    }

    /**
     * Posts a bare code to the service handler held by the application object; if that handler is
     * null, the request is dropped without notice.
     */
    private void sendMessageToService(int what) {
        Handler mHandler;
        mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message mMessage = new Message();
            mMessage.what = what;
            mHandler.sendMessage(mMessage);
        }
    }

    /**
     * Same as the overload above, with index carried in arg1.
     */
    private void sendMessageToService(int what,int index) {
        Handler mHandler;
        mHandler = mHandlerApp.getBDCServiceHandler();
        if (mHandler != null) {
            Message mMessage = new Message();
            mMessage.what = what;
            mMessage.arg1= index;
            mHandler.sendMessage(mMessage);
        }
    }

    /**
     * Goes through the handler stored in the application object rather than
     * mDoorListActivityHandler, so once onDestroy clears it, results from a worker thread that is
     * still running are discarded.
     */
    private void sendMessageToDoorListActivity(int what, int resultcode) {
        Handler mHandler;
        mHandler = mHandlerApp.getDoorListActivityHandler();
        if (mHandler != null) {
            Message mMessage = new Message();
            mMessage.what = what;
            mMessage.arg1 = resultcode;

            mHandler.sendMessage(mMessage);
        }
    }

    /**
     * Sends one door-state command to the selected controller on a new thread, keeping the
     * blocking socket calls off the main thread. The IP and device GUID come from the application
     * object's current control index, which the row click sets first. Only status 1 reports back:
     * its reply code or a failure code arrives as MSG_SHOW_DIALOG, and status 0 posts nothing.
     */
    public void sendDoorControl(final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();


                try {
                    int SERVER_PORT = 4999;
                    // Both the connect and each read give up after 3000 ms; the catch block
                    // reports either timeout as 404.
                    socket.connect(new InetSocketAddress(
                                    mHandlerApp.getControlIPFromIndex(
                                            mHandlerApp.getControlIndex()),
                                    SERVER_PORT),
                            3000);
                    socket.setSoTimeout(3000);
                    // The request is {"cmd":"set_door_state","param":{...}}, with door_state sent
                    // as a string such as "1" and timestamp taken from GetUTCTime.
                    JSONObject jData = new JSONObject();
                    JSONObject jEtdData = new JSONObject();
                    jEtdData.put("device_id", mHandlerApp.getControlGUIDFromIndex(mHandlerApp.getControlIndex()));
                    jEtdData.put("mobile_id", mHandlerApp.getDeviceID());
                    jEtdData.put("user_id", mHandlerApp.getCommandID());
                    jEtdData.put("door_state", String.valueOf(status));
                    jEtdData.put("timestamp", GetUTCTime().toString());
                    mHandlerApp.setResultTime(System.currentTimeMillis());
                    Log.d("Send ","UTC:" +GetUTCTime().toString()+"Start mills: ");
                    jData.put("cmd","set_door_state");
                    jData.put("param",jEtdData);
                    Log.d("DoorList jData",jData.toString());

                    // Socket.isConnected stays true even after close, so this loop ends through an
                    // exception: after a reply is handled the socket is closed and the next read
                    // fails. If the controller ends the stream without replying, read returns -1
                    // and the request is written again.
                    while (socket.isConnected()) {
                        OutputStream out = socket.getOutputStream();
                        out.write(jData.toString().getBytes("utf-8"));
                        out.flush();

                        byte[] buf = new byte[1024];
                        int len;
                        InputStream input = socket.getInputStream();
                        // Reads in chunks of up to 1024 bytes; each chunk is handled on its own,
                        // so the JSON reply has to arrive whole in one read.
                        while ((len = input.read(buf, 0, buf.length)) > 0) {
                            if (len > 0) {
                                String result = new String(buf, 0, len);

                                Log.e("DoorList", String.valueOf(len) + result);

                                if (result.contains("{")) {
                                    // Keeps the text from the first "{" to the last "}", dropping
                                    // bytes around the JSON; a chunk with "{" but no "}" makes the
                                    // substring or the parse throw, and that is reported as 404
                                    // because the socket is still open.
                                    result=result.substring(result.indexOf("{"), result.lastIndexOf("}") +1);


                                    JSONObject jDatafromIP = new JSONObject(result);
                                    // getString throws if device_id is missing, so a reply without
                                    // it counts as a failure; the value itself is not used.
                                    jDatafromIP.getString("device_id");
                                    String wifiStatus = jDatafromIP.getString("wifi_states");

                                    // When status is 1, wifi_states must be a decimal integer; a
                                    // non-numeric value throws into the catch block.
                                    if (status==1)
                                        sendMessageToDoorListActivity(MSG_SHOW_DIALOG,Integer.parseInt(wifiStatus));

                                    // Closing here makes the next read throw; the catch block then
                                    // posts nothing, because its last branch requires an open
                                    // socket.
                                    out.close();
                                    socket.close();

                                }


                            }
                        }


                    }
                } catch (Exception e) {

                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String exceptionAsString = sw.toString();
                    Log.e("DoorLIST", "TimeOut " + exceptionAsString);
                    // Failures are classified by matching text in the stack trace: a broken pipe
                    // or refused connection maps to 408 and a read or connect timeout to 404. Any
                    // other failure before a reply closed the socket (a bad reply, a reset, an
                    // unknown host) is 404 too. All lead to the same "doorcontrol_11" dialog.
                    if ((exceptionAsString.contains("java.net.SocketException: sendto failed: EPIPE")
                            ||(exceptionAsString.contains("java.net.SocketException: Broken pipe")))
                            &&(status==1)){
                        sendMessageToDoorListActivity(MSG_SHOW_DIALOG,HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    } else if ((exceptionAsString.contains("java.net.ConnectException"))&&(status==1)){
                        sendMessageToDoorListActivity(MSG_SHOW_DIALOG,HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    } else if ((exceptionAsString.contains("java.net.SocketTimeoutException"))&&(status==1)){
                        sendMessageToDoorListActivity(MSG_SHOW_DIALOG,HttpURLConnection.HTTP_NOT_FOUND);
                    } else if ((status==1) && !socket.isClosed()){
                        sendMessageToDoorListActivity(MSG_SHOW_DIALOG,HttpURLConnection.HTTP_NOT_FOUND);
                    }
                } finally {
                    try {
                        // Closing an already closed socket has no effect, so this also covers the
                        // path where the reply was handled.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        }).start();
    }

    /**
     * Asks the user to confirm logout; button 1 sends service code 23, empties the shared rows and
     * returns to the logo screen.
     */
    private void showCheckLogoutMessageDialog() {

        ShowMessageDialog mShowMessageDialog;

        mShowMessageDialog =
                new ShowMessageDialog(
                        DoorListActivity.this,
                        getResources().getString(R.string.DEI_BDC),
                        getResources().getString(R.string.dialog_msg_logout),
                        getResources().getString(R.string.dialog_no),
                        getResources().getString(R.string.dialog_ok));
        mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iWhich) {
                switch (iWhich) {

                    case 1:
                        sendMessageToService(23);
                        mControlItemTreeList.clear();
                        backLogo();

                        break;
                    default:
                        break;
                }

            }
        });
        mShowMessageDialog.show();
    }

    /**
     * Builds a dialog by kind. Kind 255 gives a two-button dialog whose button 1 resends the open
     * command and shows the wait overlay again; kind 11 gives a one-button notice whose listener
     * does nothing; any other kind returns without showing anything.
     */
    private void showWarnMessageDialog255(String strMessage,final int ShowType) {

        ShowMessageDialog mShowMessageDialog;
        switch (ShowType){
            case 255:
                mShowMessageDialog = new ShowMessageDialog(
                        DoorListActivity.this,
                        getResources().getString(R.string.DEI_BDC),
                        strMessage,
                        getResources().getString(R.string.dialog_no),
                        getResources().getString(R.string.dialog_retry)
                );
                mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int iWhich) {
                        switch (iWhich) {

                            case 1:

                                sendDoorControl(1);
                                mWaitRLayout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }

                    }
                });
                break;
            case 11:
                mShowMessageDialog = new ShowMessageDialog(
                        DoorListActivity.this,
                        getResources().getString(R.string.DEI_BDC),
                        strMessage,
                        getResources().getString(R.string.dialog_accept)
                );
                mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
                    @Override
                    public void OnBtnClick(int iW) {

                    }
                });
                break;
            default:
                return;
        }


        mShowMessageDialog.show();
    }


    /**
     * One-button warning with no listener, used for reply codes, the permission check and an empty
     * scan.
     */
    private void showWarnMessageDialog(String strMessage) {

        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(
                DoorListActivity.this,
                getResources().getString(R.string.DEI_BDC),
                strMessage,
                getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.show();
    }


    /**
     * View holder for one list row, stored as the row view's tag so recycled views skip
     * findViewById.
     */
    private class ControlItem {
        ConstraintLayout layout;
        ImageView topDivider, bottomDivider, itemImage;
        TextView moduleText, nameText,itemNameText,indexText;
    }

    /**
     * One list row: iShowType holds one of the TYPE_ constants, iControlIndex indexes the
     * application object's controller lists, and isExpanded and isChildren only change the node
     * icon and indentation in getView.
     */
    public class ControlItemTreeData {
        private String szAPName, szName;
        private int iShowType,iControlIndex;
        private boolean isExpanded,isChildren;

        void setAPName(String APName) {
            szAPName = APName;
        }

        void setChildren(boolean Children) {
            isChildren = Children;
        }

        void setControlIndex(int ControlIndex) {
            iControlIndex = ControlIndex;
        }

        void setExpanded(boolean Expanded) {
            isExpanded = Expanded;
        }

        void setName(String Name) {
            szName = Name;
        }

        void setShowType(int ShowType) {
            iShowType = ShowType;
        }

        String getAPName() {
            return szAPName;
        }

        boolean isChildren() {
            return isChildren;
        }

        int getControlIndex() {
            return iControlIndex;
        }

        boolean isExpanded() {
            return isExpanded;
        }

        String getName() {
            return szName;
        }

        int getShowType() {
            return iShowType;
        }
    }

    /**
     * Adapter over the list it is given, which is the shared static list, so clearing or refilling
     * mControlItemTreeList changes what it shows at the next setAdapter or redraw.
     */
    public class ControlItemTreeAdapter extends BaseAdapter {

        private List<ControlItemTreeData> CList;
        private Context ControlContext;
        /**
         * Left padding in pixels for child rows.
         */
        private int indentionBase;

        ControlItemTreeAdapter(Context context, List<ControlItemTreeData> list) {
            CList = list;
            ControlContext = context;
            indentionBase = 50;
        }

        @Override
        public int getCount() {
            return CList.size();
        }

        @Override
        public Object getItem(int position) {
            return CList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position; updateListView builds rows so that position also equals the
            // control index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ControlItemTreeData item = CList.get(position);
            // Inflates and caches the child views only for new rows; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                mItem = new ControlItem();
                convertView = LayoutInflater.from(ControlContext).inflate(R.layout.item_control_list, null);
                mItem.moduleText = convertView.findViewById(R.id.ModuleItemText);
                mItem.nameText = convertView.findViewById(R.id.NameItemText);
                mItem.layout = convertView.findViewById(R.id.CLayout);
                mItem.topDivider = convertView.findViewById(R.id.TopDividerImage);
                mItem.bottomDivider = convertView.findViewById(R.id.BottomDividerImage);
                mItem.itemImage = convertView.findViewById(R.id.ItemImage);
                mItem.itemNameText = convertView.findViewById(R.id.Item_Name_Text);
                mItem.indexText=convertView.findViewById(R.id.Door_control_indexItem);
                convertView.setTag(mItem);
            } else {
                mItem = (ControlItem) convertView.getTag();
            }

            switch (item.getShowType()) {
                case TYPE_CONTROL:
                case TYPE_NOT_CONTROL:
                    // Rows are recycled, so the top divider is set on every bind: shown only at
                    // position 0.
                    mItem.topDivider.setVisibility(position != 0 ? View.GONE : View.VISIBLE);
                    mItem.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
                    mItem.bottomDivider.setVisibility(View.VISIBLE);
                    mItem.itemNameText.setVisibility(View.GONE);
                    mItem.itemImage.setVisibility(View.GONE);
                    mItem.moduleText.setVisibility(View.VISIBLE);
                    mItem.nameText.setVisibility(View.VISIBLE);
                    mItem.moduleText.setText(item.getAPName());
                    mItem.nameText.setText(item.getName());
                    // The index label is one-based, so control index 0 shows as "1".
                    mItem.indexText.setText(String.valueOf(item.getControlIndex()+1));
                    // Child rows are indented by indentionBase on the left, while the other
                    // paddings keep their current values.
                    if (item.isChildren()) {
                        mItem.moduleText.setPadding(indentionBase, mItem.moduleText.getPaddingTop(),
                                mItem.moduleText.getPaddingRight(), mItem.moduleText.getPaddingBottom());
                        mItem.nameText.setPadding(indentionBase, mItem.nameText.getPaddingTop(),
                                mItem.nameText.getPaddingRight(), mItem.nameText.getPaddingBottom());
                    }
                    break;
                // Node rows are blue headers with fixed text and an icon that shows whether the
                // node is expanded.
                case TYPE_NODE_CONTROL:
                    mItem.layout.setBackgroundColor(getResources().getColor(R.color.colorSkyBlue));
                    mItem.topDivider.setVisibility(View.GONE);
                    mItem.bottomDivider.setVisibility(View.GONE);
                    mItem.moduleText.setVisibility(View.GONE);
                    mItem.nameText.setVisibility(View.GONE);
                    mItem.itemNameText.setVisibility(View.VISIBLE);
                    mItem.itemImage.setVisibility(View.VISIBLE);
                    mItem.itemNameText.setText(getResources().getString(R.string.scan_control));
                    if (item.isExpanded()) {
                        mItem.itemImage.setBackgroundResource(R.mipmap.node_expand);
                    } else {
                        mItem.itemImage.setBackgroundResource(R.mipmap.node_narrow);
                    }
                    break;
                case TYPE_NODE_NOT_CONTROL:
                    mItem.layout.setBackgroundColor(getResources().getColor(R.color.colorSkyBlue));
                    mItem.topDivider.setVisibility(View.GONE);
                    mItem.bottomDivider.setVisibility(View.GONE);
                    mItem.moduleText.setVisibility(View.GONE);
                    mItem.nameText.setVisibility(View.GONE);
                    mItem.itemNameText.setVisibility(View.VISIBLE);
                    mItem.itemImage.setVisibility(View.VISIBLE);
                    mItem.itemNameText.setText(getResources().getString(R.string.user_no_permission));
                    if (item.isExpanded()) {
                        mItem.itemImage.setBackgroundResource(R.mipmap.node_expand);
                    } else {
                        mItem.itemImage.setBackgroundResource(R.mipmap.node_narrow);
                    }
                    break;
            }
            return convertView;
        }
    }

    /**
     * Back leaves for the logo screen only while no door command is pending; otherwise it is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        if (mWaitRLayout.getVisibility() == View.GONE) {
            backLogo();
        }
    }

    /**
     * Sets up the views and creates the handler; the handler is only registered with the
     * application object in onResume, so no results are delivered to it before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_door_control_list);
        mHandlerApp = (HandlerApp) getApplicationContext();
        mDoorListActivityHandler = new DoorListActivityHandler(DoorListActivity.this);
        mWaitRLayout = findViewById(R.id.WaitRLayout);
        mSRLayout = findViewById(R.id.SRLayout);
        mSRLayout.setColorSchemeResources(R.color.colorBlack,
                R.color.colorRed,
                R.color.colorSkyBlue,
                R.color.colorAccent,
                R.color.colorPrimaryDark);
        // With an active network, a pull clears the controller IDs and rows, rebinds the list so
        // it shows empty, and requests a scan with service code 36; the spinner stays on until a
        // list or timeout message arrives. With no network, the spinner stops at once and an error
        // dialog is shown.
        mSRLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mConnectivityManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();


                mSRLayout.setRefreshing(true);
                if (mNetworkInfo != null) {
                    mHandlerApp.getControlIDList().clear();
                    mControlItemTreeList.clear();
                    // Before the first updateListView the adapter field is still null, and
                    // setAdapter(null) just leaves the list empty.
                    mListView.setAdapter(mControlItemTreeAdapter);
                    sendMessageToService(36);
                } else {
                    mSRLayout.setRefreshing(false);
                    String strMessage = getResources().getString(R.string.dialog_msg_doorcontrol_10);
                    showWarnMessageDialogNetWorkError(strMessage);
                }
            }
        });
        mListView = findViewById(R.id.ControlLView);
        mListView.setOnItemClickListener(mItemClickListener);

    }
    /**
     * One-button network error notice; its listener does nothing.
     */
    private void showWarnMessageDialogNetWorkError(String strMessage) {
        ShowMessageDialog mShowMessageDialog = new ShowMessageDialog(
                DoorListActivity.this,
                getResources().getString(R.string.DEI_BDC),
                strMessage,
                getResources().getString(R.string.dialog_accept));
        mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iWhich) {

            }
        });
        mShowMessageDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        MenuItem item = menu.findItem(R.id.action_logout);
        // Keeps the logout action on the action bar instead of in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        // Unregisters first, so sendMessageToDoorListActivity finds no handler, then drops queued
        // messages such as a pending list update.
        mHandlerApp.setDoorListActivityHandler(null);
        mDoorListActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow acts like back and is ignored while a command is pending.
            case android.R.id.home:
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    backLogo();
                }
                return true;
            // Logout is offered only when no door command is pending and no scan is running.
            case R.id.action_logout:
                if (mWaitRLayout.getVisibility() == View.GONE
                        && !mSRLayout.isRefreshing()) {
                    showCheckLogoutMessageDialog();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every return to this screen starts a fresh scan: it marks the list active, empties the
     * controller IDs and rows, sends service code 36 and shows the spinner. The handler is then
     * registered so that results can be posted here, and the service is started again if the
     * application object reports it destroyed.
     */
    @Override
    protected void onResume() {
        mHandlerApp.setDoorListStatus(true);
        mHandlerApp.getControlIDList().clear();
        mControlItemTreeList.clear();
        mListView.setAdapter(mControlItemTreeAdapter);
        sendMessageToService(36);
        mSRLayout.setRefreshing(true);
        mHandlerApp.setDoorListActivityHandler(mDoorListActivityHandler);
        if (mHandlerApp.getServiceDestroy()){
            mHandlerApp.startService();
        }
        super.onResume();
    }

    /**
     * Rebuilds the rows from the application object's controller data, one TYPE_CONTROL row per
     * device, so row position equals control index; for example, three devices give rows 0 to 2
     * labeled 1 to 3. The new adapter is stored in the field that the click listener reads.
     */
    private void updateListView() {
        mWaitRLayout.setVisibility(View.GONE);
        mControlItemTreeList.clear();

        for (int i=0;i<mHandlerApp.getControlDeviceSize();i++) {
            ControlItemTreeData item = new ControlItemTreeData();
            item.setShowType(TYPE_CONTROL);
            item.setExpanded(true);
            item.setChildren(false);
            item.setAPName(mHandlerApp.getControlAPNameFromIndex(i));
            item.setName(mHandlerApp.getControlNameFromIndex(i));
            item.setControlIndex(i);
            mControlItemTreeList.add(item);
        }
        mControlItemTreeAdapter = new ControlItemTreeAdapter(this, mControlItemTreeList);
        mListView.setAdapter(mControlItemTreeAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    /**
     * Selects the tapped control by its position, then searches the user's device list for that
     * control's GUID. No match, or an empty list, shows the no-permission warning; a match asks
     * for confirmation before opening.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ControlItemTreeData item = mControlItemTreeAdapter.CList.get(position);
            // Using the position as the control index holds because updateListView adds rows in
            // index order.
            mHandlerApp.setControlIndex(position);
            mHandlerApp.getControlGUIDFromIndex(item.getControlIndex());

                mHandlerApp.setUserDevicePermission(false);
                for (int i=0;i<mHandlerApp.getmUserdevicelist().size();i++) {

                    String checkId = mHandlerApp.getmUserdevicelist().get(i);
                    String clickId=mHandlerApp.getControlGUIDFromIndex(mHandlerApp.getControlIndex());
                    if (checkId.equals(clickId)){
                        mHandlerApp.setUserDevicePermission(true);
                        break;
                    }else
                        mHandlerApp.setUserDevicePermission(false);
                }


                if (!mHandlerApp.getUserDevicePermission()) {
                    String strMessage = getResources().getString(R.string.user_no_permission );
                    showWarnMessageDialog(strMessage);
                } else {
                    showCheckDoorControl();
                }

        }
    };

    /**
     * Confirms opening the selected door; button 1 sets the entry type, sends state 1 and shows
     * the wait overlay until the handler receives the result.
     */
    private void showCheckDoorControl() {
        ShowMessageDialog mShowMessageDialog;

        mShowMessageDialog = new ShowMessageDialog(
                DoorListActivity.this,
                getResources().getString(R.string.DEI_BDC),
                getResources().getString(R.string.door_control_in),
                getResources().getString(R.string.dialog_no),
                getResources().getString(R.string.dialog_ok));
        mShowMessageDialog.setOnButtonClickListener(new ShowMessageDialog.OnButtonClickListener() {
            @Override
            public void OnBtnClick(int iWhich) {
                switch (iWhich) {
                    case 1:
                        mHandlerApp.setEnterType(DoorAlarmActivity.TYPE_ENTER);
                        sendDoorControl(1);
                        mWaitRLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        });
        mShowMessageDialog.show();
    }
}
