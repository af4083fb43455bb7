package com.velneza.panicbutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric, its host here, against a station server on 127.0.0.1 (README,
 * "Run"); not part of the test run. The host's part only: settings pointed at the station as a user
 * would set them, the started service handed to the bind, one GPS fix, the panic button pressed;
 * then the main looper runs and the status text is printed whenever it changes.
 * Properties: port, mode (pult, gpsplanet or wialon), lat, lon, seconds.
 */
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("port", 5000);
        String mode = System.getProperty("mode", "pult");
        if (mode.equals("pult")) usePult(port);
        else useTracker(mode, port);
        startApp();
        moveTo(Double.parseDouble(System.getProperty("lat", "55.75")),
                Double.parseDouble(System.getProperty("lon", "37.62")), System.currentTimeMillis());
        click(R.id.panicButton);

        String shown = "";
        AlertDialog alert = null;
        // The run lasts this many seconds of wall time, 60 by default, whatever the app does.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Sleeping gives the socket threads real time; idleFor then runs what is due on the
            // main looper, 100 ms per turn.
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (!status().equals(shown)) System.out.println("status: " + (shown = status()));
            // Dialogs are compared by identity, so each new one is printed once even if its
            // message repeats.
            if (ShadowAlertDialog.getLatestAlertDialog() != alert) {
                alert = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("alert: " + shadowOf(alert).getMessage());
            }
        }
    }
}
