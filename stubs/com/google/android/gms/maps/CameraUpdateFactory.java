/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms:play-services-maps, not
 * served). Pixel moves and bounds use the Web Mercator projection of 256 pixels a tile.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Play services throws until the maps library is initialized; this stub works at once.
 */
public final class CameraUpdateFactory {

    static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                double worldSize = 256 * Math.pow(2, current.zoom);
                double x = worldX(current.target) + xPixel / worldSize;
                double y = worldY(current.target) + yPixel / worldSize;
                return new CameraPosition(fromWorld(x, y), current.zoom);
            }
        };
    }

    /**
     * When the map has no laid-out size, Play services throws IllegalStateException; this stub
     * uses the display size instead.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition current) {
                double west = worldX(bounds.southwest), east = worldX(bounds.northeast);
                double north = worldY(bounds.northeast), south = worldY(bounds.southwest);
                double width = Math.max(1, map.getWidth() - 2 * padding);
                double height = Math.max(1, map.getHeight() - 2 * padding);
                double zoomX = east > west ? Math.log(width / (256 * (east - west))) / Math.log(2) : 21;
                double zoomY = south > north ? Math.log(height / (256 * (south - north))) / Math.log(2) : 21;
                float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
                return new CameraPosition(fromWorld((west + east) / 2, (north + south) / 2), zoom);
            }
        };
    }
}
