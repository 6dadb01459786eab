/*
 * Static helpers around one shared GoogleApiClient that uses location services and the Places geo
 * data API. They cover permission checks and requests, building, connecting and disconnecting the
 * client, and reading the device position. Every position found is stored with Hawk under
 * "latestKnownLocation", which getLatestKnownLatLng reads back. connectClient and isClientReady
 * use apiClient without a null check, so getApiClient must run first. getCurrentLatLng and
 * awaitCurrentLatLng can block the calling thread.
 */
package taxi.shiraz.passenger.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.orhanobut.hawk.Hawk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.CountDownLatch;

import taxi.shiraz.passenger.map.CurrentLocationProvider;

public class LocationHelper {
    /**
     * Built lazily and kept for the life of the process; the context from the first getApiClient
     * call is the one it uses.
     */
    public static GoogleApiClient apiClient;

    private static LocationRequest locationRequest;

    /**
     * True if either fine or coarse location is granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    public static void requestLocationPermission(Activity activity) {
        // Asks for both permissions at once; the activity's result callback receives request code
        // 1.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }


    public static GoogleApiClient getApiClient(Context context) {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API);

            apiClient = builder.build();
        }

        return apiClient;
    }


    public static void connectClient(GoogleApiClient.ConnectionCallbacks callback) {
        apiClient.registerConnectionCallbacks(callback);
        apiClient.connect();
    }

    /**
     * When the client is not connected, blockingConnect connects on the calling thread with no
     * timeout. The result is whether that connection succeeded, so this must not run on the main
     * thread.
     */
    public static boolean isClientReady() {
        return apiClient.isConnected() || apiClient.blockingConnect().isSuccess();
    }

    public static void disconnectClient() {
        // Does nothing when the client was never built or is already disconnected.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    /**
     * An exception from either check counts as that provider being off. The result is true if GPS
     * or network location is on.
     */
    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return (gps_enabled || network_enabled);

    }

    /**
     * Built only once. With 1 ms intervals and a single update, it asks for one high-accuracy fix
     * as soon as one is available.
     */
    public static void initLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest = locationRequest
                    .setInterval(1L)
                    .setFastestInterval(1L)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(1L)
                    .setNumUpdates(1);
        }
    }

    public static LatLng getLatestKnownLatLng() {
        return Hawk.get("latestKnownLocation");
    }

    /**
     * The centre of the served city, for when no position of the device is known.
     */
    public static LatLng getDefaultLocation() {
        return CurrentLocationProvider.getInstance().getLatLng();
    }

    /**
     * Never connects or waits. It returns null when the client is missing or not connected, or has
     * no last fix.
     */
    public static LatLng refreshLastLocation(Activity activity) {
        LatLng currentLatLng = null;

        if (apiClient != null && apiClient.isConnected()) {
            Location l = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (l != null) {
                currentLatLng = new LatLng(l.getLatitude(), l.getLongitude());
                Hawk.put("latestKnownLocation", currentLatLng);
            }
        }

        return currentLatLng;
    }

    /**
     * May block in isClientReady. It returns null when connecting fails or no last fix is cached.
     */
    public static LatLng getCurrentLatLng(Activity activity) {
        LatLng currentLatLng = null;

        getApiClient(activity);

        if (isClientReady()) {
            Location l = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (l != null) {
                currentLatLng = new LatLng(l.getLatitude(), l.getLongitude());
                Hawk.put("latestKnownLocation", currentLatLng);
            }
        }

        return currentLatLng;
    }

    /**
     * Must run off the UI thread. When no last fix is cached, the update request is posted to the
     * UI thread while this thread waits on the latch for the first fix, with no timeout.
     */
    public static LatLng awaitCurrentLatLng(final Activity activity) {

        LatLng currentLatLng = null;

        final CountDownLatch latch = new CountDownLatch(1);

        // A one-element array lets the anonymous listener hand its fix back, since captured locals
        // cannot be reassigned.
        final LatLng[] result = new LatLng[]{null};

        getApiClient(activity);

        if (isClientReady()) {
            Location l = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (l != null) {
                currentLatLng = new LatLng(l.getLatitude(), l.getLongitude());
                Hawk.put("latestKnownLocation", currentLatLng);
            } else {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        initLocationRequest();

                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                LatLng l = new LatLng(location.getLatitude(), location.getLongitude());
                                result[0] = l;
                                Hawk.put("latestKnownLocation", l);
                                latch.countDown();
                            }
                        });
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Still null here if the wait was interrupted before a fix arrived.
                currentLatLng = result[0];
            }
        }

        return currentLatLng;
    }

}
