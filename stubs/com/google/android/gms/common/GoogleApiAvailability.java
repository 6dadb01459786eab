/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base),
 * which needs the Play services app of a device. It answers that the services are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** @return {@link ConnectionResult#SUCCESS}: the stand-in needs no services app */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
