/*
 * Checks that dialogs opened on a screen survive the activity being destroyed and rebuilt from its
 * saved state. recreate() runs the lifecycle a rotation triggers and builds a fresh activity from
 * the same intent and Bundle. Each test opens a dialog, recreates the activity, waits for the
 * restored dialog's view, then finishes the dialog's job on the new instance and checks the effect
 * on the server or the local tables. setUp creates the passenger, keeps the server for its output
 * and sets SKIP_SHOWCASE.
 */
package taxi.shiraz.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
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
import org.robolectric.android.controller.ActivityController;

import ir.randoapp.passenger.R;

import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivityEditProfile;
import taxi.shiraz.passenger.activity.ActivityHistory;
import taxi.shiraz.passenger.activity.ActivitySavedLocations;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Dialogs and the tracking screen that the system recreates (rotation) keep working: rating, search, saving a place and the profile. */
@RunWith(RobolectricTestRunner.class)
public class RecreatedScreensTest {

    StandInServer server;
    TblPassenger passenger;

    @Before
    public void setUp() throws Exception {
        passenger = StandIn.passengerInShiraz();
        server = StandIn.server;
        Hawk.put("SKIP_SHOWCASE", true);
    }

    /** What the system does on a rotation: the screen's state saved, the screen destroyed and made anew from it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller) {
        Bundle state = new Bundle();
        // Pause and stop come before the state is saved, then destroy; the Bundle filled by
        // saveInstanceState is what the new activity's setup restores from.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The cast is unchecked because getClass on the activity yields a wildcard Class; the same
        // intent keeps the extras the screen started with.
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.getIntent()).setup(state);
    }

    @Test
    public void genderDialogKeepsTheShownGenderAndCloses() {
        ActivityController<ActivityEditProfile> controller = Robolectric.buildActivity(ActivityEditProfile.class).setup();
        ActivityEditProfile profile = controller.get();
        // Waits for the profile from the server to fill the form before the gender is set by hand.
        StandIn.waitFor("the server's values", () -> ((EditText) profile.findViewById(R.id.input_phone)).getText().toString().equals(passenger.getMobile()));
        ((TextView) profile.findViewById(R.id.input_gender)).setText("زن");
        // With that gender text shown, opening the dialog must check radio_female, which is
        // asserted after the rebuild.
        profile.findViewById(R.id.input_gender).performClick();
        StandIn.waitFor("the gender dialog", () -> profile.getSupportFragmentManager().findFragmentByTag("DialogSelectGender") != null);

        ActivityEditProfile again = recreate(controller).get();
        // The restored fragment can exist before its view, so both must be present before the
        // radio buttons are read.
        StandIn.waitFor("the recreated dialog", () -> again.getSupportFragmentManager().findFragmentByTag("DialogSelectGender") != null
                && again.getSupportFragmentManager().findFragmentByTag("DialogSelectGender").getView() != null);
        DialogFragment dialog = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("DialogSelectGender");
        assertTrue(((RadioButton) dialog.getView().findViewById(R.id.radio_female)).isChecked());
        dialog.getView().findViewById(R.id.btnConfirm).performClick();
        // Confirming must remove DialogSelectGender from the new activity's manager.
        StandIn.waitFor("the closed dialog", () -> again.getSupportFragmentManager().findFragmentByTag("DialogSelectGender") == null);
    }

    @Test
    public void ratingDialogStillRatesTheRide() {
        String sid = StandIn.assignedRide(passenger, "زند", "ارم");
        // A ride is assigned between the two places and finished on the server, so the history
        // lists exactly one ride that can be rated.
        server.finishRide(sid);
        ActivityController<ActivityHistory> controller = Robolectric.buildActivity(ActivityHistory.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_services);
        StandIn.waitFor("the ride", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnRateTrip).performClick();
        // Waits for DialogRate and for the loading text for the driver's details to be gone.
        StandIn.waitFor("the driver's info", () -> controller.get().getFragmentManager().findFragmentByTag("DialogRate") != null
                && !StandIn.dialogTexts().contains("در حال دریافت اطلاعات راننده"));

        ActivityHistory again = recreate(controller).get();
        StandIn.waitFor("the recreated dialog", () -> again.getFragmentManager().findFragmentByTag("DialogRate") != null
                && again.getFragmentManager().findFragmentByTag("DialogRate").getView() != null);
        // DialogRate lives in the framework fragment manager, while the gender dialog uses the
        // support one.
        android.app.DialogFragment rating = (android.app.DialogFragment) again.getFragmentManager().findFragmentByTag("DialogRate");
        ((RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(5);
        rating.getView().findViewById(R.id.btnRate).performClick();
        // The server's output records the rating with the ride's sid and the value 5.
        StandIn.waitFor("the rating", () -> server.output().contains("ride " + sid + " rated 5"));
    }

    @Test
    public void savePlaceAndSearchDialogsStillSaveAndPick() {
        ActivityController<ActivitySavedLocations> controller = Robolectric.buildActivity(ActivitySavedLocations.class).setup();
        ActivitySavedLocations places = controller.get();
        places.findViewById(R.id.fab_add_location).performClick();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) places.getSupportFragmentManager().findFragmentById(R.id.mapAddLocation)).getMapAsync(m -> map[0] = m);
        StandIn.waitFor("the map", () -> map[0] != null);
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(29.6100, 52.5400), 15));
        StandIn.waitFor("the region's name", () -> ((TextView) places.findViewById(R.id.autoName)).getText().length() > 0);
        places.findViewById(R.id.btnSelect).performClick();
        StandIn.waitFor("the save dialog", () -> places.getFragmentManager().findFragmentByTag("") != null);

        // controller is reassigned so that the second recreate below starts from the rebuilt
        // activity and not the destroyed one.
        controller = recreate(controller);
        ActivitySavedLocations again = controller.get();
        StandIn.waitFor("the recreated save dialog", () -> again.getFragmentManager().findFragmentByTag("") != null
                && again.getFragmentManager().findFragmentByTag("").getView() != null);
        android.app.DialogFragment save = (android.app.DialogFragment) again.getFragmentManager().findFragmentByTag("");
        ((EditText) save.getView().findViewById(R.id.edtTitle)).setText("محل کار");
        save.getView().findViewById(R.id.btnSave).performClick();
        StandIn.waitFor("the saved place", () -> TblSavedLocations.getFavorites().size() == 1);
        // The saved latitude is the camera's 29.61 from before the rebuild, so the picked position
        // survived in the saved state.
        assertEquals(29.61, TblSavedLocations.getFavorites().get(0).getLat(), 1e-6);

        // Clicking the region name opens the SearchLocation dialog in the support manager.
        again.findViewById(R.id.autoName).performClick();
        StandIn.waitFor("the search dialog", () -> again.getSupportFragmentManager().findFragmentByTag("SearchLocation") != null);
        ActivitySavedLocations third = recreate(controller).get();
        StandIn.waitFor("the recreated search dialog", () -> third.getSupportFragmentManager().findFragmentByTag("SearchLocation") != null
                && third.getSupportFragmentManager().findFragmentByTag("SearchLocation").getView() != null);
        DialogFragment search = (DialogFragment) third.getSupportFragmentManager().findFragmentByTag("SearchLocation");
        RecyclerView found = (RecyclerView) search.getView().findViewById(R.id.address_histroy_rv);
        ((EditText) search.getView().findViewById(R.id.txtSearchForPredictions)).setText("ملاصدرا");
        // Uses PlacesJobsTest.rows; the geocoded place must be the only row.
        StandIn.waitFor("the geocoded place", () -> PlacesJobsTest.rows(found).equals("خیابان ملاصدرا | "));
        found.getChildAt(0).performClick();
        // Picking the result dismisses the search dialog on the third instance.
        StandIn.waitFor("the closed search", () -> third.getSupportFragmentManager().findFragmentByTag("SearchLocation") == null);
    }
}
