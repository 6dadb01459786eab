/*
 * Lists the passenger's saved locations and lets the user add one by picking a point on a map. Two
 * layouts share the screen, the list and a map with a fixed centre marker; showMapLayout and
 * onBackPressed switch between them through mapVisible. Moving the map camera asks RegionFinder
 * for the region under the centre and writes its name into addressText, and tapping that text
 * opens a search dialog that moves the camera. The select button passes the camera target and that
 * text to SaveLocationDialog, whose callback appends the result to the list, notifies the adapter
 * and then calls onBackPressed.
 */
package taxi.shiraz.passenger.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.hawk.Hawk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ir.randoapp.passenger.R;

import java.util.ArrayList;
import java.util.List;

import taxi.shiraz.passenger.dialogs.LocationSearchDialog;
import taxi.shiraz.passenger.dialogs.SaveLocationDialog;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.passenger.map.region.FindRegionTask;
import taxi.shiraz.passenger.map.region.Region;
import taxi.shiraz.passenger.map.region.RegionFinder;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.passenger.util.LocationHelper;

public class ActivitySavedLocations extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback
{

    /**
     * Set from the show_map intent extra in onResume; when true the map is the entry screen, so
     * back leaves the activity instead of returning to the list.
     */
    boolean showMapOnStart = false;
    /**
     * True while the map layout is shown; onBackPressed reads it to choose between going back to
     * the list and leaving.
     */
    boolean mapVisible = false;

    RecyclerView locationList;
    /**
     * Loaded once from the current passenger in onCreate; onSaved appends to it and then notifies
     * the adapter.
     */
    List<TblSavedLocations> savedLocations;
    TblSavedLocations.AdapterTblSavedLocation locationAdapter;
    FloatingActionButton addLocationButton;
    ArrayList<Object> tempItems = new ArrayList<Object>();

    RelativeLayout mapLayout;
    RelativeLayout listLayout;
    View emptyView;
    Button selectButton;
    ImageView markerImage;

    TextView addressText;

