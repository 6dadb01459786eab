/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services-maps, not served).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
