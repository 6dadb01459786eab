/*
 * Drives the place search on ActivityHome and the saved-places screen, with the geocoder shadowed
 * by SlowGeocoder so a test can hold a lookup mid-flight. The search first lists saved places,
 * favourite before recent, then geocoded results once text is typed. rows() flattens a
 * RecyclerView's visible rows into one string for comparison. The second test saves a place while
 * the server is out of reach and then while it is reachable, then uses the row's menu, the pick
 * result and deletion.
 */
package taxi.shiraz.passenger;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import ir.randoapp.passenger.R;

import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivitySavedLocations;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching a place and the saved places. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesJobsTest.SlowGeocoder.class)
public class PlacesJobsTest {

    /** The host's geocoder, whose answer a test can hold back. */
    @Implements(Geocoder.class)
    public static class SlowGeocoder extends ShirazGeocoder {
        /**
         * Null lets lookups straight through; a latch holds each lookup until countDown. Both
         * fields are static and volatile because the test thread sets and reads them while lookups
         * run on another thread.
         */
        static volatile CountDownLatch gate;
        static volatile boolean asked;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws InterruptedException {
            // Set before the wait, so the test can see that a lookup started even while it is held
            // at the gate.
            asked = true;
            if (gate != null) gate.await();
            // Once the gate opens, the answer comes from ShirazGeocoder as usual.
            return super.getFromLocationName(name, maxResults);
        }
    }

    StandInServer server;
    TblPassenger passenger;

    @Before
    public void setUp() throws Exception {
        passenger = StandIn.passengerInShiraz();
        server = StandIn.server;
        // Stored before any activity is built, so every screen starts with SKIP_SHOWCASE already
        // true.
        Hawk.put("SKIP_SHOWCASE", true);
    }

    /** Clicks the item of the popup menu on screen. */
    static void clickMenuItem(int itemId) {
        StandIn.waitFor("the popup menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The menu is read from the latest popup window; its ListView's adapter items are
        // MenuItems, matched here by id.
        ListView list = (ListView) StandIn.first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // A null view is enough for performItemClick to fire the item listener by
                // position.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when no item in the popup has the requested id.
        throw new AssertionError("no such menu item");
    }

    static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        // Each visible row contributes its texts followed by " | ", as the expected strings show,
        // so two rows give "A | B | ".
        for (int i = 0; i < list.getChildCount(); i++) sb.append(StandIn.texts(list.getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void searchListsSavedPlacesThenGeocodesAndPickMovesTheMap() {
        // One favourite with a title and one recent with an empty title; the list shows both by
        // their address lines.
        new TblSavedLocations("خانه", "خیابان زند", 29.61, 52.54).setFavorite(true).save();
        new TblSavedLocations("", "میدان ارم", 29.63, 52.52).setRecent(true).save();
        HomeScreen screen = HomeScreen.open();

        screen.home.findViewById(R.id.txt_search_origin).performClick();
        StandIn.waitFor("the search dialog", () -> screen.home.getSupportFragmentManager().findFragmentByTag("SearchOrigin") != null);
        DialogFragment search = (DialogFragment) screen.home.getSupportFragmentManager().findFragmentByTag("SearchOrigin");
        RecyclerView list = (RecyclerView) search.getView().findViewById(R.id.address_histroy_rv);
        // The favourite comes first, then the recent, before anything is typed.
        StandIn.waitFor("the saved places", () -> rows(list).equals("خیابان زند | میدان ارم | "));
        // The favourite row gets the favourite icon and the recent row the plain location icon.
        assertEquals(R.drawable.ic_favorite_location_magento_24dp, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_location_24dp, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());

        // the country's, province's and city's lines are dropped, the last line kept
        ((EditText) search.getView().findViewById(R.id.txtSearchForPredictions)).setText("ملاصدرا");
        StandIn.waitFor("the geocoded place", () -> rows(list).equals("خیابان ملاصدرا | "));

        // an answer that comes after the text has changed is dropped
        SlowGeocoder.gate = new CountDownLatch(1);
        SlowGeocoder.asked = false;
        ((EditText) search.getView().findViewById(R.id.txtSearchForPredictions)).setText("ملا");
        // The text changes again only after the lookup for the partial text is held at the gate,
        // so its answer is certain to arrive late.
        StandIn.waitFor("the geocoder asked", () -> SlowGeocoder.asked);
        ((EditText) search.getView().findViewById(R.id.txtSearchForPredictions)).setText(" ");
        // Blank text brings the saved places back.
        StandIn.waitFor("the saved places again", () -> rows(list).equals("خیابان زند | میدان ارم | "));
        // Opening the gate lets the stale answer arrive; 300 ms later the list must still show the
        // saved places and not that answer.
        SlowGeocoder.gate.countDown();
        StandIn.pause(300);
        assertEquals("خیابان زند | میدان ارم | ", rows(list));
        // Cleared so later lookups, in this test and in others sharing the static field, no longer
        // block.
        SlowGeocoder.gate = null;
        ((EditText) search.getView().findViewById(R.id.txtSearchForPredictions)).setText("ملاصدرا");
        StandIn.waitFor("the geocoded place", () -> rows(list).equals("خیابان ملاصدرا | "));

        list.getChildAt(0).performClick();
        // Picking the geocoded row moves home's camera to latitude 29.63, compared within 1e-6.
        StandIn.waitFor("the map at the pick", () -> Math.abs(screen.map.getCameraPosition().target.latitude - 29.63) < 1e-6);

        // Saved places from home: the search box's link to the saved places, and home's own list
        screen.home.findViewById(R.id.txt_search_origin).performClick();
        StandIn.waitFor("the search dialog again", () -> screen.home.getSupportFragmentManager().findFragmentByTag("SearchOrigin") != null
                && screen.home.getSupportFragmentManager().findFragmentByTag("SearchOrigin").getView() != null);
        // The link in the search box starts the saved-places screen for a result with request code
        // 201.
        screen.home.getSupportFragmentManager().findFragmentByTag("SearchOrigin").getView().findViewById(R.id.fav_items_tv).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult saved = shadowOf(screen.home).getNextStartedActivityForResult();
        assertEquals(201, saved.requestCode);
        // The result carries a latlng extra even with RESULT_CANCELED, and home still moves the
        // map to 29.62.
        shadowOf(screen.home).receiveResult(saved.intent, Activity.RESULT_CANCELED, new Intent().putExtra("latlng", new LatLng(29.6200, 52.5300)));
        StandIn.waitFor("the map at the saved place", () -> Math.abs(screen.map.getCameraPosition().target.latitude - 29.62) < 1e-6);

        // Opens home's own saved list; picking its first row, the favourite at 29.61, moves the
        // map and leaves the list INVISIBLE, and home does not finish.
        screen.home.toggleShowLocations(null);
        RecyclerView homeList = (RecyclerView) screen.home.findViewById(R.id.rvSavedLocations);
        StandIn.waitFor("home's saved places", () -> rows(homeList).contains("خیابان زند"));
        homeList.getChildAt(0).findViewById(R.id.cardview_service).performClick();
        StandIn.waitFor("the map at home's saved place", () -> Math.abs(screen.map.getCameraPosition().target.latitude - 29.61) < 1e-6);
        assertEquals(View.INVISIBLE, homeList.getVisibility());
        assertTrue(!screen.home.isFinishing());
    }

    @Test
    public void placeIsAddedOnTheMapListedDeletedAndPicked() throws Exception {
        ActivitySavedLocations activity = Robolectric.buildActivity(ActivitySavedLocations.class).setup().get();
        activity.findViewById(R.id.fab_add_location).performClick();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapAddLocation)).getMapAsync(m -> map[0] = m);
        StandIn.waitFor("the map", () -> map[0] != null);
        // The camera is moved to 29.61, 52.54; the region name must be filled in, and must not be
        // the one value rejected here, before saving.
        map[0].moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(29.6100, 52.5400), 15));
        TextView name = (TextView) activity.findViewById(R.id.autoName);
        StandIn.waitFor("the region's name", () -> name.getText().length() > 0 && !name.getText().toString().equals("خارج از محدوده"));

