/*
 * Holds only the two kinds of location source, GPS and network.
 */
package com.velneza.panicbutton;

public class BestLocationProvider {
    public enum LocationType {
        GPS, NETWORK
    }
}
