package com.prilaza.bdc2;

import static com.prilaza.bdc2.DeviceSetupTest.click;
import static com.prilaza.bdc2.DeviceSetupTest.home;
import static com.prilaza.bdc2.DeviceSetupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.module.ModuleStub;

@RunWith(RobolectricTestRunner.class)
public class WifiSignalCheckTest {
    private HttpServer mPortal;
    private ModuleStub mModule;
    private HandlerApp mApp;

    @Before
    public void startApp() {
        mPortal = AppHost.startPortal();
        mApp = AppHost.preparePhone();
        AppHost.startRequestedServices();
        // a module set up earlier on the home network, which it hears at -55 dBm
        mModule = DeviceSetupTest.startModule("0A1B2C3D4E05", "Hall door", Map.of("Home", -55)).set("ssid", "Home");
    }

    @After
    public void stopModule() {
        DeviceSetupTest.clearScreens();
        mModule.stop();
        mPortal.stop(0);
    }

    /** Settings, Wi-Fi signal check, its info screen's Next. */
    static void openSignalCheck() {
        click(home(-1).findViewById(R.id.SetupBtn));
        click(next(SettingActivity.class).findViewById(R.id.WiFiRSSIBtn));
        click(next(CaseWifiSignalDetectionInfoActivity.class).findViewById(R.id.NextBtn));
    }

    /** The text of a cell of the first module row ("" while there is none). */
    static String cell(Activity screen, int column) {
        TableLayout table = screen.findViewById(R.id.tableLayout);
        return table.getChildCount() > 1 && table.getChildAt(1) instanceof TableRow
                ? ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(column)).getText().toString() : "";
    }

    @Test
    public void theSignalCheckListsTheModulesThatAnswerWithTheirSignal() {
        DeviceSetupTest.joinWiFi("Home", -40);
        openSignalCheck();
        CaseWifiSignalDetectionActivity check = next(CaseWifiSignalDetectionActivity.class);
        assertTrue(AppHost.runUntil(() -> !cell(check, 2).isEmpty(), 5000));
        assertEquals("Home\nHall door", cell(check, 1));
        assertEquals("-55/" + mApp.getString(R.string.rssi_strength_3), cell(check, 2));
        assertEquals("Home \n (RSSI: -40 dBm)", ((TextView) check.findViewById(R.id.wifiInfoTView)).getText().toString());
    }

    @Test
    public void aModuleFoundKeepsItsPortWhenTheAppStartsAgain() {
        DeviceSetupTest.joinWiFi("Home", -40);
        openSignalCheck();
        CaseWifiSignalDetectionActivity check = next(CaseWifiSignalDetectionActivity.class);
        assertTrue(AppHost.runUntil(() -> !cell(check, 2).isEmpty() && check.findViewById(R.id.RefreshBtn).isEnabled(), 5000));
        assertEquals(4999, mApp.getControlPortFromIndex(0));
        mApp.getControlDeviceInfoList().clear(); // the app's next start reads the list it saved
        mApp.loadPreferences(mApp);
        assertEquals(4999, mApp.getControlPortFromIndex(0));
    }

    @Test
    public void signalsAreBandedAndAModuleOffItsNetworkShowsNA() {
        DeviceSetupTest.joinWiFi("Home", -40);
        openSignalCheck();
        CaseWifiSignalDetectionActivity check = next(CaseWifiSignalDetectionActivity.class);
        Object[][] heard = {{-20, "-20/" + mApp.getString(R.string.rssi_strength_1)},
                {-81, "-81/" + mApp.getString(R.string.rssi_strength_5)}, {null, "N/A"}};
        for (Object[] h : heard) {
            assertTrue(AppHost.runUntil(() -> check.findViewById(R.id.RefreshBtn).isEnabled(), 5000));
            mModule.seeAP("Home", (Integer) h[0]);
            click(check.findViewById(R.id.RefreshBtn));
            assertTrue(AppHost.runUntil(() -> h[1].equals(cell(check, 2)), 5000));
        }
    }

    @Test
    public void aPhoneOffWiFiIsAskedToJoinTheNetworkToCheck() {
        openSignalCheck();
        Activity none = next(NoneSelectWiFiActivity.class);
        assertEquals(mApp.getString(R.string.case_wifi_signal_detection), ((TextView) none.findViewById(R.id.title_textView)).getText().toString());
    }
}
