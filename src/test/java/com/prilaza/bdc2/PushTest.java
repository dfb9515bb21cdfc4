/*
 * Covers the push paths: Pushy broadcasts and FCM messages that post notifications, new FCM
 * tokens, and the push type sent to the portal. It also covers notification taps, engineer mode
 * and the alarm that keeps pinging the portal. setUp starts the portal, prepares the phone and
 * grants the permissions the push SDK checks. Each test starts the services itself or plays the
 * host by taking queued start requests. Registration is read back from the portal as text and
 * searched for token and type.
 */
package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import stubs.portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private HttpServer mPortal;
    private HandlerApp mApp;

    @Before
    public void setUp() {
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        // the manifest's install-time permissions, which the push SDK checks
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    @After
    public void tearDown() {
        mPortal.stop(0);
    }

    /**
     * Every notification posted so far, through the shadowed NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The intent stored in the notification's tap PendingIntent.
     */
    private static Intent clickIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Whether the portal keeps this token and push type for this phone. */
    private boolean registered(String token, int type) {
        // Null when the portal holds nothing for this phone's id.
        String push = PortalStub.pushRegistration(mApp.getDeviceID());
        // The comma after the type keeps 1 from matching 12: "\"push_type\":1," is not found in
        // "\"push_type\":12,". An empty token matches "\"device_token\":\"\"".
        return push != null && push.contains("\"device_token\":\"" + token + "\"") && push.contains("\"push_type\":" + type + ",");
    }

    /**
     * Consumes started-activity intents until one of this class; others are dropped, and null
     * means none was queued.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** A phone with Google Play services, as FCM needs. */
    private void installPlayServices() {
        // Registering this package is what the tests use to stand for Play services on the phone.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * Sends message 32, with arg1 passed through, to the running service; MESSAGE holds "task "
     * plus the id, next to TASK_ID and INSTANCE_ID.
     */
    private void sendPush(int arg1, String taskID, String instanceID) {
        Bundle data = new Bundle();
        data.putString("MESSAGE", "task " + taskID);
        data.putString("TASK_ID", taskID);
        data.putString("INSTANCE_ID", instanceID);
        Message msg = mApp.getBDCServiceHandler().obtainMessage(32, arg1, 0);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Test
    public void pushyPushWakesTheAppAndItsNotificationOpensTheTaskAfterSignIn() throws Exception {
        // the app is not running: the receiver starts the service, which the host creates after onReceive
        mApp.sendBroadcast(new Intent("pushy.me").putExtra("message", "Door 3 left open")
                .putExtra("task_id", "77").putExtra("other_parameter", "inst-5"));
        // Delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.runUntil(() -> notifications().size() == 1, 5000));
        Notification notification = notifications().get(0);
        assertEquals("Door 3 left open", shadowOf(notification).getContentText());

        // Sending the tap intent must clear the notification and start the home screen.
        notification.contentIntent.send();
        assertTrue(AppHost.runUntil(() -> notifications().isEmpty(), 2000));
        Intent logo = nextStarted(LogoActivity.class);
        // task_id arrives as TASK_ID in NOTIFY_BUNDLE.
        assertEquals("77", logo.getBundleExtra("NOTIFY_BUNDLE").getString("TASK_ID"));
        // not signed in: the home screen sends the task on to the sign-in screen
        Robolectric.buildActivity(LogoActivity.class, logo).setup();
        AppHost.runUntil(() -> false, 300);
        // other_parameter travels on as INSTANCE_ID in the bundle handed to the sign-in screen.
        Intent login = nextStarted(UserLogoLoginIDActivity.class);
        assertEquals("inst-5", login.getBundleExtra("NOTIFY_BUNDLE").getString("INSTANCE_ID"));
    }

    @Test
    public void fcmMessageRunsItsJobAndPostsANotification() {
        // the app's service is not running: the message starts it
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("bdc@fcm.example").addData("message", "Case 12 alarm")
                .addData("task_id", "12").addData("other_parameter", "inst-1").build());

        // the host creates the service, and runs MyJobService that the job-dispatcher stand-in asked for
        Intent job;
        BDCService service = null;
        // Takes queued start requests until the one for MyJobService; the first other request
        // creates BDCService once, and later ones are dropped.
        while (!(job = shadowOf(mApp).getNextStartedService()).getComponent().getClassName().equals(MyJobService.class.getName())) {
            if (service == null) {
                service = Robolectric.buildService(BDCService.class, job).create().get();
            }
        }
        // Start command with flags 0 and start id 1.
        MyJobService jobService = Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1).get();
        // The job stops itself once its work is done.
        assertTrue(shadowOf(jobService).isStoppedBySelf());

        assertTrue(AppHost.runUntil(() -> notifications().size() == 1, 3000));
        assertEquals("Case 12 alarm", shadowOf(notifications().get(0)).getContentText());
        // The tap intent carries other_parameter as INSTANCE_ID.
        assertEquals("inst-1", clickIntent(notifications().get(0)).getStringExtra("INSTANCE_ID"));
    }

    @Test
    public void newFcmTokenReachesThePortalAndEngineerMode() {
        // FCM chosen on a phone with Play services; its token so far came with an earlier onNewToken
        installPlayServices();
        // Push type 2 is forced.
        mApp.setForcePushType(2);
        mApp.setFCMToken("fcm-old");
        AppHost.startRequestedServices();
        // The first registration carries the old token and type 2.
        assertTrue(AppHost.runUntil(() -> registered("fcm-old", 2), 5000));
        TextView shown = Robolectric.buildActivity(EngineerModeActivity.class).setup().get().findViewById(R.id.FCMTokenTView);

        // A fresh service instance receives the token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-new");
        // The already open engineer screen must show the new token as well as the portal getting
        // it.
        assertTrue(AppHost.runUntil(() -> registered("fcm-new", 2)
                && shown.getText().toString().equals("FCM Token :\nfcm-new"), 3000));
    }

    @Test
    public void fiveTapsTopLeftOpenEngineerModeWhosePushTypeReachesThePortal() {
        installPlayServices();
        AppHost.startRequestedServices();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            // Five presses at (30, 40), near the top left corner.
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        }
        AppHost.runUntil(() -> false, 200);
        // Opened with the intent the home screen started.
        EngineerModeActivity engineer = Robolectric.buildActivity(EngineerModeActivity.class,
                nextStarted(EngineerModeActivity.class)).setup().get();
        assertEquals("Mobile ID :\n" + mApp.getDeviceID(), ((TextView) engineer.findViewById(R.id.MobileIDTView)).getText().toString());
        assertEquals(HandlerApp.WEB_ADDRESS.substring(8), ((TextView) engineer.findViewById(R.id.editText)).getText().toString());
        Switch debug = engineer.findViewById(R.id.DebugSwitch);
        debug.performClick();
        // The app's debug flag follows the switch.
        assertEquals(debug.isChecked(), mApp.getDebug());

        // Each reset button sends a registration with an empty token: FCM with type 2, Pushy with
        // type 1.
        engineer.findViewById(R.id.FCMFRBtn).performClick();
        assertTrue(AppHost.runUntil(() -> registered("", 2), 3000));
        engineer.findViewById(R.id.PushyFRBtn).performClick();
        assertTrue(AppHost.runUntil(() -> registered("", 1), 3000));
    }

    @Test
    public void portalPageWithNothingUnreadClearsThePushNotifications() {
        AppHost.startRequestedServices();
        sendPush(0, "5", "inst-5");
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The page's JavaScript bridge is registered on BDCWView under the name dei_app.
        WebFragment.JSInterface page = (WebFragment.JSInterface) shadowOf((WebView) web.findViewById(R.id.BDCWView))
                .getJavascriptInterface("dei_app");
        // With one unread message the notification stays.
        page.onNotReadMsg(1);
        AppHost.runUntil(() -> false, 200);
        assertEquals(1, notifications().size());
        // Zero unread clears the push notifications.
        page.onNotReadMsg(0);
        assertTrue(AppHost.runUntil(() -> notifications().isEmpty(), 2000));
    }

    @Test
    public void alarmPingsThePortalWhichGetsThePushRegistrationAndTheNextAlarmIsSet() throws Exception {
        // the portal is down while the service starts: its push registration does not arrive
        int port = mPortal.getAddress().getPort();
        mPortal.stop(0);
        AppHost.startRequestedServices();
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Service start schedules an alarm whose PendingIntent targets AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Without Play services the push type settles at 1.
        assertTrue(AppHost.runUntil(() -> mApp.getPushType() == 1, 3000));
        AppHost.runUntil(() -> false, 300);
        // The portal comes back on the same port, so the app's address still reaches it.
        mPortal = PortalStub.start(port);

        // the alarm goes off while the service runs
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApp, BDCService.class);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(alarmManager).fireAlarm(alarm);
        assertTrue(AppHost.runUntil(() -> registered("", 1), 3000));
        // Firing sets a later alarm.
        assertTrue(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);
    }

    @Test
    public void aKilledServiceIsStartedAgainByItsAlarmAndGetsItsPing() throws Exception {
        while (shadowOf(mApp).getNextStartedService() != null) {
            // HandlerApp's start request: the test plays the host for this first service
        }
        // The test creates the first service itself and keeps its controller so it can destroy it.
        ServiceController<BDCService> first = Robolectric.buildService(BDCService.class).create();
        assertTrue(AppHost.runUntil(() -> registered("", 1), 3000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // Kept to show below that a new service instance set its own handler.
        Handler firstHandler = mApp.getBDCServiceHandler();
        first.destroy();
        int port = mPortal.getAddress().getPort();
        mPortal.stop(0);

        // the restarted service's own registration finds the portal down; the ping a second later finds it up
        alarm.operation.send();
        assertTrue(AppHost.runUntil(() -> mApp.getBDCServiceHandler() != null, 2000));
        // A different handler means a new service was created, not the old one reused.
        assertNotEquals(firstHandler, mApp.getBDCServiceHandler());
        AppHost.runUntil(() -> false, 300);
        mPortal = PortalStub.start(port);
        // Any registration for this phone counts, whatever its token or type.
        assertTrue(AppHost.runUntil(() -> PortalStub.pushRegistration(mApp.getDeviceID()) != null, 4000));
    }

    @Test
    public void pushTypeFollowsTheChoiceAndPlayServices() {
        AppHost.startRequestedServices();
        // Forcing 1 always gives 1; forcing 0 or 2 gives 2 with Play services and 1 without, so
        // {2, 0, 1} falls back to Pushy.
        int[][] cases = {{0, 1, 2}, {0, 0, 1}, {1, 1, 1}, {2, 1, 2}, {2, 0, 1}}; // force, Play services, push type
        for (int[] c : cases) {
            // Reset to -1, so each wait passes only on the value this case's message 2 sets.
            mApp.setPushType(-1);
            mApp.setForcePushType(c[0]);
            mApp.setSupportFCM(c[1] == 1);
            mApp.getBDCServiceHandler().sendEmptyMessage(2);
            assertTrue(AppHost.runUntil(() -> mApp.getPushType() == c[2], 1000));
        }
    }

    @Test
    public void eachNotificationTapCarriesItsOwnTaskAndId() {
        AppHost.startRequestedServices();
        // Two pushes with different task and instance ids must give two notifications.
        sendPush(0, "1", "a");
        sendPush(1, "2", "b");
        assertTrue(AppHost.runUntil(() -> notifications().size() == 2, 2000));
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Intent click = clickIntent(shown.getNotification());
            assertEquals(new ComponentName(mApp, NotificationReceiver.class), click.getComponent());
            assertEquals("NOTIFY_CLICK", click.getAction());
            // NOTIFY_ID matches the notification's own id, so the receiver can tell which one was
            // tapped.
            assertEquals(shown.getId(), click.getIntExtra("NOTIFY_ID", 0));
            assertEquals(click.getStringExtra("TASK_ID").equals("1") ? "a" : "b", click.getStringExtra("INSTANCE_ID"));
            // The default true makes a missing DOOR_CONTROL extra fail too.
            assertFalse(click.getBooleanExtra("DOOR_CONTROL", true));
        }
    }
}
