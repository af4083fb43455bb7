package com.velneza.panicbutton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.velneza.panicbutton.aletprotocol.AletProtocol;
import com.velneza.panicbutton.gt300protocol.Gt300Protocol;
import com.velneza.panicbutton.utils.Connection;
import com.velneza.panicbutton.wialonprotocol.WialonProtocol;
import com.velneza.panicbutton.yandexlbs.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {
    private static final String ID = "356938035643809";

    /** 55.05 N, 37.62 E, 2024-01-02 03:04:05 UTC. */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.05);
        location.setLongitude(37.62);
        location.setSpeed(1.5f);
        location.setBearing(90);
        location.setAltitude(150);
        location.setAccuracy(5);
        location.setTime(1704164645000L);
        return location;
    }

    private static String text(byte[] frame) {
        return new String(frame, StandardCharsets.ISO_8859_1);
    }

    private static void assertLengthPrefix(byte[] frame) {
        assertEquals(frame.length, ((frame[0] & 255) << 8) | (frame[1] & 255));
    }

    @Test
    public void aletFramesCarryTheIdAndLocationBehindTheirLength() {
        AletProtocol alet = new AletProtocol();
        String location = "55.050000,37.620000,1.50,90.00,150.00,5.00,20240102030405";

        byte[] alarm = alet.AlarmMessage(fix(), ID, false);
        assertLengthPrefix(alarm);
        assertEquals("\u001e" + ID + "%\u0000\u0006\u0000" + location, text(alarm).substring(2));

        byte[] call = alet.AlarmMessage(fix(), ID, true);
        assertLengthPrefix(call);
        assertEquals("\u001e" + ID + "%\u0000\u0006\u0000\u001e\u0000" + location, text(call).substring(2));

        assertEquals("G" + ID + location, text(alet.CoordMessage(fix(), ID)).substring(2));
        assertEquals("7" + ID + "5\u0000\u0016\u0000>\u0000" + location, text(alet.EndTrackMessage(fix(), ID)).substring(2));
        assertTrue(text(alet.AlarmMessage(null, ID, false)).contains("0.000000,0.000000,0.00,0.00,0.00,0.00,20"));
        assertNull(alet.OnConnectMessage(ID));
        assertNull(alet.PingMessage(ID));
    }

    @Test
    public void gt300FramesWriteLongitudeBeforeLatitude() {
        Gt300Protocol gt300 = new Gt300Protocol();
        String record = ",1,0,0,1,1.50,90.00,150.00,5.00,37.620000,55.050000,20240102030405,0460,0000,18d8,6141,00,11F0,0102070202";

        byte[] sos = gt300.AlarmMessage(fix(), ID, true);
        assertLengthPrefix(sos);
        assertEquals("P7" + ID + "+RESP:GTSOS," + ID + record, text(sos).substring(2));
        assertEquals("P7" + ID + "+RESP:GTTRI," + ID + record, text(gt300.CoordMessage(fix(), ID)).substring(2));
        assertEquals("P7" + ID + "+RESP:GTRTL," + ID + record, text(gt300.EndTrackMessage(fix(), ID)).substring(2));
        assertTrue(text(gt300.CoordMessage(null, ID)).contains(",0.00,0.00,0.00,0.00,0.000000,0.000000,20"));

        byte[] ack = gt300.TrackerAckGTTRI(ID);
        assertLengthPrefix(ack);
        assertTrue(text(ack).matches("(?s)..P7" + ID + "\\+ACK:GTTRI," + ID + ",0000,\\d{14},0,0102070202"));
    }

    @Test
    public void wialonFramesAreLinesOfFields() {
        WialonProtocol wialon = new WialonProtocol();
        assertEquals("#L#" + ID + ";NA\r\n", text(wialon.OnConnectMessage(ID)));
        assertEquals("#P#\r\n", text(wialon.PingMessage(ID)));
        assertEquals("#P#\r\n", text(wialon.EndTrackMessage(fix(), ID)));
        assertTrue(text(wialon.CoordMessage(fix(), ID))
                .matches("#SD#\\d{6};\\d{6};5503\\.00000;N;03737\\.20000;E;1\\.5;90\\.0;150\\.0;NA\r\n"));
        assertTrue(text(wialon.CoordMessage(null, ID)).matches("#SD#\\d{6};\\d{6};NA;NA;NA;NA;NA;NA;NA;NA\r\n"));
        assertTrue(text(wialon.AlarmMessage(fix(), ID, false)).matches("#D#.*;NA;NA;0;0;;NA;SOS:1:1\r\n"));
    }

    @Test
    public void wialonCoordinatesReadBackWithMinutesBelowTen() {
        assertEquals("5503.00000;N;", WialonProtocol.CalcCoordValue(55.05, false));
        assertEquals(55.05, WialonProtocol.ParseCoord("5503.00000", "N"), 1e-9);
        assertEquals("03707.20000;W;", WialonProtocol.CalcCoordValue(-37.12, true));
        assertEquals(-37.12, WialonProtocol.ParseCoord("03707.20000", "W"), 1e-9);
        assertEquals("NA;N;", WialonProtocol.CalcCoordValue(91, false));
        assertNull(WialonProtocol.ParseCoord("NA", "N"));
        assertNull(WialonProtocol.ParseCoord("5x", "N"));
    }

    @Test
    public void base64EncodesAndDecodesWithPadding() {
        assertEquals("TWFu", Base64.encode("Man".getBytes()));
        assertEquals("TWE=", Base64.encode("Ma".getBytes()));
        assertEquals("TQ==", Base64.encode("M".getBytes()));
        byte[] bytes = {(byte) 0xff, 0, (byte) 0x80, 1, 2};
        assertArrayEquals(bytes, Base64.decode(Base64.encode(bytes)));
        assertArrayEquals("M".getBytes(), Base64.decode("TQ=="));
    }

    @Test
    public void connectionSendsAndReadsThroughItsHandler() throws Exception {
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        Connection connection = new Connection(new Connection.ConnectionHandler() {
            public void onConnected(boolean connected) {
                events.add("connected " + connected);
            }

            public void onRead(char[] data) {
                events.add("read " + new String(data));
            }

            public void onSent(boolean success) {
                events.add("sent " + success);
            }
        });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            connection.connect("127.0.0.1", server.getLocalPort());
            Socket client = server.accept();
            assertEquals("connected true", next(events));
            assertTrue(!connection.isBusy());

            connection.send(new byte[][]{"#P#\r\n".getBytes(), "not sent".getBytes()});
            assertEquals("sent true", next(events));
            InputStream in = client.getInputStream();
            byte[] received = new byte[5];
            for (int n = 0; n < 5; ) n += in.read(received, n, 5 - n);
            assertEquals("#P#\r\n", new String(received, StandardCharsets.ISO_8859_1));

            client.getOutputStream().write("O.".getBytes());
            assertEquals("read O.", next(events));
        } finally {
            connection.close();
        }
        assertTrue(connection.isClosed());
    }

    private static String next(BlockingQueue<String> events) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            String event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) return event;
        }
        return "nothing";
    }
}