    GoogleApiClient apiClient;
    GoogleMap googleMap;
    /**
     * Turns a map position into a Region for the address text; built with the current location
     * provider.
     */
    RegionFinder addressResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_locations);

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        mapLayout = (RelativeLayout) findViewById(R.id.layoutMap);
        listLayout = (RelativeLayout) findViewById(R.id.layoutListView);
        emptyView = findViewById(R.id.layout_empty);

        // init and load previous locations
        savedLocations = TblPassenger.current().getSavedLocations();

        locationList = (RecyclerView) findViewById(R.id.rv_locations);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ActivitySavedLocations.this);
        locationList.setLayoutManager(layoutManager);
        locationAdapter = new TblSavedLocations.AdapterTblSavedLocation(this, savedLocations, true);
        locationList.setAdapter(locationAdapter);


        //======================================================
        //=================== add location ================
        //======================================================

        selectButton = (Button) findViewById(R.id.btnSelect);
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectLocation(view);
            }
        });

        markerImage = (ImageView) findViewById(R.id.embedded_marker);
        addLocationButton = (FloatingActionButton) findViewById(R.id.fab_add_location);
        addLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMapLayout();
            }
        });

        // connect to google api client
        apiClient = LocationHelper.getApiClient(this);
        // Connects the client that the search dialog and the last-known-location lookup use; the
        // connection callbacks in this class take no action.
        LocationHelper.connectClient(this);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapAddLocation);
        // googleMap stays null until onMapReady runs. selectLocation, the search pick listener and
        // zoomToCurrentLocation do nothing before the map has loaded.
        supportMapFragment.getMapAsync(this);

        addressResolver = new RegionFinder(this, CurrentLocationProvider.getProvider());
        addressText = (TextView) findViewById(R.id.autoName);

        // A picked place moves the camera to zoom 15, which in turn fires the camera listener set
        // in onMapReady and refreshes the address text.
        final LocationSearchDialog.OnLocationPickedListener pickListener = new LocationSearchDialog.OnLocationPickedListener()
        {
            @Override
            public void onLocationPicked(LatLng location)
            {
                if (googleMap == null) return;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f));
            }
        };
        addressText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LocationSearchDialog locationSearchDialog = LocationSearchDialog.newInstance(apiClient, pickListener, false);
                // Shown with the support fragment manager, whereas SaveLocationDialog in
                // selectLocation uses the platform one.
                locationSearchDialog.show(getSupportFragmentManager(), "SearchLocation");
            }
        });


        // hide the add button while the list is touched
        locationList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // ACTION_DOWN hides the button and returns true, claiming the gesture for this
                // listener; ACTION_UP shows it again and, like every other action, returns false.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        addLocationButton.hide();
                        return true;
                    case MotionEvent.ACTION_UP:
                        addLocationButton.show();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read on each resume, so an intent carrying show_map reopens the map whenever the
        // activity returns to the foreground.
        Intent intent = getIntent();
        if (intent != null)
        {
            showMapOnStart = intent.getBooleanExtra("show_map", false);
            if (showMapOnStart)
                showMapLayout();
        }
        // Recomputed on every resume from the current list size; a null or empty list shows the
        // placeholder.
        if (savedLocations != null && savedLocations.size() > 0)
            emptyView.setVisibility(View.INVISIBLE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Only swaps visibility; the map fragment has been loading since onCreate, so no map setup
     * happens here.
     */
    public void showMapLayout()
    {
        mapVisible = true;
        listLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // Example: opened normally, tapping add and then back returns to the list; opened with
        // show_map true, back finishes the activity even while the map is shown.
        if (mapVisible && !showMapOnStart)
        {
            mapVisible = false;
            mapLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            // Refreshes the list on the way back so an entry added while the map was shown
            // appears.
            locationAdapter.notifyDataSetChanged();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    @Override
    public void onConnected(Bundle bundle)
    {
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    /**
     * Builds the save dialog from the point under the fixed centre marker, which is the camera
     * target, and from the region name currently shown in addressText.
     */
    public void selectLocation(View anchor)
    {
        if (googleMap == null) return;
        SaveLocationDialog addDialog = SaveLocationDialog.newInstance(
                googleMap.getCameraPosition().target,
                addressText.getText().toString(),
                new SaveLocationDialog.OnLocationSavedListener()
                {
                    @Override
                    public void onSaved(TblSavedLocations savedLoc)
                    {
                        // Appends to the list, hides the placeholder, then onBackPressed leaves
                        // the map, or the whole activity when it opened on the map.
                        savedLocations.add(savedLoc);
                        locationAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                        onBackPressed();
                    }
                }
        );
        // Uses getFragmentManager, the platform manager, with an empty tag.
        addDialog.show(getFragmentManager(), "");
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        // Starts the camera at zoom 15 on the position stored under this key, as
        // zoomToCurrentLocation does; with nothing stored the map keeps its default camera.
        LatLng latestKnownLocation = Hawk.get("latestKnownLocation");
        if (latestKnownLocation != null)
        {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latestKnownLocation, 15f));
        }

        // Every camera move, including the programmatic ones from a search pick or
        // zoomToCurrentLocation, starts a region lookup for the new centre.
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
                addressResolver.findRegion(cameraPosition.target, new FindRegionTask.RegionCallback()
                {
                    @Override
                    public void onRegionFound(Region region)
                    {
                        // A null region means the centre lies outside every known region, so a
                        // fixed message is shown instead of a name.
                        addressText.setText((region == null) ? "خارج از محدوده" : region.getDisplayName());
                    }
                });
            }
        });
    }


    /**
     * Centres the map on the fused provider's last known fix and remembers it for the next
     * onMapReady; with no fix it offers to open the system location settings.
     */
    public void zoomToCurrentLocation(View view)
    {
        if (googleMap == null) return;
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null)
        {
            // Stored before moving so that the next time this screen opens, onMapReady can start
            // the camera here.
            Hawk.put("latestKnownLocation", new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            LatLng loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f));
        }
        else
        {
            final SweetAlertDialog alert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            alert.setTitleText("فعال کردن مکان یاب")
                    .setContentText("دریافت مکان شما با خطا مواجه شد. لطفا اطمینان حاصل کنید که مکان یاب خود را روشن کرده اید.")
                    .setConfirmText("روشن می کنم")
                    .setCancelText("مایل نیستم")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog dialog)
                        {
                            alert.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
            alert.show();
        }
    }

    /**
     * Routes the toolbar home button through onBackPressed, so it also steps back from the map to
     * the list first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
