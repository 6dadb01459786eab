/*
 * Gives the tests one server for the whole JVM, a per-test reset of what the host process
 * provides, and waiting that moves the paused main looper while background work runs on real
 * threads. server() must run before the app reads its addresses, and host() comes before any
 * activity is built. waitFor and pause are the only way the tests let time pass. The view and
 * dialog helpers walk visible view trees depth-first, and verifiedPassenger and assignedRide set
 * up accounts and rides through the app's own API.
 */
package taxi.shiraz.passenger;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.util.LocationHelper;
import taxi.shiraz.shared_module.api.Response;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server for the whole run, the host's side of the app, and waiting. */
public final class StandIn {

    /**
     * Kept static so every test class in the JVM reuses the one started server.
     */
    static StandInServer server;
    /**
     * The AsyncTask executor of the current test, shut down by the next call to host().
     */
    static ExecutorService executor;

    /** Starts the server once and points the app at it through the settings it reads. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // The server starts only on the first call. Later calls reuse it.
            server = new StandInServer(System.out).start(0, 0);
        }
        // The properties are set on every call, not only at start, so every caller finds them set.
        System.setProperty("passenger.baseUrl", server.baseUrl());
        System.setProperty("passenger.mqttHost", "127.0.0.1");
        System.setProperty("passenger.mqttPort", String.valueOf(server.mqttPort()));
        return server;
    }

    /**
     * A fresh process (statics from an earlier test cleared) and what the host does for the app:
     * location granted and the Paho MqttService bindable.
     */
    public static void host() {
        if (executor != null) {
            // what the last test left running ends now; its answers land here and start their
            // follow-up work on Android's own executor, not on this test's
            executor.shutdown();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Gives the answers of the previous test's work time to land before state is cleared.
            pause(200);
        }
        // All stored passengers are removed, and the location client is dropped so the next screen
        // creates its own.
        TblPassenger.logOutAll();
        LocationHelper.apiClient = null;
        // frames come as the clock moves (waitFor moves it), so endless animations end no idle
        ShadowChoreographer.setPaused(true);
        // a serial AsyncTask executor of its own, as a new process has
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Location permissions are granted up front, so the app never asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A real MqttService is set up, and its binder is returned to any bindService call for
        // that component.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class), service.onBind(new Intent()));
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 20 seconds of wall-clock time in total.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves the main looper 20 ms ahead, running what falls due, and then
            // checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                // On timeout the message lists the dialog texts and the stacks of AsyncTask
                // threads that are inside app code.
                throw new AssertionError("timed out waiting for " + what + "; dialogs: " + dialogTexts() + "; background: "
                        + Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getName().startsWith("AsyncTask"))
                        .map(e -> java.util.Arrays.toString(e.getValue())).filter(t -> t.contains("taxi.shiraz")).collect(java.util.stream.Collectors.joining(" / ")));
            }
            try {
                // A real sleep gives background threads time to answer between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for this long (main looper and background threads). */
    public static void pause(long millis) {
        // Each round is one waitFor step that always returns at once, followed by a 20 ms sleep,
        // so the looper and the real threads advance together.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            waitFor("the main looper", () -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last verification code the server printed for this mobile. */
    public static String lastCode(String mobile) {
        String code = null;
        // Every match is read and the last one kept, so a code sent again wins. The method returns
        // null when none was printed.
        Pattern p = Pattern.compile("to " + mobile + ": code (\\d{5})");
        for (String line : server.output()) {
            Matcher m = p.matcher(line);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** Every shown text under the view, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    static void collect(View view, StringBuilder sb) {
        // Views that are not visible, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text is followed by " | ", which callers rely on to match whole texts.
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The texts of every dialog on screen. */
    public static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are read, with " || " between dialogs.
            if (d.isShowing()) sb.append(texts(d.getWindow().getDecorView())).append(" || ");
        }
        return sb.toString();
    }

    /** Clicks the view showing this text in the dialogs on screen. */
    public static void clickInDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The first visible view in the first showing dialog whose text equals the given text
            // is the one clicked.
            View v = d.isShowing() ? withText(d.getWindow().getDecorView(), text) : null;
            if (v != null) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no dialog shows " + text + ": " + dialogTexts());
    }

    /** Types into the input field of the dialog on screen that shows this text. */
    public static void typeInDialog(String shown, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && withText(d.getWindow().getDecorView(), shown) != null) {
                ((EditText) first(d.getWindow().getDecorView(), EditText.class)).setText(text);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + shown);
    }

    /** The first view of this type under the view. */
    public static View first(View view, Class<?> type) {
        // Depth-first search that checks the view itself before its children.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Places the device at this point for Android's LocationManager. */
    public static void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix is stamped with the current time, so it reads as a fresh location.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals requires the whole text to match, not just part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Signs up and verifies a passenger through PassengerApi and stores it as the app does. */
    public static TblPassenger verifiedPassenger() {
        String mobile = newMobile();
        // The code is read back from the server's output and verified. The passenger is then
        // stored from the verified answer and returned as the current one.
        Response registered = PassengerApi.register(mobile, "سارا تست", "");
        String id = registered.getString("id");
        Response verified = PassengerApi.verifyCode(lastCode(mobile), id);
        new TblPassenger(verified.getString("fullname"), verified.getString("referralCode"), verified.getInt("balance"),
                id, mobile, verified.getString("token")).save();
        return TblPassenger.current();
    }

    /** A verified passenger with the device in Shiraz, against the server, on a fresh host. */
    public static TblPassenger passengerInShiraz() throws Exception {
        // The order matters: the server properties first, then a clean host, then the account,
        // then the location.
        server();
        host();
        TblPassenger passenger = verifiedPassenger();
        deviceAt(29.6260, 52.5300);
        return passenger;
    }

    /** A ride the passenger requested from Shiraz's centre, with a driver assigned by the operator. */
    public static String assignedRide(TblPassenger passenger, String originAddress, String destinationAddress) {
        // The ride goes from Shiraz's centre to a point to the south-east, and the server assigns
        // a driver at once.
        String sid = PassengerApi.createServiceRequest(passenger, 29.626, 52.53, 29.60, 52.56,
                originAddress, destinationAddress, "").getString("sid");
        server.assignDriver(sid);
        return sid;
    }

    /**
     * Starting from the clock modulo 1,000,000 makes numbers from earlier runs unlikely to repeat.
     */
    static int mobiles = (int) (System.nanoTime() % 1000000);

    /** A mobile number no passenger has yet. */
    public static String newMobile() {
        // The counter is incremented before formatting, so a counter of 42 gives "09170000043".
        return String.format("0917%07d", ++mobiles);
    }
}
