/*
 * Shows the screen for when no WiFi access point is selected. When the isWifiSignalDetection extra
 * is true, it swaps the title and texts to the signal detection wording. Its Next button starts
 * disabled and gets no listener here. Home restarts the app at LogoActivity in a new task, and the
 * up arrow finishes the screen.
 */
package com.prilaza.bdc2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoneSelectWiFiActivity extends Activity {

    /**
     * The wait overlay: GONE counts as idle, and both the home button and the up arrow require it,
     * though nothing in this class changes its visibility.
     */
    private RelativeLayout mWaitRLayout;
    private Button mHomePageBtn;
    private Button mNextBtn;
    private TextView titleTextView, subTextView, noneWifiInfoTextView;

    /**
     * Stays false when the extras or the key are absent, and in that case the layout's default
     * texts remain.
     */
    private Boolean isWifiSignalDetection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_none_selectwifi);

        mWaitRLayout = findViewById(R.id.WaitRLayout);

        titleTextView = findViewById(R.id.title_textView);
        subTextView = findViewById(R.id.sub_textview);
        noneWifiInfoTextView = findViewById(R.id.none_wifi_info_textView);

        mHomePageBtn = findViewById(R.id.HomePageBtn);
        mNextBtn = findViewById(R.id.NextBtn);

        mNextBtn.setEnabled(false);

        mHomePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TASK together with NEW_TASK drops the whole task, so LogoActivity becomes
                // its only activity.
                if (mWaitRLayout.getVisibility() == View.GONE) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(NoneSelectWiFiActivity.this, LogoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Bundle extra = getIntent().getExtras();

        if(extra != null) {
            isWifiSignalDetection = extra.getBoolean("isWifiSignalDetection", false);
            if(isWifiSignalDetection) {
                titleTextView.setText(R.string.case_wifi_signal_detection);
                subTextView.setText(R.string.connected_wifi_ap);
                noneWifiInfoTextView.setText(R.string.none_wifi_ap_info);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int     itemID = item.getItemId();

        switch (itemID) {
        case android.R.id.home:
            // The up item is consumed, returning true, even while the overlay is visible and
            // nothing happens.
            if (mWaitRLayout.getVisibility() == View.GONE) {
                finish();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
