/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps, not served): a
 * change that turns one camera position into another.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
