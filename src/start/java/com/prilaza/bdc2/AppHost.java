package com.prilaza.bdc2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.portal.PortalStub;

/**
 * Plays the parts of Android that Robolectric leaves to its caller: the phone's state as a user
 * would have set it up, services created for the app's startService calls, and time for the main
 * looper while the app's own threads do their work.
 */
public final class AppHost {
    private static final long STEP_MILLIS = 50;
    // the services the host runs, held as Android's ActivityThread holds them
    private static final List<Service> RUNNING_SERVICES = new ArrayList<>();

    private AppHost() {
    }

    /** Runtime permissions granted, battery optimisation off for the app, sound playable, as a set-up phone has them. */
    public static HandlerApp preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        RUNNING_SERVICES.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // the display draws frames as time passes, so an endless animation can't hold the main looper
        ShadowChoreographer.setPaused(true);
        // the host's media decoder: every sound the app opens is one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return (HandlerApp) app;
    }

    /**
     * Starts the web portal stand-in on a free port of this machine and points the app's portal and
     * tutorial hosts at it.
     */
    public static HttpServer startPortal() {
        HttpServer portal = PortalStub.start(0);
        String address = "http://127.0.0.1:" + portal.getAddress().getPort();
        HandlerApp.WEB_ADDRESS = address;
        System.setProperty("bdc.web.address", address);
        System.setProperty("bdc.tutorial.address", address);
        return portal;
    }

    /** Creates BDCService for each startService the app made while it is not running, as Android would. */
    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BDCService.class.getName().equals(intent.getComponent().getClassName())
                    && ((HandlerApp) app).getBDCServiceHandler() == null) {
                RUNNING_SERVICES.add(Robolectric.buildService(BDCService.class, intent).create().startCommand(0, 1).get());
            }
        }
    }

    /** Runs the main looper, and the services the app asks for, until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            startRequestedServices();
            // app time moves on with real time: delayed messages and frames come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }
}
