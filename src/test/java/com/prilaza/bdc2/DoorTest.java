/*
 * Drives the app's door-control screens under Robolectric, against a portal HTTP server and a
 * controller module on the LAN. Each test signs in from the door tile and picks the single
 * controller that answers. It then checks the module's door_state, the timer and enter type in
 * HandlerApp, and which dialog or screen follows. setUp brings up the portal, the phone and its
 * services, turns door control on and starts module DOOR-1 last. signInToTheDoorList feeds
 * tapController and openTheDoor, and answerDoorCommandsWith takes over the module's port to script
 * odd replies.
 */
package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.object.ControlDeviceInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.module.ModuleStub;
import stubs.portal.PortalStub;

/**
 * The main looper is shadowed, so tests move time on with idleFor or AppHost.runUntil instead of
 * sleeping.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {
    /**
     * Local portal server; tearDown stops it with no grace delay.
     */
    private HttpServer mPortal;
    private ModuleStub mController;
    /**
     * Application instance from preparePhone; assertions read its login status, device list,
     * timer, enter type and handlers.
     */
    private HandlerApp mApp;
    /**
     * Steps from a screen to the one it opens through waitForNext; tearDown clears every screen it
     * started.
     */
    private final Screens mScreens = new Screens();

    @Before
    public void setUp() {
        // The portal comes up before the phone is prepared and its requested services start.
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        AppHost.startRequestedServices();
        // Turned on before any screen opens, so the door tile takes the door flow.
        mApp.setDoorEnableStatus(true);
        // The module sees one network, Home, with the value -50.
        mController = DeviceSetupTest.startModule("DOOR-1", "Back door", Collections.singletonMap("Home", -50));
        mController.set("ssid", "Home");
    }

    @After
    public void tearDown() {
        // Screens go first, then the module, then the portal.
        mScreens.clearTask();
        mController.stop();
        mPortal.stop(0);
    }

    /** Door tile → sign in → the door list, which lists the controllers that answered on the LAN. */
    private Activity signInToTheDoorList(String user) {
        // Sign-in always starts from the home screen.
        Activity logo = mScreens.start(LogoActivity.class);
        ((GridView) logo.findViewById(R.id.FunctionGView)).performItemClick(null, 3, 3);
        // The control hint dialog comes first and is dismissed with its neutral button.
        Screens.answer(mApp.getString(R.string.dialog_msg_control_hint), R.id.NeutralBtn);
        Activity userId = mScreens.waitForNext(logo);
        Screens.type(userId, R.id.IDHEView, user);
        Screens.press(userId, R.id.NextBtn);
        Activity login = mScreens.waitForNext(userId);
        // The captcha is issued by the portal for this login screen; the wait fails the sign-in if
        // none arrives within 5 s.
        assertTrue(AppHost.runUntil(() -> PortalStub.captchaCode() != null, 5000));
        Screens.type(login, R.id.PasswordHEView, "secret1");
        Screens.type(login, R.id.VerifyHEView, PortalStub.captchaCode());
        Screens.press(login, R.id.LoginBtn);
        Activity list = mScreens.waitForNext(login);
        // Signing in from the door tile must land straight on the door list, not on any other
        // screen.
        assertTrue(list instanceof DoorListActivity);
        return list;
    }

    /**
     * Waits for exactly one row, the module started in setUp, then taps position 0; a second
     * controller on the LAN fails the wait.
     */
    private void tapController(Activity list) {
        ListView controllers = list.findViewById(R.id.ControlLView);
        assertTrue(AppHost.runUntil(() -> controllers.getAdapter() != null && controllers.getAdapter().getCount() == 1, 5000));
        controllers.performItemClick(null, 0, 0);
    }

    /** Signs in from the door tile and asks to open the controller's door once the portal listed it for the user. */
    private Activity openTheDoor() {
        Activity list = signInToTheDoorList("alice");
        // The tap only goes ahead once the portal has listed DOOR-1 for the user, so the
        // permission check can find it.
        assertTrue(AppHost.runUntil(() -> mApp.getmUserdevicelist().contains("DOOR-1"), 5000));
        tapController(list);
        // Confirms the enter question; the caller waits for the screen this opens.
        Screens.answer(mApp.getString(R.string.door_control_in), R.id.PositiveBtn);
        return list;
    }

    /** The controller's door port, taken over by one that answers every command with this reply. */
    private ServerSocket answerDoorCommandsWith(String reply) throws IOException {
        // The module must let go of its port before another socket can bind it.
        mController.stop();
        // Binds the module's port on the address the app holds for controller 0, with a backlog of
        // 5, so the app's next command reaches this socket.
        ServerSocket door = new ServerSocket(ModuleStub.PORT, 5, InetAddress.getByName(mApp.getControlIPFromIndex(0)));
        new Thread(() -> {
            // Once the test closes the socket, accept throws, the catch swallows it and isClosed
            // ends the loop.
            while (!door.isClosed()) {
                // Each connection gets one read of at most 1024 bytes, then the fixed reply, and
                // is closed by try-with-resources.
                try (Socket command = door.accept()) {
                    command.getInputStream().read(new byte[1024]);
                    command.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        }).start();
        // Callers close it with try-with-resources once the dialogs under test are answered.
        return door;
    }

    /**
     * Text of the view with this id; it must be a TextView.
     */
    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theDoorOpensTheTimerCountsAndLeavingEndsIt() {
        // The account's device list holds DOOR-1, so the user may open it.
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity alarm = mScreens.waitForNext(openTheDoor());
        assertTrue(alarm instanceof DoorAlarmActivity);
        // Opening sets the module's door_state to "1".
        assertEquals("1", mController.get("door_state"));
        // indoor_max_time 0: the timer counts up
        assertTrue(AppHost.runUntil(() -> shown(alarm, R.id.SecTView).equals("02"), 5000));

        // Leaving starts from the door button and its out confirmation.
        Screens.press(alarm, R.id.DoorIBtn);
        Screens.answer(mApp.getString(R.string.door_control_out), R.id.PositiveBtn);
        assertTrue(mScreens.waitForNext(alarm) instanceof LogoActivity);
        // The module's door_state goes back to "0", and the timer is stopped and reset to 0.
        assertEquals("0", mController.get("door_state"));
        assertFalse(mApp.getisUpTimerRunning());
        assertEquals(0, mApp.getUpTimer());
    }

    @Test
    public void insideTheDoorTileReturnsToTheAlarmScreenWhichWarnsFiveMinutesBeforeTheEnd() {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        // A 6 minute limit switches the timer to a countdown.
        mController.set("indoor_max_time", "6");
        Activity alarm = mScreens.waitForNext(openTheDoor());
        // a countdown from 6 min; a second at a time, so the screen's frames run between the service's ticks
        for (int second = 0; second < 61; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The expected text is the expiry message with 5 filled in.
        String notice = String.format(mApp.getString(R.string.notify_msg_expire_timeout), 5);
        // Polls every posted notification for one whose text matches.
        assertTrue(AppHost.runUntil(() -> shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().anyMatch(n -> notice.equals(n.extras.getString(Notification.EXTRA_TEXT))), 5000));

        // the app starts again from the home screen: the door tile goes straight back inside
        mScreens.clearTask();
        // Tile 3 again, this time with the visit still running.
        Activity logo = mScreens.start(LogoActivity.class);
        ((GridView) logo.findViewById(R.id.FunctionGView)).performItemClick(null, 3, 3);
        Activity again = mScreens.waitForNext(logo);
        assertTrue(again instanceof DoorAlarmActivity);
        // The control hint dialog must not come back while inside.
        assertTrue(Screens.dialog(mApp.getString(R.string.dialog_msg_control_hint)) == null);
        assertTrue(AppHost.runUntil(() -> shown(again, R.id.StatusTView).equals(mApp.getString(R.string.in_status)), 5000));
    }

    @Test
    public void aForcedExitWhileThePortalIsDownIsOfferedAgainAndEndsTheVisitOnceItIsBack() throws Exception {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity alarm = mScreens.waitForNext(openTheDoor());
        // the portal is out of reach, and the alarm screen asks it to end the visit (43) as after a token check
        String portal = HandlerApp.WEB_ADDRESS;
        // Port 0 yields a free port; the socket closes at once, so nothing listens there and
        // requests to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            HandlerApp.WEB_ADDRESS = "http://127.0.0.1:" + closed.getLocalPort();
        }
        mApp.getBDCServiceHandler().sendMessage(mApp.getBDCServiceHandler().obtainMessage(43));
        // 16 seconds let the failing request end and its dialog show; the second idle covers the
        // retry after the neutral answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Screens.answer(mApp.getString(R.string.dialog_msg_doorcontrol_USER_EXIT_Too_Fast), R.id.NeutralBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        // the portal is back: the retry ends the visit
        HandlerApp.WEB_ADDRESS = portal;
        // The positive answer on dialog 14 retries now that the portal is reachable, and the alarm
        // screen gives way to the home screen.
        Screens.answer(mApp.getString(R.string.dialog_msg_doorcontrol_14), R.id.PositiveBtn);
        assertTrue(mScreens.waitForNext(alarm) instanceof LogoActivity);
        assertEquals(DoorAlarmActivity.TYPE_ENTER, mApp.getEnterType());
    }

    @Test
    public void anExpiredSignInIsRenewedFromTheAlarmScreenWhichThenLeavesThroughThePortal() {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity alarm = mScreens.waitForNext(openTheDoor());

        // the controller is gone and the sign-in has expired: leaving goes through the portal after a new sign-in
        mController.stop();
        // The saved command token is replaced before leaving.
        mApp.saveCommandToken("0123456789abcdef0123456789abcdef");
        Screens.press(alarm, R.id.DoorIBtn);
        Screens.answer(mApp.getString(R.string.door_control_out), R.id.PositiveBtn);
        // The captcha issued so far, so the wait below sees one issued for the new login screen.
        String spent = PortalStub.captchaCode();
        // The positive answer on dialog 9 leads to UserLoginActivity.
        Screens.answer(mApp.getString(R.string.dialog_msg_doorcontrol_9), R.id.PositiveBtn);
        Activity login = mScreens.waitForNext(alarm);
        assertTrue(login instanceof UserLoginActivity);
        assertTrue(AppHost.runUntil(() -> !spent.equals(PortalStub.captchaCode()), 5000));
        Screens.type(login, R.id.PasswordHEView, "secret1");
        Screens.type(login, R.id.VerifyHEView, PortalStub.captchaCode());
        Screens.press(login, R.id.LoginBtn);
        // After the new sign-in, leaving completes and the home screen follows with the timer
        // stopped.
        assertTrue(mScreens.waitForNext(alarm) instanceof LogoActivity);
        assertFalse(mApp.getisUpTimerRunning());
    }

    @Test
    public void aDoorTheUserMayNotOpenIsRefusedAndAnEmptyLanSaysNoController() {
        // No devices on this account, so DOOR-1 is not the user's.
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true);
        Activity list = signInToTheDoorList("alice");
        tapController(list);
        assertTrue(Screens.waitForDialog(mApp.getString(R.string.user_no_permission)));
        // A refused door stays closed on the module.
        assertEquals("0", mController.get("door_state"));

        // A fresh door list with no module on the LAN must show the no-controller dialog.
        mController.stop();
        mScreens.clearTask();
        mScreens.start(DoorListActivity.class);
        assertTrue(Screens.waitForDialog(mApp.getString(R.string.dialog_msg_scan_no_control)));
    }

    @Test
    public void aControllerReplyWithoutItsStateIsReportedAndTheListIsFreeAgain() throws Exception {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity list = signInToTheDoorList("alice");
        assertTrue(AppHost.runUntil(() -> mApp.getmUserdevicelist().contains("DOOR-1"), 5000));
        tapController(list);
        // The reply carries device_id but no wifi_states; the socket stays open until dialog 11 is
        // answered.
        try (ServerSocket door = answerDoorCommandsWith("{\"device_id\":\"DOOR-1\"}")) {
            Screens.answer(mApp.getString(R.string.door_control_in), R.id.PositiveBtn);
            Screens.answer(mApp.getString(R.string.dialog_msg_doorcontrol_11), R.id.NeutralBtn);
        }
        // The wait overlay is hidden again and no screen was started, so the list can be used once
        // more.
        assertEquals(View.GONE, list.findViewById(R.id.WaitRLayout).getVisibility());
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);
    }

    @Test
    public void aNonNumericStateInReplyToLeavingOffersTheExitAgain() throws Exception {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity alarm = mScreens.waitForNext(openTheDoor());
        // wifi_states is an empty string, which is not a number.
        try (ServerSocket door = answerDoorCommandsWith("{\"device_id\":\"DOOR-1\",\"wifi_states\":\"\"}")) {
            Screens.press(alarm, R.id.DoorIBtn);
            Screens.answer(mApp.getString(R.string.door_control_out), R.id.PositiveBtn);
            // Dialog 9 offers the exit again; the negative answer declines it.
            Screens.answer(mApp.getString(R.string.dialog_msg_doorcontrol_9), R.id.NegativeBtn);
        }
        assertEquals(View.GONE, alarm.findViewById(R.id.WaitRLayout).getVisibility());
    }

    @Test
    public void aListTimeoutEmptiesTheShownList() {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        ListView controllers = signInToTheDoorList("alice").findViewById(R.id.ControlLView);
        // getChildCount counts laid-out rows, unlike the adapter's count, so the later 0 shows the
        // screen itself emptied.
        assertTrue(AppHost.runUntil(() -> controllers.getAdapter() != null && controllers.getChildCount() == 1, 5000));
        // MSG_LIST_TIME_OUT goes straight to the list screen's handler.
        mApp.getDoorListActivityHandler().sendEmptyMessage(DoorListActivity.MSG_LIST_TIME_OUT);
        // runUntil on a constant false just runs the loopers for 200 ms.
        AppHost.runUntil(() -> false, 200);
        assertEquals(0, controllers.getChildCount());
    }

    @Test
    public void logoutFromTheDoorListMenuSignsOut() {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        Activity list = signInToTheDoorList("alice");
        assertTrue(mApp.getLoginStatus());
        ListView controllers = list.findViewById(R.id.ControlLView);
        // The row must be shown before the menu is used.
        assertTrue(AppHost.runUntil(() -> controllers.getAdapter() != null && controllers.getAdapter().getCount() == 1, 5000));
        // clickMenuItem returns true only if the screen handled the logout item.
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_logout));
        Screens.answer(mApp.getString(R.string.dialog_msg_logout), R.id.PositiveBtn);
        assertTrue(AppHost.runUntil(() -> !mApp.getLoginStatus(), 5000));
        assertTrue(mScreens.waitForNext(list) instanceof LogoActivity);
    }

    @Test
    public void aDoorWithAnotherPhoneInsideIsNotOpenedAgain() {
        PortalStub.addAccount("alice", "alice@example.com", "secret1", true, "DOOR-1");
        // set returns the module, so calls chain; it reports a different phone's id and a door
        // already open.
        mController.set("mobile_id", "another-phone").set("door_state", "1");
        Activity list = openTheDoor();
        assertTrue(Screens.waitForDialog(mApp.getString(R.string.dialog_msg_reenter_with_other_phone)));
        // No alarm screen was started after the refusal.
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);
    }

    /**
     * Adds one controller with the given limit in minutes, selects index 0, and puts a handler in
     * the alarm screen's slot. That handler records arg1 of each MSG_UPDATE_TIMER. Message 38 with
     * arg1 1 goes to the service, and 62 s of main-looper time are run. Ticks are added on the
     * main looper while idleFor runs, so the list is complete on return.
     */
    private List<Integer> ticksOfAController(String indoorMaxMinutes) {
        ControlDeviceInfo controller = new ControlDeviceInfo();
        controller.setGUID("DOOR-1");
        controller.setInDoorMaxTime(indoorMaxMinutes);
        mApp.addControlDeviceInfo(controller);
        mApp.setControlIndex(0);
        List<Integer> ticks = new ArrayList<>();
        mApp.setDoorAlarmActivityHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DoorAlarmActivity.MSG_UPDATE_TIMER) {
                    ticks.add(msg.arg1);
                }
            }
        });
        mApp.getBDCServiceHandler().sendMessage(mApp.getBDCServiceHandler().obtainMessage(38, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        return ticks;
    }

    @Test
    public void aControllerWithAMaximumTimeCountsDownToTheTimeoutOtherwiseTheTimerCountsUp() {
        List<Integer> down = ticksOfAController("1");
        assertEquals(60, down.size());
        assertEquals(59, (int) down.get(0));
        assertEquals(0, (int) down.get(59));
        assertEquals(DoorAlarmActivity.TYPE_TIMEOUT, mApp.getEnterType());

        // Message 39 goes out before the list is cleared, so index 0 selects the new controller.
        mApp.getBDCServiceHandler().sendMessage(mApp.getBDCServiceHandler().obtainMessage(39, 0, 0));
        mApp.clearControlDeviceInfoList();
        // A 0 limit counts up: 62 ticks in 62 s, from 1 to 62.
        List<Integer> up = ticksOfAController("0");
        assertEquals(62, up.size());
        assertEquals(1, (int) up.get(0));
        assertEquals(62, (int) up.get(61));
    }
}
