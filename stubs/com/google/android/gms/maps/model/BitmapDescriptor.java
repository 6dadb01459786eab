/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps, not served):
 * the image of a marker, here the drawable resource it came from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
