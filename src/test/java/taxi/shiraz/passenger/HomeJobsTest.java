package taxi.shiraz.passenger;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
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

/** J5 origin, J6 destination, price and discount, J7 request: home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    StandInServer server;
    TblPassenger passenger;
    ActivityHome home;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        StandIn.host();
        passenger = StandIn.verifiedPassenger();
        Hawk.put("SKIP_SHOWCASE", true);
        StandIn.deviceAt(29.6260, 52.5300);
    }

    void openHome() {
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map_findActivity);
        fragment.getMapAsync(m -> map = m);
        // the camera moves to the device once located: the origin step settles after that move
        for (int settled = 0; settled < 2; settled++) {
            StandIn.waitFor("the origin step", () -> map != null && button().isEnabled()
                    && button().getText().toString().equals(home.getString(R.string.str_select_as_origin))
                    && StandIn.texts(home.findViewById(R.id.dynamic_marker)).contains("راندو موجود"));
            StandIn.pause(500);
        }
    }

    Button button() {
        return (Button) home.findViewById(R.id.btnSelect);
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    void moveMap(double lat, double lng) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    void chooseDestination() {
        button().performClick();
        moveMap(29.6000, 52.5600);
        StandIn.waitFor("the price", () -> text(R.id.txt_price_with_discount).length() > 0 && button().isEnabled());
    }

    @Test
    public void originShowsRegionAndNearbyCarsAndRefusesOutOfBounds() {
        openHome();
        assertTrue(text(R.id.txt_search_origin).length() > 0);
        assertTrue(StandIn.texts(home.findViewById(R.id.dynamic_marker)).contains("راندو موجود"));
        assertEquals(3, map.getMarkers().stream().filter(m -> m.getIcon() != null).count());

        moveMap(35.70, 51.40);   // Tehran, outside the city's bounds
        StandIn.waitFor("the out-of-bounds toast", () -> ShadowToast.getLatestToast() != null && !button().isEnabled());
        assertEquals("خارج از محدوده", button().getText().toString());
    }

    @Test
    public void destinationShowsPriceAndWrongDiscountAsksAgain() {
        openHome();
        chooseDestination();
        String fullPrice = text(R.id.txt_price_with_discount);

        home.findViewById(R.id.layoutDiscountCode).performClick();
        StandIn.typeInDialog("اعمال", "WRONG");
        StandIn.clickInDialog("اعمال");
        StandIn.waitFor("the discount dialog again", () -> StandIn.dialogTexts().contains("نادرست"));

        StandIn.typeInDialog("اعمال", "RANDO20");
        StandIn.clickInDialog("اعمال");
        StandIn.waitFor("the discounted price", () -> home.findViewById(R.id.txt_price).getVisibility() == View.VISIBLE
                && text(R.id.txt_price).equals(fullPrice) && !text(R.id.txt_price_with_discount).equals(fullPrice));
    }

    @Test
    public void requestCreatesRideAndOpensWaitingScreenWhichCancels() {
        openHome();
        chooseDestination();
        button().performClick();
        StandIn.waitFor("the driver screen", () -> shadowOf(home).peekNextStartedActivity() != null);

        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityDriverDisplay.class.getName(), started.getComponent().getClassName());
        String sid = started.getStringExtra("sid");
        assertEquals(TblServices.Status.CreatedAtServer, TblServices.findByServerId(sid).getStatus());
        assertEquals("created", server.rides.get(sid).status);

        ActivityDriverDisplay display = Robolectric.buildActivity(ActivityDriverDisplay.class, started).setup().get();
        StandIn.waitFor("the waiting dialog", () -> display.getSupportFragmentManager().findFragmentByTag("WaitForDriver") != null);
        View cancel = display.getSupportFragmentManager().findFragmentByTag("WaitForDriver").getView().findViewById(R.id.btn_cancel);
        cancel.performClick();
        StandIn.waitFor("the cancellation", display::isFinishing);
        assertEquals("cancelled", server.rides.get(sid).status);
        assertEquals(TblServices.Status.Cancelled, TblServices.findByServerId(sid).getStatus());
    }

    @Test
    public void wrongDiscountCodeOnRequestIsRefused() {
        openHome();
        chooseDestination();
        ((TextView) home.findViewById(R.id.txtDiscountCode)).setText("WRONG");
        button().performClick();
        StandIn.waitFor("the wrong-code dialog", () -> StandIn.dialogTexts().contains("کد تخفیف اشتباه"));
        assertFalse(server.rides.values().stream().anyMatch(r -> r.passengerId.equals(passenger.getServerId())));
        assertNotNull(home);
    }
}
