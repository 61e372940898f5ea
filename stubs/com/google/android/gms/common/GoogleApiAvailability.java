/*
 * Stand-in for Google Play services' GoogleApiAvailability: this host has no Play services, so
 * isGooglePlayServicesAvailable answers SERVICE_MISSING and isUserResolvableError answers that
 * nothing here can resolve it.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
