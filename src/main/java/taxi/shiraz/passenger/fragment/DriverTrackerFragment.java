/*
 * Shows a live map of the assigned driver next to two tabs, trip info and payment. Once the info
 * tab reports trip info, a Runnable polls the driver's location in the background every 20
 * seconds. Each poll redraws the car marker, adds the pickup and destination pins once and fits
 * the camera once. When the reply says the ride was cancelled, control passes to TblServices.
 * onCreate builds the child fragments and the map controller that onCreateView and onViewCreated
 * then use, and onStop removes any waiting poll and drops the handler.
 */
package taxi.shiraz.passenger.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import ir.randoapp.passenger.R;

import preferences.TripInfo;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.passenger.activity.BaseActivity;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.passenger.map.MapController;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.passenger.util.LocationHelper;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

public class DriverTrackerFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks {

    MapView mapView;
    GoogleApiClient apiClient;
    MapController mapManager;
    Marker driverMarker;
    Marker pickupMarker;
    Marker destinationMarker;
    ViewPager viewPager;
    TabLayout tabLayout;
    DriverInfoFragment infoFragment;
    TripPaymentFragment paymentFragment;
    /**
     * Reschedules itself on every run.
     */
    Runnable pollTask;
    Handler handler;
    /**
     * Replaced on each trip info update; the poll reads pickup and destination from it and writes
     * the driver position into it.
     */
    TripInfo tripInfo;
    String rideId;
    /**
     * Activity passed to newInstance; it is used for the map controller and the cancel handler,
     * not getActivity().
     */
    BaseActivity activity;
    /**
     * Cleared after the first successful location so that later polls leave the camera alone.
     */
    boolean fitCameraPending = true;

    /**
     * Fields are set directly, not through an arguments Bundle.
     */
    public static DriverTrackerFragment newInstance(BaseActivity activity, String rideId, TripInfo tripInfo) {
        DriverTrackerFragment fragment = new DriverTrackerFragment();
        fragment.tripInfo = tripInfo;
        fragment.rideId = rideId;
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = LocationHelper.getApiClient(getContext());
        LocationHelper.connectClient(this);
        // Later passed to getMapAsync in onViewCreated, so it receives the map once the map is
        // ready.
        mapManager = new MapController(CurrentLocationProvider.getInstance(), apiClient, activity, null);
        handler = new Handler();
        // polls the driver's location and reschedules itself every 20 seconds
        pollTask = new Runnable() {
            @Override
            public void run() {

                new BackgroundTask<Void, Void, Response>() {

                    @Override
                    protected Response doInBackground2(Void... params) {
                        Response response = PassengerApi.getDriverLocation(TblPassenger.current(), DriverTrackerFragment.this.rideId);
                        Analytics.logDriverLocation(response.isOk());
                        return response;
                    }

                    @Override
                    protected void onPostExecute2(Response response) {
                        super.onPostExecute2(response);
                        if (response.isOk()) {

                            // A cancelled ride draws no markers, but the reschedule below still
                            // runs, since it does not depend on the response.
                            if(response.getBoolean("isCanceled")) {
                                TblServices.handleOnCancelledByDriver(activity,rideId);
                            } else {

                                String lat = response.getString("lat");
                                String lng = response.getString("lng");

                                // The server sends coordinates as strings, which are parsed here.
                                LatLng driverPos = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                                LatLng originPos = new LatLng(tripInfo.getOriginLatitude(), tripInfo.getOriginLongitude());
                                LatLng destinationPos = new LatLng(tripInfo.getDestinationLatitude(), tripInfo.getDestinationLongitude());

                                // The old car marker is removed first so that only one car icon is
                                // on the map.
                                if (driverMarker != null) {
                                    driverMarker.remove();
                                }
                                // tripInfo is the same object last given to the payment tab and
                                // the activity, so they see the driver's position as well.
                                tripInfo.getDriver().setLatitude(driverPos.latitude);
                                tripInfo.getDriver().setLongitude(driverPos.longitude);

                                driverMarker = DriverTrackerFragment.this.mapManager.addMarker(driverPos, R.drawable.ic_car_assigned);
                                // Pickup and destination pins are drawn once and kept.
                                if (pickupMarker == null) {
                                    pickupMarker = DriverTrackerFragment.this.mapManager.addMarker(originPos, R.drawable.pin_pickup_map);
                                }
                                if (destinationMarker == null) {
                                    destinationMarker = DriverTrackerFragment.this.mapManager.addMarker(destinationPos, R.drawable.pin_destination_map);
                                }

                                // fit the camera to all three points only once
                                if (fitCameraPending) {
                                    DriverTrackerFragment.this.mapManager.zoomToBounds(new LatLng[]{driverPos, originPos, destinationPos}, 300);
                                    fitCameraPending = false;

                                }
                            }
                        }

                    }
                }.setPostErrorHandler(CrashReporter.getInstance()).execute();
                // Posted as soon as the request starts, not when it finishes, so runs stay 20
                // seconds apart whatever the response time.
                handler.postDelayed(pollTask, 20000);
            }
        };

        paymentFragment = TripPaymentFragment.newInstance(tripInfo);
        // Polling starts only when the info fragment reports trip info. At that point the payment
        // tab, this fragment and the ActivityDriverDisplay cast from getActivity() all take the new info.
        infoFragment = DriverInfoFragment.newInstance(rideId, tripInfo, new DriverInfoFragment.OnTripInfoUpdateListener() {
            @Override
            public void onTripInfoChanged(TripInfo newInfo) {
                handler.post(pollTask);
                paymentFragment.setTripInfo(newInfo);
                tripInfo = newInfo;
                ((ActivityDriverDisplay) getActivity()).tripInfo = newInfo;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_tracker, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // infoFragment and paymentFragment must already have been built in onCreate(Bundle).
        setupViewPager(viewPager, infoFragment, paymentFragment);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Applied after setupWithViewPager, because the tab views it walks are created from the
        // adapter there.
        applyTypeface(tabLayout, "fonts/irsans.ttf");
        return view;
    }

    /**
     * Expects the first child of the TabLayout to hold the tab views, and sets the font on each
     * TextView directly inside a tab; the casts depend on that layout of child views.
     */
    private void applyTypeface(TabLayout tabLayout, String fontPath) {
        // Throws a RuntimeException if the asset is missing.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(face, Typeface.NORMAL);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.mapView_trackDriver);
        // The MapView must receive onCreate before getMapAsync is called.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            // An initialization failure is only printed, and getMapAsync still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(mapManager);
    }

    /**
     * Required by ConnectionCallbacks; connection events are not acted on.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Connects on start and disconnects in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        apiClient.disconnect();
        // Removes only a poll still waiting in the queue. If handler is already null from an
        // earlier onStop, the exception is ignored.
        try {
            handler.removeCallbacks(pollTask);
            handler = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Tabs appear in the order they were added: trip info first, then payment.
     */
    private void setupViewPager(ViewPager viewPager, DriverInfoFragment infoFragment, TripPaymentFragment paymentFragment) {
        DriverTrackerFragment.TabsAdapter adapter = new DriverTrackerFragment.TabsAdapter(getChildFragmentManager());
        adapter.addFragment(infoFragment, "اطلاعات سفر");
        adapter.addFragment(paymentFragment, "پرداخت");
        viewPager.setAdapter(adapter);
    }

    /**
     * Pages and titles sit in two lists that addFragment grows together, so index i matches in
     * both.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
