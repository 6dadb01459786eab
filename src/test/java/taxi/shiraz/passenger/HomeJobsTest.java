/*
 * Drives ActivityHome through HomeScreen: opening on the passenger's location, moving the map,
 * choosing a destination, applying discount codes and requesting a ride, with StandIn.waitFor
 * polling for asynchronous results. setUp gives each test a passenger from
 * StandIn.passengerInShiraz and sets SKIP_SHOWCASE so no showcase covers the controls. Results are
 * checked on screen, in StandIn.server's rides map and in the local TblServices table.
 */
package taxi.shiraz.passenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ir.randoapp.passenger.R;

import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Origin, destination, price and discount, and the request: home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    StandInServer server;
    TblPassenger passenger;
    HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        passenger = StandIn.passengerInShiraz();
        server = StandIn.server;
        Hawk.put("SKIP_SHOWCASE", true);
    }

    @Test
    public void originShowsRegionAndNearbyCarsAndRefusesOutOfBounds() {
        screen = HomeScreen.open();
        assertTrue(screen.text(R.id.txt_search_origin).length() > 0);
        assertTrue(StandIn.texts(screen.home.findViewById(R.id.dynamic_marker)).contains("راندو موجود"));
        // Counts only the markers that carry an icon and expects three; markers without an icon
        // are ignored.
        assertEquals(3, screen.map.getMarkers().stream().filter(m -> m.getIcon() != null).count());

        screen.moveMap(35.70, 51.40);   // Tehran, outside the city's bounds
        // The toast and the disabled main button must both appear, and the button then shows the
        // out-of-bounds label.
        StandIn.waitFor("the out-of-bounds toast", () -> ShadowToast.getLatestToast() != null && !screen.button().isEnabled());
        assertEquals("خارج از محدوده", screen.button().getText().toString());
    }

    @Test
    public void comingBackFromLocationSettingsCentresOnTheDevice() {
        screen = HomeScreen.open();
        LocationManager manager = (LocationManager) screen.home.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the current-location button asks to turn it on, and the positive answer
        // opens the location settings screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.home.findViewById(R.id.btnGotoCurrentLocation).performClick();
        StandIn.clickInDialog("روشن میکنم");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.home).getNextStartedActivity().getAction());

        // Pause and stop, then start and resume, stand for leaving to the settings and coming
        // back. The device position is set while stopped so the resume finds it.
        screen.controller.pause().stop();
        StandIn.deviceAt(29.6100, 52.5400);   // turned on in the settings
        screen.controller.start().resume();
        // Latitude is compared within 1e-6 because the camera target is a double.
        StandIn.waitFor("the map on the device", () -> Math.abs(screen.map.getCameraPosition().target.latitude - 29.6100) < 1e-6);
    }

    @Test
    public void destinationShowsPriceAndWrongDiscountAsksAgain() {
        screen = HomeScreen.open();
        screen.chooseDestination();
        // This is the price before any discount. After a valid code, this value should move to
        // txt_price while txt_price_with_discount changes.
        String fullPrice = screen.text(R.id.txt_price_with_discount);

        screen.home.findViewById(R.id.layoutDiscountCode).performClick();
        // A wrong code reopens the discount dialog with an error text, so the same dialog takes
        // the second code.
        StandIn.typeInDialog("اعمال", "WRONG");
        StandIn.clickInDialog("اعمال");
        StandIn.waitFor("the discount dialog again", () -> StandIn.dialogTexts().contains("نادرست"));

        StandIn.typeInDialog("اعمال", "RANDO20");
        StandIn.clickInDialog("اعمال");
        StandIn.waitFor("the discounted price", () -> screen.home.findViewById(R.id.txt_price).getVisibility() == View.VISIBLE
                && screen.text(R.id.txt_price).equals(fullPrice) && !screen.text(R.id.txt_price_with_discount).equals(fullPrice));
    }

    @Test
    public void requestCreatesRideAndOpensWaitingScreenWhichCancels() {
        screen = HomeScreen.open();
        Intent started = screen.request();
        assertEquals(ActivityDriverDisplay.class.getName(), started.getComponent().getClassName());
        String sid = started.getStringExtra("sid");
        // Right after the request the ride exists in both places: locally as CreatedAtServer and
        // at the server as "created".
        assertEquals(TblServices.Status.CreatedAtServer, TblServices.findByServerId(sid).getStatus());
        assertEquals("created", server.rides.get(sid).status);

        // a portrait snapshot, its middle half green: the waiting ring shows the square around the pickup
        Bitmap snapshot = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.RED);
        int[] green = new int[120 * 100];
        java.util.Arrays.fill(green, Color.GREEN);
        // setPixels writes 100 rows of width 120 starting at y=50, so rows 50 to 149 are green and
        // the rest of the 120 by 200 bitmap stays red.
        snapshot.setPixels(green, 0, 120, 0, 50, 120, 100);
        // Set on the static field before the activity is built, so the waiting dialog can use it.
        ActivityHome.mapSnapshot = snapshot;
        ActivityDriverDisplay display = Robolectric.buildActivity(ActivityDriverDisplay.class, started).setup().get();
        StandIn.waitFor("the waiting dialog", () -> display.getSupportFragmentManager().findFragmentByTag("WaitForDriver") != null);
        ImageView ring = (ImageView) display.getSupportFragmentManager().findFragmentByTag("WaitForDriver").getView().findViewById(R.id.imgMap);
        StandIn.waitFor("the map's square", () -> ring.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ring.getDrawable()).getBitmap();
        // The pixel at mid-width one row from the top must be green, so the shown image is cut
        // from the green band and not from the red edges.
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, 1));
        View cancel = display.getSupportFragmentManager().findFragmentByTag("WaitForDriver").getView().findViewById(R.id.btn_cancel);
        cancel.performClick();
        StandIn.waitFor("the cancellation", display::isFinishing);
        // Cancelling must update both the server's ride and the local record.
        assertEquals("cancelled", server.rides.get(sid).status);
        assertEquals(TblServices.Status.Cancelled, TblServices.findByServerId(sid).getStatus());
    }

    @Test
    public void wrongDiscountCodeOnRequestIsRefused() {
        screen = HomeScreen.open();
        screen.chooseDestination();
        ((TextView) screen.home.findViewById(R.id.txtDiscountCode)).setText("WRONG");
        screen.button().performClick();
        StandIn.waitFor("the wrong-code dialog", () -> StandIn.dialogTexts().contains("کد تخفیف اشتباه"));
        // No server ride belongs to this passenger, so the refused code stopped the request before
        // any ride was created.
        assertFalse(server.rides.values().stream().anyMatch(r -> r.passengerId.equals(passenger.getServerId())));
        assertNotNull(screen.home);
    }
}
