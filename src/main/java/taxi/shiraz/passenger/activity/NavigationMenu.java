/*
 * Drives the right-side navigation drawer of the activity it is given: it looks up the drawer,
 * avatar, menu button and name views by id, wires each menu item to its screen or dialog, and
 * fills the header from a TblPassenger. bindPassenger shows the name and avatar and starts
 * background requests through BackgroundTask. One refreshes the saved profile from the server when
 * no avatar URL is stored; the other sets the free-trip menu item from the server's count. A
 * successful profile load calls bindPassenger again, and the Hawk key SKIP_LOAD_AVATAR stops that
 * from repeating.
 */
package taxi.shiraz.passenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import ir.randoapp.passenger.R;
import ir.smartlab.persiandatepicker.util.PersianCalendar;

import java.io.File;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.dialogs.FreeCreditDialog;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

class NavigationMenu {

    BaseActivity  activity;
    DrawerLayout  drawer;
    TextView      nameView;
    ImageView     avatarView;
    ImageView     menuButton;

    /**
     * The parent activity must already have its content view set, since the constructor finds
     * every view and wires the menu clicks at once.
     */
    public NavigationMenu (BaseActivity parentActivity) {
        this.activity = parentActivity;
        drawer = (DrawerLayout) parentActivity.findViewById (R.id.drawer_layout);
        avatarView = (ImageView) parentActivity.findViewById (R.id.menu_avatar);
        menuButton = (ImageView) parentActivity.findViewById (R.id.btnShowMenu);
        nameView = (TextView) parentActivity.findViewById (R.id.txt_passenger_name);
        setupMenuItems ( );
    }

    /**
     * With no avatar URL, the profile is fetched until one load succeeds, guarded by
     * SKIP_LOAD_AVATAR. With a URL, the local file at getAvatarPath is decoded into both the
     * drawer avatar and the menu button; if that file is absent,
     * ActivityEditProfile.downloadAvatar is asked to fetch it.
     */
    public void bindPassenger (TblPassenger passenger) {
        nameView.setText (passenger.getFullName ( ));
        if (passenger.getAvatarUrl ( ) == null) {
            if (!Hawk.get ("SKIP_LOAD_AVATAR", false)) {
                loadAvatarFromServer ( );
            }
        }
        else {
            File file = new File (passenger.getAvatarPath (activity));
            if (file.exists ( )) {
                Bitmap bitmap = BitmapFactory.decodeFile (file.getAbsolutePath ( ));
                avatarView.setImageBitmap (bitmap);
                menuButton.setImageBitmap (bitmap);
            }
            else {
                ActivityEditProfile.downloadAvatar (activity);
            }
        }
        // Runs on every bind, so a successful profile load, which binds again, requests the count
        // a second time.
        loadFreeTripsCount ( );
    }

    private void loadAvatarFromServer () {

        new BackgroundTask<Void, Void, Response> ( ) {
            @Override
            protected Response doInBackground2 (Void... params) {
                // This runs on the background thread, so the passenger is saved off the main
                // thread and the views wait for onPostExecute2.
                Response response = PassengerApi.getProfile (TblPassenger.current ( ).getToken ( ), TblPassenger.current ( ).getServerId ( ));
                if (response.isOk ( )) {
                    TblPassenger passenger  = TblPassenger.current ( );
                    String       avatarUrl  = response.getString ("avatarUrl");
                    // Literal "null" strings in the response are turned into real nulls for
                    // avatarUrl and email.
                    if (avatarUrl.equals ("null")) avatarUrl = null;
                    String       mobile     = response.getString ("mobile");
                    String       email      = response.getString ("email");
                    if (email.equals ("null")) email = null;
                    String       birthDate  = null;
                    try {
                        // The value is read as seconds and multiplied by 1000 for the calendar's
                        // milliseconds, so 1,000,000 becomes 1,000,000,000 ms. Zero or less, or
                        // any error reading or formatting it, leaves birthDate null.
                        long birthDateLong = response.getLong ("birthDate");
                        if (birthDateLong > 0) {
                            birthDate = new PersianCalendar (birthDateLong * 1000).getPersianShortDate ( );
                        }
                    } catch (Exception ignore) {}
                    int          sex        = response.getInt ("sex");

                    // All fields are set in one chain and persisted by a single save.
                    passenger.setAvatarUrl (avatarUrl)
                             .setMobile (mobile)
                             .setEmail (email)
                             .setBirthDate (birthDate)
                             .setGender (TblPassenger.int2gender (sex))
                             .save ( );


                }
                return response;
            }

            @Override
            protected void onPostExecute2 (Response result) {
                // Only a successful response sets the flag; a failed one leaves it unset, so the
                // next bind tries again.
                if (result.isOk ( )) {
                    Hawk.put ("SKIP_LOAD_AVATAR", true);
                    bindPassenger (TblPassenger.current ( ));
                }
                super.onPostExecute2 (result);
            }
        }.setPostErrorHandler (CrashReporter.getInstance ( )).execute ( );
    }

