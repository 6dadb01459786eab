/*
 * Holds one city's fixed map data, set once in the constructor, plus six names added afterwards
 * through the chainable setNames; the one shared instance comes from RegionPresets.
 * getCurrentLocation falls back from the device's position to the stored centre, and boundsOf
 * builds a box around any points.
 */
package taxi.shiraz.passenger.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import taxi.shiraz.passenger.map.region.RegionPresets;
import taxi.shiraz.passenger.util.LocationHelper;

/**
 * The city the app serves: its centre, the bounds a ride may start and end in, the raw resource
 * of its regions, and its city, province and country names in Persian and English.
 */
public class CurrentLocationProvider {
    private final String name;
    private final LatLng latLng;
    private final LatLngBounds bounds;
    private final int rawResourceId;
    /**
     * Not final, and null until setNames runs, unlike the constructor fields.
     */
    private String cityName, provinceName, countryName, cityNameEn, provinceNameEn, countryNameEn;

    public CurrentLocationProvider(String name, LatLng latLng, LatLngBounds bounds, int rawResourceId) {
        this.name = name;
        this.latLng = latLng;
        this.bounds = bounds;
        this.rawResourceId = rawResourceId;
    }

    /**
     * Returns this, so a preset can be built and named in one expression.
     */
    public CurrentLocationProvider setNames(String cityName, String provinceName, String countryName,
                                           String cityNameEn, String provinceNameEn, String countryNameEn) {
        this.cityName = cityName;
        this.provinceName = provinceName;
        this.countryName = countryName;
        this.cityNameEn = cityNameEn;
        this.provinceNameEn = provinceNameEn;
        this.countryNameEn = countryNameEn;
        return this;
    }

    /** The smallest bounds holding every given point. */
    public static LatLngBounds boundsOf(LatLng... points) {
        // LatLngBounds.Builder fails to build when nothing was included, so at least one point is
        // needed.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build();
    }

    /** The city the app runs in: Shiraz. */
    public static CurrentLocationProvider getInstance() {
        // Every call returns the same preset object, so all callers share one provider.
        return RegionPresets.shiraz;
    }

    /**
     * Another name for getInstance; both return the same object.
     */
    public static CurrentLocationProvider getProvider() {
        return getInstance();
    }

    /** The device's latest known position, or the city centre while none is known. */
    public LatLng getCurrentLocation() {
        // The latest known fix is used as it is and is not checked against the bounds.
        LatLng known = LocationHelper.getLatestKnownLatLng();
        return known != null ? known : latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getRawResourceId() {
        return rawResourceId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public String getProvinceNameEn() {
        return provinceNameEn;
    }

    public String getCountryNameEn() {
        return countryNameEn;
    }
}
