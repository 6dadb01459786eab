package taxi.shiraz.passenger;

import android.view.View;

import ir.randoapp.passenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.fragment.MobileFragment;

import static org.junit.Assert.assertTrue;

/** J1: the launcher loads the suggested version from the server and opens the sign-up step. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        StandIn.server().setSuggestedVersion(0, 1, new byte[0]);
        StandIn.host();
    }

    @Test
    public void startShowsSignUpAfterVersionCheck() {
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the sign-up step", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MobileFragment && f.isVisible()));
        String screen = StandIn.texts(activity.findViewById(android.R.id.content));
        System.out.println("launcher screen: " + screen);
        assertTrue(screen.contains("ثبت نام"));
        assertTrue(activity.findViewById(R.id.btnRetry).getVisibility() != View.VISIBLE);
    }
}
