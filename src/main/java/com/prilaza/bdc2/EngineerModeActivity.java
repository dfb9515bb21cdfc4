/*
 * Shows the engineer-mode screen with the device ID, push tokens, a web domain, debug and
 * push-service settings, all read from and written back to the shared HandlerApp. Choosing a
 * forced push type updates HandlerApp, marks the matching current-type button and sends message 2
 * to the service handler. The service talks back through EngineerModeActivityHandler, which
 * refreshes the current-type buttons and token texts. onResume registers that handler with
 * HandlerApp and restarts the service if it was destroyed; onDestroy unregisters it and drops
 * queued messages.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class EngineerModeActivity extends Activity{
	private TextView mMobileIDTView;
	private TextView mPushyTokenTView;
	private TextView mFCMTokenTView;

	private Button mHomeBtn;
	private Button mSettingBtn;
	private EditText mDomainEDTView;
	
	private Switch mDebugSwitch;
	
	private Switch mSupportFCMSwitch;
	private RadioButton mDefaultFRBtn;
	private RadioButton mPushyFRBtn;
	private RadioButton mFCMFRBtn;
	private RadioButton mDefaultRBtn;
	private RadioButton mPushyRBtn;
	private RadioButton mFCMRBtn;
	
	private HandlerApp mHandlerApp;
	private EngineerModeActivityHandler mEngineerModeActivityHandler;
	
	public static final int MSG_UPDATE_PUSH_TYPE = 0;
	
	// Forcing a push type also marks the matching current push type and notifies the service
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = 
			new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
			{
				switch(buttonView.getId())
				{
				case R.id.FCMFRBtn:
					mHandlerApp.setForcePushType(2);
					mFCMRBtn.setChecked(true);
					break;
				case R.id.PushyFRBtn:
					mHandlerApp.setForcePushType(1);
					mPushyRBtn.setChecked(true);
					break;
				case R.id.DefaultFRBtn:
					mHandlerApp.setForcePushType(0);
					mDefaultRBtn.setChecked(true);
					break;
				default:
					return;	
				}
				sendMessageToService(2);
			}
		}
		
	};
	/**
	 * Holds the activity only weakly, so a queued message cannot keep a finished activity alive.
	 * When the activity has been collected, the message is passed to the base class without any
	 * update.
	 */
	private static class EngineerModeActivityHandler extends Handler
	{
        private WeakReference<EngineerModeActivity> mOuter;
        
        EngineerModeActivityHandler(EngineerModeActivity activity) 
        {
            mOuter = new WeakReference<EngineerModeActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
        	EngineerModeActivity outer = mOuter.get();
        	
        	if (outer != null) 
        	{
	        	switch(msg.what)
	        	{
	        	case MSG_UPDATE_PUSH_TYPE:
	        		// A push type other than 0, 1 or 2 leaves the current-type buttons unchanged,
	        		// but the token texts are still refreshed.
	        		switch(outer.mHandlerApp.getPushType())
	        		{
	        		case 0:
	        			outer.mDefaultRBtn.setChecked(true);
	        			break;
	        		case 1:
	        			outer.mPushyRBtn.setChecked(true);
	        			break;
	        		case 2:
	        			outer.mFCMRBtn.setChecked(true);
	        			break;
	        		}
	        		outer.mPushyTokenTView.setText("Pushy Token :\n" + outer.mHandlerApp.getPushyToken());
					outer.mFCMTokenTView.setText("FCM Token :\n" + outer.mHandlerApp.getFCMToken());
	        		break;
	        	}
        	}
        	
            super.handleMessage(msg);
        }
	}

	/**
	 * When HandlerApp has no service handler, the message is dropped without a retry.
	 */
	private void sendMessageToService(int what)
	{
		Handler handler = mHandlerApp.getBDCServiceHandler();
		if(handler != null)
		{
			Message msg = new Message();
		    msg.what = what;
		    handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final ActionBar actionBar;
		
		super.onCreate(savedInstanceState);
		 
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		setContentView(R.layout.activity_engineermode);
		
		// Assumes the application object is a HandlerApp, and every later step reads its state
		// through this reference.
		mHandlerApp =  (HandlerApp) getApplicationContext();
		mEngineerModeActivityHandler = new EngineerModeActivityHandler(this);
		
		mMobileIDTView = findViewById(R.id.MobileIDTView);
		mMobileIDTView.setText("Mobile ID :\n" + mHandlerApp.getDeviceID());
		
		mPushyTokenTView = findViewById(R.id.PushyTokenTView);
		mPushyTokenTView.setText("Pushy Token :\n" + mHandlerApp.getPushyToken());
		
		mFCMTokenTView = findViewById(R.id.FCMTokenTView);
		mFCMTokenTView.setText("FCM Token :\n" + mHandlerApp.getFCMToken());
		
		// Show the domain without the "https://" prefix
		mDomainEDTView=findViewById(R.id.editText);
		mDomainEDTView.setText(HandlerApp.WEB_ADDRESS.substring(8));
		
		mHomeBtn=findViewById(R.id.homeBtn);
		mHomeBtn.setOnClickListener(new View.OnClickListener() 
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	// Clearing the task leaves LogoActivity as the only screen, and finish also ends
		    	// this one.
		    	Intent intent=new Intent();
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	intent.setClass(EngineerModeActivity.this,LogoActivity.class);
		    	startActivity(intent);
		    	finish();		    	
		    }
	    });
		
		mSettingBtn=findViewById(R.id.settingBtn);
		mSettingBtn.setOnClickListener(new View.OnClickListener() 
	    {
		    @Override
		    public void onClick(View v)
		    {
		    	// Whatever is typed is stored with the scheme prepended and no further check. Only
		    	// code that reads WEB_ADDRESS after this point sees the new value.
		    	HandlerApp.WEB_ADDRESS="https://"+mDomainEDTView.getText().toString();
		    	Toast.makeText(getApplicationContext(), "WEB_ADDRESS = " + HandlerApp.WEB_ADDRESS, Toast.LENGTH_LONG).show();
				   
		    	Log.d("EngineerMode", " mHandlerApp.WEB_ADDRESS =" +HandlerApp.WEB_ADDRESS);
		    }
	    });
		
		mDebugSwitch = findViewById(R.id.DebugSwitch);
		// The state is set before the listener is attached, so loading the saved value does not
		// call setDebug again.
		mDebugSwitch.setChecked(mHandlerApp.getDebug());
		mDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
			{
				mHandlerApp.setDebug(isChecked);
			}
		}); 
		
		mSupportFCMSwitch = findViewById(R.id.SupportFCMSwitch);
		// This switch only reflects the FCM support flag; no listener is attached, so toggling it
		// changes nothing.
		mSupportFCMSwitch.setChecked(mHandlerApp.getSupportFCM());

		mDefaultFRBtn = findViewById(R.id.DefaultFRBtn);
		// The Default and FCM forced-type buttons are enabled only when FCM is supported, while
		// the Pushy button stays enabled.
		mDefaultFRBtn.setOnCheckedChangeListener(mOnCheckedChangeListener); 
		mDefaultFRBtn.setEnabled(mHandlerApp.getSupportFCM());

		mPushyFRBtn = findViewById(R.id.PushyFRBtn);
		mPushyFRBtn.setOnCheckedChangeListener(mOnCheckedChangeListener); 

		mFCMFRBtn = findViewById(R.id.FCMFRBtn);
		mFCMFRBtn.setOnCheckedChangeListener(mOnCheckedChangeListener); 
		mFCMFRBtn.setEnabled(mHandlerApp.getSupportFCM());
		
		mDefaultRBtn = findViewById(R.id.DefaultRBtn);

		mPushyRBtn = findViewById(R.id.PushyRBtn);
		
		mFCMRBtn = findViewById(R.id.FCMRBtn);
		
		// The listener is already attached, so checking the saved forced type here runs it as
		// well, which rewrites the forced type, checks a current-type button and messages the
		// service.
		switch(mHandlerApp.getForcePushType())
		{
		case 0:
			mDefaultFRBtn.setChecked(true);
			break;
		case 1:
			mPushyFRBtn.setChecked(true);
			break;
		case 2:
			mFCMFRBtn.setChecked(true);
			break;
		
		}
		
		// This runs after the forced-type switch, so the actual push type overrides the
		// current-type button the listener just checked.
		switch(mHandlerApp.getPushType())
		{
		case 0:
			mDefaultRBtn.setChecked(true);
			break;
		case 1:
			mPushyRBtn.setChecked(true);
			break;
		case 2:
			mFCMRBtn.setChecked(true);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters first so the service stops posting here, then drops any pending messages.
		mHandlerApp.setEngineerModeActivityHandler(null);
		mEngineerModeActivityHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) 
	    {
	    // Takes the same route as the home button.
	    case android.R.id.home:
	    	Intent intent=new Intent();
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	intent.setClass(this,LogoActivity.class);
	    	startActivity(intent);
			finish();	    	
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
		// The handler is registered again on every resume, and it is not removed on pause, so
		// updates keep arriving while the screen is paused.
		mHandlerApp.setEngineerModeActivityHandler(mEngineerModeActivityHandler);
		if(mHandlerApp.getServiceDestroy())
		{
			mHandlerApp.startService();
		}
        super.onResume();
    }
}
