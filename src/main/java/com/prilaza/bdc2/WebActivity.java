package com.prilaza.bdc2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts WebFragment, which shows the portal page HandlerApp.getURL() and registers its own
 * Handler with HandlerApp.
 */
public class WebActivity extends AppCompatActivity {
    private static final String FRAGMENT_TAG = "web";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_container);
        // The fragment is retained, so it is added only once.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.WebContainer, new WebFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
