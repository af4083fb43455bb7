/*
 * Runs as a foreground service that keeps one ClientController sending byte messages to a host and
 * port read from shared preferences and the DefaultSettings singleton, and feeds it positions from
 * a PositionProvider. Each outgoing message is built either by Gt300Protocol, when the isUsePult
 * preference is set or isAlarmPhTrackerMode is true, or otherwise by the protocol of the tracker
 * that TrackerHelper returns. Bound components reach the instance through LocalBinder to set the
 * IMEI, send alarm, stop and acknowledgement messages, or reconnect. defPref, gt300protocol and
 * positionProvider are first set in onStart, so the send methods expect a start command to have
 * run.
 */
package com.velneza.panicbutton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.velneza.panicbutton.activity.MainActivity;
import com.velneza.panicbutton.gt300protocol.Gt300Protocol;
import com.velneza.panicbutton.interfaces.PositionListener;
import com.velneza.panicbutton.model.ElecorPult;
import com.velneza.panicbutton.model.Tracker;
import com.velneza.panicbutton.utils.ClientController;
import com.velneza.panicbutton.utils.ElecorPultHelper;
import com.velneza.panicbutton.utils.TrackerHelper;

public class PanicButtonService extends Service {

    private PositionProvider positionProvider;
    private ClientController clientController;

    SharedPreferences defPref;

    public Boolean isCanSend = false;

    String imei = "";

    private Gt300Protocol gt300protocol;

    private String host = "";
    private int port = 0;

