package com.prilaza.bdc2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, the way a tap on its launcher icon does, lets the
 * start-up chain run and prints what the home screen shows. Without -Dbdc.web.address=URL it
 * starts the portal stand-in itself.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static Class<? extends Activity> launcherClass(Intent launch) {
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        if (System.getProperty("bdc.web.address") == null) {
            AppHost.startPortal();
            System.out.println("portal stand-in on " + HandlerApp.WEB_ADDRESS);
        }
        HandlerApp app = AppHost.preparePhone();
        // HandlerApp.onCreate asked for BDCService: the host creates it before the first screen
        AppHost.startRequestedServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
        AppHost.runUntil(() -> false, 3000);

        GridView tiles = activity.findViewById(R.id.FunctionGView);
        ListAdapter adapter = tiles.getAdapter();
        System.out.println("== " + activity.getTitle() + ": home screen ==");
        for (int i = 0; i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, tiles);
            System.out.println("tile " + i + ": " + ((TextView) tile.findViewById(R.id.FunctionItemText)).getText());
        }
        System.out.println("settings button: " + (activity.findViewById(R.id.SetupBtn).isShown() ? "shown" : "hidden"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.MsgTView);
            if (dialog.isShowing() && message != null) {
                System.out.println("dialog: " + message.getText());
            }
        }
    }
}
