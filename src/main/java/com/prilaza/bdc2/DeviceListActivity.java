/*
 * Collects a phone number and a case code, then posts them to the server together with the devices
 * the application object reports as set up and the phone's last known location. onCreate wires the
 * inputs and checks location permission. If neither fine nor coarse location is granted it asks
 * for it; otherwise it connects the Play services client. onConnected stores latitude and
 * longitude as strings in public fields that the upload reads later. checkInput enables Next only
 * when both fields hold text, and Next starts save_unassigned_device_list on a worker thread
 * behind a wait overlay. A 200 reply opens the completion screen, while an exception runs
 * PingServerTask, which shows a dialog telling a network failure apart from a server outage.
 */
package com.prilaza.bdc2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilaza.ui.HintEditView;
import com.prilaza.ui.ShowDeviceListDialog;
import com.prilaza.ui.ShowMessageDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends 
					Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private class DeviceItem{
		
	}
	
	private static final String DEBUG_TITLE = "(DeviceListActivity)";
	
	private Button mNextBtn;	
	private Button mHomePageBtn;
	/**
	 * Application object cast in onCreate; it supplies the device name and GUID lists, the saved
	 * phone and case code, and the service state.
	 */
	private HandlerApp mHandlerApp=null;
	private DeviceItem mItem;
	
	/**
	 * Stays empty until onConnected finds a last location, and is sent as it is in case_longitude,
	 * so the server gets an empty string when no fix was known or the upload ran before the client
	 * connected.
	 */
	public String mMoblieGPSLongitude="";		//經度
	public String mMoblieGPSLatitude="";		//緯度
	
	/**
	 * Matched in onRequestPermissionsResult; results for any other code are ignored.
	 */
	private static final int REQUEST_PERMISSIONS_LOCATION_CODE = 0;
	private Location mLastLocation;
    /**
     * Null until built in onCreate or onRequestPermissionsResult; onConnected disconnects it again
     * after one location read.
     */
    private GoogleApiClient mGoogleApiClient;

	private static final String mCID="YOUR_CERT_ID";
	/**
	 * Replaces the path of HandlerApp.WEB_ADDRESS when the request URI is built, while its query
	 * and fragment are kept.
	 */
	private String mCommandPath="/api/save_unassigned_device_list";
	
	private HintEditView mPhoneHEView;
	private HintEditView mCodeHEView;
   	private TextView ShowDeviceTextView;
	private boolean isServerAvailable;

	/**
	 * Shown while the upload runs; the 200 path, the non-200 path and the exception path through
	 * PingServerTask each hide it again on the UI thread.
	 */
	private RelativeLayout mWaitRLayout;

	/**
	 * Static, so it outlives a single activity instance; it is cleared and rebuilt on every tap of
	 * the device text view.
	 */
	private static List<DeviceItemData> mDeviceItemList=new ArrayList<DeviceItemData>();
	/**
	 * One row of the device list: its 1-based position as text, its display name and its GUID.
	 */
	public static class DeviceItemData{
		private String szIndex;
		private String szText;
		private String szGUID;
		
		void setSzIndex(String szIndex){
			this.szIndex=szIndex;
		}
		void setSzText(String szText){
			this.szText =szText;
		}
		void setSzGUID(String szGUID){
			this.szGUID =szGUID;
		}			
	}
	
	/**
	 * The item click listener is empty, so the dialog only displays the two parallel lists and is
	 * closed with its button.
	 */
	private void showDeviceListDialog(ArrayList<String> deviceNameList,ArrayList<String> deviceSN)
	{
		String title=getResources().getString(R.string.dialog_title_device);
		String btnName=getResources().getString(R.string.dialog_close);
		ShowDeviceListDialog deviceListDialog=new ShowDeviceListDialog(DeviceListActivity.this,title,btnName,deviceNameList,deviceSN);
		deviceListDialog.setOnButtonClickListener(	new ShowDeviceListDialog.OnButtonClickListener()
		{
			@Override
			public void OnBtnClick(int position) {
				// Nothing happens when an item is clicked
			}
		});
		deviceListDialog.show();
	}
	
	/**
	 * NEW_TASK together with CLEAR_TASK drops the whole back stack so LogoActivity starts a fresh
	 * task; back, the home button and the up arrow all lead here.
	 */
	private void backLogo()
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setClass(DeviceListActivity.this, LogoActivity.class);
		startActivity(intent);
		finish();
	}
	
    @Override
    public void onBackPressed()
    {
    	backLogo();
    }
	
    @Override
    public void onConnected(@Nullable Bundle arg0) {
        // getLastLocation returns a cached fix and can return null when none is known, in which
        // case both coordinates are reset to empty strings.
        mLastLocation =
              LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            mMoblieGPSLatitude = 
                    String.valueOf(mLastLocation.getLatitude());//緯度
            mMoblieGPSLongitude = 
                    String.valueOf(mLastLocation.getLongitude());//經度
        } else {
            mMoblieGPSLatitude = "";//緯度
            mMoblieGPSLongitude ="";//經度
        }
        // One reading is enough, so the client is released at once; a later connect from
        // onRequestPermissionsResult would read again.
        mGoogleApiClient.disconnect();
    }

    /**
     * Suspension and failure are ignored: the coordinates just stay empty and the upload still
     * proceeds without them.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);//必須放在加载布局前,必须在setContentView之前
        
    	/*隱藏系統title的方法 (繼承Activity)*/
    	ActionBar actionBar = getActionBar();
    	actionBar.setDisplayShowTitleEnabled(false);           
    	actionBar.setDisplayShowHomeEnabled(false); 
    	actionBar.setDisplayHomeAsUpEnabled(true);	//顯示回上頁icon

    	setContentView(R.layout.activity_devicelist);           

    	// Only works when the manifest names HandlerApp as the application class; otherwise the
    	// cast throws.
    	mHandlerApp=(HandlerApp)this.getApplicationContext();
    	mWaitRLayout=findViewById(R.id.WaitRLayout);
    	
        // Permission is requested only when neither location permission is held; if either is
        // granted the client connects at once. The location arrives asynchronously in onConnected,
        // so the fields can still be empty if Next is pressed quickly.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) != 
                        PackageManager.PERMISSION_GRANTED && 
             ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) != 
                        PackageManager.PERMISSION_GRANTED) {
            //未取得權限，向使用者要求允許權限
            ActivityCompat.requestPermissions(this,
                    new String[]
                    {
                    Manifest.permission.ACCESS_FINE_LOCATION		
                    },
                    REQUEST_PERMISSIONS_LOCATION_CODE);
        } 
        else 
        {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
            mGoogleApiClient.connect();
        }
        
    	//Home圖示按鈕
    	mHomePageBtn=findViewById(R.id.HomePageBtn);
    	mHomePageBtn.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				backLogo();
			}
    	});
    	
    	ShowDeviceTextView=findViewById(R.id.ShowDeviceTextView);
    	ShowDeviceTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
                // Both lists are indexed together, so deviceSN must be at least as long as
                // deviceNameList or get(i) throws.
                final ArrayList<String> deviceNameList = mHandlerApp.getNameListBySetOK();
    			final ArrayList<String> deviceSN = mHandlerApp.getGUIDListBySetOK();
    			
    			mDeviceItemList.clear();
    			for(int i = 0; i < deviceNameList.size(); i++)
    			{
        			DeviceItemData item=new DeviceItemData();
        			item.setSzText(deviceNameList.get(i));
        			// Positions are 1-based: the first name gets index "1", the third gets "3".
        			item.setSzIndex(String.valueOf(i+1));
        			item.setSzGUID(deviceSN.get(i));
    				mDeviceItemList.add(item);
    			}

    			showDeviceListDialog(deviceNameList,deviceSN);
			}
        });

    	mNextBtn=findViewById(R.id.NextBtn);
    	// Starts disabled and gray; the checkInput call at the end of onCreate re-evaluates it
    	// after the saved phone and code are filled in.
    	mNextBtn.setEnabled(false);
    	mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));    	
    	mNextBtn.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// The worker thread reads the text fields itself, so starting it before the values
				// are stored in the application object does not change what is sent.
				save_unassigned_device_list();
				mWaitRLayout.setVisibility(View.VISIBLE);

				mHandlerApp.setCaseCode(mCodeHEView.getEditText().trim());
				mHandlerApp.setPhone(mPhoneHEView.getEditText().trim());
			}
    	});

        /******************** 手機號碼EidtView設定 ********************/
    	mPhoneHEView=findViewById(R.id.PhoneHEView);
    	mPhoneHEView.requestFocus();
    	mPhoneHEView.setInputType(InputType.TYPE_CLASS_PHONE);
    	mPhoneHEView.setHint(getResources().getString(R.string.hint_case_phone));
    	
    	// Prefilled from the application object, so values saved by an earlier Next press
    	// reappear.
    	mPhoneHEView.setEditText(mHandlerApp.getPhone());
    	
    	mPhoneHEView.setImeOptions(HintEditView.TYPE_NEXT);  
    	mPhoneHEView.setButtonType(HintEditView.TYPE_NONE);

    	// The emptiness flag is not used; checkInput re-reads both fields itself.
    	mPhoneHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener()
    	{
			@Override
			public void OnTextEmpty(boolean bIsEmpty)
			{
				checkInput();
			}
    	});  	
        /******************** 設定案場代碼 **************************/    
    	mCodeHEView=findViewById(R.id.CodeHEView);
    	mCodeHEView.setHint(getResources().getString(R.string.hint_case_code));
    	
    	mCodeHEView.setEditText(mHandlerApp.getCaseCode());
    	
    	// The case code is capped at 8 characters.
    	mCodeHEView.setMaxLength(8);
    	mCodeHEView.setImeOptions(HintEditView.TYPE_DONE);
    	mCodeHEView.setButtonType(HintEditView.TYPE_NONE);
    	
    	mCodeHEView.setOnTextEmptyListener(new HintEditView.OnTextEmptyListener()
    	{
			@Override
			public void OnTextEmpty(boolean bIsEmpty)
			{
				checkInput();
			}
    	});

    	checkInput();
    }
    
	/**
	 * Called from both empty-state listeners and once at the end of onCreate, so the button state
	 * always reflects the current text of both fields.
	 */
	private void checkInput()
	{
		/*************** 手機號碼與案場代碼 ***************/
		if(mPhoneHEView.getEditText().isEmpty()==false && 
		   mCodeHEView.getEditText().isEmpty()==false 
		  )
		{
			mNextBtn.setEnabled(true);
			mNextBtn.setTextColor(getResources().getColor(R.color.colorWhite));
		}
		else
		{
			mNextBtn.setEnabled(false);
			mNextBtn.setTextColor(getResources().getColor(R.color.colorGray));
		}
	}
	
	 @Override
	 protected void onDestroy() 
	 {
	 	super.onDestroy();
	 }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
	@Override
	protected void onResume() 
	{
		// Restarts the application's service if it has ended or never started, before the base
		// onResume runs.
		if (mHandlerApp.getServiceDestroy())//取出服務是否結束了，還是都沒有啟動
		{
			mHandlerApp.startService();
		}
		super.onResume();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		switch (id) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and is handled like back.
		case android.R.id.home:
			backLogo();
			return true;
		}
		return super.onOptionsItemSelected(item);

	} 
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] 
            permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_LOCATION_CODE:
                // An empty grantResults array means the request was cancelled; in that case, or on
                // denial, nothing connects and the coordinates stay empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //取得權限，連線後在onConnected取得位置
                    if (mGoogleApiClient == null) {
                        // Built only if onCreate skipped it; the location read then happens in
                        // onConnected.
                        mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    }
                    mGoogleApiClient.connect();
                }
                return;
        }
    }
    
	public void save_unassigned_device_list()
	{
		// Network I/O runs on a new thread because HttpURLConnection must not run on the main
		// thread; UI changes are posted back with runOnUiThread.
		new Thread(new Runnable()
		{
			@Override
	          public void run()
			  { 
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(HandlerApp.WEB_ADDRESS);
					// Rebuilding through URI keeps the scheme, user info, host, port, query and
					// fragment of WEB_ADDRESS but swaps in mCommandPath as the path.
					URI uri = new URI(url.getProtocol(), 
					url.getUserInfo(), url.getHost(), url.getPort(), 
					mCommandPath, url.getQuery(), url.getRef());
					connection = (HttpURLConnection) uri.toURL().openConnection();
					
					connection.setRequestMethod("POST");
		            // Connect and read each time out after 12 seconds; a timeout throws into the
		            // catch below and triggers the ping check.
		            connection.setConnectTimeout(12000);
		            connection.setReadTimeout(12000);
		            connection.setDoInput(true);
		            connection.setDoOutput(true);
		            connection.setUseCaches(false);
		            connection.setRequestProperty("Content-Type","application/json");
		            connection.connect();
		            
		            JSONArray arr = new JSONArray();
		            
		            ArrayList<String> deviceNameList = mHandlerApp.getNameListBySetOK();
                    ArrayList<String> GUIDList = mHandlerApp.getGUIDListBySetOK();
                    
                    // Pairs each GUID with the name at the same index; the name list must be at
                    // least as long as the GUID list.
                    for(int i = 0; i < GUIDList.size(); i++)
                    { 
                        JSONObject deviceItem = new JSONObject();
                            
                            try {
                               deviceItem.put("device_id", 
                                     GUIDList.get(i));
                               deviceItem.put("device_name", 
                                     deviceNameList.get(i));
                            } catch (JSONException e) {
                               e.printStackTrace();
                            }
                            // If a put throws, the object is still appended with whatever fields
                            // were set.
                            arr.put(deviceItem);
                        }
		            
		            // cmdObj nests paramObj under "param" together with a "cmd" name and is used
		            // only in the log line below.
		            JSONObject cmdObj = new JSONObject();
					JSONObject paramObj = new JSONObject();
					paramObj.put("cert_id", mCID);
          			paramObj.put("case_loc_id", mCodeHEView.getEditText().trim());
		            paramObj.put("registration_phone", 
		                    mPhoneHEView.getEditText().trim());
		            paramObj.put("case_longitude", mMoblieGPSLongitude);
                    paramObj.put("case_latitude", mMoblieGPSLatitude);
		            paramObj.put("device_list",arr);
		            cmdObj.put("cmd", "save_unassigned_device_list");
					cmdObj.put("param", paramObj);
					
					Log.d("DeviceListActivity", "jData : "+cmdObj);

					// Only the param object is sent as the request body
		            OutputStream os = connection.getOutputStream();  
		            // The body is UTF-8 JSON with cert_id, case_loc_id, registration_phone,
		            // case_longitude, case_latitude and a device_list array of {device_id,
		            // device_name} objects.
		            os.write(paramObj.toString().getBytes("utf-8"));  
		            os.flush();  
		            os.close();
		            
					// Blocks until the server replies. Only 200 counts as success, so any other
					// code, including other 2xx codes, just hides the overlay and stays on this
					// screen.
					int responseCode = connection.getResponseCode();
					
					if (responseCode == HttpURLConnection.HTTP_OK)
					{ 
						InputStream is = connection.getInputStream();
						// 開始讀取資料
						BufferedReader br = new BufferedReader(new InputStreamReader(is));  
						String readLine = null;  
						StringBuffer responseStr = new StringBuffer();  
						
						// Lines are joined without separators and the body is only logged, never
						// parsed, so any 200 reply counts as success whatever its content.
						while ((readLine = br.readLine()) != null)
						{  
							// 開始組出每一行字串  
							responseStr.append(readLine);
							Log.d("DeviceListActivity","ResponseStr :"+responseStr.toString());
				        } 
						DeviceListActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Clearing the module list means the next setup round starts
								// empty; finish() keeps back on the completion screen from
								// returning here.
								mHandlerApp.clearModuleInfoList();
								mWaitRLayout.setVisibility(View.GONE);
								
								Intent intent = new Intent();
								intent.setClass(DeviceListActivity.this, DeviceSetupCompleteActivity.class);
								startActivity(intent);

								finish();
							}
						});
					}
					else
					{
						DeviceListActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mWaitRLayout.setVisibility(View.GONE);
							}
						});
						
					}
					
					if (mHandlerApp.getDebug())
						Log.d("DeviceListActivity","HTTPConnection.getResponseCode = "+responseCode);
					
					if (responseCode!=HttpURLConnection.HTTP_OK)
					{
						Log.e("DeviceListActivity","send data fail: "+responseCode);
					}
				}
				catch (Exception ex) 
				{
					// Any exception, such as a timeout, a refused connection or a URI or JSON
					// error, ends up here; the overlay stays visible until PingServerTask's
					// onPostExecute hides it.
					new PingServerTask().execute();
				}
				
				// Reached on both success and failure, because the catch does not return.
				if (connection != null)
					connection.disconnect();
			}
   		 }).start();
	}
	
	/* Ping Server */
	class PingServerTask extends AsyncTask<String, Integer, String>
    {
		  /**
		   * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		   * on the UI thread.
		   */
		  boolean pingSucceeded;
		  
		  @Override
		  protected String doInBackground(String... arg0) 
          {
			  Process process = null;		// Use ProcessBuilder
			  
			  // One slot per host in serverList. The two sizes must stay equal, or adding a host
			  // overflows this array.
			  boolean hostReached[]=new boolean[2];
			  
			  ArrayList<String> serverList = new ArrayList<String>();
			  // Two public hosts are probed, and one answer is enough to treat the network as
			  // working.
			  serverList.add(0, "www.microsoft.com");
			  serverList.add(1, "www.amazon.com");
			  
			  for(int i=0;i<serverList.size();i++)
			  {
				  try 
				  {
					// Sends one echo request with a one-second deadline per host; stderr is merged
					// into stdout so error text is captured as well.
					process = new ProcessBuilder()
							.command("/system/bin/ping", "-c 1", "-w 1", 
		                    serverList.get(i).toString())
		                    .redirectErrorStream(true)
		                    .start();
		  			
		  			StringBuilder echo = new StringBuilder();
		  			int c;
		  			InputStream in = process.getInputStream();
		  			OutputStream out = process.getOutputStream();
		  			InputStreamReader ir=new InputStreamReader(in, "utf-8");
		  			
		  			// Reading to end of stream also waits for ping to finish. Each byte is cast to
		  			// one char, and only ASCII text is matched below.
		  			while ((c = in.read()) != -1) 
		  			{
		  				echo.append((char)c);
		  			}
		  			
		  			out.close();
		  			in.close();
		  			ir.close();
		  						
		  			process.destroy();
		  			
		  			// The ping output names the servers' CDN hosts when they answer
		  			if(echo.toString().contains("deploy.static.akamaitechnologies.com")==true ||
		  			   echo.toString().contains("r.cloudfront.net")==true)
		  			{
		  				Log.d("(DeviceListActivity)","Ping "+echo.toString()+serverList.get(i).toString()+" Server ok");
		  				// Index i doubles as the slot in hostReached.
		  				hostReached[i]=true;
		  			}
		  			else
		  			{
		  				Log.e("(DeviceListActivity)","Ping "+serverList.get(i).toString()+" Server fail");
		  				hostReached[i]=false;
		  			}
				  }
		  			catch (Exception e) 
		  			{
		  				Log.e("(DeviceListActivity)","Ping "+serverList.get(i).toString()+" Server fail exception");
		  				hostReached[i]=false;
		  				e.printStackTrace();
		  			}
		  			finally 
		  			{
		  				if (process != null) 
		  				{
		  					// Runs whether or not the try finished, so a process left behind by an
		  					// exception is also ended.
		  					process.destroy();
		  				}
		  			}
			  }
			  
			  	boolean anyHostReached;//=true,至少一台可連接,=false,兩台都無連接
			    // Only when both slots are false is the network taken as down; for example {false,
			    // true} still gives true.
			    if (hostReached[0]==false && hostReached[1]==false)
			    {	//網路都無法連接
			        anyHostReached=false;
			        Log.d("(DeviceListActivity)","Ping Server Network error");
			    }
			    else
			    {   //網路正常
			        anyHostReached=true;
			    }
			    pingSucceeded=anyHostReached;
		   	  
		   	  // The String result is unused; the outcome travels through pingSucceeded.
		   	  return null;

	    }
          
        @Override
        public void onPostExecute(String result) 
        {
            super.onPreExecute();
            
            // A reachable network with a failed upload is taken to mean the server is down;
            // otherwise the device is treated as offline. Both branches hide the overlay and show
            // a dialog.
            if (pingSucceeded)
            {
        	    //網路ok, Server fail
            	mWaitRLayout.setVisibility(View.GONE);
            	showWarnMessageDialog(getResources().getString(R.string.dialog_msg_server_under_maintenace));
            } 
            else 
            {
				//網路fail
            	mWaitRLayout.setVisibility(View.GONE);
            	showWarnMessageDialog(getResources().getString(R.string.dialog_msg_server));
        		
        		Log.d("(DeviceListActivity)","Ping Server Network error");
            }
        }
          
    }
	
	/**
	 * Shows a one-button message dialog titled with the app's name string.
	 */
	private void showWarnMessageDialog(String warnMsg)
	{
		String title=getResources().getString(R.string.DEI_BDC);
		String btn=getResources().getString(R.string.dialog_accept);
		new ShowMessageDialog(DeviceListActivity.this,title,warnMsg,btn).show();
	}
}
