/*
 * Declares the callbacks a location source calls on each location update, when an update of a
 * given type times out, and when a provider is enabled, disabled or changes status; subclasses
 * implement all five.
 */
package com.velneza.panicbutton;

import android.location.Location;
import android.os.Bundle;

public abstract class BestLocationListener {
    public abstract void onLocationUpdate(Location location, BestLocationProvider.LocationType type,
                                          boolean isFresh);
    public abstract void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);
    public abstract void onProviderDisabled(String provider);
    public abstract void onProviderEnabled(String provider);
    public abstract void onStatusChanged(String provider, int status, Bundle extras);
}
