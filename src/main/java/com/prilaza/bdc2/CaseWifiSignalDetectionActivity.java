/*
 * Shows the phone's current Wi-Fi SSID and signal, and lists devices that answer a UDP poll, with
 * an index, the SSID and name each device reports, and its RSSI with a strength label. A poll
 * round can be started by the timer every minute while the screen is resumed, by the refresh
 * button, by a swipe, or by a Wi-Fi network state change. Each round clears the device lists held
 * by the application object, broadcasts a poll_device_info JSON datagram on port 4999 and listens
 * for two seconds. Each report_device_info reply whose device_id is new in the round is added to
 * those shared lists, and the table is redrawn on the UI thread. While the wait overlay is visible
 * it acts as a busy flag, so the refresh, home and up actions do nothing.
 */
package com.prilaza.bdc2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilaza.object.ControlDeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CaseWifiSignalDetectionActivity extends Activity {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private Button mRefreshBtn, mHomePageBtn;
	private RelativeLayout mWaitRLayout;
	/**
	 * Application object that holds the device ID list and device info list; both are cleared at
	 * the start of each round and filled by the receive thread.
	 */
	private HandlerApp mHandlerApp;
	private WifiManager wifiManager;
	/**
	 * Period between timer-driven rounds: 60 * 1000 = 60000 ms, one round per minute while
	 * resumed.
	 */
	private final int refreshDelay = 60 * 1000; // ms
	private TextView wifiInfoTView;
    /**
     * Replaced on every resume, because a cancelled Timer cannot schedule again.
     */
    private Timer timer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		final ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_case_wifi_signal_detection);

		mHandlerApp = (HandlerApp) getApplicationContext();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWaitRLayout = findViewById(R.id.WaitRLayout);
		mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeRefreshLayout.setRefreshing(true);
				broadcastThread();
			}
		});
		mHomePageBtn = findViewById(R.id.HomePageBtn);
		mRefreshBtn = findViewById(R.id.RefreshBtn);
		// Stays disabled until the first round ends, either through scanSuccess or through the
		// receive error path.
		mRefreshBtn.setEnabled(false);

		mRefreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A visible overlay means a round is running, so the press is ignored until the
				// overlay is hidden again.
				if (mWaitRLayout.getVisibility() == View.GONE) {
					broadcastThread();
					mWaitRLayout.setVisibility(View.VISIBLE);
					enabledRefreshBtn(false);
				}
			}
		});


		mHomePageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWaitRLayout.getVisibility() == View.GONE) {
					Intent intent = new Intent();
					// NEW_TASK with CLEAR_TASK drops every activity in the current task, so
					// LogoActivity becomes the only screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.setClass(CaseWifiSignalDetectionActivity.this, LogoActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		wifiInfoTView = findViewById(R.id.wifiInfoTView);
		setWifiInfoTView();

        timer = new Timer();

		/*
         * wifi状態監視
         */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Paired with unregisterReceiver in onDestroy; registering here without unregistering
		// there would leak the receiver.
		registerReceiver(wifiStateReceiver, intentFilter);
		/*
         * 進捗画面表示
         */
		mWaitRLayout.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wifiStateReceiver);
	}

	//home键功能
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mWaitRLayout.getVisibility() == View.GONE) {
					finish();
				}
				// The up event is consumed even while busy, so the parent handler never sees it.
				return true;
			default:
                return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No timer rounds run while the screen is paused; onResume starts a new schedule.
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Timer made in onCreate is cancelled too, so its thread ends.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// An initial delay of 0 starts a round at once on every resume, then one every
		// refreshDelay ms.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				broadcastThread();
			}
		}, 0, refreshDelay);
	}


	/**
	 * Runs on the main thread, so it can redraw the table directly before it starts the next
	 * round.
	 */
	BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(CaseWifiSignalDetectionActivity.class.getName(), "action " + action);

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Every network state change redraws the table from the current list, before the
                // new poll round clears it, and then starts that round.
                scanSuccess(mHandlerApp.getControlDeviceInfoList());
                broadcastThread();
            }
        }
    };

    /**
     * Disabling also greys the text, so the button shows when a round is running.
     */
    private void enabledRefreshBtn(Boolean flg) {
    	Resources resources = getResources();
        if (flg) {
            mRefreshBtn.setEnabled(true);
            mRefreshBtn.setTextColor(resources.getColor(R.color.colorWhite));
        } else {
        	mRefreshBtn.setEnabled(false);
            mRefreshBtn.setTextColor(resources.getColor(R.color.colorGray));
        }
    }

    /**
     * Refreshes the connection text, hides the wait overlay and re-enables the refresh button
     * without touching the device table.
     */
    private void scanFailure() {
        WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
        setWifiInfoTView();
        List<ScanResult> results = wifiManager.getScanResults();
        mWaitRLayout.setVisibility(View.GONE);
        enabledRefreshBtn(true);
    }


    /**
     * 扫描成功 处理
     *
     * @param deviceList
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    private void scanSuccess(List<ControlDeviceInfo> deviceList) {
        TextView mTextView;
        TableRow mTableRow;
        // The table's first child is kept as the header; every other child is rebuilt from
        // deviceList each time this method runs.
        TableLayout mTableLayout = findViewById(R.id.tableLayout);
        int rowCount = mTableLayout.getChildCount();

        // Removes from the end so the remaining indexes do not shift; with 4 children, indexes 3,
        // 2 and 1 are removed and index 0 stays.
        for (int i = rowCount; i > 1; i--) {
            mTableLayout.removeView(mTableLayout.getChildAt(i - 1));
        }

        TableRow.LayoutParams weigh = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // A weight of 1 gives the AP and name column all the spare width, while the index and RSSI
        // columns wrap their content.
        weigh.weight = 1;

        TableRow.LayoutParams wrap = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        // An empty list shows one centered none_device line; it is not child 0, so the next redraw
        // removes it.
        if (deviceList.size() == 0) {
            TableRow.LayoutParams pl = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                     TableRow.LayoutParams.WRAP_CONTENT);
             mTextView = new TextView(this);
             mTextView.setText(getString(R.string.none_device));
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setLayoutParams(pl);
            mTableLayout.addView(mTextView);
         }

        for (int i = 0; i < deviceList.size(); i++) {
            ControlDeviceInfo info = deviceList.get(i);
            mTableRow = new TableRow(this);

            // Converts 10 dp to pixels for the current screen; at a density of 2.0 the padding is
            // 20 px.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            mTableRow.setPadding(pixel, pixel, pixel, pixel);
            mTableRow.setLayoutParams(mTableLayout.getLayoutParams());

            // 序号
            mTextView = new TextView(this);
            // Numbers rows from 1 in list order, which is the order the replies arrived.
            mTextView.setText(String.valueOf(i + 1));
            mTextView.setGravity(Gravity.CENTER);
            pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            mTextView.setPadding(pixel, 0, 0, 0);
            mTextView.setLayoutParams(wrap);
            mTableRow.addView(mTextView);

            // AP & Name
            mTextView = new TextView(this);
            // Shows the SSID the device reported on the first line and its name on the second.
            mTextView.setText(info.getAPName() + "\n" + info.getName());
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setLayoutParams(weigh);
            mTableRow.addView(mTextView);


            // RSSI
            mTextView = new TextView(this);
            // A missing or non-numeric value shows N/A instead of a level.
            Integer parsedRssi = parseRssi(info.getRssi());
            if (parsedRssi == null) {
                mTextView.setText("N/A");
            } else {
                String strText = "";
                int rssi = parsedRssi;
                // The first threshold met picks the label; for -55, the -20 and -40 checks fail
                // and -60 passes, so the cell reads -55 followed by the rssi_strength_3 text.
                if (rssi >= -20)
                    strText = getResources().getString(R.string.rssi_strength_1);
                else if (rssi >= -40)
                    strText = getResources().getString(R.string.rssi_strength_2);
                else if (rssi >= -60)
                    strText = getResources().getString(R.string.rssi_strength_3);
                else if (rssi >= -80)
                    strText = getResources().getString(R.string.rssi_strength_4);
                else
                    strText = getResources().getString(R.string.rssi_strength_5);
                mTextView.setText(String.format(Locale.getDefault(), "%1$d/%2$s", rssi, strText));
            }

            mTextView.setGravity(Gravity.CENTER);
            mTextView.setLayoutParams(wrap);
            mTableRow.addView(mTextView);
            mTableLayout.addView(mTableRow);
        }
        // Every redraw ends the busy state, so the first report of a round already unlocks the
        // buttons.
        mWaitRLayout.setVisibility(View.GONE);
        enabledRefreshBtn(true);
    }

    /**
     * Returns null for null, empty or non-integer text, so the caller has one case for every
     * unusable value; "-67" gives -67 and "abc" gives null.
     */
    private Integer parseRssi(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * SSID first, then the RSSI in dBm on the next line.
     */
    private final String wifiInfoFormat = "%1$s \n (RSSI: %2$d dBm)";

    private void setWifiInfoTView() {
    	WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
		// Enabling and enabled show the connection, disabled and unknown leave for the Wi-Fi
		// selection screen, and any other state leaves the text as it is.
		int wifiState = wifiManager.getWifiState();
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLING:
                // WifiManager returns the SSID in double quotes when it can be decoded as UTF-8;
                // the substring removes the first and last character, so "Office" in quotes
                // becomes Office.
                wifiInfoTView.setText(String.format(Locale.getDefault(), wifiInfoFormat, mWifiInfo.getSSID().substring(1, mWifiInfo.getSSID().length() - 1), mWifiInfo.getRssi()));
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiInfoTView.setText(String.format(Locale.getDefault(), wifiInfoFormat, mWifiInfo.getSSID().substring(1, mWifiInfo.getSSID().length() - 1), mWifiInfo.getRssi()));
                break;
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(CaseWifiSignalDetectionActivity.this, NoneSelectWiFiActivity.class);
                // The extra tells the Wi-Fi selection screen it was opened from this screen.
                intent.putExtra("isWifiSignalDetection", true);
                startActivity(intent);
                finish();
                break;
        }

	}
	
    private void broadcastThread(){
    	// Callers include the timer thread, so view changes are posted to the UI thread.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			mWaitRLayout.setVisibility(View.VISIBLE);
    			setWifiInfoTView();
    		}
    	});
    	// Cleared on the calling thread before the listener starts, so each round's table holds
    	// only devices that answer in that round.
    	mHandlerApp.getControlIDList().clear();
    	mHandlerApp.clearControlDeviceInfoList();
    	
    	Thread broadcastThread = new Thread(){
    		public void run(){
    			final String TAG = CaseWifiSignalDetectionActivity.class.getName();
    			// Listening window in ms for replies to this round's poll.
    			final int BROADCAST_TIMEOUT = 2000;	
    			DatagramSocket socket = null;
    			// Now plus the 2000 ms listening window.
    			long deadline = System.currentTimeMillis() + BROADCAST_TIMEOUT;

    	        try {
                    // Created unbound so that address reuse can be set before binding; calling
                    // setReuseAddress after bind would have no effect.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    // Rounds can overlap, because the timer, button, swipe and receiver each start
                    // one, so several sockets may need port 4999 at the same time.
                    socket.bind(new InetSocketAddress(4999));

                    JSONObject param = new JSONObject();
                    JSONObject jsonMsg = new JSONObject();
                    jsonMsg.put("cmd", "poll_device_info");
                    jsonMsg.put("param", param);
                    Log.d(CaseWifiSignalDetectionActivity.class.getName(), "test " + jsonMsg);
                    // Payload is a JSON object with cmd poll_device_info and an empty param
                    // object, encoded as UTF-8.
                    byte[] bytes = jsonMsg.toString().getBytes("UTF-8");

                    // The target address comes from the bdc.broadcast.address system property, and
                    // defaults to the limited broadcast address when it is not set.
                    DatagramPacket  bsent = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(System.getProperty("bdc.broadcast.address", "255.255.255.255")), 4999);
                    socket.send(bsent);
                    Log.d(TAG, "Socket Connect = " + socket.isConnected() + "bsent" + bytes);
    	        }catch(Exception e){
    	        	e.printStackTrace();
    	        }
    	        
    	        // Keeps receiving until the deadline passes; a timeout or any other error is
    	        // handled in the catch, and the loop then checks the deadline again.
    	        while (true) {
    	        	long now = System.currentTimeMillis();
    	        	if (now >= deadline) {
    	        		break;
    	        	}
    	        	try {
    	        		// Each receive waits only for the time left; if a reply arrives 600 ms
    	        		// into the window, the next receive waits at most 1400 ms.
    	        		socket.setSoTimeout((int) (deadline - now));
                        // A new buffer for each datagram, sized to the socket's receive buffer, is
                        // large enough for any packet the socket can hold.
                        int capacity = socket.getReceiveBufferSize();
                        byte[] buffer = new byte[capacity];
                        DatagramPacket recv = new DatagramPacket(buffer, buffer.length);
    	        		socket.receive(recv);
    	                Log.d(TAG,"IP:" + recv.getAddress().getHostAddress() + " port:" + recv.getPort());
	    	        	Log.v(TAG,"receive:" + new String(buffer));

                        JSONObject jobject = new JSONObject(new String(buffer));
                        // Only report_device_info messages with a param object are used; a message
                        // without cmd throws and goes to the catch path.
                        if (jobject.getString("cmd").equalsIgnoreCase("report_device_info") && jobject.has("param")) {
                            JSONObject j = jobject.getJSONObject("param");

                            // Keys that are absent default to an empty string, or to 0 for
                            // capability.
                            String szGUID = j.has("device_id") ? j.getString("device_id") : "";
                            String szSSID = j.has("ssid") ? j.getString("ssid") : "";
                            String szName = j.has("device_name") ? j.getString("device_name") : "";
                            int iCap = j.has("capability") ? j.getInt("capability") : 0;
                            String szTime = j.has("indoor_max_time") ? j.getString("indoor_max_time") : "";
                            String szRssi = j.has("rssi") ? j.getString("rssi") : "";

                            Log.d(TAG, "szGUID = " + szGUID + " szSSID = " + szSSID + " szName = " + szName
                                    + " iCap = " + iCap + " szTime = " + szTime + " szRssi = " + szRssi);

                            //去重
                            if (!mHandlerApp.getControlIDList().contains(szGUID)) {
							/*
                             * 保存UDP ID &对象
							 */
                                ControlDeviceInfo info = new ControlDeviceInfo();
                                info.setGUID(szGUID);
                                info.setAPName(szSSID);
                                info.setName(szName);
                                info.setInDoorMaxTime(szTime);
                                // IP and port come from the sender of the datagram, not from the
                                // JSON.
                                info.setIP(recv.getAddress().getHostAddress());
                                info.setPort(recv.getPort());
                                info.setRssi(szRssi);
                                mHandlerApp.getControlIDList().add(szGUID);
                                mHandlerApp.addControlDeviceInfo(info);
                            }

        				    /*
        				     * 通知画面刷新
        				     */
                            CaseWifiSignalDetectionActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									scanSuccess(mHandlerApp.getControlDeviceInfoList());
                                    mSwipeRefreshLayout.setRefreshing(false);
								}
							});

                            Log.d(TAG, "@list " + mHandlerApp.getControlIDList());
                            Log.d("Test", "Debug list:" + mHandlerApp.getControlIDList());
                        }
    	        	}catch(Exception e){
    	        		// The normal end of a round is a receive timeout at the deadline, which
    	        		// hides the overlay and re-enables the buttons; a reply that fails to
    	        		// parse does the same, but listening goes on until the deadline.
    	        		CaseWifiSignalDetectionActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mWaitRLayout.setVisibility(View.GONE);
				                enabledRefreshBtn(true);
                                mSwipeRefreshLayout.setRefreshing(false);
							}
						});

						Log.e(TAG, "receive error: " + e.toString());
						e.printStackTrace();

                        StringWriter buff = new StringWriter();
                        e.printStackTrace(new PrintWriter(buff));
                        String strError = buff.toString();

						Log.d(TAG, "TimeOut " +strError);
    	        	}
    	        }
    	        // Closing frees port 4999 for the next round once the window has ended.
    	        if (socket != null) {
    	        	try {
    	        		socket.close();
    	        	} catch(Exception e) {
    	        		e.printStackTrace();
    	        	}
    	        }
    		}
    	};
    	broadcastThread.start();
    }
}
