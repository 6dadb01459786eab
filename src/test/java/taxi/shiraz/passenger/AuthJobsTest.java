/*
 * Drives ActivityAuthentication through Robolectric. Each test fills the fields of whichever
 * fragment is visible, clicks, and then polls with StandIn.waitFor until the next step's fragment,
 * a dialog text or a server output line appears. The type, click and waitForStep helpers all find
 * their views through visible, so they act only on the current step. signUp chains the phone step
 * to the verification step and returns the code StandIn recorded for that mobile, which the
 * verify, resend and login tests reuse. Outcomes are read back from Hawk and TblPassenger.current.
 */
package taxi.shiraz.passenger;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.fragment.LoginFragment;
import taxi.shiraz.passenger.fragment.MobileFragment;
import taxi.shiraz.passenger.fragment.VerificationFragment;
import taxi.shiraz.passenger.models.TblPassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, verification and login, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    ActivityAuthentication activity;

    @Before
    public void setUp() throws Exception {
        // Server and host are prepared before launch because setup() starts the first auth step at
        // once and launch then waits on it.
        StandIn.server().setSuggestedVersion(0, 1, new byte[0]);
        StandIn.host();
        activity = launch();
    }

    /**
     * Builds and fully starts a new activity, then blocks until some fragment is visible. It is
     * static so the login test can relaunch mid-test and reassign the field.
     */
    static ActivityAuthentication launch() {
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the first auth step", () -> visible(activity) != null);
        return activity;
    }

    /**
     * Returns the first visible fragment in the manager's order, or null while none is shown.
     * Callers that dereference the result assume a step is on screen.
     */
    static Fragment visible(ActivityAuthentication activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        return null;
    }

    void type(int id, String text) {
        ((EditText) visible(activity).getView().findViewById(id)).setText(text);
    }

    void click(int id) {
        visible(activity).getView().findViewById(id).performClick();
    }

    /**
     * The class's simple name is only the wait's label. The condition is an instanceof check, so a
     * subclass of step also passes.
     */
    void waitForStep(Class<?> step) {
        StandIn.waitFor(step.getSimpleName(), () -> step.isInstance(visible(activity)));
    }

    /**
     * Leaves the activity on VerificationFragment and returns whatever StandIn.lastCode holds for
     * the mobile, which may be null. The first test asserts that it is not.
     */
    String signUp(String mobile) {
        type(R.id.input_phone, mobile);
        type(R.id.input_name, "سارا تست");
        click(R.id.btn_signup);
        waitForStep(VerificationFragment.class);
        return StandIn.lastCode(mobile);
    }

    @Test
    public void signUpThenVerifyOpensHomeWithWelcome() {
        String mobile = StandIn.newMobile();
        String code = signUp(mobile);
        assertNotNull("the server printed a code", code);

        type(R.id.txtVerificationCode, code);
        click(R.id.btnVerify);
        // peek leaves the intent queued, so the following getNextStartedActivity can still take
        // it.
        StandIn.waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // This is exact equality, so any extra flag on the home intent fails it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals(mobile, TblPassenger.current().getMobile());
        assertNotNull(TblPassenger.current().getToken());
        HomeScreen screen = new HomeScreen(home);
        StandIn.waitFor("the welcome", () -> StandIn.texts(screen.home.findViewById(android.R.id.content)).contains("سارا تست، خوش آمدید"));
    }

    @Test
    public void signUpRefusesBadPhoneAndName() {
        type(R.id.input_phone, "0917");
        type(R.id.input_name, "ab");
        click(R.id.btn_signup);

        EditText phone = (EditText) visible(activity).getView().findViewById(R.id.input_phone);
        EditText name = (EditText) visible(activity).getView().findViewById(R.id.input_name);
        // The expected texts come from Validators for the same inputs, so these checks follow that
        // class's messages rather than fixed strings.
        assertEquals(Validators.validatePhone("0917"), phone.getError().toString());
        assertEquals(Validators.validateName("ab"), name.getError().toString());
        // Staying on MobileFragment shows that invalid input did not advance the flow.
        assertTrue(visible(activity) instanceof MobileFragment);
    }

    @Test
    public void wrongOrShortCodeIsRefused() {
        String code = signUp(StandIn.newMobile());

        type(R.id.txtVerificationCode, "12");
        click(R.id.btnVerify);
        EditText input = (EditText) visible(activity).getView().findViewById(R.id.txtVerificationCode);
        assertEquals(Validators.validateConfirmationCode("12"), input.getError().toString());

        // Picks a code that always differs from the real one: if the server sent 00000 this types
        // 11111, otherwise it types 00000.
        type(R.id.txtVerificationCode, code.equals("00000") ? "11111" : "00000");
        click(R.id.btnVerify);
        StandIn.waitFor("the wrong-code dialog", () -> StandIn.dialogTexts().contains("کد نادرست"));
        assertNull(TblPassenger.current());
    }

    @Test
    public void voiceCallIsOfferedAfterAMinute() {
        String mobile = StandIn.newMobile();
        String code = signUp(mobile);
        TextView resend = (TextView) visible(activity).getView().findViewById(R.id.tv_resend_code);
        // Advances 61 seconds so the resend label is past its one-minute wait.
        StandIn.pause(61000);
        assertEquals("دریافت کد با تماس", resend.getText().toString());
        resend.performClick();
        StandIn.clickInDialog("ارسال پیامک صوتی");
        StandIn.waitFor("the call", () -> StandIn.server.output().contains("CALL " + mobile + ": code " + code));
    }

    @Test
    public void loginOffersSignUpForUnknownAndVerifiesKnown() {
        String known = StandIn.newMobile();
        signUp(known);
        activity = launch();   // the pending verification resumes on the next launch
        assertTrue(visible(activity) instanceof VerificationFragment);
        // Clearing Hawk drops the pending verification, so the next launch starts again from the
        // first step instead of VerificationFragment.
        Hawk.deleteAll();
        activity = launch();

        click(R.id.link_login);
        waitForStep(LoginFragment.class);
        String unknown = StandIn.newMobile();
        type(R.id.input_phone, unknown);
        click(R.id.btn_signin);
        StandIn.waitFor("the not-found dialog", () -> StandIn.dialogTexts().contains("یافت نشد"));
        // Choosing sign-up from the not-found dialog carries the typed number into
        // MobileFragment's phone field, which the next assertion checks.
        StandIn.clickInDialog("حساب کاربری ندارم");
        waitForStep(MobileFragment.class);
        assertEquals(unknown, ((EditText) visible(activity).getView().findViewById(R.id.input_phone)).getText().toString());

        click(R.id.link_login);
        waitForStep(LoginFragment.class);
        type(R.id.input_phone, known);
        click(R.id.btn_signin);
        waitForStep(VerificationFragment.class);
        // A known number on login leads to verification and stores the pending user under these
        // two Hawk keys.
        assertNotNull(Hawk.get("USER_ID_TO_BE_VERIFIED"));
        assertEquals(known, Hawk.get("USER_MOBILE_TO_BE_VERIFIED"));
    }
}
