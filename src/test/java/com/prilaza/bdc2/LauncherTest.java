/*
 * Starts the app as the home screen does and checks what the first screen offers. The first test
 * walks the start-up chain to the update dialog and the three tiles. The second checks the battery
 * dialog, and the third that each manifest activity inflates content. Each test prepares its own
 * phone; only the first starts a portal, so stopPortal checks for null and always clears the
 * version property.
 */
package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private HttpServer mPortal;

    /**
     * Builds the tile view at this index through the adapter, with no view to recycle, and reads
     * its label.
     */
    private static String tileText(GridView tiles, int index) {
        return ((TextView) tiles.getAdapter().getView(index, null, tiles).findViewById(R.id.FunctionItemText)).getText().toString();
    }

    /**
     * Looks only at recorded dialogs still showing whose MsgTView holds exactly this text.
     */
    private static boolean dialogShows(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.MsgTView) != null
                && message.equals(((TextView) d.findViewById(R.id.MsgTView)).getText().toString()));
    }

    @After
    public void stopPortal() {
        System.clearProperty("portal.app.version");
        if (mPortal != null) {
            mPortal.stop(0);
        }
    }

    @Test
    public void launcherReachesItsTilesThroughTheStartUpChain() {
        // the portal offers a newer version: power (19), network (9) and version (35) answers lead to the update dialog
        System.setProperty("portal.app.version", "9.9");
        mPortal = AppHost.startPortal();
        HandlerApp app = AppHost.preparePhone();
        AppHost.startRequestedServices();
        // The intent the package manager gives for launching the app; AppStart.launcherClass picks
        // the activity class from it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(AppStart.launcherClass(launch), launch).setup().get();

        assertTrue(AppHost.runUntil(() -> dialogShows(app.getString(R.string.dialog_msg_update)), 5000));
        // The power dialog must not show at the same time as the update dialog.
        assertFalse(dialogShows(app.getString(R.string.dialog_msg_power)));
        GridView tiles = activity.findViewById(R.id.FunctionGView);
        // Three tiles, in the order new device, registration, user login.
        assertEquals(3, tiles.getAdapter().getCount());
        assertEquals(app.getString(R.string.btn_new_device), tileText(tiles, 0));
        assertEquals(app.getString(R.string.device_registration), tileText(tiles, 1));
        assertEquals(app.getString(R.string.btn_user_login), tileText(tiles, 2));
    }

    @Test
    public void batteryOptimisedPhoneGetsThePowerDialog() {
        HandlerApp app = AppHost.preparePhone();
        // The app is marked as not exempt from battery optimisation before its services start.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        AppHost.startRequestedServices();
        Robolectric.buildActivity(LogoActivity.class).setup();
        assertTrue(AppHost.runUntil(() -> dialogShows(app.getString(R.string.dialog_msg_power)), 2000));
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        HandlerApp app = AppHost.preparePhone();
        AppHost.startRequestedServices();
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest must hold exactly 26 activities.
        assertEquals(26, activities.length);
        for (ActivityInfo info : activities) {
            // setup runs each activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            // 100 ms of posted work run before the content is checked.
            AppHost.runUntil(() -> false, 100);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The activity's name is the failure message; content with a child means a layout was
            // set.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
