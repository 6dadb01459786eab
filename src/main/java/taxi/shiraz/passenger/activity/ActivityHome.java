/*
 * Runs the passenger home screen as a small state machine in which the map camera picks an origin,
 * then a destination, and the trip is then priced and requested. Touch and camera-change events
 * feed onLocationSelected, which checks the point against the location source bounds, looks up its
 * region and asks AddressLoader for nearby cars or a price. CountDownLatch pairs make each state
 * change wait until both the region lookup and the network reply have finished. advanceTripState,
 * driven by the select button, and setTripState, which reconfigures the views for each TripState,
 * own every transition. On resume the passenger is checked, the server is asked for an active
 * trip, and otherwise a shared destination is restored; submitRequest creates the service and
 * hands off to ActivityDriverDisplay.
 */
package taxi.shiraz.passenger.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ir.randoapp.passenger.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import preferences.DriverInfo;
import preferences.TripInfo;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.events.ConnectionEvent;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.avatar.AvatarPicture;
import taxi.shiraz.passenger.customView.DynamicMarker;
import taxi.shiraz.passenger.dialogs.LocationSearchDialog;
import taxi.shiraz.passenger.util.ErrorDialogHelper;
import taxi.shiraz.passenger.util.LocationHelper;
import taxi.shiraz.passenger.util.ViewSlideAnimator;
import taxi.shiraz.passenger.map.AddressLoader;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.passenger.map.MapController;
import taxi.shiraz.passenger.map.TouchInterceptLayout;
import taxi.shiraz.passenger.map.region.FindRegionTask;
import taxi.shiraz.passenger.map.region.Region;
import taxi.shiraz.passenger.map.region.RegionFinder;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.passenger.mqtt.ConnectionListener;
import taxi.shiraz.passenger.mqtt.MqttConnection;
import taxi.shiraz.passenger.mqtt.ServiceMessageHandler;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.exceptions.UnExpectedApiResponse;

/**
 * Implements the location client callbacks so connection changes reach setConnectionState, and the
 * map overlay's touch callbacks so a drag hides the controls and a selection happens only when the
 * finger lifts.
 */
public class ActivityHome extends BaseActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        TouchInterceptLayout.TouchDownListener, TouchInterceptLayout.TouchUpListener {
    /**
     * Receives MapReadyEvent on the main thread from the bus built in onCreate and takes no
     * action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MapController.MapReadyEvent e) {
    }

    /**
     * Each latch gates one lookup round. The region callback counts it down, and a background task
     * awaits it before finishing the state change. A new selection first counts down any latch
     * still pending, so a task from an older round is released instead of waiting forever.
     */
    CountDownLatch originLatch, destinationLatch;

    
    /**
     * Created in onCreate and handed to getMapAsync; it supplies the camera target, markers,
     * bounds and camera moves used throughout this class.
     */
    public MapController mapController;
    /**
     * Rebuilt with empty ids on every selection and again from the marker positions in
     * submitRequest, so these never outlive a single step of the flow.
     */
    TblSavedLocations originLocation, destinationLocation;
    /**
     * Loaded once from string resources in onCreate and reused whenever setTripState returns to
     * SelectOrigin.
     */
    String selectOriginText, selectDestinationText;
    
    /**
     * Steps of the booking flow. The manual path goes Initial, SelectOrigin, WaitForNearbyDrivers,
     * back to SelectOrigin, SelectDestination, WaitForPrice, back to SelectDestination,
     * RequestService and finally ServiceRequested. AutomaticRequestService replaces the manual
     * picking when restoreSavedTrip builds a route from a shared destination.
     */
    static enum TripState {
        Initial,
        SelectOrigin,
        WaitForNearbyDrivers,
        NoNearbyDriver,
        SelectDestination,
        WaitForPrice,
        RequestService,
        ServiceRequested,
        AutomaticRequestService
    }
    /**
     * Tracks the location client connection; only Connected and Disconnected change the UI in
     * setConnectionState.
     */
    enum ConnectionState {
        Initial, Connected, Disconnected, ConnectionSuspended
    }
    
    
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no home screen exists.
     */
    public static ActivityHome instance;
    /**
     * Set just before requesting location permission; onActivityResult with request code 1 clears
     * it and retries zoomToCurrentLocation.
     */
    boolean waitingForLocationPermission = false;
    /**
     * Set when the user leaves for the location settings from the no-location dialog.
     * centerOnInitialLocation consumes it on the next connect to retry locating instead of doing
     * the default centering.
     */
    boolean openedLocationSettings = false;
    TextView destinationText;
    TextView originText;
    ImageView menuButton;
    TextView discountCodeText;
    View discountLayout;
    /**
     * True until the first centering succeeds. restoreSavedTrip clears it so a later connect does
     * not move the camera away from the restored route.
     */
    boolean shouldCenterOnLocation = true;
    TripState tripState = TripState.Initial;
    ConnectionState connectionState = ConnectionState.Initial;
    /**
     * Turns a point into a Region whose display name fills the origin or destination field, or
     * null for a point outside every region.
     */
    RegionFinder regionFinder;
    List<TblSavedLocations> savedLocations;
    TblSavedLocations.AdapterTblSavedLocation savedLocationsAdapter;
    SweetAlertDialog locationDialog;
    RecyclerView savedLocationsView;
    ViewSlideAnimator slideAnimator;
    /**
     * Starts at 0, so the first back press is always outside the 1500 ms exit window.
     */
    long lastBackPressTime = 0L;
    /**
     * Kept so that a later Connected state can dismiss the indefinite disconnection bar.
     */
    Snackbar snackbar;
    SweetAlertDialog discountDialog;
    TextView priceText, priceWithDiscountText;
    DilatingDotsProgressBar priceProgress;
    /**
     * Written by submitRequest from the map snapshot before ActivityDriverDisplay is started.
     */
    public static Bitmap mapSnapshot;
    DynamicMarker dynamicMarker;

    /**
     * True from touch down to touch up. Camera events are ignored while it is set, so a drag
     * selects one point, at the lift.
     */
    boolean mapTouching = false;
    Button selectButton;
    /**
     * Kept so the previous toast can be cancelled before a new one is shown.
     */
    Toast outOfBoundsToast;

    @Override
    public void onTouchDown(MotionEvent motionEvent) {
        // Blocks onEvent(CameraChangedEvent) from selecting points while the map is being dragged.
        mapTouching = true;
        slideAnimator.hide();
    }

    @Override
    public void onTouchUp(MotionEvent motionEvent) {
        // The flag is cleared before selecting, so camera events arriving after the lift go
        // through onLocationSelected again.
        mapTouching = false;
        onLocationSelected(mapController.getCurrentLatLng());
        slideAnimator.show();
    }

