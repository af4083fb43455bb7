/*
 * Holds an endpoint's type, display name, IP string, port and a locked-settings flag. The
 * constructor sets these once, and the class offers only getters.
 */
package com.velneza.panicbutton.model;

public class ElecorPult {
    private String _ip;
    private boolean _isLockedSettings;
    private String _name;
    private int _port;
    private ElecorPultType _type;

    /**
     * Takes values as given, with no checks, so null names or any port number are stored
     * unchanged.
     */
    public ElecorPult(ElecorPultType type, String name, String ip, int port, boolean isLockedSettings) {
        this._ip = ip;
        this._port = port;
        this._type = type;
        this._name = name;
        this._isLockedSettings = isLockedSettings;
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

    public ElecorPultType type() {
        return this._type;
    }
}
