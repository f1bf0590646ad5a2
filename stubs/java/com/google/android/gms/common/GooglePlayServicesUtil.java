package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' GooglePlayServicesUtil (Google Play services are not on this host):
 * the availability check answers 0 (ConnectionResult.SUCCESS), since what the app needs from
 * Play services here is served by the stand-ins under stubs/java (maps, messaging, job dispatch).
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
