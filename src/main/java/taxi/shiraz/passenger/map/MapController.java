/*
 * Drives a Google map once the map is ready. onMapReady stores the map, registers this object for
 * camera changes, centres the map on the location provider at zoom 11, and posts a MapReadyEvent.
 * After that, each camera change is reposted as a CameraChangedEvent on the EventBus when one was
 * supplied. Only getCurrentLatLng and moveCamera check whether the map exists yet. The other map
 * methods dereference googleMap directly, so they must not run before onMapReady.
 */
package taxi.shiraz.passenger.map;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public class MapController implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it.
     */
    public GoogleMap googleMap;
    CurrentLocationProvider locationSource;

    Activity activity;
    GoogleApiClient apiClient;
    EventBus eventBus;



    public MapController(CurrentLocationProvider locationSource, GoogleApiClient apiClient, Activity activity, EventBus eventBus) {
        this.locationSource = locationSource;
        this.activity = activity;
        this.apiClient = apiClient;
        this.eventBus = eventBus;
    }


    public CurrentLocationProvider getLocationSource() {
        return locationSource;
    }


    /**
     * Before the map is ready this falls back to the provider's location. Afterwards it is the
     * camera centre, which follows the user's panning rather than the device.
     */
    public LatLng getCurrentLatLng() {
        if (googleMap == null)
            return locationSource.getLatLng();
        return googleMap.getCameraPosition().target;
    }

    /**
     * Runs only from onMapReady, after googleMap is set. It also sets the process-wide default
     * locale, which changes default-locale formatting everywhere in the app, not just on the map.
     */
    private void setupMap() {
        googleMap.setBuildingsEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationSource.getLatLng(), 11));
        initialCenter = locationSource.getLatLng();

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setBuildingsEnabled(true);

        Locale.setDefault(new Locale("fa"));
    }

    /**
     * Returns false and does nothing before the map exists. Both paths use a fixed zoom of 15, and
     * the animated path lasts 100 ms.
     */
    public boolean moveCamera(LatLng target, boolean animateMove) {
        if (googleMap == null) return false;
        if (animateMove)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15), 100, null);
        else
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
        return true;
    }

    private void registerCameraListener() {
        googleMap.setOnCameraChangeListener(this);

    }

    public Marker addMarker(LatLng latLng, int iconRes) {
        return googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(iconRes)));
    }


    /**
     * Converts density-independent pixels to screen pixels first, e.g. 10 dp on a display of
     * density 2.0 scrolls 20 px.
     */
    public void scrollByDp(float xDp, float yDp, boolean animated) {
        float xPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xDp, activity.getResources().getDisplayMetrics());
        float yPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yDp, activity.getResources().getDisplayMetrics());

        scrollByPixels(xPx, yPx, animated);
    }


    public void scrollByPixels(float xPx, float yPx, boolean animated) {
        if (animated)
            googleMap.animateCamera(CameraUpdateFactory.scrollBy(xPx, yPx));
        else
            googleMap.moveCamera(CameraUpdateFactory.scrollBy(xPx, yPx));
    }


    /**
     * An empty array makes LatLngBounds.Builder.build throw IllegalStateException before the try
     * block, so callers must pass at least one point.
     */
    public void zoomToBounds(LatLng[] latLngs, int padding) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) {
            builder.include(latLng);
        }

        LatLngBounds bounds = builder.build();
        // If moving with the full padding throws IllegalStateException, this retries once with
        // half of it, by integer division (e.g. 75 becomes 37). A second failure propagates.
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);
        } catch (IllegalStateException e) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding / 2);
            googleMap.moveCamera(cu);
        }
    }


    /**
     * Posted from onCameraChange with the map's new position for any EventBus subscriber.
     */
    public static class CameraChangedEvent {
        private CameraPosition position;

        public CameraChangedEvent(CameraPosition position) {
            this.position = position;
        }

        public CameraPosition getPosition() {
            return position;
        }
    }

    public class MapReadyEvent {
    }

    private TextView addressView;
    private LatLng initialCenter;

    public void setAddressView(TextView addressView) {
        this.addressView = addressView;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (eventBus != null)
            eventBus.post(new CameraChangedEvent(cameraPosition));
    }

    /**
     * The map must be assigned before registerCameraListener and setupMap, because both
     * dereference it. The ready event is posted last, so subscribers find the camera already
     * positioned.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        registerCameraListener();
        setupMap();

        if (eventBus != null)
            eventBus.post(new MapReadyEvent());
    }
}
