// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.UUID;

/** Gives a random UUID as the advertising id. */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // New each call; Play services keep one id.
        return new Info(UUID.randomUUID().toString());
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
