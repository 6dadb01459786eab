/*
 * Wraps a Robolectric-built ActivityHome so tests can drive the map screen the way a user would.
 * open() builds it and waits for the origin step, then the button and moveMap take it through
 * choosing a destination, and request() goes on to capture the intent of the screen that follows.
 * The map handle is filled in by an asynchronous callback, so callers must not touch map before
 * open() has returned.
 */
package taxi.shiraz.passenger;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.activity.ActivityHome;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: home as a user drives it. */
public class HomeScreen {

    final ActivityController<ActivityHome> controller;
    final ActivityHome home;
    /**
     * Null until the map fragment's getMapAsync callback runs, which is why it is not final;
     * open() waits for it to be set.
     */
    GoogleMap map;

    HomeScreen(Intent intent) {
        controller = Robolectric.buildActivity(ActivityHome.class, intent).setup();
        home = controller.get();
        SupportMapFragment fragment = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map_findActivity);
        fragment.getMapAsync(m -> map = m);
    }

    /** Opens home and waits until the origin step has settled on the device's position. */
    static HomeScreen open() {
        HomeScreen screen = new HomeScreen(new Intent());
        // The condition is awaited twice, each time followed by a 500 ms pause, so it must still
        // hold after the first pause and not just match once.
        for (int settled = 0; settled < 2; settled++) {
            StandIn.waitFor("the origin step", () -> screen.map != null && screen.button().isEnabled()
                    && screen.button().getText().toString().equals(screen.home.getString(R.string.str_select_as_origin))
                    && StandIn.texts(screen.home.findViewById(R.id.dynamic_marker)).contains("راندو موجود"));
            StandIn.pause(500);
        }
        return screen;
    }

    Button button() {
        return (Button) home.findViewById(R.id.btnSelect);
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    void moveMap(double lat, double lng) {
        // Always zoom 15 at the given point; the screen reacts to the camera move, for example by
        // computing the price in chooseDestination.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    void chooseDestination() {
        button().performClick();
        // The first click confirms the origin, then the camera moves to 29.6000, 52.5600 to pick
        // the destination.
        moveMap(29.6000, 52.5600);
        StandIn.waitFor("the price", () -> text(R.id.txt_price_with_discount).length() > 0 && button().isEnabled());
    }

    /** Requests the ride and returns the driver screen's intent. */
    Intent request() {
        chooseDestination();
        button().performClick();
        StandIn.waitFor("the driver screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The first started activity is discarded; the driver screen is taken from the
        // started-for-result queue below.
        shadowOf(home).getNextStartedActivity();
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }
}
