/*
 * Wraps comma-separated text reports in a binary frame for the tracker server. Each report carries
 * a type tag, the device id, motion and accuracy figures, longitude and latitude, a UTC timestamp
 * and fixed trailing fields. Alarm, coordinate and end-of-track messages share one text builder
 * and differ only in their tag. The acknowledgement builder uses the current time instead of a
 * fix, and connect, ping and reply parsing do nothing.
 */
package com.velneza.panicbutton.gt300protocol;

import android.location.Location;

import com.velneza.panicbutton.model.Protocol;
import com.velneza.panicbutton.utils.CharUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class Gt300Protocol implements Protocol {
    /**
     * Frame layout is a two-byte big-endian total length that includes itself, then three fixed
     * bytes, the device id bytes, and the text, which repeats the id.
     */
    private static byte[] GetPackageByStartChars(String messageCode, String DeviceId) {
        ArrayList<Byte> message = new ArrayList<>();
        message.add((byte) 0);
        message.add((byte) 45);
        message.add((byte) 80);
        message.add((byte) 55);
        for (byte b : DeviceId.getBytes()) {
            message.add(b);
        }
        for (byte b2 : messageCode.getBytes()) {
            message.add(b2);
        }
        int size = message.size();
        message.set(0, (byte) ((size >> 8) & 255));
        message.set(1, (byte) (size & 255));
        return CharUtil.ListByteToByte(message);
    }

    private static String createTrackerSosMessage(Location location, String prefix) {
        double lon = 0.0d;
        StringBuilder stringBuilder = new StringBuilder(prefix);
        // Locale.ENGLISH keeps a dot as the decimal separator, so commas only separate fields.
        Formatter formatter = new Formatter(stringBuilder, Locale.ENGLISH);
        double lat = 0.0d;
        double speed = 0.0d;
        double course = 0.0d;
        double alt = 0.0d;
        double prec = 0.0d;
        // With no location, every number is zero and the timestamp is the current time.
        if (location != null) {
            speed = location.getSpeed();
            course = location.getBearing();
            alt = location.getAltitude();
            prec = location.getAccuracy();
        }
        // Each value gets two decimals, so speed 1.5 and bearing 90 are written as 1.50,90.00,.
        formatter.format("%.2f,%.2f,%.2f,%.2f,", speed, course, alt, prec);
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        // Longitude is written before latitude, with six decimals each.
        formatter.format("%.6f,", lon);
        formatter.format("%.6f,", lat);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        if (location != null) {
            calendar.setTimeInMillis(location.getTime());
        }
        // The timestamp is year, month, day, hour, minute and second in UTC: fourteen digits with
        // no separators.
        formatter.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS,0460,0000,18d8,6141,00,11F0,0102070202", calendar);
        formatter.close();
        return stringBuilder.toString();
    }

    public byte[] AlarmMessage(Location location, String DeviceId, boolean sendAsCall) {
        return GetPackageByStartChars(createTrackerSosMessage(location, "+RESP:GTSOS," + DeviceId + ",1,0,0,1,"), DeviceId);
    }

    public byte[] CoordMessage(Location location, String DeviceId) {
        return GetPackageByStartChars(createTrackerSosMessage(location, "+RESP:GTTRI," + DeviceId + ",1,0,0,1,"), DeviceId);
    }

    public byte[] EndTrackMessage(Location location, String DeviceId) {
        return GetPackageByStartChars(createTrackerSosMessage(location, "+RESP:GTRTL," + DeviceId + ",1,0,0,1,"), DeviceId);
    }

    public byte[] OnConnectMessage(String DeviceId) {
        return null;
    }

    public void ParseAckMessage(char[] resultString) {
    }

    public byte[] PingMessage(String DeviceId) {
        return null;
    }

    public byte[] TrackerAckGTTRI(String DeviceId) {
        // Not declared in Protocol, so it is reachable only through a Gt300Protocol reference.
        StringBuilder stringBuilder = new StringBuilder("+ACK:GTTRI," + DeviceId + ",0000,");
        Formatter formatter = new Formatter(stringBuilder, Locale.ENGLISH);
        formatter.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS,0,0102070202", Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH));
        formatter.close();
        return GetPackageByStartChars(stringBuilder.toString(), DeviceId);
    }
}
