/*
 * Exercises ClientController through the whole app against local stations: the login-then-ping
 * order for one tracker type, a frame queued while the server is down, answers to two server
 * commands, silence after the service is destroyed, and a new connection after the server hangs
 * up.
 */
package com.velneza.panicbutton;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientControllerTest extends AppTestBase {
    @Test
    public void wialonLoginComesFirstAndPingsFollow() throws Exception {
        useTracker("wialon", station.port());
        startApp();
        waitForReceived(station, "#L#" + ID + ";NA\r\n");
        // Advances 30 seconds of looper time so that the ping task fires once.
        idleFor(30);
        waitForReceived(station, "#L#" + ID + ";NA\r\n#P#\r\n");
        click(R.id.panicButton);
        waitFor(() -> station.received().matches("(?s).*#P#\r\n#D#.*SOS:1:1\r\n"));
    }

    @Test
    public void frameQueuedBeforeTheServerIsUpArrivesAfterTheReconnect() throws Exception {
        int port = station.port();
        // The port is freed before start, so the first connect is refused and retried every five
        // seconds.
        station.close();
        usePult(port);
        startApp();
        click(R.id.panicButton);
        settle();
        try (Station late = new Station(port)) {
            // One reconnect delay lets the retry reach the new station.
            idleFor(5);
            waitForReceived(late, "+RESP:GTSOS," + ID);
        }
    }

    @Test
    public void gt300ServerCommandsAreAnswered() throws Exception {
        usePult(station.port());
        startApp();
        waitFor(() -> station.clients() == 1);
        station.answer("AT+GTRTL=gl300,3,,,,,,,,,,0001$\r\n");
        waitForReceived(station, "P7" + ID + "+RESP:GTRTL," + ID + ",1,0,0,1,");
        station.answer("AT+GTTRI=gl300,1,0000,2359,1,0,60,,,,,,,0002$\r\n");
        waitForReceived(station, "P7" + ID + "+ACK:GTTRI," + ID + ",0000,");
    }

    @Test
    public void nothingIsSentAfterStop() throws Exception {
        usePult(station.port());
        startApp();
        waitFor(() -> station.clients() == 1);
        serviceController.destroy();
        waitFor(() -> station.ended() == 1);
        // A send after destroy must produce neither a frame nor a new connection.
        service.sendStart(false);
        idleFor(10);
        settle();
        assertEquals("", station.received());
        assertEquals(1, station.clients());
    }

    @Test
    public void connectionClosedByTheServerIsMadeAgain() throws Exception {
        usePult(station.port());
        startApp();
        waitFor(() -> station.clients() == 1);
        station.hangUp();
        // Each round advances five seconds so that the reconnect task gets its turn.
        waitFor(() -> {
            idleFor(5);
            return station.clients() == 2;
        });
    }
}
