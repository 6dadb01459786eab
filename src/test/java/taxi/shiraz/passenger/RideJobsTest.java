/*
 * Drives a ride from request to end through MQTT events published by the server. setUp signs a
 * passenger in at Shiraz, opens home, waits for the connection and its subscription, then requests
 * a ride and keeps its server id in sid. dispatch has the server publish an operator command for
 * that ride and returns the activity intent home starts in answer. trackDriver opens
 * ActivityDriverDisplay from the assignment intent and keeps its controller so later events can be
 * delivered to the same activity. The tests then cover tracking, replayed events, no driver,
 * payment and rating, and endRide finishes any ride the server still holds as assigned.
 */
package taxi.shiraz.passenger;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.orhanobut.hawk.Hawk;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import ir.randoapp.passenger.R;

import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.fragment.DriverInfoFragment;
import taxi.shiraz.passenger.fragment.DriverTrackerFragment;
import taxi.shiraz.passenger.fragment.TripPaymentFragment;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.passenger.mqtt.ServiceMessageHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride events over MQTT, tracking, payment, rating, connection loss. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

    /**
     * Set from StandIn.server, so every test in the run talks to the same server instance.
     */
    StandInServer server;
    HomeScreen screen;
    String sid;

    @Before
    public void setUp() throws Exception {
        StandIn.passengerInShiraz();
        server = StandIn.server;
        Hawk.put("SKIP_SHOWCASE", true);
        screen = HomeScreen.open();
        StandIn.waitFor("the MQTT connection", () -> G.mqttConnection.isConnected());
        StandIn.pause(500);   // the subscription follows the connection
        // Every later server call and status lookup keys on this id, taken from the "sid" extra of
        // the ride request.
        sid = screen.request().getStringExtra("sid");
    }

    /** The operator's command reaches home over MQTT and opens the driver screen. */
    Intent dispatch(String command) {
        server.dispatch(command, sid);
        // The intent is only peeked at while waiting and then taken off the queue, so a later peek
        // sees only activities started after this one.
        StandIn.waitFor(command + " to arrive", () -> shadowOf(screen.home).peekNextStartedActivity() != null);
        return shadowOf(screen.home).getNextStartedActivity();
    }

    /**
     * Kept so that cancel and finish intents reach the running driver screen through newIntent
     * rather than through a new activity.
     */
    ActivityController<ActivityDriverDisplay> tracker;

    ActivityDriverDisplay trackDriver() {
        Intent assigned = dispatch("assign");
        // The failure message carries the intent and its extras, so a mismatch shows what home
        // actually started.
        assertTrue(assigned + " " + assigned.getExtras(), assigned.getBooleanExtra("ir.randoapp.passenger.driverassigned", false));
        assertEquals(TblServices.Status.DriverAssigned, TblServices.findByServerId(sid).getStatus());
        tracker = Robolectric.buildActivity(ActivityDriverDisplay.class, assigned).setup();
        ActivityDriverDisplay display = tracker.get();
        // The trip and driver details arrive after setup, so the test waits until both are filled
        // in.
        StandIn.waitFor("the driver's info", () -> display.tripInfo != null && display.tripInfo.getDriver() != null);
        return display;
    }

    static <T extends Fragment> T child(ActivityDriverDisplay display, Class<T> type) {
        // The fragments are children of the fragment in container_driver_display, not of the
        // activity's own manager. An AssertionError follows when none has the type asked for.
        for (Fragment f : display.getSupportFragmentManager().findFragmentById(R.id.container_driver_display).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void assignedDriverIsTrackedWithInfoAndMarkers() {
        ActivityDriverDisplay display = trackDriver();
        DriverInfoFragment info = child(display, DriverInfoFragment.class);
        assertTrue(((TextView) info.getView().findViewById(R.id.txt_driver_name)).getText().length() > 0);
        // StandIn.texts puts " | " after every text, so "| 63 |" matches only a view whose whole
        // text is 63 and which has another text before it.
        assertTrue(StandIn.texts(info.getView()).contains("| 63 |"));
        ImageView photo = (ImageView) info.getView().findViewById(R.id.img_driver);
        StandIn.waitFor("the driver's photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96);

        MapView mapView = (MapView) display.findViewById(R.id.mapView_trackDriver);
        // A one-element array lets the callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // There are three markers: the driver, the pickup and the destination.
        StandIn.waitFor("the driver, pickup and destination markers", () -> map[0] != null && map[0].getMarkers().size() == 3);
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.equals("DriverLocation {Success=Yes}")));

        Intent cancelled = dispatch("cancel");
        // The cancellation goes to the existing driver screen as a new intent, which must then
        // show the message.
        tracker.newIntent(cancelled);
        StandIn.waitFor("the cancellation message", () -> StandIn.dialogTexts().contains("سفر لغو شد"));
        assertEquals(TblServices.Status.CancelledByDriver, TblServices.findByServerId(sid).getStatus());
    }

    @After
    public void endRide() {
        // Only a ride still assigned is finished, so cancelled, unassigned or already finished
        // rides are left as they are.
        if (server.rides.get(sid).status.equals("assigned")) server.finishRide(sid);
    }

    @Test
    public void repeatedEventChangesNothing() {
        trackDriver();
        // reduce keeps the last "published to" line. For example, from "published to t/1: {...}"
        // the topic is "t/1", cut between the prefix and the first ": ", and the payload is
        // everything after that.
        String published = server.output().stream().filter(l -> l.startsWith("published to")).reduce((a, b) -> b).get();
        String topic = published.substring("published to ".length(), published.indexOf(": "));
        MqttMessage again = new MqttMessage(published.substring(published.indexOf(": ") + 2).getBytes(StandardCharsets.UTF_8));
        // A fresh handler on the same connection replays the assignment. After the pause no
        // activity may start and the status must still be DriverAssigned.
        new ServiceMessageHandler(G.mqttConnection, screen.home).onMessage(topic, again);
        StandIn.pause(200);
        assertNull(shadowOf(screen.home).peekNextStartedActivity());
        assertEquals(TblServices.Status.DriverAssigned, TblServices.findByServerId(sid).getStatus());
    }

    @Test
    public void noDriverEndsTheRide() {
        Intent noDriver = dispatch("nodriver");
        assertEquals(TblServices.Status.NoDriverAvailable, TblServices.findByServerId(sid).getStatus());
        // The display is built from the no-driver intent. Closing its dialog must finish it with
        // RESULT_CANCELED.
        ActivityDriverDisplay display = Robolectric.buildActivity(ActivityDriverDisplay.class, noDriver).setup().get();
        StandIn.waitFor("the no-driver message", () -> StandIn.dialogTexts().contains("راننده ای یافت نشد"));
        StandIn.clickInDialog("باشه");
        assertTrue(display.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
    }

    @Test
    public void paymentByDiscountCashAndLowCredit() {
        ActivityDriverDisplay display = trackDriver();
        TripPaymentFragment payment = child(display, TripPaymentFragment.class);
        StandIn.waitFor("the payment tab", () -> payment.getView() != null);

        ((EditText) payment.getView().findViewById(R.id.edt_discount_code)).setText("NOPE");
        payment.getView().findViewById(R.id.btn_apply_discount_code).performClick();
        StandIn.waitFor("the wrong-code dialog", () -> StandIn.dialogTexts().contains("کد تخفیف اشتباه"));
        StandIn.clickInDialog("متوجه شدم");
        ((EditText) payment.getView().findViewById(R.id.edt_discount_code)).setText("RANDO20");
        payment.getView().findViewById(R.id.btn_apply_discount_code).performClick();
        // Success is judged on the server's side: its discounted price must drop below the full
        // price.
        StandIn.waitFor("the discount", () -> server.rides.get(sid).priceWithDiscount < server.rides.get(sid).price);

        // Paying by credit with too little balance offers online payment. Accepting it opens the
        // bank page for this ride.
        payment.getView().findViewById(R.id.btn_credit_pay).performClick();
        StandIn.waitFor("the low-credit offer", () -> StandIn.dialogTexts().contains("کمبود اعتبار"));
        StandIn.clickInDialog("پرداخت آنلاین");
        Intent bank = shadowOf(display).getNextStartedActivity();
        assertTrue(bank.getDataString().endsWith("/samanPay/service/" + sid));

        // Cash is tried last, after the online offer has been dismissed, and succeeds once the
        // server marks the ride paid.
        payment.getView().findViewById(R.id.btn_cash_pay).performClick();
        StandIn.waitFor("the cash payment", () -> server.rides.get(sid).paid);
    }

    @Test
    public void finishedRideIsRatedAndReturnsHome() {
        ActivityDriverDisplay display = trackDriver();
        Intent finished = dispatch("finish");
        assertTrue(finished.getBooleanExtra("ir.randoapp.passenger.servicefinished", false));
        tracker.newIntent(finished);
        // The rating dialog lives in the framework fragment manager, not the support one.
        StandIn.waitFor("the rating dialog", () -> display.getFragmentManager().findFragmentByTag("DialogRate") != null);
        android.app.DialogFragment rating = (android.app.DialogFragment) display.getFragmentManager().findFragmentByTag("DialogRate");
        // The rating waits until the driver's avatar file has content.
        StandIn.waitFor("the driver's photo downloaded", () -> new java.io.File(TblServices.getDriverAvatarPath(display, sid)).length() > 0);
        ((android.widget.RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(4);
        rating.getView().findViewById(R.id.btnRate).performClick();
        StandIn.waitFor("home", () -> shadowOf(display).peekNextStartedActivity() != null);
        Intent home = shadowOf(display).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // assertEquals on the flags requires exactly NEW_TASK and CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(server.output().contains("ride " + sid + " rated 4"));
    }
}
