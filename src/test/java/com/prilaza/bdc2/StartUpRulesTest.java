package com.prilaza.bdc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartUpRulesTest {

    @Test
    public void serverVersionIsNewerOnlyWhenAPartIsGreater() {
        assertTrue(BDCService.isNewerVersion("1.10", "1.9"));
        assertTrue(BDCService.isNewerVersion("2.0", "1.9.9"));
        assertTrue(BDCService.isNewerVersion("1.0.1", "1.0"));
        assertFalse(BDCService.isNewerVersion("1.0", "1.0.0"));
        assertFalse(BDCService.isNewerVersion("1.9", "1.10"));
        assertFalse(BDCService.isNewerVersion("1.2", "1.2-beta"));
    }

    private static void send33(HandlerApp app) {
        app.getBDCServiceHandler().sendEmptyMessage(33);
        AppHost.runUntil(app::getReadFromFile, 1000);
    }

    @Test
    public void guidFileIsWrittenOnceAndKeptAcrossReinstalls() throws Exception {
        HandlerApp app = AppHost.preparePhone();
        AppHost.startRequestedServices();
        File file = new File(Environment.getExternalStorageDirectory(), BDCService.GUID_FILE_NAME);
        assertFalse(file.exists());
        String first = app.getDeviceID();
        send33(app);
        assertEquals(first, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // a reinstall makes a new GUID; the file brings the old one back
        app.setReadFromFile(false);
        app.setDeviceID("new-guid");
        send33(app);
        assertEquals(first, app.getDeviceID());
        assertNotEquals("new-guid", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
