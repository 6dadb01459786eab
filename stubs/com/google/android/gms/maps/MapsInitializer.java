/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms:play-services-maps, not served):
 * the stand-in map needs no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
