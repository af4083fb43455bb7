/*
 * Alarm state lives in static fields: the retry timer reads isTryToSendAlarm on each tick, and
 * showAlarm, stopAlarm and the timer's end clear it. The bound service reference is null until the
 * connection callback runs and again after the service drops, so each use checks it first. Each
 * press of the alarm or call button arms the flags and starts a one-minute timer that asks the
 * service for the start frame every ten seconds. With the phone-tracker preference on, start and
 * stop also flip the shared alarm mode in DefaultSettings and make the service reconnect.
 */
package com.velneza.panicbutton.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.velneza.panicbutton.DefaultSettings;
import com.velneza.panicbutton.PanicButtonService;
import com.velneza.panicbutton.R;
import com.velneza.panicbutton.model.TrackerType;
import com.velneza.panicbutton.utils.ElecorPultHelper;
import com.velneza.panicbutton.utils.ScreenLock;
import com.velneza.panicbutton.utils.TrackerHelper;

/**
 * Main screen: starts and binds PanicButtonService, sends the alarm, call request and stop, and
 * shows what the station answers. The static calls come from the socket's thread.
 */
public class MainActivity extends Activity {
    /**
     * 60000 / 10000 gives six sends, at 0, 10, 20, 30, 40 and 50 seconds after the timer starts.
     */
    private static final long ALARM_RETRY_TIME = 60000;
    private static final long ALARM_RETRY_INTERVAL = 10000;

    /**
     * Only while this is true does a tick resend, so clearing it ends the retries even while the
     * timer keeps ticking.
     */
    public static boolean isTryToSendAlarm = false;
    public static boolean isNeedShowNotExistsAlarm = false;
    /**
     * Static so that showAlarm can cancel it from its static context; each onCreate replaces it.
     */
    public static CountDownTimer tryingSendTimer;

    /**
     * The live activity behind the static show methods; onDestroy clears it only if it still
     * points at that activity, so a newer instance is not lost.
     */
    private static MainActivity instance;

    private PanicButtonService service;
    private ScreenLock screenLock;
    private TextView statusText;
    /**
     * Remembered so that every tick repeats the same kind of request as the button that started
     * the timer.
     */
    private boolean isAlarmAsCall = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service runs in this process, so the binder is its LocalBinder, and
            // getServerInstance hands back the object the buttons call directly.
            service = ((PanicButtonService.LocalBinder) binder).getServerInstance();
            service.setImei(DefaultSettings.getInstance().getDeviceId());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        statusText = (TextView) findViewById(R.id.statusText);
        screenLock = new ScreenLock(getWindow());

        DefaultSettings settings = DefaultSettings.getInstance();
        settings.setMainActivity(this);
        settings.setIsFreeApp(false);
        TrackerHelper.getInstance();
        ElecorPultHelper.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings.updateSettings(prefs);
        // The stored tracker type string is turned into a TrackerType; with nothing stored the
        // gpsplanet type is used.
        TrackerHelper.SetActualTracker(TrackerType.getType(prefs.getString("trackerTypePref", "gpsplanet")));

        // The first tick comes at once, so the timer sends the alarm and then repeats it.
        tryingSendTimer = new CountDownTimer(ALARM_RETRY_TIME, ALARM_RETRY_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Between unbind and rebind the service is null; such a tick sends nothing but
                // still counts against the minute.
                if (isTryToSendAlarm && service != null) service.sendStart(isAlarmAsCall);
            }

            @Override
            public void onFinish() {
                isTryToSendAlarm = false;
            }
        };

        // Location and phone-state permissions are requested on each creation of the activity,
        // with request code 1.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);

        // startService keeps the service alive after onDestroy unbinds; binding alone would tie
        // its life to the activity, and BIND_AUTO_CREATE creates it if the start has not yet done
        // so.
        Intent intent = new Intent(this, PanicButtonService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        findViewById(R.id.panicButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlarm(false);
            }
        });
        findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlarm(true);
            }
        });
        findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm();
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static IsElenorApp flag picks which of the two settings screens opens.
                startActivity(new Intent(MainActivity.this, DefaultSettings.IsElenorApp
                        ? SettingsElecorActivity.class : SettingsActivity.class));
            }
        });
    }

    /** Back from the settings the service moves to the server chosen there. */
    @Override
    protected void onResume() {
        super.onResume();
        // While not yet bound nothing happens here; onServiceConnected sets the id once the
        // binding completes.
        if (service != null) {
            service.setImei(DefaultSettings.getInstance().getDeviceId());
            service.reconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // The service was also started, so unbinding leaves it running.
        unbindService(serviceConnection);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void startAlarm(boolean asCall) {
        // Without a bound service the press does nothing: no flags, no timer, status unchanged.
        if (service == null) return;
        isTryToSendAlarm = true;
        isNeedShowNotExistsAlarm = true;
        isAlarmAsCall = asCall;
        service.setImei(DefaultSettings.getInstance().getDeviceId());
        service.isCanSend = true;
        // The shared mode flag makes ClientController use Gt300Protocol frames, and the reconnect
        // lets the connection follow the new mode before the first tick sends.
        if (isUsePhTracker()) {
            DefaultSettings.getInstance().isAlarmPhTrackerMode = true;
            service.reconnect();
        }
        statusText.setText(R.string.status_sending);
        tryingSendTimer.start();
    }

    private boolean isUsePhTracker() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isUsePhTracker", false);
    }

    private void stopAlarm() {
        isTryToSendAlarm = false;
        tryingSendTimer.cancel();
        if (service != null) {
            service.sendStop();
            service.isCanSend = false;
            if (isUsePhTracker()) {
                DefaultSettings.getInstance().isAlarmPhTrackerMode = false;
                service.reconnect();
            }
        }
        // The normal view is restored even when no service is bound.
        showNormal();
    }

    /**
     * Static calls can come from any thread; this moves the work to the UI thread and checks
     * instance again there, since the activity may be destroyed between posting and running.
     */
    private static void runOnUi(final Runnable action) {
        MainActivity activity = instance;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance != null) action.run();
            }
        });
    }

    /** The station has the alarm: no more retries, alarm shown, screen kept on, vibration. */
    public static void showAlarm() {
        // Cleared at once on the calling thread, so no tick resends while the UI update is still
        // waiting to run.
        isTryToSendAlarm = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                tryingSendTimer.cancel();
                instance.statusText.setText(R.string.status_alarm);
                instance.statusText.setBackgroundColor(Color.RED);
                instance.screenLock.Start();
                // Vibration is on when the preference has never been set.
                if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("isUseVibro", true)) {
                    ((Vibrator) instance.getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
                }
            }
        });
    }

    public static void showNormal() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                instance.statusText.setText(R.string.status_normal);
                instance.statusText.setBackgroundColor(Color.TRANSPARENT);
                instance.screenLock.Stop();
                ((Vibrator) instance.getSystemService(VIBRATOR_SERVICE)).cancel();
            }
        });
    }

    public static void showText(final String header, final String message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                instance.statusText.setText(header + ": " + message);
            }
        });
    }

    public static void DeviceNotExistsAlert() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(instance)
                        .setTitle(R.string.app_name)
                        .setMessage(instance.getString(R.string.device_not_exists,
                                DefaultSettings.getInstance().getDeviceId()))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
