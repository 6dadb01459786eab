/*
 * Checks two behaviours that span the whole app against the shared server. An answer refusing an
 * expired token must log the passenger out, clear the pending verification and restart at the
 * authentication screen, after which a new login gets its own MQTT connection. Crash and analytics
 * reports must appear in Robolectric's log under their reporting tags. setUp starts or reuses the
 * server and then resets the host, so each test starts with no passenger and fresh executors.
 */
package taxi.shiraz.passenger;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.activity.ActivityTransactions;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.models.TblPassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 401 logs out and restarts at the launcher; reports reach the reporting stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndUnauthorizedTest {

    @Before
    public void setUp() throws Exception {
        // The server is started first because it sets the system properties that give the app its
        // server and MQTT addresses.
        StandIn.server();
        StandIn.host();
    }

    @Test
    public void unauthorizedAnswerLogsOutAndRestartsAtLauncher() {
        TblPassenger first = StandIn.verifiedPassenger();
        StandIn.deviceAt(29.6260, 52.5300);
        HomeScreen.open();   // settled, so no request of home's goes out with the expired token
        StandIn.waitFor("the MQTT connection", () -> G.mqttConnection.isConnected());
        // The token is spoiled only after home has settled and MQTT is connected, so the first
        // request carrying it comes from ActivityTransactions.
        first.setToken("expired").save();
        Robolectric.buildActivity(ActivityTransactions.class).setup();
        // The intent is only peeked at here, so it is still queued for the getNextStartedActivity
        // call below.
        StandIn.waitFor("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(TblPassenger.current());
        assertEquals(ActivityAuthentication.class.getName(), restart.getComponent().getClassName());
        assertNull(com.orhanobut.hawk.Hawk.get("USER_ID_TO_BE_VERIFIED"));

        // the next passenger to log in gets a connection of their own for the ride events
        StandIn.verifiedPassenger();
        // The null check covers the moment after logout, before a new connection object exists.
        new HomeScreen(new Intent());
        StandIn.waitFor("a new MQTT connection", () -> G.mqttConnection != null && G.mqttConnection.isConnected());
    }

    @Test
    public void crashAndAnalyticsReportsReachTheReportingService() {
        CrashReporter.getInstance().onError(new IllegalStateException("boom"));
        Analytics.logLogin(true);
        // The logged throwable is matched by the wrapping message, not by the original "boom".
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.throwable != null
                && l.throwable.getMessage().contains("Asynctask exception occurred")));
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.contains("Mobile")));
    }
}
