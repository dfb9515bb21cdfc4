package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaza.object.ModuleInfo;
import com.prilaza.ui.HintEditView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.module.ModuleStub;
import stubs.portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    // the screens shown, destroyed as Android clears them (a CLEAR_TOP start) and at the end
    static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();
    /**
     * Started before each test on a free port and stopped after it.
     */
    private HttpServer mPortal;
    /**
     * Stays null in tests that never start a module, hence the check before stopping it.
     */
    private ModuleStub mModule;
    /**
     * The application that preparePhone returned, used to read strings and the kept module lists.
     */
    private HandlerApp mApp;

    @Before
    public void startApp() {
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        // Services the application asked for while starting are created now, before any screen
        // opens.
        AppHost.startRequestedServices();
    }

    @After
    public void stopStandIns() {
        clearScreens();
        mPortal.stop(0);
        if (mModule != null) {
            mModule.stop();
        }
    }

    /** The module stand-in on the module's address the app is set to (bdc.module.url). */
    static ModuleStub startModule(String id, String name, Map<String, Integer> homeAPs) {
        // Host and port come from the app's own module address, so the stub listens exactly where
        // the app sends module requests.
        URI module = URI.create(HandlerApp.I_STORE_URL);
        return ModuleStub.start(module.getHost(), module.getPort(), id, name, homeAPs);
    }

    /** The phone's Wi-Fi joined to this network, as its user would have done in the phone's settings. */
    static void joinWiFi(String ssid, int rssi) {
        Context app = RuntimeEnvironment.getApplication();
        // The SSID is the access point's name as UTF-8 bytes; rssi is signal strength, where -30
        // is stronger than -80.
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setRssi(rssi).build();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Both the Wi-Fi info and a connected Wi-Fi network are set, so code reading either
        // service sees the same joined network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Follows the screen the app starts next, as Android would, and shows it. */
    static <T extends Activity> T next(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below takes
        // that same intent once one appears within 10 s.
        assertTrue(AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the app opened a different screen from the one the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the app's own intent, so its extras arrive; setup runs it
        // through to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so clearScreens can tear it down later.
        SCREENS.add(controller);
        // 200 ms more so work the screen posted while starting has run before the test touches it.
        AppHost.runUntil(() -> false, 200);
        return controller.get();
    }

    static void clearScreens() {
        for (ActivityController<? extends Activity> screen : SCREENS) {
            screen.pause().stop().destroy();
        }
        SCREENS.clear();
    }

    /** The home screen after its start-up chain; the user taps one of its tiles (-1: none). */
    static Activity home(int tile) {
        // Not added to SCREENS, so clearScreens leaves it alone.
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        AppHost.runUntil(() -> false, 500);
        // Drains every queued start so next() afterwards sees only what the tile tap opens.
        while (shadowOf(logo.getApplication()).getNextStartedActivity() != null) {
            // nothing the start-up chain opens is part of these jobs
        }
        if (tile >= 0) {
            GridView tiles = logo.findViewById(R.id.FunctionGView);
            // View, position and id are all the tile index; tile 0 is the first tile.
            tiles.performItemClick(tiles.getAdapter().getView(tile, null, tiles), tile, tile);
        }
        return logo;
    }

    static Dialog dialog() {
        // The most recently shown dialog; the assertion fails if there is none or it has been
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.MsgTView)).getText().toString();
    }

    /**
     * Unlike dialogMessage it never fails: it returns false for no dialog, a closed one or one
     * without a message view, so it can be polled inside runUntil.
     */
    static boolean shows(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.MsgTView) != null
                && message.equals(((TextView) dialog.findViewById(R.id.MsgTView)).getText().toString());
    }

    static void click(View view) {
        // performClick runs the listener even on a disabled view, so this assertion stands in for
        // the user being unable to tap it.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /** StartConnect's Next while joined to a module's access point: SelectWiFi lists that module and connects. */
    static SelectWiFiActivity connect(StartConnectActivity start) {
        click(start.findViewById(R.id.NextBtn));
        SelectWiFiActivity select = next(SelectWiFiActivity.class);
        // Either outcome ends the wait: Next enabled means connected, the failure dialog means
        // not; callers check which.
        assertTrue(AppHost.runUntil(() -> select.findViewById(R.id.NextBtn).isEnabled()
                || shows(select.getString(R.string.dialog_msg_connect_module_fail)), 10000));
        return select;
    }

    static View moduleRow(SelectWiFiActivity select) {
        // getChildAt counts only laid-out rows, so the first module row must be on screen.
        return ((ListView) select.findViewById(R.id.ModuleLView)).getChildAt(1); // after the empty header
    }

    /** The home network picked from the networks the module sees (search button), the key typed, Set. */
    static void setWiFi(SetWiFiActivity set, String homeSSID, String key) {
        HintEditView ssidView = set.findViewById(R.id.SSIDHEView);
        AutoCompleteTextView ssidList = ssidView.findViewById(R.id.ACTView);
        // Searching first fills the hint list with the networks the module reported.
        search(set);
        // The popup opening shows the list has arrived.
        assertTrue(AppHost.runUntil(ssidList::isPopupShowing, 10000));
        assertTrue(AppHost.runUntil(() -> {
            // Retried on each looper step until the field reads homeSSID, for example Home taken
            // from the module's list.
            ssidList.setListSelection(ssidView.getHintList().indexOf(homeSSID)); // the user taps it in the list
            ssidList.performCompletion();
            return homeSSID.equals(ssidView.getEditText());
        }, 10000));
        ((HintEditView) set.findViewById(R.id.KeyHEView)).setEditText(key);
        // The key is typed only after the SSID is chosen, then Set is pressed.
        pressSet(set);
    }

    /** SetWiFi's search button (the networks the module sees) or Set, until the module's answer is shown. */
    static void search(SetWiFiActivity set) {
        // The button inside the SSID field is the search button.
        click(set.findViewById(R.id.SSIDHEView).findViewById(R.id.Btn));
        // WaitRLayout is the wait overlay; GONE means the module's answer has been handled.
        assertTrue(AppHost.runUntil(() -> set.findViewById(R.id.WaitRLayout).getVisibility() == View.GONE, 10000));
    }

    static void pressSet(SetWiFiActivity set) {
        click(set.findViewById(R.id.SetBtn));
        assertTrue(AppHost.runUntil(() -> set.findViewById(R.id.WaitRLayout).getVisibility() == View.GONE, 10000));
    }

    /** Connected on SelectWiFi: name the module (unless null), switch its light 2, go on to SetWiFi. */
    static SetWiFiActivity nameAndLight(SelectWiFiActivity select, String name) {
        if (name != null) {
            // Renaming goes through the name dialog; without a name the module keeps its access
            // point's name.
            click(moduleRow(select).findViewById(R.id.ItemNameBtn));
            ((TextView) dialog().findViewById(R.id.NameEText)).setText(name);
            click(dialog().findViewById(R.id.AcceptBtn));
        }
        click(moduleRow(select).findViewById(R.id.ItemCheckBtn));
        click(dialog().findViewById(R.id.Light2Btn));
        click(dialog().findViewById(R.id.ExitBtn));
        // Next is only pressed after the light dialog is closed with ExitBtn.
        click(select.findViewById(R.id.NextBtn));
        return next(SetWiFiActivity.class);
    }

    @Test
    public void newModulesAreSetUpOverTheirAccessPointsAndUploaded() {
        // Module id, its access point name, and the home networks it sees with their signal
        // strengths.
        mModule = startModule("0A1B2C3D4E01", "DEI_4E01", Map.of("Home", -48, "Neighbour", -80));
        // Joined to the module's own access point, whose name matches the stub's.
        joinWiFi("DEI_4E01", -30);
        home(0);
        setWiFi(nameAndLight(connect(next(StartConnectActivity.class)), "Front door"), "Home", "secret-key");
        assertEquals(mApp.getString(R.string.dialog_msg_set_ok), dialogMessage());
        assertEquals("Home", mModule.get("ssid"));
        assertEquals("secret-key", mModule.get("security_key"));
        assertEquals("Front door", mModule.get("device_name"));
        assertEquals(0, mModule.get("upload"));
        // PositiveBtn chooses to set up another module.
        click(dialog().findViewById(R.id.PositiveBtn)); // set up another module
        // After that choice the module is expected to leave access-point mode within 5 s.
        assertTrue(AppHost.runUntil(() -> Boolean.FALSE.equals(mModule.get("ap_mode")), 5000));

        // the user joins the next module's access point
        mModule.stop();
        // The second module is not renamed, so it is expected in the upload under DEI_4E02.
        mModule = startModule("0A1B2C3D4E02", "DEI_4E02", Map.of("Home", -61));
        joinWiFi("DEI_4E02", -35);
        // The first round's screens are destroyed before the next StartConnect is followed.
        clearScreens();
        setWiFi(nameAndLight(connect(next(StartConnectActivity.class)), null), "Home", "secret-key");
        // NegativeBtn goes on to the upload instead of another module.
        click(dialog().findViewById(R.id.NegativeBtn)); // go on

        DeviceListActivity list = next(DeviceListActivity.class);
        ((HintEditView) list.findViewById(R.id.PhoneHEView)).setEditText("0912345678");
        ((HintEditView) list.findViewById(R.id.CodeHEView)).setEditText("C0DE0001");
        click(list.findViewById(R.id.NextBtn));
        DeviceSetupCompleteActivity done = next(DeviceSetupCompleteActivity.class);
        assertEquals(Map.of("0A1B2C3D4E01", "Front door", "0A1B2C3D4E02", "DEI_4E02"),
                PortalStub.unassignedDevices("0912345678", "C0DE0001"));
        // The kept list is emptied once the upload is done.
        assertEquals(0, mApp.getNameListBySetOK().size());

        // the link in the text opens device registration; a tap reaches it through the LinkMovementMethod
        TextView info = done.findViewById(R.id.infoTView3);
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class)[0].onClick(info);
        // The span's onClick is expected to start device registration.
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Adds a module as an earlier set-up would have left it; setOK marks its Wi-Fi set-up as
     * succeeded, and only such modules appear in getNameListBySetOK.
     */
    static void keepModule(HandlerApp app, String apName, String guid, boolean setOK) {
        ModuleInfo info = new ModuleInfo();
        info.setAPName(apName);
        info.setName(apName);
        app.addModuleInfo(info);
        app.setGUIDFromIndex(app.getIndexFromAPName(apName), guid);
        if (setOK) {
            app.setOKFromIndex(app.getIndexFromAPName(apName));
        }
    }

    /** Home tile 0 with modules kept from an earlier set-up: SelectActionDialog's choice (1 keep .. 4 home). */
    static void chooseOnStart(int choice) {
        // StartConnect opens SelectActionDialog when modules are kept; choice is the list
        // position, such as 1 keep, 2 clear, 3 upload.
        home(0);
        next(StartConnectActivity.class);
        ListView choices = dialog().findViewById(R.id.ButtonLView);
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
    }

    @Test
    public void offTheModuleNetworkTheUserIsToldToJoinItAndKeptModulesAreKeptClearedOrUploaded() {
        // Home is not a module access point, so no module can be found.
        joinWiFi("Home", -50);
        keepModule(mApp, "DEI_0001", "00000000AA01", true);
        chooseOnStart(1); // keep
        // SCREENS.get(0) is the StartConnect screen chooseOnStart opened.
        click(SCREENS.get(0).get().findViewById(R.id.NextBtn));
        // Off the module network the next screen asks the user to join it, with Next disabled.
        assertFalse(next(NoneSelectWiFiActivity.class).findViewById(R.id.NextBtn).isEnabled());
        assertEquals(List.of("DEI_0001"), mApp.getNameListBySetOK());
        clearScreens();

        chooseOnStart(3); // upload them
        next(DeviceListActivity.class);
        clearScreens();

        chooseOnStart(2); // clear them
        // Clearing empties the kept list without opening another screen to follow.
        assertEquals(0, mApp.getNameListBySetOK().size());
    }

    @Test
    public void renamingInTheUploadListChecksTheNameAndRenamesThatModuleOnly() {
        // Not set OK, so the upload list leaves it out and row 0 is DEI_0002.
        keepModule(mApp, "DEI_0001", "00000000AA01", false); // its Wi-Fi set-up failed
        keepModule(mApp, "DEI_0002", "00000000AA02", true);
        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        click(list.findViewById(R.id.ShowDeviceTextView));
        ListView rows = dialog().findViewById(R.id.DeviceLView);
        View row = rows.getAdapter().getView(0, null, rows);
        // A 33-character name, one with a slash, then a valid one; only the last is expected to
        // stick.
        String[] names = {"x".repeat(33), "a/b", "Back door"};
        String[] warnings = {"dialog_msg_more_32", "dialog_msg_special_word", null};
        for (int i = 0; i < names.length; i++) {
            click(row.findViewById(R.id.edit_btn));
            ((TextView) dialog().findViewById(R.id.NameEText)).setText(names[i]);
            click(dialog().findViewById(R.id.AcceptBtn));
            if (warnings[i] != null) {
                // Warnings are looked up by resource name; the message may carry text before them,
                // hence endsWith.
                int id = mApp.getResources().getIdentifier(warnings[i], "string", mApp.getPackageName());
                assertTrue(dialogMessage().endsWith(mApp.getString(id)));
                click(dialog().findViewById(R.id.NeutralBtn));
            }
        }
        // Only DEI_0002 took the new name; DEI_0001 keeps its own.
        assertEquals(List.of("Back door"), mApp.getNameListBySetOK());
        assertEquals("DEI_0001", mApp.getNameFromIndex(0));
    }

    @Test
    public void aKeyMadeVisibleWhileEmptyShowsWhatIsTypedNext() {
        SetWiFiActivity set = Robolectric.buildActivity(SetWiFiActivity.class).setup().get();
        HintEditView key = set.findViewById(R.id.KeyHEView);
        TextView field = key.findViewById(R.id.ACTView);
        key.setEditText("typo");
        // The eye is tapped while the field is empty, then the key typed; it must stay readable
        // until tapped again.
        key.setEditText(""); // cleared, then the eye tapped before the key is typed again
        click(key.findViewById(R.id.Btn));
        key.setEditText("secret-key");
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(key.findViewById(R.id.Btn));
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void theStartScreensAnimationEndsWithTheScreen() {
        joinWiFi("Home", -50);
        home(0);
        View hand = next(StartConnectActivity.class).findViewById(R.id.HandIView);
        clearScreens(); // the user leaves the screen
        Set<Float> positions = new HashSet<>();
        // 80 steps of 100 ms give 8 s of main-looper time after the screen is destroyed.
        for (int i = 0; i < 80; i++) { // two turns of the press and module animations
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            positions.add(hand.getTranslationY());
        }
        // One distinct position means the hand never moved once the screen was gone.
        assertEquals(1, positions.size());
    }

    @Test
    public void setWiFiShowsWhatTheModuleAnswered() {
        // An empty map: the stub reports no networks, so the search shows scan_no_wifi.
        mModule = startModule("0A1B2C3D4E03", "DEI_4E03", Map.of());
        joinWiFi("DEI_4E03", -30);
        home(0);
        SetWiFiActivity set = nameAndLight(connect(next(StartConnectActivity.class)), null);
        search(set);
        assertEquals(mApp.getString(R.string.dialog_msg_scan_no_wifi), dialogMessage()); // it sees no network
        click(dialog().findViewById(R.id.NeutralBtn));

        // a hidden network typed by hand, its name longer than the 32 bytes Wi-Fi allows: the module keeps less
        ((HintEditView) set.findViewById(R.id.SSIDHEView)).setEditText("Home network on the second floor!");
        pressSet(set);
        assertEquals(mApp.getString(R.string.dialog_msg_compare_fail), dialogMessage());
        // A failed comparison does not mark the module as set OK.
        assertEquals(0, mApp.getNameListBySetOK().size());
        click(dialog().findViewById(R.id.NeutralBtn));

        // With the stub stopped, Set reports send_fail and search reports get_fail.
        mModule.stop(); // out of reach
        pressSet(set);
        assertEquals(mApp.getString(R.string.dialog_msg_send_fail), dialogMessage());
        click(dialog().findViewById(R.id.NeutralBtn));
        search(set);
        assertEquals(mApp.getString(R.string.dialog_msg_get_fail), dialogMessage());
    }

    @Test
    public void aModuleThatDoesNotAnswerIsReported() {
        // No stub is started, so nothing answers on the module address.
        joinWiFi("DEI_4E04", -30); // no module behind it
        home(0);
        SelectWiFiActivity select = connect(next(StartConnectActivity.class));
        assertEquals(mApp.getString(R.string.dialog_msg_connect_module_fail), dialogMessage());
        assertFalse(select.findViewById(R.id.NextBtn).isEnabled());
        // The wait overlay is hidden again after the failure.
        assertEquals(View.GONE, select.findViewById(R.id.WaitRLayout).getVisibility());
    }
}