    private void loadFreeTripsCount () {
        new BackgroundTask<Void, Void, Response> ( ) {

            @Override
            protected Response doInBackground2 (Void... params) {
                return PassengerApi.getFreeTrips (TblPassenger.current ( ).getToken ( ), TblPassenger.current ( ).getServerId ( ));
            }

            @Override
            protected void onPostExecute2 (Response result) {
                super.onPostExecute2 (result);
                if (result.isOk ( )) {
                    // A count above zero highlights the item with the accent color, full opacity
                    // and a text giving the count in Persian digits; zero or less restores the
                    // default color, label and half opacity.
                    int freeTripsCount = result.getInt ("freeTripsCount");
                    if (freeTripsCount > 0) {
                        int color = ContextCompat.getColor (activity, cn.pedant.SweetAlert.R.color.rando_second);
                        ((TextView) activity.findViewById (R.id.menu_item_free_trip_text)).setTextColor (color);
                        ((TextView) activity.findViewById (R.id.menu_item_free_trip_text)).setText (G.toPersianDigits (String.valueOf (freeTripsCount)) + " سفر رایگان دارید");
                        ((ImageView) activity.findViewById (R.id.menu_item_free_trip_icon)).setColorFilter (color, PorterDuff.Mode.SRC_IN);
                        activity.findViewById (R.id.menu_item_free_trip_icon).setAlpha (1.0f);
                    }
                    else {
                        int color = ContextCompat.getColor (activity, R.color.menu_item);
                        ((TextView) activity.findViewById (R.id.menu_item_free_trip_text)).setTextColor (color);
                        ((TextView) activity.findViewById (R.id.menu_item_free_trip_text)).setText (activity.getString (R.string.menu_item_free_trip));
                        ((ImageView) activity.findViewById (R.id.menu_item_free_trip_icon)).setColorFilter (color, PorterDuff.Mode.DST);
                        activity.findViewById (R.id.menu_item_free_trip_icon).setAlpha (0.5f);

                    }
                }
            }
        }.setPostErrorHandler (CrashReporter.getInstance ( )).execute ( );
    }

    public void openDrawer () {
        // Gravity.RIGHT has to match the side the drawer is laid out on; open, close and the open
        // check all use the same side.
        drawer.openDrawer (Gravity.RIGHT, true);
    }

    public void closeDrawer () {
        drawer.closeDrawer (Gravity.RIGHT, true);
    }

    public boolean isDrawerOpen () {
        return drawer.isDrawerOpen (Gravity.RIGHT);
    }

    /**
     * Each item starts its screen or dialog and then closes the drawer, so the drawer is shut when
     * the user comes back.
     */
    public void setupMenuItems () {
        activity.findViewById (R.id.menu_item_free_trip).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                // Shown through the activity's support fragment manager under the tag
                // DialogFreeCredit.
                FreeCreditDialog.newInstance ( ).show (activity.getSupportFragmentManager ( ), "DialogFreeCredit");
                closeDrawer ( );
            }
        });

        activity.findViewById (R.id.menu_item_history).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                Intent intent = new Intent (activity, ActivityHistory.class);
                activity.startActivity (intent);
                closeDrawer ( );

            }
        });

        activity.findViewById (R.id.menu_item_locations).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                // The parent activity receives the saved-locations result under request code 201.
                activity.startActivityForResult (new Intent (activity, ActivitySavedLocations.class), 201);
                closeDrawer ( );

            }
        });

        activity.findViewById (R.id.menu_item_credit).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                final Intent creditIntent = new Intent (activity, ActivityCredit.class);
                activity.startActivity (creditIntent);
                closeDrawer ( );
            }
        });

        activity.findViewById (R.id.menu_item_transactions).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                final Intent transactionsIntent = new Intent (activity, ActivityTransactions.class);
                activity.startActivity (transactionsIntent);
                closeDrawer ( );
            }
        });

        activity.findViewById (R.id.menu_item_support).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                final Intent supportIntent = new Intent (activity, ActivitySupport.class);
                activity.startActivity (supportIntent);
                closeDrawer ( );
            }
        });

        activity.findViewById (R.id.menu_item_profile).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                activity.startActivity (new Intent (activity, ActivityEditProfile.class));
                closeDrawer ( );
            }
        });

        activity.findViewById (R.id.menu_item_drivers).setOnClickListener (new View.OnClickListener ( ) {
            @Override
            public void onClick (View v) {
                Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse ("http://www.passenger-app.example/drivers/"));
                activity.startActivity (i);
                closeDrawer ( );
            }
        });

    }
}
