/*
 * Each test gets fresh settings, granted permissions, a fixed device id and its own Station on a
 * free port. A test picks its server with usePult or useTracker before startApp, then drives the
 * main looper by hand. The sockets run on real threads, so waitFor and settle mix looper idling
 * with real sleeps until a condition holds or the time runs out. tearDownHost takes down the
 * activity, then the service, then the station.
 */
package com.velneza.panicbutton;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velneza.panicbutton.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the app's own code: the service that MainActivity starts and binds,
 * permissions, a telephony id and GPS fixes; every server is a Station on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The device id reported by the shadow telephony manager, which the tests then look for inside
     * the frames.
     */
    protected static final String ID = "356938035643809";

    protected Application app;
    protected SharedPreferences prefs;
    protected Station station;
    protected ServiceController<PanicButtonService> serviceController;
    protected ActivityController<MainActivity> activityController;
    protected PanicButtonService service;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The settings singleton lives as long as the process, which here spans all tests.
        Field instance = DefaultSettings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Reset so that the settings button opens SettingsActivity.
        DefaultSettings.IsElenorApp = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(ID);
        station = new Station();
    }

    @After
    public void tearDownHost() throws Exception {
        // The full lifecycle runs onDestroy, which unbinds the service before the service itself
        // is destroyed.
        if (activityController != null) activityController.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        station.close();
    }

    protected void usePult(int port) {
        // Pult mode: one server from serverIp and serverPort, with the tracker off.
        prefs.edit().putBoolean("isUsePult", true).putBoolean("isUseTracker", false)
                .putString("serverIp", "127.0.0.1").putString("serverPort", String.valueOf(port)).commit();
    }

    protected void useTracker(String type, int port) {
        // The tracker's server keys carry the type as a suffix, so the wialon type reads
        // trackerIpwialon and trackerPortwialon.
        prefs.edit().putBoolean("isUsePult", false).putBoolean("isUseTracker", true)
                .putString("trackerTypePref", type).putString("trackerIp" + type, "127.0.0.1")
                .putString("trackerPort" + type, String.valueOf(port)).commit();
    }

    /** MainActivity's start, with the service bound but not yet started. */
    protected void openMain() {
        // The service is built but not yet created; registering its binder makes MainActivity's
        // bindService connect to this very object.
        serviceController = Robolectric.buildService(PanicButtonService.class);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PanicButtonService.class), service.onBind(null));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
    }

    /** Starts what MainActivity's startService asked for. */
    protected void startService() {
        // Start id 1; a later startCommand with another id repeats the start.
        serviceController.create().startCommand(0, 1);
        idle();
    }

    protected void startApp() {
        openMain();
        startService();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(int seconds) {
        // Moves the looper's clock forward, which fires delayed tasks such as the five-second
        // reconnect or the 30-second ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, roughly ten seconds of real time, before failing with what
        // the station received.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out; the station received: " + station.received());
    }

    protected void waitForReceived(final Station at, final String text) throws Exception {
        waitFor(() -> at.received().contains(text));
    }

    /** Waits a moment of real time for frames that should not come. */
    protected void settle() throws Exception {
        // About 300 ms of real time with the looper idled, enough for the socket threads to
        // deliver anything already sent.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(30);
        }
    }

    protected int count(String text) {
        String all = station.received();
        int n = 0;
        // Overlapping matches count too, since each search restarts one character past the last
        // hit.
        for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1)) n++;
        return n;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    protected void moveTo(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the registered location listeners through the shadow, and idle then runs
        // the main-thread work it caused.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }
}
