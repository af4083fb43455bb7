/*
 * Builds the text frames sent to the tracking server and reacts to its replies. Each outgoing
 * method returns a header-prefixed string ending in CRLF, encoded with the platform default
 * charset. Coordinate frames pass latitude and longitude through CalcCoordValue into
 * degrees-and-minutes form, and GetDefaultMessage adds a UTC date and time, speed, bearing and
 * altitude. ParseAckMessage takes the header between the first two '#' characters and the body
 * after them, and for alarm headers calls into MainActivity to show text or switch the alarm
 * display.
 */
package com.velneza.panicbutton.wialonprotocol;

import android.location.Location;

import com.velneza.panicbutton.activity.MainActivity;
import com.velneza.panicbutton.model.Protocol;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WialonProtocol implements Protocol {

    public WialonProtocol() {
    }

    private static String GetDate() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        // The output is day, month and two-digit year, then hours, minutes and seconds, with each
        // group followed by ';'.
        return String.format("%1$td%1$tm%1$ty;%1$tH%1$tM%1$tS;", c);
    }

    public static String CalcCoordValue(double value, boolean isLongitude) {
        double tmp = Math.abs(value);
        // Degrees are taken from the absolute value, so they are never negative; the side letter
        // carries the sign.
        int degrees = (int) tmp;
        // For example, -33.5 gives 33 degrees and 30.0 minutes, so as a latitude it formats as
        // "3330.00000;S;", and 37.25 as a longitude gives "03715.00000;E;".
        double minutes = (tmp - degrees) * 60;

        if (isLongitude) {
            if (value > 180)
                return "NA;E;";
            String side = (value < 0) ? "W" : "E";
            // String.format uses the default locale, so replace turns a decimal comma into a dot.
            return String.format("%03d%08.5f;%s;", degrees, minutes, side).replace(',', '.');
        } else {
            if (value > 90)
                return "NA;N;";
            String side = (value < 0) ? "S" : "N";
            return String.format("%02d%08.5f;%s;", degrees, minutes, side).replace(',', '.');
        }
    }

    private static String GetDefaultMessage(String header, Location loc) {
        String sN = "NA", sE = "NA", sS = "NA", sC = "NA", sL = "NA";

        if (loc != null) {
            sN = CalcCoordValue(loc.getLatitude(), false);
            sE = CalcCoordValue(loc.getLongitude(), true);
            sS = String.valueOf(loc.getSpeed());
            sC = String.valueOf(loc.getBearing());
            sL = String.valueOf(loc.getAltitude());
        } else {
            // Without a fix, each coordinate still fills two fields, the value and the side, so
            // the field count stays the same.
            sN = "NA;NA;";
            sE = "NA;NA;";
        }

        // Layout: header, date;time;, latitude;side;, longitude;side;, speed;bearing;altitude;,
        // then a trailing NA field.
        return header + GetDate() + sN + sE + sS + ";" + sC + ";" + sL + ";" + "NA";
    }

    /**
     * Reverses CalcCoordValue: "3330.00000" with side S gives 33 + 30/60, negated to -33.5.
     * Returns null for "NA" or for text that does not parse as a number.
     */
    public static Double ParseCoord(String sValue, String sDescription) {
        if ("NA".equals(sValue))
            return null;

        double dValue = 0;
        boolean bFl = true;

        try {
            dValue = Double.parseDouble(sValue.replace(',', '.'));
        } catch (Exception e) {
            bFl = false;
        }

        if (bFl) {
            // Dividing by 100 splits the whole degrees from the minutes, because the value is
            // written as degrees followed by mm.mmmmm.
            double degrees = (int) (dValue / 100);
            double minutes = dValue - degrees * 100;
            dValue = degrees + (minutes / 60.0);
            if ("S".equals(sDescription) || "W".equals(sDescription))
                dValue = -dValue;
        } else {
            return null;
        }
        return dValue;
    }

    /* (non-Javadoc)
     * @see com.velneza.panicbutton.model.Protocol#OnConnectMessage(java.lang.String)
     */
    @Override
    public byte[] OnConnectMessage(String uid) {
        // The login frame carries the uid followed by a single NA field.
        String msg = "#L#" + uid + ";NA\r\n";
        return msg.getBytes();
    }

    /* (non-Javadoc)
     * @see com.velneza.panicbutton.model.Protocol#PingMessage(java.lang.String)
     */
    @Override
    public byte[] PingMessage(String uid) {
        // The ping frame has no payload, so uid does not appear in it.
        String msg = "#P#\r\n";
        return msg.getBytes();
    }

    /* (non-Javadoc)
     * @see com.velneza.panicbutton.model.Protocol#CoordMessage(android.location.Location, java.lang.String)
     */
    @Override
    public byte[] CoordMessage(Location loc, String uid) {
        // The short data frame carries only the position fields built by GetDefaultMessage.
        String msg = GetDefaultMessage("#SD#", loc) + "\r\n";
        return msg.getBytes();
    }

    /* (non-Javadoc)
     * @see com.velneza.panicbutton.model.Protocol#AlarmMessage(android.location.Location, java.lang.String, boolean)
     */
    @Override
    public byte[] AlarmMessage(Location loc, String uid, boolean isAlert) {
        // The full data frame extends the short fields with further NA and zero fields, ending in
        // the SOS parameter.
        String msg = GetDefaultMessage("#D#", loc) + ";NA;0;0;;NA;SOS:1:1";
        return (msg + "\r\n").getBytes();
    }

    /* (non-Javadoc)
     * @see com.velneza.panicbutton.model.Protocol#EndTrackMessage(android.location.Location, java.lang.String)
     */
    @Override
    public byte[] EndTrackMessage(Location loc, String uid) {
        // Ending a track sends the same frame as PingMessage.
        String msg = "#P#" + "\r\n";
        return msg.getBytes();
    }

    @Override
    public void ParseAckMessage(char[] body) {
        // trim drops the CRLF and any trailing whitespace or NUL characters left in the buffer.
        String msg = new String(body).trim();
        if (msg.isEmpty() || msg.equals("#"))
            return;

        if (msg.charAt(0) != '#')
            return;

        // Finds the second '#'; for example, "#AD#1" gives header "AD" and message "1".
        int index = msg.indexOf('#', 1);
        if (index == -1)
            return;

        String header = msg.substring(1, index);
        String message = msg.substring(index + 1);

        // An empty header means the reply started with "##".
        if (header.length() < 1)
            return;

        // A body of 1 counts as a plain acknowledgement; any other body is passed to
        // MainActivity.showText together with the header.
        if (header.equals("AL")) {
            if (!message.equalsIgnoreCase("1"))
                MainActivity.showText(header, message);
            return;
        }

        // An AD reply of 1 switches the display to alarm state, and any other value switches it
        // back to normal.
        if (header.equals("AD")) {
            if (message.equalsIgnoreCase("1"))
                MainActivity.showAlarm();
            else
                MainActivity.showNormal();
            return;
        }

        // AP and ASD replies are accepted without action, as is any other header that reaches the
        // end.
        if (header.equals("AP")) {
            return;
        }

        if (header.equals("ASD")) {
            return;
        }
    }
}
