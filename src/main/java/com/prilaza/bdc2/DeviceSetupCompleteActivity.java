/*
 * Confirmation screen opened after the device list upload succeeds. It makes the bracketed part of
 * setup_complete_info a tappable link to RegisterDeviceActivity, and sends both the home button
 * and the up arrow back to a fresh logo screen.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DeviceSetupCompleteActivity extends Activity
{
	private Button mHomePageBtn;	
	private TextView mInfoTView;
	
	private void backLogo()
	{
		Intent intent = new Intent();
		// Clearing the task keeps earlier setup screens off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setClass(DeviceSetupCompleteActivity.this, LogoActivity.class);
		startActivity(intent);
		finish();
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

    	setContentView(R.layout.activity_device_setup_complete);           

        /*Info TextView設定(超连结)*/
        mInfoTView=findViewById(R.id.infoTView3);
    	SpannableStringBuilder infoTViewStyle = new SpannableStringBuilder(); 
    	infoTViewStyle.append(getResources().getString(R.string.setup_complete_info));
        String infoText=getResources().getString(R.string.setup_complete_info);
        // The link covers only the text between the first "[" and the first "]", and the brackets
        // stay visible. For "Tap [here]", "[" is at 4 and "]" at 9, so characters 5 to 8 become
        // clickable. The string must contain "[" before "]" or the range is invalid.
        infoTViewStyle.setSpan(new ClickableSpan()	//超连结
        {
             @Override
             public void onClick(View widget) 
             {
         		Intent intent=new Intent();
         	  	// This screen is not finished here, so back returns to it.
         	  	intent.setClass(DeviceSetupCompleteActivity.this, RegisterDeviceActivity.class);
         		startActivity(intent);
             } 
        }, infoText.indexOf("[")+1, infoText.indexOf("]"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mInfoTView.setText(infoTViewStyle);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        mInfoTView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
       
        //Home圖示按鈕
        mHomePageBtn=findViewById(R.id.homePageBtn);
        mHomePageBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				backLogo();
			}
        });
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
			backLogo();
			return true;
		}
		return super.onOptionsItemSelected(item);

	} 
}
