/*
 * Boots ActivityAuthentication under Robolectric against the StandIn server and checks what the
 * launcher does with the suggested-version answer. The two numbers given to setSuggestedVersion
 * pick the case: (0, 1) leads straight to sign-up, (1, 2) shows an optional update dialog and (2,
 * 2) a forced one. Accepting an update opens the store, or, when no store app resolves, downloads
 * the bytes and hands the file to the package installer. Tests that break the base URL call
 * StandIn.server() to reach the server again.
 */
package taxi.shiraz.passenger;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.fragment.MobileFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher loads the suggested version from the stand-in server and opens the sign-up
 * step. Also the README's start command: it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the no-dialog case with an empty APK; tests that want a dialog
        // override it before building the activity.
        StandIn.server().setSuggestedVersion(0, 1, new byte[0]);
        StandIn.host();
    }

    /**
     * True only once a MobileFragment is attached and visible, not merely added.
     */
    static boolean signUpShown(ActivityAuthentication activity) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MobileFragment && f.isVisible());
    }

    @Test
    public void startShowsSignUpAfterVersionCheck() {
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the sign-up step", () -> signUpShown(activity));
        // Collects the texts under the content root; the printed line is what the start command
        // shows.
        String screen = StandIn.texts(activity.findViewById(android.R.id.content));
        System.out.println("launcher screen: " + screen);
        assertTrue(screen.contains("ثبت نام"));
        assertTrue(activity.findViewById(R.id.btnRetry).getVisibility() != View.VISIBLE);
        // The Answers log must hold the init success entry, showing the load did not end on the
        // retry path.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.equals("Init {Success=Yes}")));
    }

    @Test
    public void optionalUpdateCanBeDeclinedAndForcedUpdateOpensTheStore() throws Exception {
        // Optional update: declining with the dialog's no button must still lead on to the sign-up
        // step.
        StandIn.server().setSuggestedVersion(1, 2, new byte[0]);
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the optional update dialog", () -> StandIn.dialogTexts().contains("نسخه جدیدی از برنامه موجود است"));
        StandIn.clickInDialog("خیر");
        StandIn.waitFor("the sign-up step", () -> signUpShown(activity));

        // Forced update: accepting must start a VIEW intent and leave the activity finishing.
        StandIn.server().setSuggestedVersion(2, 2, new byte[0]);
        ActivityAuthentication forced = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the forced update dialog", () -> StandIn.dialogTexts().contains("منسوخ شده است"));
        StandIn.clickInDialog("بروزرسانی");
        Intent store = shadowOf(forced).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(forced.isFinishing());
    }

    @Test
    public void withoutStoreTheUpdateIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] apk = "stand-in apk, version 2".getBytes("UTF-8");
        StandIn.server().setSuggestedVersion(1, 2, apk);
        Application app = RuntimeEnvironment.getApplication();
        // The download path needs storage permission and an installer activity that accepts file:
        // URIs of the package-archive type.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter apkFiles = new IntentFilter(Intent.ACTION_VIEW);
        apkFiles.addCategory(Intent.CATEGORY_DEFAULT);
        apkFiles.addDataScheme("file");
        apkFiles.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apkFiles);
        // With checkActivities on, only registered activities resolve, so only the installer can
        // take the intent and the store path is not taken.
        shadowOf(app).checkActivities(true);   // no store app on this device

        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        StandIn.waitFor("the optional update dialog", () -> StandIn.dialogTexts().contains("نسخه جدیدی از برنامه موجود است"));
        StandIn.clickInDialog("بله");
        StandIn.waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file at the intent's path must hold exactly the bytes the server served, so the
        // whole download reached disk.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsRetryWhichLoadsAgain() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the version load fails and the
        // retry button must become visible.
        System.setProperty("passenger.baseUrl", "http://127.0.0.1:1/v1/passenger");
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        View retry = activity.findViewById(R.id.btnRetry);
        StandIn.waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);

        StandIn.server();   // the server's address again
        // The retry runs the load again, now against the restored address.
        retry.performClick();
        StandIn.waitFor("the sign-up step", () -> signUpShown(activity));
    }

    @Test
    public void deniedLocationShowsTheExplanation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        // The denial is delivered directly with request code 1 instead of through the system
        // prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        StandIn.waitFor("the explanation", () -> StandIn.dialogTexts().contains("دسترسی دهید"));
    }
}