    /**
     * Resolves the target address in two steps: it first normalises isAlarmPhTrackerMode (false
     * when the phone-tracker preference is on and the mode is unset, null when that preference is
     * off), then picks either the pult address or the tracker address from preferences, falling
     * back to the pult or tracker defaults.
     */
    private void GetConnectionSettings() {
        defPref = PreferenceManager.getDefaultSharedPreferences(this);
        String _host;
        int _port = 0;
        if (defPref.getBoolean("isUsePhTracker", false) && DefaultSettings.getInstance().isAlarmPhTrackerMode == null) {
            DefaultSettings.getInstance().isAlarmPhTrackerMode = false;
        }
        if (!defPref.getBoolean("isUsePhTracker", false)) {
            DefaultSettings.getInstance().isAlarmPhTrackerMode = null;
        }
        // The pult branch is taken only when the isUseTracker preference is off, the app is not
        // free, and the mode is null or true; a mode of false always leads to the tracker branch.
        if ((!defPref.getBoolean("isUseTracker", false) && !DefaultSettings.getInstance().getIsFreeApp())
                && (DefaultSettings.getInstance().isAlarmPhTrackerMode == null || DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            if (defPref.getBoolean("isUsePult", false) || (DefaultSettings.getInstance().isAlarmPhTrackerMode != null
                    && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
                if (DefaultSettings.IsElenorApp) {
                    ElecorPult pult =  ElecorPultHelper.GetActualPult();
                    // Ports are stored as strings; the "null" default cannot be parsed, so a
                    // missing serverPort yields the pult's own port.
                    _port =  stringToInt(defPref.getString("serverPort", "null"),
                            pult.port());
                    _host =  defPref.getString("serverIp", pult.ip());
                } else {
                    _port =  stringToInt(defPref.getString("serverPort", "null"),
                            DefaultSettings.getInstance().pultPort);
                    _host =  defPref.getString("serverIp", DefaultSettings.getInstance().pultHost );
                }
            } else {
                _port = 0;
                _host =  "";
            }
        } else {
            String trackerType =  defPref.getString("trackerTypePref", "gpsplanet");
            Tracker tracker =  TrackerHelper.GetActualTracker();
            if (tracker != null) {

                // Keys are suffixed with the tracker type, e.g. "trackerPortgpsplanet" with the
                // default type.
                _port =  stringToInt(defPref.getString("trackerPort" + trackerType, String.valueOf(tracker.port())),
                        tracker.port()
                );
                _host =  defPref.getString("trackerIp" + trackerType, tracker.ip());
            } else {
                _host =  "";
                _port =  0;
            }
        }
        // A resolved port of 0 or an empty host never overwrites the current value, so with port
        // 5000 already set and no tracker found, port stays 5000.
        if (_port != port && _port != 0) {
            port = _port;
        }
        if (!_host.equalsIgnoreCase(host) && !_host.isEmpty()) {
            host = _host;
        }
    }
    /**
     * Any unparsable string, including the "null" defaults used by callers, returns defaultValue.
     */
    private int stringToInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }


    /**
     * Null or empty arrays are dropped; otherwise the bytes are queued on the current controller
     * as they are.
     */
    public void Send(final byte[] data) {
        if(data == null) return;
        if(clientController != null && data.length> 0)
        {
            clientController.setNewLocation(data);
        }
    }

    public String getImei() { return this.imei; }

    public class LocalBinder extends Binder {
        public PanicButtonService getServerInstance() {
            return PanicButtonService.this;
        }
    }

    IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onDestroy() {
        stopPositionUpdates();
        if(clientController != null) clientController.stop();
    }

    /**
     * Runs on every start command; each call stops the ClientController and PositionProvider of an
     * earlier start and builds new ones.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        GetConnectionSettings();
        stopPositionUpdates();
        if(clientController != null) clientController.stop();
        clientController = new ClientController(this, host, port);
        clientController.start();

        // Both values are read in seconds and metres; a missing gpsTimeout gives "null", which
        // falls back to 1, becoming 1000 ms below.
        long timeout = stringToInt(defPref.getString("gpsTimeout", "null"), 1);
        long timeout_meters = stringToInt(defPref.getString("gpsMinDistance", "null"), 2);

        positionProvider = new PositionProvider(this, "mixed", 1000 * timeout, timeout_meters, positionListener);
        positionProvider.startUpdates();

        // Recreated on each start; the Gt300-based send methods dereference it, so they need a
        // start command to have run first.
        gt300protocol = new Gt300Protocol();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The platform only calls onStart from the default onStartCommand, so overriding this
        // method means onStart runs only through this call.
        onStart(intent, startId);

        Intent intent2 = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(contentIntent);

        // From Android O on, a notification needs a channel; creating the channel again with the
        // same id on later starts only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("panicbtnold", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("panicbtnold");
        }

        Notification notification = mBuilder.build();
        // Promotes the service to the foreground with notification id 1, so each start command
        // replaces the same notification.
        startForeground(1, notification);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and so onStart again.
        return Service.START_STICKY;
    }

    /**
     * Re-reads the settings and points the existing controller at the resulting host and port
     * instead of recreating it.
     */
    public void reconnect() {
        GetConnectionSettings();
        if(clientController != null) {
            clientController.setNewServer(host, port);
        }
    }

    /**
     * The location may be null when the client has no fix; it is passed on unchanged. send_as_call
     * only reaches the tracker protocol, and with no current tracker nothing is sent.
     */
    public void sendStart(boolean send_as_call) {
        if(positionProvider == null) return;
        Location location = positionProvider.GetLastLocation();
        byte[] data = null;
        if(defPref.getBoolean("isUsePult", false) || (DefaultSettings.getInstance().isAlarmPhTrackerMode != null
                && DefaultSettings.getInstance().isAlarmPhTrackerMode) ) {
            data = gt300protocol.AlarmMessage(location, imei, false);
        }
        else {
            Tracker tracker = TrackerHelper.GetActualTracker();
            if(tracker == null) return;
            data = tracker.protocol().AlarmMessage(location, imei, send_as_call);
        }
        
        if(clientController != null) clientController.setNewLocation(data);
    }

    /**
     * Sends only in tracker mode, meaning the isUseTracker preference is set or the mode is
     * explicitly false (not null); in pult mode this method sends nothing.
     */
    public void sendStop() {
        if(positionProvider == null) return;
        if(defPref.getBoolean("isUseTracker", false) ||  (DefaultSettings.getInstance().isAlarmPhTrackerMode != null
                && !DefaultSettings.getInstance().isAlarmPhTrackerMode)){
            Tracker tracker = TrackerHelper.GetActualTracker();
            if(tracker == null) return;
            Location location = positionProvider.GetLastLocation();
            byte[] data = tracker.protocol().EndTrackMessage(location, imei);
            if(clientController != null)
                clientController.setNewLocation(data);
        }
    }

    /**
     * Acknowledges in pult mode only, using the Gt300 end-track message built from the latest
     * known location.
     */
    public void sendTrackerAckGTRTL() {
        if(positionProvider == null) return;
        if(defPref.getBoolean("isUsePult", false) ||  (DefaultSettings.getInstance().isAlarmPhTrackerMode != null
                && DefaultSettings.getInstance().isAlarmPhTrackerMode)){
            Location location = positionProvider.GetLastLocation();
            byte[] data = gt300protocol.EndTrackMessage(location, imei);
            if(clientController != null)
                clientController.setNewLocation(data);
        }
        
    }

    public void sendTrackerAckGTTRI() {
        if(defPref.getBoolean("isUsePult", false) ||  (DefaultSettings.getInstance().isAlarmPhTrackerMode != null  && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
            byte[] data = gt300protocol.TrackerAckGTTRI(imei);
            if(clientController != null)
                clientController.setNewLocation(data);
        }
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void stopPositionUpdates() {
        if(positionProvider != null) positionProvider.stopUpdates();
    }

    /**
     * Drops null positions and sends coordinates only while the public isCanSend flag is true,
     * which other components set; the same pult-or-tracker rule as sendStart picks the encoder.
     */
    private PositionListener positionListener = new PositionListener() {
        @Override
        public void onPositionUpdate(final Location location) {
            if(location == null) return;
            if(isCanSend) {
                byte[] data = null;
                if(defPref.getBoolean("isUsePult", false) || (DefaultSettings.getInstance().isAlarmPhTrackerMode != null
                        && DefaultSettings.getInstance().isAlarmPhTrackerMode)) {
                    data = gt300protocol.CoordMessage(location, imei);
                }
                else {
                    Tracker tracker = TrackerHelper.GetActualTracker();
                    if(tracker == null) return;
                    data = tracker.protocol().CoordMessage(location, imei);
                }
                if(clientController != null) {
                    clientController.setNewLocation(data);
                }
            }
        }
    };
}
