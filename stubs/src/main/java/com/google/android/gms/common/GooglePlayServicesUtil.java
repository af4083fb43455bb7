// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** The stand-in is always present, so it answers SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services can also report missing or outdated.
        return ConnectionResult.SUCCESS;
    }
}
