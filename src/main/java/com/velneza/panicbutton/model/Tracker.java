/*
 * Holds a tracker server's type, name, IP string, port, locked-settings flag and the Protocol used
 * to build its frames. All values are fixed in the constructor and exposed through getters.
 */
package com.velneza.panicbutton.model;

public class Tracker {
    private String _ip;
    private boolean _isLockedSettings;
    private String _name;
    private int _port;
    private Protocol _protocol;
    private TrackerType _type;

    /**
     * No argument is checked, so a null protocol is stored and returned unchanged.
     */
    public Tracker(TrackerType type, String name, String ip, int port, boolean isLockedSettings, Protocol protocol) {
        this._ip = ip;
        this._port = port;
        this._type = type;
        this._name = name;
        this._isLockedSettings = isLockedSettings;
        this._protocol = protocol;
    }

    public String ip() {
        return this._ip;
    }

    public boolean isLockedSettings() {
        return this._isLockedSettings;
    }

    public String name() {
        return this._name;
    }

    public int port() {
        return this._port;
    }

    public Protocol protocol() {
        return this._protocol;
    }

    public TrackerType type() {
        return this._type;
    }
}
