/*
 * Stand-in for Google Play services' GoogleApiAvailability: this host has no Play services, so
 * d(context) (isGooglePlayServicesAvailable) answers SERVICE_MISSING and c(code)
 * (isUserResolvableError) answers that nothing here can resolve it.
 */
package com.google.android.gms.common;

import android.content.Context;

public class d_2 {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private static final d_2 INSTANCE = new d_2();

    /** getInstance. */
    public static d_2 a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable. */
    public int d(Context context) {
        return SERVICE_MISSING;
    }

    /** isUserResolvableError. */
    public boolean c(int errorCode) {
        return false;
    }
}
