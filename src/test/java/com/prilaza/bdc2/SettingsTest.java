/*
 * Robolectric tests for the settings screen: the door-control switch, the network speed test, the
 * language choice and the tutorial video. A portal stub is started before each test and stopped
 * after it. Screens are built with Robolectric controllers: an activity that another asks for is
 * built from the intent it asked with. A language change destroys the covered screens and builds
 * the settings screen anew.
 */
package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.regex.Pattern;

import stubs.portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private HttpServer mPortal;
    private HandlerApp mApp;
    /**
     * Built in setUp; covered by the settings screen and later restarted or destroyed by the
     * tests.
     */
    private ActivityController<LogoActivity> mLogo;
    /**
     * Set when settings open, then replaced each time a language is chosen.
     */
    private ActivityController<SettingActivity> mSettings;

    @Before
    public void setUp() {
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        AppHost.startRequestedServices();
        mLogo = Robolectric.buildActivity(LogoActivity.class).setup();
    }

    @After
    public void tearDown() {
        mPortal.stop(0);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks that the requested screen is the expected one before building it with that same
        // intent, so its extras reach it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Home screen, settings button: the settings screen covers the home screen. */
    private SettingActivity openSettings() {
        mLogo.get().findViewById(R.id.SetupBtn).performClick();
        // The home screen is paused and stopped as the settings screen covers it; the door-control
        // test restarts it to see its tiles rebuilt.
        mLogo.pause().stop();
        mSettings = start(mLogo.get(), SettingActivity.class);
        return mSettings.get();
    }

    private static boolean dialogShows(String regex) {
        // The whole message must match the regex, not just a part of it.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.MsgTView) != null
                && ((TextView) d.findViewById(R.id.MsgTView)).getText().toString().matches(regex));
    }

    /** Whether the "network is good" dialog shows a speed that matches the figure (a regex). */
    private boolean speedShown(String figure) {
        // The resource text is quoted with \Q and \E and the figure's regex is put in place of %s;
        // a text such as "Speed %s" becomes \QSpeed \E followed by the figure's regex and an empty
        // quoted tail.
        return dialogShows("\\Q" + mApp.getString(R.string.dialog_network_normal).replace("%s", "\\E" + figure + "\\Q") + "\\E");
    }

    /**
     * Settings, language button, a row of the list, and back on the settings screen. The covered
     * screens have been reclaimed by the system, which creates the settings screen anew on return
     * (under Robolectric the screens' own recreate() finds no view root).
     */
    private void chooseLanguage(int position) {
        mSettings.get().findViewById(R.id.LanguageBtn).performClick();
        ActivityController<LanguageActivity> language = start(mSettings.get(), LanguageActivity.class);
        // The settings screen and, if it still exists, the home screen are destroyed, so only the
        // language list remains as the row is tapped.
        mSettings.pause().stop().destroy();
        if (!mLogo.get().isDestroyed()) {
            mLogo.destroy();
        }
        ListView list = language.get().findViewById(R.id.LanguageListview);
        // A row view is built for the position and clicked, which needs no layout pass of the
        // list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(language.get().isFinishing());
        // Built with no intent, as the system creates a reclaimed screen anew.
        mSettings = Robolectric.buildActivity(SettingActivity.class).setup();
    }

    @Test
    public void doorControlSwitchShowsTheFourthHomeTile() {
        openSettings().findViewById(R.id.DoorControl_switch).performClick();
        assertTrue(mApp.getDoorEnableStatus());
        mLogo.restart().resume();
        GridView tiles = mLogo.get().findViewById(R.id.FunctionGView);
        // With door control on, the home grid has four tiles, the fourth at index 3 being door
        // control.
        assertEquals(4, tiles.getAdapter().getCount());
        assertEquals(mApp.getString(R.string.door_control),
                ((TextView) tiles.getAdapter().getView(3, null, tiles).findViewById(R.id.FunctionItemText)).getText().toString());
    }

    @Test
    public void networkQualityTestShowsTheSpeedOfThePortalDownload() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.NetworkQualityBtn).performClick();
        assertTrue(AppHost.runUntil(() -> speedShown("[0-9.]+ (KB|MB)/s"), 5000));
        assertEquals(View.GONE, settings.findViewById(R.id.WaitRLayout).getVisibility());
        // The progress text reads 100% once the download finished.
        assertEquals("100%", ((TextView) settings.findViewById(R.id.percentTView)).getText().toString());
    }

    @Test
    public void languageChoiceChangesTheLocaleAndThePortalsPushLanguage() {
        openSettings();
        chooseLanguage(4);
        assertEquals(4, mApp.getmLanguage());
        assertEquals(Locale.GERMANY, mApp.getResources().getConfiguration().locale);
        // String.valueOf gives "null" until the stub holds a push registration, so the check keeps
        // polling instead of failing.
        assertTrue(AppHost.runUntil(() -> String.valueOf(PortalStub.pushRegistration(mApp.getDeviceID()))
                .contains("\"push_lang\":4"), 3000));
    }

    @Test
    public void tutorialVideoLoadsTheUrlThePortalNames() {
        mApp.setmLanguage(1);   // the tutorial is offered in Chinese
        SettingActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.frameLayout).getVisibility());
        settings.findViewById(R.id.WebViewBtn).performClick();
        WebView video = start(settings, WebViewVideoActivity.class).get().findViewById(R.id.WebView);
        assertTrue(AppHost.runUntil(() -> (HandlerApp.WEB_ADDRESS + "/tutorial").equals(shadowOf(video).getLastLoadedUrl()), 5000));
    }

    @Test
    public void aTutorialHostThatDoesNotAnswerLeavesTheScreenFreeAndIsReported() throws Exception {
        String tutorial = System.getProperty("bdc.tutorial.address");
        // A socket that is bound but never accepts: the connection waits and no answer ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("bdc.tutorial.address", "http://127.0.0.1:" + silent.getLocalPort());
            long opened = System.currentTimeMillis();
            Robolectric.buildActivity(WebViewVideoActivity.class).setup();
            // Creating the screen must not wait for the tutorial host's answer.
            assertTrue(System.currentTimeMillis() - opened < 6000);   // not the 12 s read timeout
        } finally {
            System.setProperty("bdc.tutorial.address", tutorial);
        }
        // the host is gone: the request fails
        assertTrue(AppHost.runUntil(() -> dialogShows(Pattern.quote(mApp.getString(R.string.dialog_msg_server))), 5000));
    }

    @Test
    public void speedFigureCountsTheBytesReadAndPicksItsUnit() throws Exception {
        // a download of 900 KB sent in chunks, with no length: the speed comes from the bytes read
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        chunked.createContext("/download/test.rar", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length, so the
            // speed must come from the bytes actually read.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[900 * 1024]);
            }
        });
        chunked.start();
        // The app's portal address now points at the chunked server, so the speed test downloads
        // from it.
        HandlerApp.WEB_ADDRESS = "http://127.0.0.1:" + chunked.getAddress().getPort();
        SettingActivity settings = openSettings();
        try {
            settings.findViewById(R.id.NetworkQualityBtn).performClick();
            assertTrue(AppHost.runUntil(() -> speedShown("[0-9.]+ (KB|MB)/s"), 5000));
        } finally {
            chunked.stop(0);
        }

        // Results are fed directly: "800.456" is expected as "800.45 KB/s", with two decimals and
        // the third dropped; "2048.0" as "2.00 MB/s" (2048 / 1024); and "512.0" as the
        // poor-network dialog with the raw figure.
        settings.new testDownloadTask().onPostExecute("800.456");
        settings.new testDownloadTask().onPostExecute("2048.0");
        settings.new testDownloadTask().onPostExecute("512.0");
        assertTrue(speedShown("800\\.45 KB/s") && speedShown("2\\.00 MB/s"));
        assertTrue(dialogShows(Pattern.quote(String.format(mApp.getString(R.string.dialog_network_poor), "512.0"))));
    }

    @Test
    public void languageIndexIsTheTappedRowAndSettingsNamesIt() {
        openSettings();
        chooseLanguage(5);   // LanguageActivity knows no Spanish locale; the settings screen applies it from the index
        assertEquals(5, mApp.getmLanguage());
        assertEquals(new Locale("es", "ES"), mApp.getResources().getConfiguration().locale);
        // The settings screen names the Spanish locale it applied from index 5.
        assertEquals("Español (España)", ((TextView) mSettings.get().findViewById(R.id.LanguageTextView)).getText().toString());
        // The tutorial frame is hidden for Spanish and shown again for Chinese at index 2.
        assertEquals(View.GONE, mSettings.get().findViewById(R.id.frameLayout).getVisibility());

        chooseLanguage(2);
        assertEquals(2, mApp.getmLanguage());
        assertEquals(Locale.CHINA, mApp.getResources().getConfiguration().locale);
        assertEquals("简体中文", ((TextView) mSettings.get().findViewById(R.id.LanguageTextView)).getText().toString());
        assertEquals(View.VISIBLE, mSettings.get().findViewById(R.id.frameLayout).getVisibility());
    }
}
