/*
 * Common base for the app's activities. It registers each instance on the shared event bus from
 * onCreate to onDestroy, records the resumed activity in G.currentActivity, wraps the context for
 * Calligraphy fonts, and on start shows a one-off snackbar from a "message" intent extra. For the
 * home screen it also runs a one-time, two-step tap-target tour whose completion is remembered
 * through the Hawk key SKIP_SHOWCASE. Connection events from the bus open or close an error
 * dialog: a disconnect opens it only while the home screen is current, and a reconnect dismisses
 * it.
 */
package taxi.shiraz.passenger.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.hawk.Hawk;
import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import ir.randoapp.passenger.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.events.ConnectionEvent;
import taxi.shiraz.shared_module.exceptions.UnExpectedBehaviourException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Runs only while SKIP_SHOWCASE is absent or false. Both targets are non-cancelable, so the
     * user must tap each one; only onSequenceFinish stores the flag, so a tour left before its end
     * is shown again on the home screen's next onStart.
     */
    public static void showFirstTimeShowcase (final ActivityHome mainActivity) {
        Boolean skipShowCase = Hawk.get ("SKIP_SHOWCASE", false);
        if (!skipShowCase) {

            ImageView gotoCurrentLocation = (ImageView) mainActivity.findViewById (R.id.btnGotoCurrentLocation);
            Button btnSelect = (Button) mainActivity.findViewById (R.id.btnSelect);

            // The font is loaded from assets on each call; a missing asset throws, which onStart
            // catches before marking the tour as skipped.
            Typeface typeface = Typeface.createFromAsset (mainActivity.getAssets ( ), "fonts/irsans.ttf");

            // Targets run in order: the select button first, then the go-to-current-location
            // button.
            new TapTargetSequence (mainActivity).targets (TapTarget.forView (btnSelect, mainActivity.getString (R.string.help_select), mainActivity.getString (R.string.help_select_origin_destination)).cancelable (false)
                                                                                                                                                                     .textTypeface (typeface)
                                                                                                                                                                     .drawShadow (true)
                                                                                                                                                                     .targetCircleColor (R.color.white)
                                                                                                                                                                     .textColor (R.color.black)
                                                                                                                                                                     .tintTarget (false)
                                                                                                                                                                     .outerCircleAlpha (0.7f)
                                                                                                                                                                     .outerCircleColor (cn.pedant.SweetAlert.R.color.rando_second)
                                                                                                                                                                     .drawShadow (true),

                                    TapTarget.forView (gotoCurrentLocation, mainActivity.getString (R.string.help_current_location), mainActivity.getString (R.string.help_zoom_current_location))
                                            .cancelable (false)
                                            .textTypeface (typeface)
                                            .textColor (R.color.black)
                                            .tintTarget (false)
                                            .outerCircleAlpha (0.7f)
                                            .outerCircleColor (cn.pedant.SweetAlert.R.color.rando_second)
                                            .drawShadow (true)

                      ).listener (new TapTargetSequence.Listener ( ) {
                @Override
                public void onSequenceStep (TapTarget lastTarget, boolean wasDismissedByTarget) {

                }

                @Override
                public void onSequenceCanceled (TapTarget lastTarget) {

                }

                @Override
                public void onSequenceFinish () {
                    Hawk.put ("SKIP_SHOWCASE", true);
                }
            }).start ( );
        }
    }

    /**
     * contentView is set in onStart and serves as the snackbar anchor; intent is read again in
     * both onStart and onResume.
     */
    public View         contentView;
    public Intent       intent;
    /**
     * The dialog from the last disconnect, which onMessageEvent checks before showing another and
     * dismisses on reconnect.
     */
    SweetAlertDialog errorDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Registered here and unregistered in onDestroy, so the activity keeps receiving
        // ConnectionEvent while stopped in the background.
        G.eventBus.register (this);
    }

    @Override
    protected void onResume () {
        // Set before super.onResume so the field names the activity in front; onMessageEvent reads
        // it to decide whether a disconnect shows a dialog.
        G.currentActivity = this;
        super.onResume ( );
        intent = getIntent ( );

    }

    @Override
    protected void onPause () {
        super.onPause ( );

    }

    @Override
    protected void onStart () {
        super.onStart ( );
        contentView = findViewById (android.R.id.content);
        intent = getIntent ( );

        if (intent != null) {
            String message = intent.getStringExtra ("message");
            if (message != null) {
                Snackbar.make (contentView, message, Snackbar.LENGTH_LONG).show ( );
                // Removing the extra after showing it stops the same message from appearing again
                // when onStart runs once more for this intent.
                intent.removeExtra ("message");
            }
        }
        // Only the home screen gets the tour. Any exception while building it sets SKIP_SHOWCASE
        // so it is not tried again, and the failure goes to Crashlytics carrying the caught
        // exception's stack trace.
        if (this instanceof ActivityHome) {
            try {
                showFirstTimeShowcase ((ActivityHome) this);
            }
            catch (Exception e) {
                Hawk.put ("SKIP_SHOWCASE", true);
                UnExpectedBehaviourException ex = new UnExpectedBehaviourException ( );
                ex.setExtraInfo ("error in showing first time showcase");
                ex.setStackTrace (e.getStackTrace ( ));
                Crashlytics.logException (ex);

            }
        }

    }

    @Override
    protected void attachBaseContext (Context newBase) {
        // Calligraphy wraps the base context so inflated text views pick up the configured custom
        // font.
        super.attachBaseContext (CalligraphyContextWrapper.wrap (newBase));
    }


    @Override
    protected void onDestroy () {
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        G.eventBus.unregister (this);
        super.onDestroy ( );
    }

    /**
     * Delivered on the main thread, so the dialog can be created and dismissed here directly. A
     * disconnect shows the dialog only when G.currentActivity is the home screen.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent (ConnectionEvent event) {
        if (event.connected) {
            if (errorDialog != null && errorDialog.isShowing ( )) {
                errorDialog.dismiss ( );
            }
        }
        // a second disconnect keeps the dialog already shown, which the connect event dismisses
        else if (G.currentActivity != null && G.currentActivity instanceof ActivityHome && (errorDialog == null || !errorDialog.isShowing ( ))) {
            // A new dialog is built for each disconnect that finds none showing; it has only a
            // confirm button.
            errorDialog = new SweetAlertDialog (this, SweetAlertDialog.ERROR_TYPE).setTitleText ("خطای اتصال به اینترنت")
                                                                                   .setContentText ("شما به اینترنت دسترسی ندارید. لطفا ارتباط خود را بررسی نمایید.")
                                                                                   .setConfirmText ("باشه");
            errorDialog.show ( );
        }
    }

}
