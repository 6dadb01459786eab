/*
 * Covers what ActivityHome does on arrival: restoring an active ride, turning a geo intent into a
 * priced route, the first-run showcase, and the connection-lost dialog. Each test starts from
 * StandIn.passengerInShiraz. Only the showcase test leaves SKIP_SHOWCASE unset, so it sees the
 * overlay and then checks that the flag is stored once every target has been tapped.
 */
package taxi.shiraz.passenger;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import taxi.shiraz.passenger.models.TblPassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Restore and the geo shortcut, the first-time showcase, the connection-lost dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeRestoreTest {

    StandInServer server;
    TblPassenger passenger;

    @Before
    public void setUp() throws Exception {
        passenger = StandIn.passengerInShiraz();
        server = StandIn.server;
    }

    @Test
    public void activeRideReopensItsDriverScreen() {
        Hawk.put("SKIP_SHOWCASE", true);
        // A ride already assigned at the server makes home jump to the driver screen, carrying the
        // restore extra and the trip's sid.
        String sid = StandIn.assignedRide(passenger, "الف", "ب");
        HomeScreen screen = new HomeScreen(new Intent());
        StandIn.waitFor("the restored ride", () -> shadowOf(screen.home).peekNextStartedActivity() != null);

        Intent restored = shadowOf(screen.home).getNextStartedActivity();
        assertEquals(ActivityDriverDisplay.class.getName(), restored.getComponent().getClassName());
        assertTrue(restored.getBooleanExtra("ir.randoapp.passenger.restoreservice", false));
        assertEquals(sid, ((TripInfo) restored.getParcelableExtra("tripInfo")).getSid());
        server.finishRide(sid);
    }

    @Test
    public void geoShortcutBecomesRouteWithPrice() {
        Hawk.put("SKIP_SHOWCASE", true);
        server.setSuggestedVersion(0, 1, new byte[0]);
        // The geo URI goes to the launcher, which starts home with a cleared task. Home then
        // builds a route to 29.6000, 52.5600 and shows its price.
        ActivityAuthentication launcher = Robolectric.buildActivity(ActivityAuthentication.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:29.6000,52.5600"))).setup().get();
        StandIn.waitFor("home", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        HomeScreen screen = new HomeScreen(home);
        StandIn.waitFor("the route's price", () -> screen.text(R.id.txt_price_with_discount).length() > 0
                && screen.text(R.id.btnSelect).equals("درخواست راندو"));
        // The forwarded point is held in G.savedLocation and marked as used.
        assertTrue(G.savedLocation.isUsed());
        assertTrue("the ride can be requested", screen.button().isEnabled());
    }

    /** Taps the showcase's circle around this view once it can be tapped. */
    static void tapTarget(android.app.Activity home, int viewId) {
        View target = home.findViewById(viewId);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The target's centre in window coordinates: for example, a 100 by 40 view at (20, 300)
        // gives (70, 320).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        StandIn.pause(1500);   // the circle grows before it takes taps
        View showcase = StandIn.first(home.getWindow().getDecorView(), TapTargetView.class);
        long now = SystemClock.uptimeMillis();
        // Both the DOWN event at the centre and performClick go to the showcase overlay, not to
        // the target view itself.
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        showcase.performClick();
        StandIn.pause(800);
    }

    @Test
    public void showcaseIsShownOnceAndConnectionLossIsTold() {
        HomeScreen screen = HomeScreen.open();
        View decor = screen.home.getWindow().getDecorView();
        assertNotNull("the showcase", StandIn.first(decor, TapTargetView.class));

        // Waits for the connection first so that dropping the clients really causes a loss.
        StandIn.waitFor("the MQTT connection", () -> G.mqttConnection.isConnected());
        server.dropClients();
        StandIn.waitFor("the connection-lost dialog", () -> StandIn.dialogTexts().contains("خطای اتصال به اینترنت"));
        StandIn.waitFor("the reconnection", () -> !StandIn.dialogTexts().contains("خطای اتصال به اینترنت"));

        // The flag is still unset before the targets are tapped, so the showcase has not finished
        // yet.
        assertNull(Hawk.get("SKIP_SHOWCASE"));
        for (int target : new int[]{R.id.btnSelect, R.id.btnGotoCurrentLocation}) {
            tapTarget(screen.home, target);
        }
        StandIn.waitFor("the finished showcase", () -> Boolean.TRUE.equals(Hawk.get("SKIP_SHOWCASE")));
        // A new home opened after the flag is stored must show no showcase. The short pause gives
        // one time to appear if it were going to.
        HomeScreen again = new HomeScreen(new Intent());
        StandIn.pause(300);
        assertNull(StandIn.first(again.home.getWindow().getDecorView(), TapTargetView.class));
    }
}
