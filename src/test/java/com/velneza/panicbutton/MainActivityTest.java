package com.velneza.panicbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.velneza.panicbutton.activity.MainActivity;
import com.velneza.panicbutton.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {
    private static final String ALET_ALARM = "\u001e" + ID + "%\u0000\u0006\u0000";

    @Test
    public void startRunsTheServiceInTheForegroundAndConnects() throws Exception {
        usePult(station.port());
        openMain();
        assertEquals(PanicButtonService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        startService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        waitFor(() -> station.clients() == 1);
        assertEquals(ID, service.getImei());
        assertEquals("", station.received());

        click(R.id.settingsButton);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondStartReplacesTheConnectionAndTheLocationRequest() throws Exception {
        usePult(station.port());
        startApp();
        waitFor(() -> station.clients() == 1);
        serviceController.startCommand(0, 2);
        waitFor(() -> station.clients() == 2 && station.ended() == 1);
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void panicButtonSendsGt300SosAndRetriesUntilTheTimerEnds() throws Exception {
        usePult(station.port());
        startApp();
        click(R.id.panicButton);
        waitForReceived(station, "P7" + ID + "+RESP:GTSOS," + ID + ",1,0,0,1,");
        assertTrue(service.isCanSend);
        assertEquals(activity.getString(R.string.status_sending), status());

        idleFor(10);
        waitFor(() -> count("+RESP:GTSOS") == 2);
        idleFor(50);
        waitFor(() -> count("+RESP:GTSOS") == 6);
        assertFalse(MainActivity.isTryToSendAlarm);
        idleFor(20);
        settle();
        assertEquals(6, count("+RESP:GTSOS"));
    }

    @Test
    public void trackerAlarmAndCallRequestAreAletFrames() throws Exception {
        useTracker("gpsplanet", station.port());
        startApp();
        click(R.id.panicButton);
        waitForReceived(station, ALET_ALARM + "0.000000,0.000000,");
        click(R.id.stopButton);
        click(R.id.callButton);
        waitForReceived(station, ALET_ALARM + "\u001e\u0000");
    }

    @Test
    public void positionsGoOutFromTheAlarmUntilStop() throws Exception {
        useTracker("gpsplanet", station.port());
        startApp();
        long time = System.currentTimeMillis();
        moveTo(55.75, 37.62, time);
        settle();
        assertFalse(station.received().contains("G" + ID));

        click(R.id.panicButton);
        waitForReceived(station, ALET_ALARM + "55.750000,37.620000,");
        idleFor(5);
        moveTo(55.76, 37.62, time + 5000);
        waitForReceived(station, "G" + ID + "55.760000,37.620000,");

        click(R.id.stopButton);
        waitForReceived(station, "7" + ID + "5\u0000\u0016\u0000>\u0000" + "55.760000");
        assertFalse(service.isCanSend);
        idleFor(5);
        moveTo(55.77, 37.62, time + 10000);
        settle();
        assertFalse(station.received().contains("55.770000"));
    }

    @Test
    public void phoneTrackerAlarmMovesToThePultServerAndStopMovesBack() throws Exception {
        try (Station pult = new Station()) {
            useTracker("gpsplanet", station.port());
            usePult(pult.port());
            prefs.edit().putBoolean("isUsePult", false).putBoolean("isUseTracker", false)
                    .putBoolean("isUsePhTracker", true).commit();
            startApp();
            waitFor(() -> station.clients() == 1);
            assertEquals(Boolean.FALSE, DefaultSettings.getInstance().isAlarmPhTrackerMode);

            click(R.id.panicButton);
            waitForReceived(pult, "+RESP:GTSOS," + ID);
            assertEquals(Boolean.TRUE, DefaultSettings.getInstance().isAlarmPhTrackerMode);

            click(R.id.stopButton);
            waitFor(() -> station.clients() == 2);
            assertEquals(Boolean.FALSE, DefaultSettings.getInstance().isAlarmPhTrackerMode);
            assertFalse(station.received().contains("GTSOS"));
        }
    }

    @Test
    public void aletAnswersShowTheAlarmOrTheUnknownDeviceOnce() throws Exception {
        useTracker("gpsplanet", station.port());
        startApp();
        click(R.id.panicButton);
        waitForReceived(station, ALET_ALARM);
        station.answer("O.");
        waitFor(() -> status().equals(activity.getString(R.string.status_alarm)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        idleFor(10);
        settle();
        assertEquals(1, count(ALET_ALARM));

        click(R.id.stopButton);
        assertEquals(activity.getString(R.string.status_normal), status());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        click(R.id.panicButton);
        waitFor(() -> count(ALET_ALARM) == 2);
        station.answer("\u000eN");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_not_exists, ID), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        station.answer("\u000eN");
        idleFor(10);
        settle();
        assertEquals(2, count(ALET_ALARM));
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wialonAnswersSwitchTheAlarmStateAndShowText() throws Exception {
        useTracker("wialon", station.port());
        prefs.edit().putBoolean("isUseVibro", false).commit();
        startApp();
        waitFor(() -> station.clients() == 1);
        station.answer("#AD#1\r\n");
        waitFor(() -> status().equals(activity.getString(R.string.status_alarm)));
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        station.answer("#AD#0\r\n");
        waitFor(() -> status().equals(activity.getString(R.string.status_normal)));
        station.answer("#AL#Guards are on the way\r\n");
        waitFor(() -> status().equals("AL: Guards are on the way"));
    }
}
