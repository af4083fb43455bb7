// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.common;

/** Result of a Play services check or connection; this stand-in always succeeds. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
