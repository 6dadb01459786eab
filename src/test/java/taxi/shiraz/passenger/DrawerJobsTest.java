/*
 * Exercises the home drawer and the screens it opens. Each test builds activities with Robolectric
 * against StandIn.server and polls with StandIn.waitFor for asynchronous results. setUp gives
 * every test a passenger from StandIn.passengerInShiraz and sets SKIP_SHOWCASE in Hawk so no
 * showcase overlay covers the home views. Rides come from StandIn.assignedRide and are ended with
 * server.finishRide, so history and transactions have records to list. Assertions check the UI and
 * also the server side, through server.output(), PassengerApi calls and TblPassenger.current.
 */
package taxi.shiraz.passenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import ir.randoapp.passenger.R;

import standin.StandInServer;
import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.activity.ActivityCredit;
import taxi.shiraz.passenger.activity.ActivityEditProfile;
import taxi.shiraz.passenger.activity.ActivityHistory;
import taxi.shiraz.passenger.activity.ActivitySavedLocations;
import taxi.shiraz.passenger.activity.ActivitySupport;
import taxi.shiraz.passenger.activity.ActivityTransactions;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, transactions, credit, support, profile, the drawer and free credit. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    StandInServer server;
    TblPassenger passenger;

    @Before
    public void setUp() throws Exception {
        passenger = StandIn.passengerInShiraz();
        server = StandIn.server;
        Hawk.put("SKIP_SHOWCASE", true);
    }

    /**
     * Creates a ride assigned to the passenger between the two named places, finishes it at the
     * server, and returns its server id for later lookups in output and history.
     */
    String finishedRide() {
        String sid = StandIn.assignedRide(passenger, "زند", "ارم");
        server.finishRide(sid);
        return sid;
    }

    @Test
    public void drawerShowsPassengerAndOpensEveryScreen() {
        HomeScreen screen = HomeScreen.open();
        // The free-trips text loads asynchronously, so this wait also makes sure the drawer has
        // its data before the name is compared.
        StandIn.waitFor("the free trips", () -> screen.text(R.id.menu_item_free_trip_text).contains("سفر رایگان دارید"));
        assertEquals("سارا تست", screen.text(R.id.txt_passenger_name));

        int[] items = {R.id.menu_item_history, R.id.menu_item_locations, R.id.menu_item_credit,
                R.id.menu_item_transactions, R.id.menu_item_support, R.id.menu_item_profile};
        Class<?>[] screens = {ActivityHistory.class, ActivitySavedLocations.class, ActivityCredit.class,
                ActivityTransactions.class, ActivitySupport.class, ActivityEditProfile.class};
        // items and screens are parallel arrays: the i-th menu item must start the i-th activity.
        // Each getNextStartedActivity takes one intent off the queue, which keeps the checks in
        // step.
        for (int i = 0; i < items.length; i++) {
            screen.home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(screen.home).getNextStartedActivity().getComponent().getClassName());
        }
        // The drivers item starts an ACTION_VIEW intent rather than an in-app activity, so only
        // the action is compared.
        screen.home.findViewById(R.id.menu_item_drivers).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.home).getNextStartedActivity().getAction());

        screen.home.findViewById(R.id.menu_item_free_trip).performClick();
        // The dialog's view exists only after its fragment transaction runs, hence the null
        // checks. The referral code is "R" followed by the server id, e.g. R42 for id 42.
        StandIn.waitFor("the referral code", () -> {
            DialogFragment d = (DialogFragment) screen.home.getSupportFragmentManager().findFragmentByTag("DialogFreeCredit");
            return d != null && d.getView() != null && StandIn.texts(d.getView()).contains("R" + passenger.getServerId());
        });
        DialogFragment free = (DialogFragment) screen.home.getSupportFragmentManager().findFragmentByTag("DialogFreeCredit");
        free.getView().findViewById(R.id.btnShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.home).getNextStartedActivity().getAction());
    }

    @Test
    public void historyListsRidesAndRatesTheUnrated() {
        // Built before any ride exists, so the list must show its empty layout.
        ActivityHistory empty = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        StandIn.waitFor("the empty view", () -> empty.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);

        String sid = finishedRide();
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.rv_services);
        StandIn.waitFor("the ride", () -> list.getChildCount() == 1 && StandIn.texts(list.getChildAt(0)).contains("زند"));
        // The pattern requires Persian digits, a year beginning ۱۴, two-digit month and day, then
        // " - " and a two-digit hour and minute.
        String when = ((TextView) list.getChildAt(0).findViewById(R.id.txt_date_time)).getText().toString();
        assertTrue(when, when.matches("۱۴[۰-۹]{2}/[۰-۹]{2}/[۰-۹]{2} - [۰-۹]{2}:[۰-۹]{2}"));   // the Persian date

        list.getChildAt(0).findViewById(R.id.btnRateTrip).performClick();
        // History holds this dialog in the platform fragment manager, not the support one, so both
        // the lookup and the cast use android.app types.
        StandIn.waitFor("the rating dialog", () -> history.getFragmentManager().findFragmentByTag("DialogRate") != null);
        android.app.DialogFragment rating = (android.app.DialogFragment) history.getFragmentManager().findFragmentByTag("DialogRate");
        // Rating waits until the driver-info loading text is gone, so the rating bar belongs to a
        // fully loaded dialog.
        StandIn.waitFor("the driver's info", () -> !StandIn.dialogTexts().contains("در حال دریافت اطلاعات راننده"));
        ((android.widget.RatingBar) rating.getView().findViewById(R.id.rating_bar)).setRating(5);
        rating.getView().findViewById(R.id.btnRate).performClick();
        StandIn.waitFor("the rating", () -> server.output().contains("ride " + sid + " rated 5"));
        // After rating, the row's rate button must no longer be visible, which shows the list was
        // reloaded with the rated ride.
        StandIn.waitFor("the reloaded list", () -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.btnRateTrip).getVisibility() != View.VISIBLE);
    }

    @Test
    public void transactionsAndCreditPayment() {
        // 50000 of credit is added first so payCredit has a balance to draw on. The credit and the
        // ride's debit become the two listed transactions.
        server.addCredit(passenger.getServerId(), 50000);
        String sid = StandIn.assignedRide(passenger, "زند", "ارم");
        assertTrue(PassengerApi.payCredit(passenger, sid).isOk());
        server.finishRide(sid);
        ActivityTransactions transactions = Robolectric.buildActivity(ActivityTransactions.class).setup().get();
        RecyclerView list = (RecyclerView) transactions.findViewById(R.id.rv_transactions);
        StandIn.waitFor("the credit and the ride's debit", () -> list.getChildCount() == 2);
        TextView credited = (TextView) list.getChildAt(0).findViewById(R.id.txt_price);
        TextView debited = (TextView) list.getChildAt(1).findViewById(R.id.txt_price);
        // Rows come in order, credit first and debit second. The credit shows as ۵۰٬۰۰۰ with
        // Persian grouping in green_700, and the debit ends with "- تومان" in rando_second.
        assertTrue(credited.getText().toString().startsWith("۵۰٬۰۰۰"));
        assertEquals(transactions.getResources().getColor(R.color.green_700), credited.getCurrentTextColor());
        assertTrue(debited.getText().toString().endsWith("- تومان"));
        assertEquals(transactions.getResources().getColor(R.color.rando_second), debited.getCurrentTextColor());
        transactions.findViewById(R.id.fab_add_credit).performClick();
        assertEquals(ActivityCredit.class.getName(), shadowOf(transactions).getNextStartedActivity().getComponent().getClassName());

        ActivityCredit credit = Robolectric.buildActivity(ActivityCredit.class).setup().get();
        // The expected balance is read from the API and formatted with G.formatNumber, so the
        // amount left after the payment is not hard-coded.
        String balance = G.formatNumber(String.valueOf(PassengerApi.getBalance(passenger).getInt("balance")));
        StandIn.waitFor("the balance", () -> ((TextView) credit.findViewById(R.id.tv_credit_amount)).getText().toString().contains(balance));
        ((EditText) credit.findViewById(R.id.edt_amount_to_charge)).setText("50");
        credit.findViewById(R.id.btn_pay).performClick();
        StandIn.waitFor("the warning", () -> StandIn.dialogTexts().contains("بزرگتر از ۱۰۰ تومان"));
        StandIn.clickInDialog("متوجه شدم");
        ((SeekBar) credit.findViewById(R.id.seekBarToCharge)).setProgress(20);
        credit.findViewById(R.id.btn_pay).performClick();
        assertTrue(shadowOf(credit).getNextStartedActivity().getDataString().endsWith("/samanPay/20000"));
    }

    @Test
    public void profilePhoneTakenOrChangedAndUnsavedChangesAsk() {
        // Only the mobile of a second verified passenger is kept. Deleting it locally lets the
        // next verifiedPassenger become current, while the number stays registered at the server,
        // as the later taken-phone warning shows.
        String other = StandIn.verifiedPassenger().getMobile();   // another passenger's number
        passenger.delete();
        StandIn.host();
        passenger = StandIn.verifiedPassenger();
        ActivityEditProfile profile = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        // Waiting for the server's mobile in the phone field keeps the asynchronous load from
        // overwriting the edits that follow.
        StandIn.waitFor("the server's values", () -> ((EditText) profile.findViewById(R.id.input_phone)).getText().toString().equals(passenger.getMobile()));
        ((TextView) profile.findViewById(R.id.input_gender)).setText("زن");
        ((TextView) profile.findViewById(R.id.input_birth_date)).setText("۱۳۷۰/۰۱/۰۱");
        ((EditText) profile.findViewById(R.id.input_email)).setText("sara@example.com");

        // With gender, birth date and email edited, back must ask about unsaved changes. The
        // negative answer keeps the activity open for the next steps.
        profile.onBackPressed();
        StandIn.waitFor("the unsaved-changes prompt", () -> StandIn.dialogTexts().contains("بدون ثبت تغییرات"));
        StandIn.clickInDialog("خیر");

        ((EditText) profile.findViewById(R.id.input_phone)).setText(other);
        // Saving another passenger's number is refused with the taken-phone warning, and the
        // profile stays open.
        profile.findViewById(R.id.btn_save).performClick();
        StandIn.waitFor("the taken-phone warning", () -> StandIn.dialogTexts().contains("قبلا در سیستم ثبت شده است"));
        StandIn.clickInDialog("متوجه شدم");

        String changed = StandIn.newMobile();
        ((EditText) profile.findViewById(R.id.input_phone)).setText(changed);
        profile.findViewById(R.id.btn_save).performClick();
        // A new number is not saved directly. A verification fragment opens, and the change
        // completes only after the code StandIn recorded for that number is entered.
        StandIn.waitFor("the verification dialog", () -> profile.getSupportFragmentManager().findFragmentByTag("FragmentVerification") != null);
        View verify = profile.getSupportFragmentManager().findFragmentByTag("FragmentVerification").getView();
        ((EditText) verify.findViewById(R.id.txtVerificationCode)).setText(StandIn.lastCode(changed));
        verify.findViewById(R.id.btnVerify).performClick();
        StandIn.waitFor("the new phone", () -> changed.equals(TblPassenger.current().getMobile()));
        // The server's copy is checked as well as the local TblPassenger.
        assertEquals(changed, PassengerApi.getProfile(passenger.getToken(), passenger.getServerId()).getString("mobile"));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        // Writes a 640 by 480 solid blue PNG to the cache to serve as the picked image.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityEditProfile profile = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        profile.findViewById(R.id.main_img).performClick();
        // Answers the first started-for-result intent, the picker, with the file's URI. The
        // profile then starts the crop, which is the next intent for a result.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The cropper runs with the profile's own crop intent. Once it finishes, its result code
        // and intent are passed to the profile through receiveResult.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        StandIn.waitFor("the crop", cropper::isFinishing);
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Two stages: the upload sets the avatar URL, then a local copy is written at
        // getAvatarPath for the drawer.
        StandIn.waitFor("the upload", () -> TblPassenger.current().getAvatarUrl() != null);
        StandIn.waitFor("the avatar kept for the drawer", () -> new File(TblPassenger.current().getAvatarPath(profile)).length() > 0);
        String url = PassengerApi.getProfile(passenger.getToken(), passenger.getServerId()).getString("avatarUrl");
        File downloaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloaded.png");
        assertTrue(PassengerApi.downloadFile(passenger.getToken(), url, downloaded, null).isOk());
        Bitmap uploaded = BitmapFactory.decodeFile(downloaded.getPath());
        // A 640 by 480 source comes back as 200 by 200, so the image was cropped and resized
        // before upload.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());

        // a profile that knows only the avatar's address downloads it
        ActivityEditProfile later = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        // The later profile must fetch the avatar from the stored URL and write it to the avatar
        // path, not reuse a file from the earlier upload.
        StandIn.waitFor("the downloaded avatar", () -> url.equals(TblPassenger.current().getAvatarUrl())
                && new File(TblPassenger.current().getAvatarPath(later)).length() > 0);
        ImageView shown = (ImageView) later.findViewById(R.id.main_img);
        // A width of 200 tells the uploaded square apart from any placeholder drawable.
        StandIn.waitFor("the avatar shown", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 200);
    }

    @Test
    public void supportSendsMessagesAndCalls() {
        // The reply is queued before the screen opens, so the list starts with exactly one
        // incoming message.
        server.replyAsSupport(passenger.getServerId(), "سلام، در خدمتیم");
        ActivitySupport support = Robolectric.buildActivity(ActivitySupport.class).setup().get();
        RecyclerView list = (RecyclerView) support.findViewById(R.id.rv_messages);
        StandIn.waitFor("support's reply", () -> list.getChildCount() == 1);
        TextView reply = (TextView) list.getChildAt(0).findViewById(R.id.txt_message);
        assertEquals("سلام، در خدمتیم", reply.getText().toString());
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) reply.getLayoutParams()).gravity);   // support's side
        View send = support.findViewById(R.id.btn_send);
        // Send is disabled while the message box is empty and enabled as soon as text is set.
        assertTrue(!send.isEnabled());
        ((EditText) support.findViewById(R.id.edt_message)).setText("سلام");
        assertTrue(send.isEnabled());
        send.performClick();
        // Waits for both the server's log line and a second bubble, so the message must be
        // delivered and also shown locally.
        StandIn.waitFor("the message at the server", () -> server.output().contains("support message from " + passenger.getServerId() + ": سلام"));
        StandIn.waitFor("the bubble", () -> list.getChildCount() == 2);

        support.findViewById(R.id.btn_call).performClick();
        // Call opens the dialer through ACTION_DIAL instead of placing a call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(support).getNextStartedActivity().getAction());
    }

    @Test
    public void profileIsValidatedSavedAndLoggedOut() {
        ActivityEditProfile profile = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        StandIn.waitFor("the server's values", () -> ((EditText) profile.findViewById(R.id.input_phone)).getText().toString().equals(passenger.getMobile()));

        // Saving with gender, birth date and email all empty lists all three problems in a single
        // dialog.
        profile.findViewById(R.id.btn_save).performClick();
        StandIn.waitFor("the list of problems", () -> StandIn.dialogTexts().contains("جنسیت خود را تعیین نکرده اید")
                && StandIn.dialogTexts().contains("تاریخ تولد خود را وارد نکرده اید") && StandIn.dialogTexts().contains("ایمیل"));

        profile.findViewById(R.id.input_gender).performClick();
        // The gender dialog is looked up by content, not by tag: it is the fragment whose view
        // contains radio_female.
        StandIn.waitFor("the gender dialog", () -> profile.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null && f.getView().findViewById(R.id.radio_female) != null));
        View genderView = profile.getSupportFragmentManager().getFragments().stream().filter(f -> f.getView() != null && f.getView().findViewById(R.id.radio_female) != null).findFirst().get().getView();
        genderView.findViewById(R.id.radio_female).performClick();
        genderView.findViewById(R.id.btnConfirm).performClick();
        StandIn.waitFor("the gender", () -> ((TextView) profile.findViewById(R.id.input_gender)).getText().toString().equals("زن"));

        profile.findViewById(R.id.input_birth_date).performClick();
        StandIn.waitFor("the date picker", () -> profile.getSupportFragmentManager().findFragmentByTag("DatePicker") != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        // Accepts the picker's default date. Only a non-empty field is checked, since the default
        // value depends on the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the date", () -> ((TextView) profile.findViewById(R.id.input_birth_date)).getText().length() > 0);

        ((EditText) profile.findViewById(R.id.input_email)).setText("sara@example.com");
        profile.findViewById(R.id.btn_save).performClick();
        // A successful save finishes the activity. The server's email and the UpdateProfile
        // success line logged under the Answers tag confirm it.
        StandIn.waitFor("the saved profile", profile::isFinishing);
        assertEquals("sara@example.com", PassengerApi.getProfile(passenger.getToken(), passenger.getServerId()).getString("email"));
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.equals("UpdateProfile {Success=Yes}")));

        ActivityEditProfile again = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        // Logout is called directly. Confirming the dialog clears TblPassenger.current and starts
        // ActivityAuthentication.
        again.onClick_logout(null);
        StandIn.clickInDialog("بله");
        assertNull(TblPassenger.current());
        assertEquals(ActivityAuthentication.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
