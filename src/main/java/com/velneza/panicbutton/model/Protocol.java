/*
 * Contract each tracker protocol implements: build byte frames for alarm, coordinate,
 * end-of-track, connect and ping events, and handle a server reply.
 */
package com.velneza.panicbutton.model;

import android.location.Location;

public interface Protocol {
    byte[] AlarmMessage(Location location, String deviceId, boolean sendAsCall);

    byte[] CoordMessage(Location location, String deviceId);

    byte[] EndTrackMessage(Location location, String deviceId);

    byte[] OnConnectMessage(String deviceId);

    void ParseAckMessage(char[] response);

    byte[] PingMessage(String deviceId);
}
