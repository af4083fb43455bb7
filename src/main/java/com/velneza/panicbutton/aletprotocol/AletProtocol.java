/*
 * Builds the binary frames sent for alarm, coordinate and end-of-track events, and reacts to two
 * kinds of server reply by updating shared state in MainActivity. Each frame is a two-byte
 * big-endian length, fixed code bytes, the device id bytes and the location text from GpsUtils.
 * Connect and ping frames are not produced, and both methods return null.
 */
package com.velneza.panicbutton.aletprotocol;

import android.location.Location;

import com.velneza.panicbutton.activity.MainActivity;
import com.velneza.panicbutton.model.Protocol;
import com.velneza.panicbutton.utils.CharUtil;
import com.velneza.panicbutton.utils.GpsUtils;

import java.util.ArrayList;

public class AletProtocol implements Protocol {

    @Override
    public byte[] AlarmMessage(Location location, String DeviceId, boolean sendAsCall) {
        ArrayList<Byte> message = new ArrayList<>();
        // The two zero bytes reserve room for the length, which is filled in once the frame is
        // complete.
        message.add((byte) 0);
        message.add((byte) 45);
        message.add((byte) 30);
        for (byte _byte : DeviceId.getBytes()) {
            message.add(_byte);
        }
        message.add((byte) 37);
        message.add((byte) 0);
        message.add((byte) 6);
        message.add((byte) 0);
        // A call-style alarm adds two more bytes before the location, so the frame is two bytes
        // longer.
        if (sendAsCall) {
            message.add((byte) 30);
            message.add((byte) 0);
        }
        for (byte _byte2 : GpsUtils.createLocationMessage(location).getBytes()) {
            message.add(_byte2);
        }
        // The length counts the whole frame, including its own two bytes. A 4-char id and a
        // 40-byte location text give 3+4+4+40=51 without the call bytes, stored as 0 and 51. Only
        // the low 16 bits are kept.
        int size = message.size();
        message.set(0, (byte) ((size >> 8) & 255));
        message.set(1, (byte) (size & 255));
        return CharUtil.ListByteToByte(message);
    }

    @Override
    public byte[] CoordMessage(Location location, String DeviceId) {
        ArrayList<Byte> message = new ArrayList<>();
        message.add((byte) 0);
        message.add((byte) 45);
        // Unlike the other frames, the third byte here is the character code of G.
        message.add("G".getBytes()[0]);
        for (byte _byte : DeviceId.getBytes()) {
            message.add(_byte);
        }
        for (byte _byte2 : GpsUtils.createLocationMessage(location).getBytes()) {
            message.add(_byte2);
        }
        int size = message.size();
        message.set(0, (byte) ((size >> 8) & 255));
        message.set(1, (byte) (size & 255));
        return CharUtil.ListByteToByte(message);
    }

    @Override
    public byte[] EndTrackMessage(Location location, String DeviceId) {
        ArrayList<Byte> message = new ArrayList<>();
        message.add((byte) 0);
        message.add((byte) 45);
        message.add((byte) 55);
        for (byte _byte : DeviceId.getBytes()) {
            message.add(_byte);
        }
        message.add((byte) 53);
        message.add((byte) 0);
        message.add((byte) 22);
        message.add((byte) 0);
        message.add((byte) 62);
        message.add((byte) 0);
        for (byte _byte2 : GpsUtils.createLocationMessage(location).getBytes()) {
            message.add(_byte2);
        }
        int size = message.size();
        message.set(0, (byte) ((size >> 8) & 255));
        message.set(1, (byte) (size & 255));
        return CharUtil.ListByteToByte(message);
    }

    @Override
    public byte[] OnConnectMessage(String DeviceId) {
        return null;
    }

    @Override
    public void ParseAckMessage(char[] charResult) {
        // Reads the first two characters, so the reply must have at least two; the two checks are
        // independent of each other.
        if (charResult[0] == 'O' && charResult[1] == '.') {
            MainActivity.showAlarm();
        }
        if (charResult[0] == 14 && charResult[1] == 'N') {
            MainActivity.isTryToSendAlarm = false;
            MainActivity.tryingSendTimer.cancel();
            // The flag is cleared before the alert is shown, so repeated replies show it only once
            // until the flag is set again.
            if (MainActivity.isNeedShowNotExistsAlarm) {
                MainActivity.isNeedShowNotExistsAlarm = false;
                MainActivity.DeviceNotExistsAlert();
            }
        }
    }

    @Override
    public byte[] PingMessage(String DeviceId) {
        return null;
    }
}