    /**
     * Sets up the shared MQTT connection, binds views and listeners, starts the location client
     * and the map, and finally moves from Initial to SelectOrigin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        instance = this;
        menu = new NavigationMenu(this);
        // The connection is created only while G holds none, so a re-created activity reuses the
        // existing connection, and its listeners keep the ActivityHome captured when they were
        // built.
        if (G.mqttConnection == null) {
            // Host and port come from system properties with fallbacks. TblPassenger.current() is
            // dereferenced here, so a passenger must exist before this activity is created.
            G.mqttConnection = new MqttConnection(ActivityHome.this, System.getProperty("passenger.mqttHost", "broker.example"),
                    Integer.parseInt(System.getProperty("passenger.mqttPort", "1883")), TblPassenger.current().getMqttClientID(), false, "", true, 1, 10);
            G.mqttConnection.setCredentials(System.getProperty("passenger.mqttUser", "broker"), System.getProperty("passenger.mqttPassword", "MQTT_PASSWORD"));
            G.mqttConnection.setMessageListener(new ServiceMessageHandler(G.mqttConnection, ActivityHome.this));
            G.mqttConnection.setConnectionListener(new ConnectionListener() {
                @Override
                public void onStateChanged(MqttConnection.ConnectionState
                                                   oldState, MqttConnection.ConnectionState newState) {
                    // A ConnectionEvent is posted only when the connected flag flips: leaving
                    // CONNECTED posts false, entering it posts true, and two non-connected states
                    // in a row post nothing.
                    if ((newState == MqttConnection.ConnectionState.CONNECTED) != (oldState == MqttConnection.ConnectionState.CONNECTED))
                        G.eventBus.post(new ConnectionEvent(newState == MqttConnection.ConnectionState.CONNECTED));
                    // Subscribes on every transition into CONNECTED, so the passenger's topic is
                    // renewed after each reconnect.
                    if (newState == MqttConnection.ConnectionState.CONNECTED && TblPassenger.current() != null) {
                        final String topic = "passenger/" + TblPassenger.current().getServerId();
                        // The listener is installed before subscribe so it sees this attempt. On
                        // failure it subscribes again at once with the same topic and QoS 1.
                        G.mqttConnection.setSubscribeListener(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                G.logDebug("user successfully subscribed to the topic:" + topic);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                G.logDebug("FAILURE in subscribing to topic. retry now...");
                                G.mqttConnection.subscribe(topic, 1);
                            }
                        });
                        G.mqttConnection.subscribe(topic, 1);
                    }
                }
            });
            // Connection starts only after the message, connection and credential settings are in
            // place.
            G.mqttConnection.connect(true);

        } else {
            G.logDebug("You are already connected to the MQTT");
        }

        dynamicMarker = (DynamicMarker) findViewById(R.id.dynamic_marker);
        selectButton = (Button) findViewById(R.id.btnSelect);
        menuButton = (ImageView) findViewById(R.id.btnShowMenu);
        destinationText = (TextView) findViewById(R.id.txt_search_destination);
        originText = (TextView) findViewById(R.id.txt_search_origin);
        priceText = (TextView) findViewById(R.id.txt_price);
        priceWithDiscountText = (TextView) findViewById(R.id.txt_price_with_discount);
        priceProgress = (DilatingDotsProgressBar) findViewById(R.id.progress_price);
        discountCodeText = (TextView) findViewById(R.id.txtDiscountCode);
        discountLayout = findViewById(R.id.layoutDiscountCode);
        // The dialog is prefilled with the current code; see showDiscountDialog for how confirming
        // reprices.
        discountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountDialog("کد تخفیف", "کد تخفیف خود را وارد کنید:");
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.openDrawer();
            }
        });
        savedLocationsView = (RecyclerView) findViewById(R.id.rvSavedLocations);
        savedLocationsView.setLayoutManager(new LinearLayoutManager(this));

        // Routed through onClick, which wraps advanceTripState with the button's enable toggling.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHome.this.onClick(v);
            }
        });

        selectOriginText = getApplicationContext().getString(R.string.str_select_as_origin);
        selectDestinationText = getApplicationContext().getString(R.string.str_select_as_destination);

        // The client is obtained before connecting; its callbacks land in onConnected and the
        // related methods here and drive setConnectionState.
        LocationHelper.getApiClient(this);
        LocationHelper.connectClient(this);
        // A private EventBus, not the default one, carries MapController's events to the onEvent
        // handlers. Registration comes before the controller is built, so nothing the controller
        // posts can arrive before this activity is subscribed.
        EventBus eventBus = EventBus.builder().build();
        eventBus.register(this);
        mapController = new MapController(CurrentLocationProvider.getProvider(),
                LocationHelper.apiClient, this, eventBus);
        SupportMapFragment map =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_findActivity);

        // The controller receives the GoogleMap asynchronously; markers and camera calls depend on
        // it having arrived.
        map.getMapAsync(mapController);

        // Drives the hide and show calls made in onTouchDown and onTouchUp: the menu button in one
        // group, and the trip preview, select button and current-location button in the other.
        slideAnimator = new ViewSlideAnimator(new View[]{menuButton},
                new View[]{findViewById(R.id.trip_information_preview),
                        selectButton, findViewById(R.id.btnGotoCurrentLocation)});
        // One listener serves every search field. The only difference between the origin and
        // destination groups below is the tag passed to show, and the picked place only moves the
        // camera.
        final LocationSearchDialog.OnLocationPickedListener locationListener =
                new LocationSearchDialog.OnLocationPickedListener() {
                    @Override
                    public void onLocationPicked(LatLng latLng) {
                        mapController.moveCamera(latLng, true);
                    }
                };

        findViewById(R.id.txt_search_origin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchOrigin");
                    }
                });
        findViewById(R.id.img_search_origin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchOrigin");
                    }
                });
        findViewById(R.id._txt_origin_description).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchOrigin");
                    }
                });
        findViewById(R.id.txt_search_destination).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchDestination");
                    }
                });

        findViewById(R.id.img_search_destination).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchDestination");
                    }
                });
        findViewById(R.id._txt_destination_description).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocationSearchDialog.newInstance(LocationHelper.apiClient, locationListener, true)
                                .show(getSupportFragmentManager(), "SearchDestination");
                    }
                });
        // Clears the fields so the first region lookups fill them from scratch.
        TextView textOrigin = (TextView) findViewById(R.id.txt_search_origin);
        textOrigin.setText("");
        TextView textDestination = (TextView) findViewById(R.id.txt_search_destination);
        textDestination.setText("");
        TextView txtPrice = (TextView) findViewById(R.id.txt_price);
        txtPrice.setText("");

        regionFinder = new RegionFinder(this, CurrentLocationProvider.getProvider());

        // Hides any keyboard that may have opened for a focused field and keeps it hidden when the
        // window gets focus.
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // From Initial this switches to SelectOrigin, which shows the origin controls.
        advanceTripState();
    }

    /**
     * Replaces any visible discount dialog with a new one prefilled with the current code;
     * cancelling clears the code. Confirming stores the typed code and reprices. In
     * AutomaticRequestService it reloads the price for the stored route directly, because
     * onLocationSelected has no branch for that state. In every other state it re-runs
     * onLocationSelected on the camera target.
     */
    void showDiscountDialog(final String title, String content) {
        if (discountDialog != null && discountDialog.isShowing())
            discountDialog.dismiss();

        discountDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setCustomImage(R.drawable.ic_discount_code_48dp)
                .setTitleText(title)
                .setContentText(content)
                .setInitialInputText(discountCodeText.getText().toString())
                .setConfirmText("اعمال")
                .setCancelText("لغو")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismiss();
                        discountCodeText.setText("");
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        String s = dialog.getInputFeildValue();
                        discountCodeText.setText(s);
                        if (tripState == TripState.AutomaticRequestService) {
                            resetPriceViews();
                            AddressLoader.loadPrice(
                                    new LatLng(originLocation.getLat(), originLocation.getLng()),
                                    new LatLng(destinationLocation.getLat(), destinationLocation.getLng()),
                                    discountCodeText.getText().toString(),
                                    new AddressLoader.PriceDetailsCallback() {
                                        @Override
                                        public void onPriceDetails(int priceWithoutDiscount, int price, int discountStatus, boolean noValueAdded) {
                                            showPrice(noValueAdded, priceWithoutDiscount, price);
                                            // A discountStatus of 0 reopens this dialog with the
                                            // invalid-code text, which replaces the current dialog
                                            // through the check at the top.
                                            if (discountStatus == 0)
                                                showDiscountDialog(title, "کد تخفیفی که وارد کرده اید نادرست است. لطفا یک کد صحیح وارد کنید.");
                                        }
                                    }
                            );
                        } else {
                            onLocationSelected(mapController.getCurrentLatLng());
                        }
                        // Dismissed right after the load starts; the price arrives later through
                        // the callback.
                        dialog.dismiss();
                    }
                });
        discountDialog.show();
    }

    /**
     * Re-enables the select button as well, undoing what showOutOfBounds disabled.
     */
    private void dismissOutOfBoundsToast() {
        if (outOfBoundsToast != null)
            outOfBoundsToast.cancel();
        selectButton.setEnabled(true);
    }

    /**
     * Cancels the previous toast, shows a centred custom toast and locks the select button. In
     * SelectDestination it labels the destination and clears both prices; in every other state it
     * labels the origin.
     */
    private void showOutOfBounds() {
        dismissOutOfBoundsToast();
        outOfBoundsToast = new Toast(this);
        outOfBoundsToast.setView(LayoutInflater.from(this).inflate(R.layout.layout_out_of_bounds, null));
        outOfBoundsToast.setGravity(Gravity.CENTER, 0, 0);
        outOfBoundsToast.setDuration(Toast.LENGTH_SHORT);
        outOfBoundsToast.show();
        selectButton.setEnabled(false);
        selectButton.setText("خارج از محدوده");

        if (tripState == TripState.SelectDestination) {
            destinationText.setText("خارج از محدوده");
            priceText.setText("");
            priceWithDiscountText.setText("");
        } else {
            originText.setText("خارج از محدوده");
        }
    }

    /**
     * Handles a newly chosen map point according to tripState. The origin states check bounds,
     * record the origin, look up its region and nearby cars, and return to SelectOrigin once both
     * finish. The destination states do the same with a region and a price, and return to
     * SelectDestination. Initial, ServiceRequested, RequestService and AutomaticRequestService
     * ignore the point.
     */
    public void onLocationSelected(final LatLng latLng) {
        switch (tripState) {
            case Initial: {
                break;
            }
            case SelectOrigin:
            case WaitForNearbyDrivers:
            case NoNearbyDriver: {
                // An out-of-bounds point stops here, leaving originLocation and tripState as they
                // were.
                if (mapController.getLocationSource().getBounds().contains(latLng)) {
                    dismissOutOfBoundsToast();
                } else {
                    showOutOfBounds();
                    break;
                }
                // The address is read before the field is cleared, so it carries whatever text the
                // field showed for the previous point.
                originLocation = new TblSavedLocations("",
                        originText.getText().toString(), latLng.latitude, latLng.longitude);
                setTripState(TripState.WaitForNearbyDrivers);

                // Releases a task still waiting on the previous round before that round's latch is
                // replaced.
                if (originLatch != null && originLatch.getCount() > 0)
                    originLatch.countDown();
                originLatch = new CountDownLatch(1);
                originText.setText("");
                regionFinder.findRegion(new LatLng(originLocation.getLat(),
                        originLocation.getLng()), new FindRegionTask.RegionCallback() {
                    @Override
                    public void onRegionFound(Region region) {
                        // Reads the field at callback time, so it counts down whichever latch is
                        // current when the region arrives.
                        originLatch.countDown();
                        originText.setText(region == null ? "خارج از محدوده" : region.getDisplayName());
                    }
                });
                dynamicMarker.showLoading();
                // When noValueAdded is true nothing in this callback runs, so the state stays
                // WaitForNearbyDrivers, with the button disabled, until another point is selected.
                AddressLoader.loadRoute(TblPassenger.current(), originLocation, new AddressLoader.RouteCallback() {

                    @Override
                    public void onRouteLoaded(String encodedPolyline, LatLng[] carsNearby, boolean noValueAdded) {
                        if (!noValueAdded) {
                            // Car markers from the previous point are removed before new ones are
                            // drawn.
                            if (freeCarMarkers != null)
                                for (Marker marker : freeCarMarkers)
                                    marker.remove();

                            if (carsNearby != null) {
                                freeCarMarkers = new Marker[carsNearby.length];
                                for (int i = 0; i < carsNearby.length; ++i)
                                    freeCarMarkers[i] = mapController.addMarker(carsNearby[i], R.drawable.ic_car_free);
                                // Read by setTripState(SelectOrigin) for the marker text; a null
                                // car list counts as 0.
                                nearbyDriversCount = carsNearby.length;
                            } else {
                                nearbyDriversCount = 0;
                            }
                            // Captured locally so the wait targets this round's latch even if
                            // originLatch is replaced meanwhile. A replaced latch was counted down
                            // first, so the wait still ends.
                            final CountDownLatch latch = originLatch;
                            new BackgroundTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground2(Void... params) {
                                    try {
                                        // Blocks only the background thread until the region
                                        // callback has counted down.
                                        latch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute2(Void aVoid) {
                                    super.onPostExecute2(aVoid);
                                    // Only origin-related states fall back to SelectOrigin. A late
                                    // reply arriving after the user has moved on to the
                                    // destination leaves the state alone.
                                    switch (tripState) {
                                        case Initial:
                                        case WaitForNearbyDrivers:
                                        case NoNearbyDriver:
                                        case SelectOrigin:
                                            setTripState(TripState.SelectOrigin);
                                            break;
                                    }
                                }
                            }.setPostErrorHandler(CrashReporter.getInstance()).execute();
                        }
                    }
                });

                break;
            }
            case WaitForPrice:
            case SelectDestination: {
                // Same bounds gate as for the origin; an out-of-bounds destination leaves the
                // previous price and state untouched.
                if (mapController.getLocationSource().getBounds().contains(latLng)) {
                    dismissOutOfBoundsToast();
                } else {
                    showOutOfBounds();
                    break;
                }

                // Disables the button until both the region and the price have arrived.
                setTripState(TripState.WaitForPrice);
                if (destinationLatch != null && destinationLatch.getCount() > 0)
                    destinationLatch.countDown();
                // Free-car markers matter only while choosing the origin, so they are cleared for
                // good here.
                if (freeCarMarkers != null) {
                    for (Marker m : freeCarMarkers)
                        m.remove();
                    freeCarMarkers = null;
                }
                // The origin is taken from the pickup pin placed when leaving SelectOrigin, so
                // this branch needs pickupMarker to be non-null.
                originLocation = new TblSavedLocations("",
                        originText.getText().toString(),
                        pickupMarker.getPosition().latitude,
                        pickupMarker.getPosition().longitude);
                destinationLocation = new TblSavedLocations("",
                        destinationText.getText().toString(), latLng.latitude, latLng.longitude);

                destinationLatch = new CountDownLatch(1);
                // Shows the loading indicators while the price is fetched.
                resetPriceViews();

                destinationText.setText("");
                regionFinder.findRegion(new LatLng(destinationLocation.getLat(),
                        destinationLocation.getLng()), new FindRegionTask.RegionCallback() {
                    @Override
                    public void onRegionFound(Region region) {
                        // Here the text is set before the countdown, so the waiting task sees the
                        // region name already in place.
                        destinationText.setText(region == null ? "خارج از محدوده" : region.getDisplayName());
                        destinationLatch.countDown();
                    }
                });

                // The current discount text is sent with every price request, so a changed code
                // takes effect on the next selection.
                AddressLoader.loadPrice(
                        new LatLng(originLocation.getLat(), originLocation.getLng()),
                        new LatLng(destinationLocation.getLat(), destinationLocation.getLng()),
                        discountCodeText.getText().toString(), new AddressLoader.PriceDetailsCallback() {
                            @Override
                            public void onPriceDetails(final int priceWithoutDiscount, final int price, final int discountStatus, final boolean noValueAdded) {
                                // Captured for the same reason as the origin latch; a newer
                                // selection counts this one down before replacing it.
                                final CountDownLatch latch = destinationLatch;
                                new BackgroundTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground2(Void... params) {
                                        try {
                                            latch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute2(Void aVoid) {
                                        super.onPostExecute2(aVoid);
                                        // Only WaitForPrice moves back to SelectDestination, but
                                        // the price is shown in any state.
                                        if (tripState == TripState.WaitForPrice) {
                                            setTripState(TripState.SelectDestination);
                                        }
                                        showPrice(noValueAdded, priceWithoutDiscount, price);
                                        // The error dialog appears only when a code was entered
                                        // and the server reported status 0 for it.
                                        if (discountCodeText.getText().toString().length() != 0 && discountStatus == 0)
                                            showDiscountDialog("کد تخفیف",
                                                    "کد تخفیفی که وارد کرده اید نادرست است. لطفا یک کد صحیح وارد کنید.");
                                    }


                                }.setPostErrorHandler(CrashReporter.getInstance()).execute();
                            }
                        }
                );
                break;
            }

            case ServiceRequested: {
                break;
            }

        }
    }

    /**
     * Puts the marker and price row into loading state and blanks both prices; showPrice undoes
     * this when a result arrives.
     */
    void resetPriceViews() {
        dynamicMarker.showLoading();
        priceProgress.showNow();
        priceText.setText("");
        priceWithDiscountText.setText("");
    }

    /**
     * noValueAdded turns both values into -1, which takes the equal branch and blanks the price.
     * Equal prices show one value. Different prices show the original struck through next to the
     * discounted one; for example 12000 and 10000 show a struck 12000 and a plain 10000, each
     * formatted by G.formatNumber. A negative value on either side blanks only that side.
     */
    void showPrice(boolean noValueAdded, int priceWithoutDiscount, int price) {
        if (noValueAdded)
            priceWithoutDiscount = price = -1;
        priceProgress.hideNow();
        dynamicMarker.showText("");
        if (priceWithoutDiscount == price) {
            priceText.setVisibility(View.GONE);
            if (price >= 0) {
                String formatted = G.formatNumber(String.valueOf(price));
                priceWithDiscountText.setText(formatted);
            } else {
                priceWithDiscountText.setText("");
            }
        } else {
            priceText.setVisibility(View.VISIBLE);

            if (priceWithoutDiscount >= 0) {
                String formatted = G.formatNumber(String.valueOf(priceWithoutDiscount));
                SpannableString spanString = new SpannableString(formatted);
                spanString.setSpan(new StrikethroughSpan(), 0, formatted.length(), 0);
                priceText.setText(spanString);
            } else {
                priceText.setText("");
            }
            if (price >= 0) {
                String formatted = G.formatNumber(String.valueOf(price));
                priceWithDiscountText.setText(formatted);
            } else {
                priceWithDiscountText.setText("");
            }
        }
    }

    /**
     * Number of free cars from the last origin lookup; 0 until a route reply arrives.
     */
    int nearbyDriversCount = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MapController.CameraChangedEvent e) {
        // While a finger is down the lift handles selection, so only camera moves made without
        // touch, such as moveCamera calls, select through here.
        if (!mapTouching) {
            onLocationSelected(e.getPosition().target);
        }
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AvatarPicture e) {
        // Only avatar-image changes rebind the passenger in the navigation menu.
        if (e.getType() == AvatarPicture.AvatarType.AvatarImage) {
            menu.bindPassenger(TblPassenger.current());
        }
    }


    /**
     * Whatever enabled state setTripState chose, the button ends up enabled, because the last line
     * runs after advanceTripState returns.
     */
    public void onClick(View v) {
        selectButton.setEnabled(false);
        advanceTripState();
        selectButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then hides the saved-locations list, and only then steps
        // back through the trip states.
        if (menu.isDrawerOpen())
            menu.closeDrawer();
        else if (savedLocationsView.getVisibility() == View.VISIBLE)
            savedLocationsView.setVisibility(View.INVISIBLE);
        else
            handleBackPress();
    }
    NavigationMenu menu;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 retries locating after a pending permission request. Code 200 is the result of
        // the ActivityDriverDisplay launched by submitRequest: cancel steps back one state and OK
        // closes this screen. Code 201 moves the camera to a returned "latlng" extra, if there is
        // one.
        switch (requestCode) {
            case 1:
                if (waitingForLocationPermission) {
                    waitingForLocationPermission = false;
                    zoomToCurrentLocation(null);
                }
                break;
            case 200:// return from find driver activity
                if (resultCode == Activity.RESULT_CANCELED) {
                    handleBackPress();
                } else if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 201:
                if (data != null) {
                    LatLng latLng = data.getParcelableExtra("latlng");
                    if (latLng != null)
                        mapController.moveCamera(latLng, true);
                }
                break;
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        G.logDebug("GoogleApi: connection failed: " + connectionResult);
        // A failed connection shows the indefinite disconnection bar.
        setConnectionState(ConnectionState.Disconnected);
    }

    @Override
    public void onConnected(Bundle bundle) {
        G.logDebug("GoogleApi: connected");
        // A connection, or a reconnection after onStart, re-runs centerOnInitialLocation.
        setConnectionState(ConnectionState.Connected);
    }

    @Override
    public void onConnectionSuspended(int i) {
        G.logDebug("GoogleApi: connection suspended");
        setConnectionState(ConnectionState.ConnectionSuspended);
    }

    // the object to display on the map
    Marker pickupMarker;
    /**
     * Set when leaving SelectDestination or by setRoute. zoomToRoute and submitRequest read it,
     * and handleBackPress removes it.
     */
    Marker destinationMarker;
    /**
     * Free-car markers around the chosen origin; cleared once destination selection begins.
     */
    Marker[] freeCarMarkers;

    @Override
    protected void onResume() {
        super.onResume();
        // Without a passenger or token, a dialog leads to ActivityAuthentication. A null passenger
        // stops here, but a passenger without a token still continues below, behind the dialog.
        if (TblPassenger.current() == null || !TblPassenger.current().hasToken()) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("خطا")
                    .setContentText("شما هنوز ثبت نام نکرده اید و یا حساب کاربری خود را فعال نکرده اید.")
                    .setConfirmText("متوجه شدم")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            startActivity(new Intent(ActivityHome.this, ActivityAuthentication.class));
                            ActivityHome.this.finish();
                        }

                    })
                    .show();
            if (TblPassenger.current() == null)
                return;
        } else
            G.logDebug("User: " + TblPassenger.current());
        menu.bindPassenger(TblPassenger.current());
        // The saved-locations adapter is rebuilt on every resume and the list starts hidden.
        savedLocations = TblPassenger.current().getSavedLocations();
        savedLocationsAdapter = new TblSavedLocations.AdapterTblSavedLocation(this, savedLocations, false);
        savedLocationsView.setAdapter(savedLocationsAdapter);
        savedLocationsView.setVisibility(View.INVISIBLE);
        // Runs on every resume, so coming back to this screen checks again for an active trip.
        loadActiveTrip();
    }

    /**
     * Asks the server for the passenger's latest trip. An OK reply with an sid reopens
     * ActivityDriverDisplay with the restore flag, the sid and the parsed TripInfo. NotFound means
     * there is no active trip, so cached driver avatars are deleted and a shared destination may
     * be restored. Any other status offers retry or exit, and exceptions thrown while handling the
     * reply go to Crashlytics.
     */
    void loadActiveTrip() {
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
            }

            @Override
            protected Response doInBackground2(Void... params) {
                return PassengerApi.getLastInfo(TblPassenger.current());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                try {
                    if (response.isOk()) {
                        String sid = response.getString("sid");
                        // An OK reply without an sid is only logged; nothing else happens.
                        if (sid == null) {
                            UnExpectedApiResponse error = new UnExpectedApiResponse();
                            error.setExtraInfo("invalid response. isOk=true but \"sid\"=null");
                            Crashlytics.logException(error);
                        } else {

                            DriverInfo driverInfo = DriverInfo.fromJson(response.getJson());
                            TripInfo tripInfo = TripInfo.fromJson(response.getJson(), true);
                            // If TripInfo cannot be parsed, no screen is started and the home
                            // screen stays as it is.
                            if (tripInfo != null) {
                                tripInfo.setDriver(driverInfo);
                                Intent intent = new Intent(ActivityHome.this, ActivityDriverDisplay.class);
                                intent.putExtra("ir.randoapp.passenger.restoreservice", true).putExtra("sid", sid)
                                        .putExtra("tripInfo", tripInfo);
                                startActivity(intent);
                            }
                        }
                    } else if (response.getStatus() == Response.StatusCode.NotFound) { // not found
                        // Removes every file in the app's files directory whose name contains
                        // "driverAvatar".
                        for (File file : getFilesDir().listFiles())
                            if (file.getName().contains("driverAvatar")) {
                                file.delete();
                            }
                        restoreSavedTrip();
                    } else {
                        // Not cancelable, so the user must pick retry, which starts a fresh
                        // loadActiveTrip, or exit, which finishes the activity.
                        final SweetAlertDialog failureDialog = new SweetAlertDialog(ActivityHome.this, SweetAlertDialog.ERROR_TYPE);
                        failureDialog.setCancelable(false);
                        failureDialog.setTitleText("عملیلت ناموفق").setContentText("دریافت اطلاعات با خطا مواجه شد. مجددا تلاش کنید.")
                                .setCancelText("خروج").setConfirmText("تلاش مجدد").setCancelClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        failureDialog.dismiss();
                                        finish();
                                    }
                                }
                        ).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                failureDialog.dismiss();
                                loadActiveTrip();
                            }
                        }).show();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStop disconnected the location client; connecting again tells onConnected, which
        // recentres the map (for example after the location settings were opened).
        LocationHelper.connectClient(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with connectClient in onStart, so the client runs only while the screen is
        // visible.
        LocationHelper.disconnectClient();
    }

    /**
     * The View argument is unused, and calls in this file pass null. Without permission it sets a
     * flag and requests permission. With the provider off it offers the location settings.
     * Otherwise it waits for a fix in the background behind a progress dialog and moves the
     * camera, or offers the settings if no fix came.
     */
    public void zoomToCurrentLocation(View v) {
        // we have permission
        if (LocationHelper.hasLocationPermission(this)) {
            final SweetAlertDialog locatingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
                    .setTitleText("شکیبایی کنید")
                    .setContentText("در حال دریافت موقعیت مکانی شما...")
                    .setCancelText("لغو دریافت موقعیت")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Cancelling only hides the dialog; the background wait continues, and
                            // its result still moves the camera.
                            sweetAlertDialog.dismiss();
                        }
                    });

            final SweetAlertDialog noLocationDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setCustomImage(R.drawable.ic_location_off_magento_48dp)
                    .setTitleText("موقعیت شما یافت نشد!")
                    .setContentText("مکان یاب گوشی شما خاموش است.")
                    .setConfirmText("روشن میکنم")
                    .setCancelText("بی خیال")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Picked up by centerOnInitialLocation when the client reconnects
                            // after the user returns.
                            openedLocationSettings = true;
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

            // we have enabled location
            if (LocationHelper.isLocationProviderEnabled(this)) {
                locatingDialog.show();
                new BackgroundTask<Void, Void, LatLng>() {
                    @Override
                    protected LatLng doInBackground2(Void... params) {
                        // Blocks the background thread; a null result leads to the no-location
                        // dialog.
                        return LocationHelper.awaitCurrentLatLng(ActivityHome.this);
                    }

                    @Override
                    protected void onPostExecute2(LatLng latLng) {
                        super.onPostExecute2(latLng);
                        locatingDialog.dismiss();
                        if (latLng != null)
                            mapController.moveCamera(latLng, true);
                        else {
                            noLocationDialog.show();
                        }
                    }
                }.setPostErrorHandler(CrashReporter.getInstance()).execute();
            } else { // we have not enabled location
                noLocationDialog.show();
            }
        } else { // we do not have permission
            // onActivityResult with request code 1 consumes this flag and calls this method again.
            waitingForLocationPermission = true;
            LocationHelper.requestLocationPermission(this);
        }
    }

    /**
     * Any visibility other than INVISIBLE, including GONE, becomes INVISIBLE.
     */
    public void toggleShowLocations(View v) {
        if (savedLocationsView.getVisibility() == View.INVISIBLE)
            savedLocationsView.setVisibility(View.VISIBLE);
        else
            savedLocationsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps back one stage of the flow. The origin states need a second press within 1500 ms to
     * exit, the destination states return to origin selection, and the request states return to
     * destination selection. Waiting states do nothing.
     */
    private void handleBackPress() {
        switch (tripState) {
            case SelectOrigin:
            case NoNearbyDriver:
                long backPressTime = System.currentTimeMillis();
                // Example: presses at 10000 ms and 11200 ms are 1200 apart and exit; presses at
                // 10000 ms and 12000 ms show the bar again.
                if (backPressTime - lastBackPressTime < 1500) {
                    finish();
                } else {
                    Snackbar.make(contentView,
                            "برای خروج از برنامه یکبار دیگر فشار دهید",
                            1500)
                            .setAction("خروج", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).setActionTextColor(ContextCompat.getColor(this, cn.pedant.SweetAlert.R.color.rando_second)).show();
                }
                // Every press updates the time, including the one that only shows the bar.
                lastBackPressTime = backPressTime;
                break;
            // The pickup pin is removed and the camera returns to it, so the old origin becomes
            // the point being chosen again. pickupMarker must be set here.
            case SelectDestination:
            case WaitForPrice:
                // select the origin again
                LatLng origin = pickupMarker.getPosition();
                pickupMarker.remove();
                pickupMarker = null;
                mapController.moveCamera(origin, true);
                setTripState(TripState.SelectOrigin);
                break;
            case RequestService:
            case ServiceRequested:
                // The destination pin is removed and the camera returns to its position. The field
                // is not cleared, so a new camera selection overwrites it.
                LatLng dest = destinationMarker.getPosition();
                destinationMarker.remove();
                mapController.moveCamera(dest, true);
                setTripState(TripState.SelectDestination);
                break;
            // Same as the manual request states except that false is passed to moveCamera.
            case AutomaticRequestService:
                LatLng dest2 = destinationMarker.getPosition();
                destinationMarker.remove();
                mapController.moveCamera(dest2, false);
                setTripState(TripState.SelectDestination);
                break;
        }
    }

    /**
     * Builds a route without manual picking. Both locations are stored with empty addresses and
     * both pins are replaced. Then AutomaticRequestService is entered, whose zoomToRoute reads
     * both markers, so they have to exist first. Finally both regions are looked up and the price
     * is loaded.
     */
    private void setRoute(LatLng origin, LatLng dest) {
        originLocation = new TblSavedLocations("", "", origin.latitude, origin.longitude);
        destinationLocation = new TblSavedLocations("", "", dest.latitude, dest.longitude);

        if (pickupMarker != null)
            pickupMarker.remove();
        pickupMarker = mapController.addMarker(origin, R.drawable.pin_pickup_map);

        if (destinationMarker != null)
            destinationMarker.remove();
        destinationMarker = mapController.addMarker(dest, R.drawable.pin_destination_map);

        setTripState(TripState.AutomaticRequestService);
        regionFinder.findRegionWithoutCancel(new LatLng(origin.latitude, origin.longitude), new FindRegionTask.RegionCallback() {
            @Override
            public void onRegionFound(Region region) {
                originText.setText(region == null ? "خارج از محدوده" : region.getDisplayName());
            }
        });
        regionFinder.findRegionWithoutCancel(new LatLng(dest.latitude, dest.longitude), new FindRegionTask.RegionCallback() {
            @Override
            public void onRegionFound(Region region) {
                destinationText.setText(region == null ? "خارج از محدوده" : region.getDisplayName());
            }
        });

        // The discount code currently in the field is included in the price request.
        AddressLoader.loadPrice(origin, dest, discountCodeText.getText().toString(), new AddressLoader.PriceDetailsCallback() {
            @Override
            public void onPriceDetails(int priceWithoutDiscount, int price, int discountStatus, boolean noValueAdded) {
                showPrice(noValueAdded, priceWithoutDiscount, price);
                if (discountCodeText.getText().toString().length() != 0 && discountStatus == 0) {
                }
            }
        });
    }

    /**
     * Moves one step forward; called from onCreate, from the select button and after a successful
     * request. States without a case here (the waiting states, NoNearbyDriver and
     * ServiceRequested) ignore the button.
     */
    private void advanceTripState() {

        switch (tripState) {
            case Initial:
                setTripState(TripState.SelectOrigin);
                break;
            case SelectOrigin: {
                // The pickup pin is dropped at the camera centre, and the map is scrolled by 80 dp
                // vertically before the switch to SelectDestination.
                pickupMarker = mapController.addMarker(mapController.getCurrentLatLng(), R.drawable.pin_pickup_map);
                mapController.scrollByDp(0, 80, true);
                setTripState(TripState.SelectDestination);
                break;
            }
            case SelectDestination: {
                // Entering RequestService zooms to the route and submits at once, so the
                // destination pin has to be placed first.
                destinationMarker = mapController.addMarker(mapController.getCurrentLatLng(), R.drawable.pin_destination_map);
                setTripState(TripState.RequestService);
                break;
            }
            case RequestService: {
                setTripState(TripState.ServiceRequested);
                break;
            }
            case AutomaticRequestService:
                // Submits the route that setRoute built, using the markers it placed.
                setTripState(TripState.RequestService);
                break;
        }
    }

    /**
     * Stores the state first, then reconfigures the button, marker and address fields for it.
     * RequestService also runs zoomToRoute and submitRequest, so entering it sends a request. The
     * field passed to mapController.setAddressView follows the point being chosen, and it is null
     * once the request starts.
     */
    private void setTripState(TripState newState) {
        tripState = newState;
        switch (tripState) {
            case Initial:
                break;
            case SelectOrigin: {
                showOriginViews();
                dynamicMarker.showPickup();
                originText.setEnabled(true);
                mapController.setAddressView(originText);
                selectButton.setText(selectOriginText);
                // For example, a count of 3 shows 3 plus the available label in Persian digits; 0
                // shows the no-driver label.
                if (nearbyDriversCount > 0)
                    dynamicMarker.showText(G.toPersianDigits(String.valueOf(nearbyDriversCount) + " راندو موجود"));
                else
                    dynamicMarker.showText("عدم وجود راندو");
                selectButton.setBackgroundResource(R.drawable.selector_btn_primary);
                selectButton.setEnabled(true);
                break;
            }
            case WaitForNearbyDrivers: {
                selectButton.setText("شکیبایی کنید...");
                selectButton.setEnabled(false);
                break;
            }
            case NoNearbyDriver: {
                // Removes any pickup pin and moves the camera back to it, so origin selection
                // restarts from that point.
                if (pickupMarker != null) {
                    LatLng origin = pickupMarker.getPosition();
                    pickupMarker.remove();
                    pickupMarker = null;
                    mapController.moveCamera(origin, true);
                }
                showOriginViews();
                dynamicMarker.showError();
                originText.setEnabled(true);
                mapController.setAddressView(originText);
                selectButton.setText("عدم وجود راندو");
                selectButton.setEnabled(false);
                selectButton.setBackgroundResource(R.drawable.rectangle_btn_primary_error);
                break;
            }
            case SelectDestination: {
                showDestinationViews();
                dynamicMarker.showDestination();
                originText.setEnabled(false);
                mapController.setAddressView(destinationText);
                selectButton.setText("درخواست راندو");
                selectButton.setEnabled(true);
                selectButton.setBackgroundResource(R.drawable.selector_btn_primary_newstate);
                // Shows loading until the first price for the new destination arrives.
                resetPriceViews();
                break;
            }
            case WaitForPrice: {
                selectButton.setText("شکیبایی کنید...");
                selectButton.setEnabled(false);
                break;
            }
            case RequestService: {
                selectButton.setText("در حال ثبت راندو");
                // Hides the floating marker and detaches the address field before zooming;
                // submitRequest then reads both markers.
                dynamicMarker.hide();
                mapController.setAddressView(null);
                zoomToRoute();
                submitRequest();
                break;
            }
            case AutomaticRequestService: {
                showDestinationViews();
                dynamicMarker.hide();
                originText.setEnabled(false);
                destinationText.setEnabled(false);
                zoomToRoute();
                selectButton.setText("درخواست راندو");
                selectButton.setEnabled(true);
                selectButton.setBackgroundResource(R.drawable.selector_btn_primary_newstate);
                resetPriceViews();
                break;
            }
            case ServiceRequested: {
                break;
            }
        }
    }

    /**
     * Enables the origin search controls and hides every destination row element.
     */
    public void showOriginViews() {


        findViewById(R.id.txt_search_origin).setEnabled(true);
        findViewById(R.id._txt_origin_description).setEnabled(true);
        findViewById(R.id.img_search_origin).setEnabled(true);
        findViewById(R.id.img_search_origin).setVisibility(View.VISIBLE);

        findViewById(R.id.row_details).setVisibility(View.GONE);
        findViewById(R.id.txt_search_destination).setVisibility(View.GONE);
        findViewById(R.id._txt_destination_description).setVisibility(View.GONE);
        findViewById(R.id.img_search_destination).setVisibility(View.GONE);
        findViewById(R.id.horizontal_line).setVisibility(View.GONE);
        findViewById(R.id.horizontal_line_2).setVisibility(View.GONE);
        findViewById(R.id.vertical_line).setVisibility(View.GONE);
        findViewById(R.id.img_destination).setVisibility(View.GONE);
        findViewById(R.id.img_search_destination).setVisibility(View.GONE);

    }

    /**
     * Disables the origin search, hides its search icon and shows the whole destination row.
     */
    public void showDestinationViews() {

        findViewById(R.id.txt_search_origin).setEnabled(false);
        findViewById(R.id._txt_origin_description).setEnabled(false);
        findViewById(R.id.img_search_origin).setEnabled(false);
        findViewById(R.id.txt_search_destination).setVisibility(View.VISIBLE);
        findViewById(R.id._txt_destination_description).setVisibility(View.VISIBLE);
        findViewById(R.id.img_search_destination).setVisibility(View.VISIBLE);

        findViewById(R.id.img_search_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.img_search_origin).setVisibility(View.GONE);


        findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
        findViewById(R.id.img_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.img_search_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_line).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_line_2).setVisibility(View.VISIBLE);
        findViewById(R.id.row_details).setVisibility(View.VISIBLE);
        findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
        findViewById(R.id.img_destination).setVisibility(View.VISIBLE);
    }

    /**
     * Connected centres the map and dismisses any disconnection bar. Disconnected shows a new
     * indefinite bar and keeps its reference. Initial and ConnectionSuspended change nothing.
     */
    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        switch (connectionState) {
            case Initial:
                break;
            case Connected: {
                centerOnInitialLocation();
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
                break;
            }
            case Disconnected: {
                snackbar = Snackbar.make(contentView, "متاسفانه اتصال شما قطع شده است. لطفا اینترنت خود را برسی نمایید", Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                break;
            }
            case ConnectionSuspended:
                break;
        }
    }

    /**
     * Fits both pins plus padding points into view. Example: pickup (29.60, 52.50) and destination
     * (29.64, 52.56) give latDiff 0.04 and lngDiff 0.06. West and east extend the longitudes by
     * half of latDiff, to 52.48 and 52.58. South and north extend the latitudes by half of
     * lngDiff, to 29.57 and 29.67. farSouth drops a further 0.10, to 29.47. Both markers must be
     * non-null.
     */
    void zoomToRoute() {
        double pickupLat = pickupMarker.getPosition().latitude;
        double pickupLng = pickupMarker.getPosition().longitude;
        double destinationLat = destinationMarker.getPosition().latitude;
        double destinationLng = destinationMarker.getPosition().longitude;

        double latDiff = Math.abs(pickupLat - destinationLat);
        double lngDiff = Math.abs(pickupLng - destinationLng);
        double border = 0.5;
        LatLng west = new LatLng(pickupLat, Math.min(pickupLng, destinationLng) - border * latDiff);
        LatLng east = new LatLng(pickupLat, Math.max(pickupLng, destinationLng) + border * latDiff);
        LatLng south = new LatLng(Math.min(pickupLat, destinationLat) - border * lngDiff, pickupLng);
        LatLng north = new LatLng(Math.max(pickupLat, destinationLat) + border * lngDiff, pickupLng);
        LatLng farSouth = new LatLng(south.latitude - latDiff - lngDiff, pickupLng);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // COMPLEX_UNIT_PX leaves the value unchanged, so this is the screen width minus 96 px; a
        // 1080 px screen gives 984.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels, dm) - 12 * 8;
        double diff = px / Math.sqrt(2);
        diff = px - diff;
        // For 984 px: 984 minus 984/√2 is about 288.2, half of that is 144.1, and adding 55 gives
        // a padding of 199.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) (0.5 * diff + 50 + 5), dm);
        mapController.zoomToBounds(new LatLng[]{pickupMarker.getPosition(), destinationMarker.getPosition(), farSouth,
                west, east, south, north}, padding);
    }

    /**
     * Runs only for a shared destination that is present, valid and not yet used. It clears both
     * centering flags so a later connect does not pull the camera away from the route. The last
     * known location is used immediately, otherwise a fix is awaited. The destination is marked
     * used only after setRoute succeeds, so a failed attempt can be retried.
     */
    private void restoreSavedTrip() {
        if (G.savedLocation == null
                || !(G.savedLocation.getValid())
                || G.savedLocation.isUsed()) {
            return;
        }
        openedLocationSettings = false;
        shouldCenterOnLocation = false;
        final LatLng destination = new LatLng(G.savedLocation.getLatitude(),
                G.savedLocation.getLongitude());
        LatLng origin = LocationHelper.refreshLastLocation(this);
        // Closes a GPS prompt left open by an earlier attempt before trying again.
        if (locationDialog != null && locationDialog.isShowing())
            locationDialog.dismiss();
        if (origin != null) {
            setRoute(origin, destination);
            // Marking it used keeps later resumes from building the same route again.
            G.savedLocation.setUsed(true);
        } else {
            final SweetAlertDialog locatingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
                    .setTitleText("شکیبایی کنید")
                    .setContentText("در حال دریافت موقعیت مکانی شما...")
                    .setCancelText("لغو دریافت موقعیت")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Cancelling only hides the dialog; the background wait still finishes
                            // and can set the route.
                            sweetAlertDialog.dismiss();
                        }
                    });
            locatingDialog.show();
            new BackgroundTask<Void, Void, LatLng>() {

                @Override
                protected LatLng doInBackground2(Void... voids) {
                    return LocationHelper.awaitCurrentLatLng(ActivityHome.this);
                }

                @Override
                protected void onPostExecute2(LatLng latLng) {
                    super.onPostExecute2(latLng);
                    locatingDialog.dismiss();
                    if (latLng != null) {
                        setRoute(latLng, destination);
                        G.savedLocation.setUsed(true);
                    } else {
                        if (LocationHelper.isLocationProviderEnabled(ActivityHome.this)) {
                            new SweetAlertDialog(ActivityHome.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                    .setCustomImage(R.drawable.ic_location_off_magento_48dp)
                                    .setTitleText("عدم دریافت موقعیت")
                                    .setContentText("برای تشخیص مبدا شما نیاز به موفقعیت مکانی شما داریم ولی قادر به دریافت آن نبودیم. لطفا مجددا تلاش کنید.")
                                    .setConfirmText("تلاش مجدد")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            // Retry runs the whole method again, including the
                                            // checks on G.savedLocation.
                                            restoreSavedTrip();
                                        }
                                    })
                                    .setCancelText("انصراف")
                                    .show();
                        } else {
                            locationDialog = new SweetAlertDialog(ActivityHome.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                    .setCustomImage(R.drawable.ic_location_off_magento_48dp)
                                    .setTitleText("عدم دریافت موقعیت")
                                    .setContentText("برای استفاده از موقعیت به اشتراک گذاشته شده، باید سرویس GPS خود را روشن کنید تا قادر به تشخیص مبدا شما باشیم.")
                                    .setConfirmText("روشن می کنم")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // Opening the settings leaves this dialog open; the
                                            // next restoreSavedTrip dismisses it through
                                            // locationDialog.
                                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                                    .setCancelText("نه، بیخیال");
                            locationDialog.show();
                        }
                    }
                }
            }.setPostErrorHandler(CrashReporter.getInstance()).execute();

        }


    }

    /**
     * Runs on every Connected state. A pending return from the location settings wins and retries
     * full locating. Otherwise the first call centres on the last known location, or failing that
     * the default one. The flag is cleared only when a location was found, so two nulls mean
     * another try on the next connect.
     */
    private void centerOnInitialLocation() {
        if (openedLocationSettings) {
            openedLocationSettings = false;
            zoomToCurrentLocation(null);
        } else if (shouldCenterOnLocation) {
            LatLng l = LocationHelper.getLatestKnownLatLng();
            if (l == null) {
                l = LocationHelper.getDefaultLocation();
            }
            if (l != null) {
                shouldCenterOnLocation = false;
                mapController.moveCamera(l, false);
            }
        }
    }

    /**
     * Rebuilds both locations from the markers and field texts and saves them locally. In the
     * background it posts the request while the map snapshot is taken on the UI thread. On success
     * it stores the server's sid, addresses and prices, advances to ServiceRequested and opens
     * ActivityDriverDisplay with request code 200. On failure it shows a dialog for the status and
     * steps back with handleBackPress.
     */
    private void submitRequest() {

        final SweetAlertDialog progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        originLocation = new TblSavedLocations("", originText.getText().toString(),
                pickupMarker.getPosition().latitude, pickupMarker.getPosition().longitude);
        destinationLocation = new TblSavedLocations("", destinationText.getText().toString(),
                destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude);
        originLocation.saveIfNotExists(200.0);
        destinationLocation.saveIfNotExists(200.0);
        final TblServices service = new TblServices(TblPassenger.current());
        service.setOrigin(originLocation);
        service.setDestination(destinationLocation);
        // Read on the main thread before the task starts, so the background step never touches the
        // view.
        final String discount = discountCodeText.getText().toString();
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                progressDialog.setTitleText("در حال ثبت درخواست");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Response doInBackground2(Void... params) {
                // Lets the background thread wait until the snapshot callback has stored the
                // bitmap in mapSnapshot.
                final CountDownLatch snapshotLatch = new CountDownLatch(1);
                // the map takes calls on the main thread only
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapController.googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(final Bitmap bitmap) {
                                mapSnapshot = bitmap;
                                snapshotLatch.countDown();
                            }
                        });
                    }
                });

                Response response =
                        PassengerApi.createServiceRequest(TblPassenger.current(), originLocation.getLat(),
                                originLocation.getLng(), destinationLocation.getLat(),
                                destinationLocation.getLng(), originLocation.getAddress(),
                                destinationLocation.getAddress(), discount);
                try {
                    // Waits for the snapshot even when the request failed; the second await below
                    // returns at once because the count is already 0.
                    snapshotLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (response.isOk()) {
                    String sid = response.getString("sid");
                    String sourceAddress = response.getString("originAddress");
                    String destinationAddress = response.getString("destinationAddress");
                    int price = response.getInt("price");
                    int priceWithDiscount = response.getInt("priceWithDiscount");
                    service.setServerId(sid);
                    service.setStatus(TblServices.Status.CreatedAtServer);
                    // The server's addresses replace the field texts in the saved locations.
                    originLocation.setAddress(sourceAddress).save();
                    destinationLocation.setAddress(destinationAddress).save();
                    service.setOrigin(originLocation);
                    service.setDestination(destinationLocation);
                    service.setPrice(price);
                    service.setPriceWithDiscount(priceWithDiscount);
                    service.save();
                    try {
                        snapshotLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                progressDialog.dismiss();
                if (response.isOk()) {
                    Analytics.logRequestService(true, "");
                    // From RequestService this moves to ServiceRequested before
                    // ActivityDriverDisplay opens; its result comes back to onActivityResult with
                    // code 200.
                    advanceTripState();
                    startActivityForResult(new Intent(ActivityHome.this, ActivityDriverDisplay.class)
                            .putExtra("sid", service.getServerId())
                            .putExtra("originAddress", service.getOrigin().getAddress())
                            .putExtra("destinationAddress", service.getDestination().getAddress())
                            .putExtra("price", service.getPrice())
                            .putExtra("priceWithDiscount", service.getPriceWithDiscount()), 200);
                } else {
                    if (response.getStatus() == Response.StatusCode.NotAcceptable) {
                        Analytics.logRequestService(false, "WrongDiscountCode");
                        new SweetAlertDialog(ActivityHome.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("کد تخفیف اشتباه")
                                .setContentText("کد تخفیفی که وارد کرده اید اشتباه است. لطفا آن را بررسی کنید و مجددا تلاش نمایید.")
                                .setConfirmText("تایید")
                                .show();
                    } else if (response.getStatus() == Response.StatusCode.NotFound) {
                        Analytics.logRequestService(false, "NoDriver");
                        new SweetAlertDialog(ActivityHome.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("راندو یافت نشد")
                                .setContentText("متاسفانه راننده مناسبی یافت نشد. مجددا تلاش بفرمایید.")
                                .setConfirmText("تایید")
                                .show();
                    } else {
                        Analytics.logRequestService(false, "Unknown");
                        ErrorDialogHelper.showFailureDialog(ActivityHome.this, response);
                    }
                    // Every failure steps back from RequestService to SelectDestination, removing
                    // the destination pin and returning the camera to it.
                    handleBackPress();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field no longer points to a destroyed screen.
        instance = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
