/*
 * The head of the frame queue stays there until onSent(true) confirms it, so a frame whose send
 * fails goes out again after the reconnect. The protocol is chosen anew for each login, ping and
 * answer from the preferences and the shared phone-tracker flag, so a change between them switches
 * the frame format. start and stop decide whether lost connections are retried, and setNewServer
 * reconnects only when the address really changes and the controller is running.
 */
package com.velneza.panicbutton.utils;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velneza.panicbutton.DefaultSettings;
import com.velneza.panicbutton.PanicButtonService;
import com.velneza.panicbutton.gt300protocol.Gt300Protocol;
import com.velneza.panicbutton.model.Protocol;

import java.util.LinkedList;

/**
 * Keeps the service's connection to one server: frames are queued and written one at a time, the
 * protocol's login goes first after each connect and its ping at an interval; a failed connect or
 * send reconnects after a delay. Everything but onRead runs on the main thread.
 */
public class ClientController implements Connection.ConnectionHandler {
    /**
     * Milliseconds; a refused or lost connection is retried every five seconds until stop().
     */
    private static final int RECONNECT_DELAY = 5000;
    private static final int PING_INTERVAL = 30000;

    private final PanicButtonService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The head is the frame in flight.
     */
    private final LinkedList<byte[]> messages = new LinkedList<>();
    private final Gt300Protocol gt300Protocol = new Gt300Protocol();
    private Connection connection;
    private String host;
    private int port;
    /**
     * True only between a successful onConnected and the next disconnect; sendNext does nothing
     * while false, so frames build up in the queue.
     */
    private boolean connected = false;
    /**
     * Starts true so that nothing reconnects before start().
     */
    private boolean stopped = true;

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            byte[] ping = protocol().PingMessage(service.getImei());
            // A protocol that returns null for the ping sends nothing, but the task still
            // reschedules itself every 30 seconds.
            if (ping != null) setNewLocation(ping);
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    public ClientController(PanicButtonService service, String host, int port) {
        this.service = service;
        this.host = host;
        this.port = port;
    }

    public void start() {
        stopped = false;
        connect();
    }

    public void stop() {
        stopped = true;
        disconnect();
    }

    public void setNewLocation(byte[] data) {
        messages.add(data);
        sendNext();
    }

    public void setNewServer(String host, int port) {
        // The same host and port keep the current connection; host must not be null.
        if (host.equals(this.host) && port == this.port) return;
        this.host = host;
        this.port = port;
        // While stopped only the address is stored, and the next start() uses it.
        if (!stopped) connect();
    }

    /** GT300 in pult mode or during a phone-tracker alarm, else the actual tracker's protocol. */
    private Protocol protocol() {
        // The flag is a Boolean that may be null; null counts as off.
        Boolean isAlarmPhTrackerMode = DefaultSettings.getInstance().isAlarmPhTrackerMode;
        if (PreferenceManager.getDefaultSharedPreferences(service).getBoolean("isUsePult", false)
                || (isAlarmPhTrackerMode != null && isAlarmPhTrackerMode)) {
            return gt300Protocol;
        }
        return TrackerHelper.GetActualTracker().protocol();
    }

    private void connect() {
        // The previous socket is closed and its pending retry and ping removed, so none of them
        // outlive the new connection.
        disconnect();
        connection = new Connection(this);
        connection.connect(host, port);
    }

    private void disconnect() {
        connected = false;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(pingTask);
        if (connection != null) connection.close();
    }

    private void reconnectLater() {
        disconnect();
        // After stop() the socket is closed but no retry is scheduled.
        if (stopped) return;
        handler.postDelayed(reconnectTask, RECONNECT_DELAY);
    }

    private void sendNext() {
        // Only one frame is handed to Connection at a time; the next goes out from onSent.
        if (!connected || connection.isBusy() || messages.isEmpty()) return;
        connection.send(new byte[][]{messages.peek()});
    }

    /** A refused connect and a lost connection both report false; either reconnects later. */
    @Override
    public void onConnected(boolean success) {
        if (!success) {
            reconnectLater();
            return;
        }
        connected = true;
        byte[] login = protocol().OnConnectMessage(service.getImei());
        // addFirst puts the login ahead of any frames queued while offline.
        if (login != null) messages.addFirst(login);
        // The first ping comes one interval after login, not at once.
        handler.postDelayed(pingTask, PING_INTERVAL);
        sendNext();
    }

    /** Runs on the connection's reader thread. */
    @Override
    public void onRead(char[] data) {
        String command = new String(data);
        // Two server commands are recognised by their text and answered through the service on the
        // main thread; anything else goes to the current protocol's ack parser on the reader
        // thread.
        if (command.contains("GTRTL")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    service.sendTrackerAckGTRTL();
                }
            });
        } else if (command.contains("GTTRI")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    service.sendTrackerAckGTTRI();
                }
            });
        } else {
            protocol().ParseAckMessage(data);
        }
    }

    @Override
    public void onSent(boolean success) {
        if (!success) {
            reconnectLater();
            return;
        }
        // Only now is the sent frame removed, so a failed send leaves it at the head for the next
        // connection.
        messages.poll();
        sendNext();
    }
}
