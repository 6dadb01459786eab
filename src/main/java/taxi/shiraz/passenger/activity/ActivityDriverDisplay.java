/*
 * Turns each intent it gets, the first or a later one, into one state of the ride screen: waiting
 * for a driver, tracking the assigned driver, rating a finished ride, or an end message. The flags
 * are checked in a fixed order, so one intent leads to exactly one state. The wait dialog, kept in
 * a field, is closed whenever the ride moves past waiting. The result set here is what the
 * launching screen reads when this activity finishes.
 */
package taxi.shiraz.passenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ir.randoapp.passenger.R;

import preferences.TripInfo;

import taxi.shiraz.passenger.dialogs.RatingDialog;
import taxi.shiraz.passenger.dialogs.WaitForDriverDialog;
import taxi.shiraz.passenger.fragment.DriverTrackerFragment;

/**
 * The ride screen. Opened by home after a request (waits for a driver), by the ride events of
 * TblServices (driver assigned, finished, no driver, cancelled by the driver) and by home's restore
 * of an active ride. Home reads the result of its request 200: RESULT_CANCELED goes back to
 * choosing, RESULT_OK closes home once a driver is on the way.
 */
public class ActivityDriverDisplay extends BaseActivity {

    /** The ride's info; DriverTrackerFragment replaces it when the driver's info loads. */
    public TripInfo tripInfo;
    String sid;
    /**
     * Non-null only while the wait dialog is shown, which stops a repeated intent from opening a
     * second one.
     */
    WaitForDriverDialog waitDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_driver_display);
        handleIntent (getIntent ( ));
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent (intent);
        // setIntent makes later getIntent calls see the new extras rather than the first ones.
        setIntent (intent);
        handleIntent (intent);
    }

    void handleIntent (Intent intent) {
        sid = intent.getStringExtra ("sid");
        TripInfo info = intent.getParcelableExtra ("tripInfo");
        // An intent without trip info keeps the info already held, so info the tracker has loaded
        // is not lost.
        if (info != null) tripInfo = info;

        // A restored ride is handled like a fresh assignment: the tracker replaces whatever the
        // container holds, and RESULT_OK is set before any finish.
        if (intent.getBooleanExtra ("ir.randoapp.passenger.driverassigned", false)
                || intent.getBooleanExtra ("ir.randoapp.passenger.restoreservice", false)) {
            dismissWaitDialog ( );
            setResult (Activity.RESULT_OK);
            getSupportFragmentManager ( ).beginTransaction ( )
                    .replace (R.id.container_driver_display, DriverTrackerFragment.newInstance (this, sid, tripInfo))
                    .commit ( );
        }
        else if (intent.getBooleanExtra ("ir.randoapp.passenger.servicefinished", false)) {
            dismissWaitDialog ( );
            // When no info is held, the rating dialog still gets the ride id through a TripInfo
            // built from sid.
            TripInfo finished = tripInfo != null ? tripInfo : new TripInfo (sid);
            RatingDialog.newInstance (this, finished).show (getFragmentManager ( ), "DialogRate");
        }
        else if (intent.getBooleanExtra ("ir.randoapp.passenger.nodriveravailable", false)) {
            showEndMessage ("راننده ای یافت نشد", "در حال حاضر راننده ای در دسترس نیست. لطفا دقایقی دیگر مجددا تلاش کنید.");
        }
        else if (intent.getBooleanExtra ("ir.randoapp.passenger.servicecancelledbydriver", false)) {
            showEndMessage ("سفر لغو شد", "راننده سفر شما را لغو کرد.");
        }
        else if (waitDialog == null) {
            waitDialog = WaitForDriverDialog.newInstance (sid, intent.getStringExtra ("originAddress"),
                    intent.getStringExtra ("destinationAddress"), 0, intent.getIntExtra ("priceWithDiscount", intent.getIntExtra ("price", 0)));
            waitDialog.show (getSupportFragmentManager ( ), "WaitForDriver");
        }
    }

    void dismissWaitDialog () {
        if (waitDialog != null) {
            // dismissAllowingStateLoss lets this run after the state is saved, for example from
            // onNewIntent, where a plain dismiss would throw.
            waitDialog.dismissAllowingStateLoss ( );
            waitDialog = null;
        }
    }

    /** Tells why the ride ended and goes back to choosing on home. */
    void showEndMessage (String title, String message) {
        dismissWaitDialog ( );
        // Set before the dialog appears, so the result is already in place however the activity
        // ends.
        setResult (Activity.RESULT_CANCELED);
        new SweetAlertDialog (this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText (title)
                .setContentText (message)
                .setConfirmText ("باشه")
                .setConfirmClickListener (new SweetAlertDialog.OnSweetClickListener ( ) {
                    @Override
                    public void onClick (SweetAlertDialog sDialog) {
                        sDialog.dismiss ( );
                        finish ( );
                    }
                }).show ( );
    }
}
