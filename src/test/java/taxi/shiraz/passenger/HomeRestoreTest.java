package taxi.shiraz.passenger;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.randoapp.passenger.R;

import preferences.TripInfo;
import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 restore and the geo shortcut, J24 the first-time showcase, J25 the connection-lost dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeRestoreTest {

    StandInServer server;
    TblPassenger passenger;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        StandIn.host();
        passenger = StandIn.verifiedPassenger();
        StandIn.deviceAt(29.6260, 52.5300);
    }

    @Test
    public void activeRideReopensItsDriverScreen() {
        Hawk.put("SKIP_SHOWCASE", true);
        String sid = PassengerApi.createServiceRequest(passenger, 29.626, 52.53, 29.60, 52.56, "الف", "ب", "").getString("sid");
        server.assignDriver(sid);
        HomeScreen screen = new HomeScreen(new Intent());
        StandIn.waitFor("the restored ride", () -> shadowOf(screen.home).peekNextStartedActivity() != null);

        Intent restored = shadowOf(screen.home).getNextStartedActivity();
        assertEquals(ActivityDriverDisplay.class.getName(), restored.getComponent().getClassName());
        assertTrue(restored.getBooleanExtra("uk.co.chrisjenx.calligraphy.restoreservice", false));
        assertEquals(sid, ((TripInfo) restored.getParcelableExtra("tripInfo")).getSid());
        server.finishRide(sid);
    }

    @Test
    public void geoShortcutBecomesRouteWithPrice() {
        Hawk.put("SKIP_SHOWCASE", true);
        Robolectric.buildActivity(ActivityAuthentication.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:29.6000,52.5600"))).setup();
        HomeScreen screen = new HomeScreen(new Intent());
        StandIn.waitFor("the route's price", () -> screen.text(R.id.txt_price_with_discount).length() > 0
                && screen.text(R.id.btnSelect).equals("درخواست راندو"));
        assertTrue(G.savedLocation.isUsed());
    }

    @Test
    public void showcaseIsShownOnceAndConnectionLossIsTold() {
        HomeScreen screen = HomeScreen.open();
        View decor = screen.home.getWindow().getDecorView();
        assertNotNull("the showcase", StandIn.first(decor, TapTargetView.class));

        StandIn.waitFor("the MQTT connection", () -> G.component.isConnected());
        server.dropClients();
        StandIn.waitFor("the connection-lost dialog", () -> StandIn.dialogTexts().contains("خطای اتصال به اینترنت"));
        StandIn.waitFor("the reconnection", () -> !StandIn.dialogTexts().contains("خطای اتصال به اینترنت"));

        Hawk.put("SKIP_SHOWCASE", true);   // what finishing the sequence stores
        HomeScreen again = new HomeScreen(new Intent());
        StandIn.pause(300);
        assertNull(StandIn.first(again.home.getWindow().getDecorView(), TapTargetView.class));
    }
}