        activity.findViewById(R.id.btnSelect).performClick();
        // The save dialog is a framework DialogFragment added under the empty tag.
        StandIn.waitFor("the save dialog", () -> activity.getFragmentManager().findFragmentByTag("") != null);
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        ((EditText) dialog.getView().findViewById(R.id.edtTitle)).setText("محل کار");
        System.setProperty("passenger.baseUrl", "http://127.0.0.1:1/v1/passenger");   // the server out of reach
        dialog.getView().findViewById(R.id.btnSave).performClick();
        StandIn.waitFor("the failure", () -> StandIn.dialogTexts().contains("عملیات ناموفق"));
        // The failed save stores nothing locally.
        assertEquals(0, TblSavedLocations.getFavorites().size());
        StandIn.clickInDialog("باشه");
        // StandIn.server() again, so the second save reaches the server.
        StandIn.server();
        dialog.getView().findViewById(R.id.btnSave).performClick();
        StandIn.waitFor("the saved place", () -> TblSavedLocations.getFavorites().size() == 1);
        assertEquals("محل کار", TblSavedLocations.getFavorites().get(0).getTitle());
        // The place is on the server too: this passenger's favourite addresses now include the
        // title.
        assertTrue(PassengerApi.getFavoriteAddresses(passenger).getJson().toString().contains("محل کار"));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_locations);
        StandIn.waitFor("the list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);

        ((ImageView) list.getChildAt(0).findViewById(R.id.img_show_overflow_menu)).performClick();
        clickMenuItem(R.id.menu_option_create_shortcut);
        // The create-shortcut item sends the launcher's INSTALL_SHORTCUT broadcast; its launch
        // intent is a geo: URI starting at latitude 29.61.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertTrue(launch.getDataString().startsWith("geo:29.61"));

        // Clicking a row finishes the screen and returns the place as the latlng extra of the
        // result.
        list.getChildAt(0).findViewById(R.id.cardview_service).performClick();
        assertTrue(activity.isFinishing());
        LatLng picked = shadowOf(activity).getResultIntent().getParcelableExtra("latlng");
        assertEquals(29.61, picked.latitude, 1e-6);

        ((ImageView) list.getChildAt(0).findViewById(R.id.img_show_overflow_menu)).performClick();
        // Deleting still works on the finishing activity: confirming removes the only favourite,
        // and the result code stays RESULT_CANCELED.
        clickMenuItem(R.id.menu_option_delete);
        StandIn.clickInDialog("بله");
        assertEquals(0, TblSavedLocations.getFavorites().size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
