package taxi.shiraz.passenger;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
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
    HomeScreen screen;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        StandIn.host();
        passenger = StandIn.verifiedPassenger();
        Hawk.put("SKIP_SHOWCASE", true);
        StandIn.deviceAt(29.6260, 52.5300);
    }

    void openHome() {
        screen = HomeScreen.open();
        home = screen.home;
        map = screen.map;
    }

    Button button() {
        return screen.button();
    }

    String text(int id) {
        return screen.text(id);
    }

    void moveMap(double lat, double lng) {
        screen.moveMap(lat, lng);
    }

    void chooseDestination() {
        screen.chooseDestination();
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
        Intent started = screen.request();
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
