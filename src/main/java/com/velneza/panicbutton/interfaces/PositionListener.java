/*
 * Callback contract that receives a Location update.
 */
package com.velneza.panicbutton.interfaces;

import android.location.Location;

public interface PositionListener {
    void onPositionUpdate(Location location);
}
