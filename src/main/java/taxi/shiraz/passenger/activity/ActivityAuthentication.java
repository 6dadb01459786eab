/*
 * Runs the passenger app's startup screen: it checks for Google Play Services and location
 * permission, fetches the suggested app version from the server, and then either prompts for an
 * update or moves on to sign-in or the home screen. The order is onStart, then
 * requestLocationPermission, then loadServerData, then handleVersionInfo, then openNextScreen; a
 * denied permission or a failed request stops this chain until the user retries. Sign-in switches
 * between three reused fragments in one container, and currentFragment records which one is
 * visible so the back button knows where to go. The update path can download an APK with progress
 * and retry dialogs before handing it to the system installer.
 */
package taxi.shiraz.passenger.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.orhanobut.hawk.Hawk;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import ir.randoapp.passenger.R;

import java.io.File;
import java.util.Locale;

import preferences.LocationShortcutInfo;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.api.SuggestedVersionParser;
import taxi.shiraz.passenger.api.SuggestedVersionParser.SuggestedVersion;
import taxi.shiraz.passenger.fragment.LoginFragment;
import taxi.shiraz.passenger.fragment.MobileFragment;
import taxi.shiraz.passenger.fragment.VerificationFragment;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.Helper;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.exceptions.GooglePlayException;

/**
 * Sign-in fragments are created lazily and kept as single instances, so moving between them only
 * shows and hides views. Their input is replaced through setters instead of creating new
 * fragments.
 */
public class ActivityAuthentication extends BaseActivity {
    FragmentManager fragmentManager;
    VerificationFragment verificationFragment;
    MobileFragment mobileFragment;
    LoginFragment loginFragment;
    /**
     * Set by each show method and by the back handler; onBackPressed branches on its runtime
     * class.
     */
    Fragment currentFragment;
    AppCompatButton retryButton;
    TransitionDrawable splashTransition;
    /**
     * Records which way the splash background should animate next; it flips after every step so
     * the background pulses back and forth.
     */
    boolean transitionForward;
    Handler splashHandler;
    Runnable transitionRunnable;
    /**
     * Set when downloadUpdate had to ask for storage permission; the permission result uses it to
     * resume that download.
     */
    boolean storagePermissionPending;
    /**
     * Last parsed server answer, kept so the storage-permission callback can restart the download
     * with the same version, checksum and URL.
     */
    SuggestedVersion versionInfo;
    ThinDownloadManager downloader;
    /**
     * Id returned by the download manager for the running request, used by the cancel button to
     * stop it.
     */
    int downloadId;
    SweetAlertDialog downloadDialog;
    SweetAlertDialog downloadErrorDialog;
    SweetAlertDialog retryDialog;
    SweetAlertDialog forcedUpdateDialog;
    SweetAlertDialog optionalUpdateDialog;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes, during which handleVersionInfo skips the
     * update prompt.
     */
    final long updateReminderInterval = 1000 * 60 * 30;
    long lastUpdatePromptTime = 0; // Zero means the update prompt has not been shown yet

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // SUCCESS counts as available. Any other code leads to the install dialog in
        // checkGooglePlayServices.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Only wires up views and the splash animation here; server work starts later from onStart, so
     * it also runs again each time the activity returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        fragmentManager = getSupportFragmentManager();

        splashTransition = (TransitionDrawable) findViewById(R.id.rootview_splashscreen).getBackground();
        transitionForward = true;
        splashHandler = new Handler();
        // Each run starts a 700 ms transition and schedules itself again after 700 ms, so it loops
        // until loadServerData removes the callback.
        transitionRunnable = new Runnable() {
            int transitionDuration = 700;

            @Override
            public void run() {
                if (transitionForward)
                    splashTransition.startTransition(transitionDuration);
                else
                    splashTransition.reverseTransition(transitionDuration);
                splashHandler.postDelayed(this, transitionDuration);
                // Flipped after posting, so the next run animates in the opposite direction from
                // this one.
                transitionForward = !transitionForward;
            }
        };
        retryButton = (AppCompatButton) findViewById(R.id.btnRetry);
        // Retrying changes the button text to the connecting message and repeats the whole version
        // request; loadServerData hides the button again before the request starts.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setText(R.string.str_connecting_to_server);
                loadServerData();
            }
        });
    }

    /**
     * A launch URI, such as one from a location shortcut, is turned into a LocationShortcutInfo
     * and stored in G.savedLocation for later screens; intents without data leave the stored value
     * unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                G.savedLocation = new LocationShortcutInfo(data.toString());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Both checks run on every start; the location request still runs even if the Play Services
     * dialog is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkGooglePlayServices();
        requestLocationPermission();

    }

    /**
     * Server data loads only when both fine and coarse location are granted; otherwise the request
     * uses code 1, which onRequestPermissionsResult handles by loading data or asking again.
     */
    void requestLocationPermission() {
        //ask for location permision
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            loadServerData();
        else
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 1);
    }

    /**
     * Runs the suggested-version request off the main thread while the splash animation pulses. On
     * success it passes the parsed version to handleVersionInfo; on failure it shows the retry
     * button with an error text.
     */
    public void loadServerData() {
        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                // Starts the pulsing loop, which keeps going until onPostExecute2 removes the
                // callback.
                splashHandler.post(transitionRunnable);
                retryButton.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Response doInBackground2(Void... params) {
                try {
                    // Adds a fixed half-second pause before the request; an interrupt only skips
                    // the rest of that pause.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Response response = PassengerApi.getSuggestedVersion();
                return response;
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                // The loop is stopped first so it can't schedule another step, then one last 500
                // ms transition runs in whichever direction is due next.
                splashHandler.removeCallbacks(transitionRunnable);
                if (transitionForward)
                    splashTransition.startTransition(500);
                else
                    splashTransition.reverseTransition(500);
                // Success or failure is reported to analytics before branching, so both outcomes
                // are counted.
                Analytics.trackInit(response.isOk());
                if (response.isOk()) {
                    // Kept in versionInfo as well as passed on, because the storage-permission
                    // callback later needs the same data.
                    versionInfo = SuggestedVersionParser.parse(response);
                    handleVersionInfo(versionInfo);
                } else {
                    // The button shows the error text set here until it is clicked, when onClick
                    // replaces it with the connecting message.
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setText("خطا در برقراری ارتباط. تلاش مجدد..");
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }

    /**
     * Shows the login fragment and hides the mobile and verification fragments if they are
     * attached. A fragment that already exists gets the new phone through setPhone, and the
     * message argument is used only when the fragment is first created.
     */
    public void showLoginFragment(String phone, String message) {
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance(phone, message);
        } else {
            loginFragment.setPhone(phone);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (loginFragment.isAdded()) {
            transaction.show(loginFragment); // show
        } else {
            transaction.add(R.id.container_activity_authentication, loginFragment); // first-time init
        }
        if (mobileFragment != null && mobileFragment.isAdded())
            transaction.hide(mobileFragment);
        if (verificationFragment != null && verificationFragment.isAdded())
            transaction.hide(verificationFragment);
        currentFragment = loginFragment;
        // commitAllowingStateLoss lets this run even after the activity state has been saved, for
        // example from a background callback, without throwing; the transaction may be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showLoginFragment: reuse or create the verification fragment with the user
     * id and mobile number, attach it on first use, and hide the other two.
     */
    public void showVerificationFragment(String userId, String mobileNo) {
        if (verificationFragment == null) {
            verificationFragment = VerificationFragment.newInstance(userId, mobileNo);
        } else {
            verificationFragment.setMobileAndServerId(userId, mobileNo);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (verificationFragment.isAdded()) {
            transaction.show(verificationFragment); // show
        } else {
            transaction.add(R.id.container_activity_authentication, verificationFragment); // first-time init
        }
        if (mobileFragment != null && mobileFragment.isAdded())
            transaction.hide(mobileFragment);
        if (loginFragment != null && loginFragment.isAdded())
            transaction.hide(loginFragment);
        currentFragment = verificationFragment;
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern for the phone-number entry screen; openNextScreen calls it with null when there
     * is neither a signed-in passenger nor a pending verification.
     */
    public void showMobileFragment(String phoneNumber) {
        if (mobileFragment == null) {
            mobileFragment = MobileFragment.newInstance(phoneNumber);
        } else {
            mobileFragment.setPhoneNumber(phoneNumber);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mobileFragment.isAdded()) {
            transaction.show(mobileFragment); // show
        } else {
            transaction.add(R.id.container_activity_authentication, mobileFragment); // first-time init
        }
        if (verificationFragment != null && verificationFragment.isAdded())
            transaction.hide(verificationFragment);
        if (loginFragment != null && loginFragment.isAdded())
            transaction.hide(loginFragment);
        currentFragment = mobileFragment;
        transaction.commitAllowingStateLoss();
    }

    /**
     * From verification, back asks for confirmation and then drops the pending verification. From
     * login, back returns to the mobile screen without asking. From any other screen, including
     * none shown yet, it asks before exiting.
     */
    @Override
    public void onBackPressed() {
        // Each branch matches on the class of currentFragment.
        if (currentFragment instanceof VerificationFragment) {
            new SweetAlertDialog(this)
                    .setTitleText("خروج")
                    .setContentText("با خارج شدن از این صفحه فرایند تاییدیه را برای این شماره لغو می کنید. آیا برای خروج اطمینان دارید؟")
                    .setConfirmText("بله")
                    .setCancelText("خیر")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Removing both keys stops openNextScreen from reopening verification
                            // on the next launch; logOutAll also clears any stored passenger.
                            Hawk.delete("USER_ID_TO_BE_VERIFIED");
                            Hawk.delete("USER_MOBILE_TO_BE_VERIFIED");
                            TblPassenger.logOutAll();
                            sDialog.dismiss();
                            // Returns to the mobile screen only if it was attached earlier;
                            // otherwise the default back behaviour runs, which usually closes the
                            // activity.
                            if (mobileFragment != null && mobileFragment.isAdded()) {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.show(mobileFragment);
                                transaction.hide(currentFragment);
                                transaction.commit();
                                currentFragment = mobileFragment;
                            } else {
                                ActivityAuthentication.super.onBackPressed();
                            }
                        }
                    }).show();
        } else if (currentFragment instanceof LoginFragment) {
            // The mobile fragment may never have been created if the user reached login another
            // way, so it is created with no phone number and added on first use.
            if (mobileFragment == null) mobileFragment = MobileFragment.newInstance(null);
            if (mobileFragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.show(mobileFragment);
                transaction.hide(currentFragment);
                transaction.commit();
                currentFragment = mobileFragment;
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.container_activity_authentication, mobileFragment);
                transaction.hide(currentFragment);
                transaction.commit();
                currentFragment = mobileFragment;
            }
        } else {
            // Exit also calls logOutAll before the default back behaviour runs.
            new SweetAlertDialog(this)
                    .setTitleText("خروج")
                    .setContentText("قصد خروج از برنامه را دارید؟")
                    .setConfirmText("بله")
                    .setCancelText("خیر")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            TblPassenger.logOutAll();
                            sDialog.dismiss();
                            ActivityAuthentication.super.onBackPressed();
                        }
                    }).show();
        }
    }

    /**
     * If Play Services is unavailable, logs a GooglePlayException and shows a dialog. Installing
     * opens the store page for the Play Services package and closes this activity; cancelling just
     * closes it.
     */
    public void checkGooglePlayServices() {
        if (!isGooglePlayServicesAvailable(this)) {
            Crashlytics.logException(new GooglePlayException());
            String message = "اپلیکیشن «" + G.getAppName(this) + "» برای اجرا، نیاز به خدمات گوگل پلی دارد. لطفا آن را نصب کنید.";
            final SweetAlertDialog googleDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            googleDialog.setTitleText("Google Play Services")
                    .setContentText(message)
                    .setCancelText("خروج")
                    .setConfirmText("نصب خدمات گوگل پلی")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The package id is put into a market URI; with no app able to handle
                            // that URI, startActivity throws and the fallback dialog below is
                            // shown.
                            final String appPackageName = "com.google.android.gms";
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("market://details?id=" + appPackageName));
                                startActivity(intent);
                                googleDialog.dismiss();
                                finish();
                            } catch (ActivityNotFoundException anfe) {
                                // Reports the missing store app before telling the user to install
                                // one.
                                new GooglePlayException().report("ActivityNotFoundException: there is no \"market\" app on this device");
                                final SweetAlertDialog dialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("خطا")
                                        .setContentText("شما هیچ مارکتی روی گوشی خود نصب ندارید. ابتدا یک مارکت مانند بازار یا گوگل پلی را نصب نمایید.")
                                        .setConfirmText("باشه");
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Opens a fixed web search page in a browser; whether
                                            // or not this succeeds, the finally block dismisses
                                            // the dialog and closes the activity.
                                            intent.setData(Uri.parse("https://www.google.com/search?q=%D9%85%D8%A7%D8%B1%DA%A9%D8%AA+%D8%A7%D9%86%D8%AF%D8%B1%D9%88%DB%8C%D8%AF"));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                        } finally {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            googleDialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * A stored passenger goes to ActivityHome with NEW_TASK and CLEAR_TASK, which removes this
     * activity from the back stack. Otherwise a pending verification saved in Hawk reopens the
     * verification screen, and with none the mobile entry screen is shown.
     */
    public void openNextScreen() {
        if (TblPassenger.current() != null) {
            Crashlytics.log("ActivityAuthentication: G.currentPassenger != null");
            Intent intent = new Intent(this, ActivityHome.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Only the user id key is checked; the mobile number is read with it and passed as is.
            if (Hawk.contains("USER_ID_TO_BE_VERIFIED")) {
                showVerificationFragment(Hawk.get("USER_ID_TO_BE_VERIFIED"), Hawk.get("USER_MOBILE_TO_BE_VERIFIED"));
            } else {
                showMobileFragment(null);
            }
        }
    }

    /**
     * Returns true only if write permission is already granted; otherwise it starts a request with
     * code 2 and returns false, and the caller must wait for onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return false;
        }
        return true;
    }

    /**
     * Shows at most one update prompt per 30-minute window for this activity instance. Forced
     * updates can only continue by updating or exiting; optional ones can be declined, and any
     * other status goes straight to openNextScreen.
     */
    public void handleVersionInfo(SuggestedVersion info) {
        long now = System.currentTimeMillis();
        // lastUpdatePromptTime starts at 0, so the first call always prompts because now minus 0
        // is far above 1,800,000. A call 10 minutes later gives 600,000, which is under the limit,
        // so the prompt is skipped and the next screen opens.
        if ((now - lastUpdatePromptTime) < updateReminderInterval) {
            openNextScreen();
            return;
        } else {
            lastUpdatePromptTime = now;
        }
        Intent tempIntent = null;
        if ("product".equals("develop"))
            tempIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://apk.sampledev.example"));
        else
            tempIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("bazaar://details?id=ir.sampleapp.passenger")).setPackage("com.farsitel.bazaar");
        // setPackage limits the store intent to that one app. If it is not installed,
        // startActivity throws ActivityNotFoundException, and the click handlers below then
        // download the suggested APK themselves.
        final Intent updateIntent = tempIntent;

        // The store intent is tried first in both update cases; downloadUpdate runs only when no
        // activity can handle it.
        switch (info.getUpdateStatus()) {
            case Forced:
                // Cancelling closes the app instead of continuing, and setCancelable(false) below
                // stops the dialog from being closed by back or an outside tap, so a forced update
                // can't be skipped.
                forcedUpdateDialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("نسخه جدید")
                        .setContentText("این نسخه از برنامه شما، منسوخ شده است. شما باید نسخه جدید را دانلود کنید. لطفا برنامه را بروزرسانی کنید.")
                        .setCancelText("خروج از برنامه")
                        .setConfirmText("بروزرسانی")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                forcedUpdateDialog.dismiss();
                                finish();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                forcedUpdateDialog.dismiss();
                                try {
                                    startActivity(updateIntent);
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    // mandatory true makes the download's cancel button close the
                                    // app instead of continuing to sign-in.
                                    downloadUpdate(info.getVersionCode(), info.getChecksum(), info.getApkUrl(), true);
                                }
                            }
                        });
                forcedUpdateDialog.setCancelable(false);
                forcedUpdateDialog.show();
                break;
            case Optional:
                optionalUpdateDialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("نسخه جدید")
                        .setContentText("نسخه جدیدی از برنامه موجود است. آیا تمایل دارید نسخه جدید را دریافت کنید؟")
                        .setCancelText("خیر")
                        .setConfirmText("بله")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                optionalUpdateDialog.dismiss();
                                try {
                                    startActivity(updateIntent);
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    // mandatory false lets the user cancel the download and
                                    // continue to the next screen.
                                    downloadUpdate(info.getVersionCode(), info.getChecksum(), info.getApkUrl(), false);
                                }
                                return;
                            }
                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Declining leaves lastUpdatePromptTime set, so another call
                                // within 30 minutes goes straight to the next screen.
                                optionalUpdateDialog.dismiss();
                                openNextScreen();
                                return;
                            }
                        });
                optionalUpdateDialog.show();
                break;
            // Any status other than Forced or Optional needs no prompt.
            default:
                openNextScreen();
                break;
        }
        return;
    }

    /**
     * Installs a stored APK whose checksum already matches, or downloads a new one into the app's
     * download folder while showing progress. A matching download is handed to installApk; a
     * mismatch or failure offers a retry, which calls this method again with the same arguments.
     */
    void downloadUpdate(int versionCode, String md5, String downloadURL, boolean mandatory) {
        // Without storage permission the request is left pending; onRequestPermissionsResult with
        // code 2 calls this method again using versionInfo.
        if (checkStoragePermission() == false) {
            storagePermissionPending = true;
            return;
        }

        String folder = Environment.getExternalStorageDirectory() + "/Download/sampleapp/";
        // The suffix is the last six digits of the current time in milliseconds, so repeated
        // downloads get new names; for example version 42 at time ...1234567 gives
        // sampleapp_passenger_42_234567.apk.
        String tmpFilePath = folder + "sampleapp_passenger_" + versionCode + "_" + (System.currentTimeMillis() % 1000000) + ".apk";

        // check if already downloaded and checksum matches
        try {
            File f = new File(folder);
            f.mkdirs();
            Uri downloadedUri = null;
            PackageManager pm = this.getPackageManager();
            // If listFiles returns null, the loop throws, the outer catch swallows it, and the
            // method goes on to download.
            for (File ff : f.listFiles()) {
                // A file matching the checksum is picked for install; if several match, the last
                // one in the listing wins.
                if (Helper.verifyFileSha1(md5, ff)) {
                    downloadedUri = Uri.parse("file://" + ff.getAbsolutePath());
                } else {
                    try {
                        PackageInfo packageInfo = pm.getPackageArchiveInfo(ff.getAbsolutePath(), 0);
                        if (packageInfo == null) continue;
                        // An archive with this package name and a lower versionCode is deleted;
                        // unreadable archives, other packages and equal or newer versions are left
                        // in place.
                        if (packageInfo.packageName.equals(G.getAppName(this))) {
                            if (packageInfo.versionCode < versionCode) {
                                // delete this old version
                                ff.delete();
                            }
                        }
                    } catch (Exception e) {
                        // unreadable archives are skipped
                    }
                }
            }
            // A matching file skips the network completely.
            if (downloadedUri != null) {
                installApk(downloadedUri);
                return;
            }
        } catch (Exception e) {
            // will download file
        }

        final Uri downloadURI = Uri.parse(downloadURL);
        final Uri destinationURIForDownload = Uri.parse("file://" + tmpFilePath);
        final File tmpFile = new File(tmpFilePath);
        String message = null;
        if (mandatory)
            message = "تا اتمام دانلود نسخه جدید شکیبا باشید. در صورت لغو، از برنامه خارج خواهید شد.";
        else
            message = "تا اتمام دانلود نسخه جدید شکیبا باشید.";

        // The progress dialog can't be dismissed by back or an outside tap, so its cancel button
        // is the only way to leave during a download.
        downloadDialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("در حال دانلود")
                .setContentText(message)
                .setCancelText("لغو")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // downloader may still be null only if the dialog is cancelled before the
                        // request is queued below.
                        if (downloader != null)
                            downloader.cancel(downloadId);
                        downloadDialog.dismiss();
                        // Cancelling a forced update closes the app; cancelling an optional one
                        // continues to sign-in or home.
                        if (mandatory) finish();
                        else openNextScreen();
                    }
                });
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        final String baseText = message;
        DownloadRequest request = new DownloadRequest(downloadURI)
                .setDestinationURI(destinationURIForDownload)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int downloadId) {
                        if (downloadDialog != null)
                            downloadDialog.dismiss();
                        // The file must exist and match the expected checksum before install;
                        // otherwise the partial or wrong file leads to the retry dialog.
                        if (tmpFile.exists() && Helper.verifyFileSha1(md5, tmpFile))
                            installApk(destinationURIForDownload);
                        else {
                            retryDialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("خطا")
                                    .setContentText("فایل مورد نظر به درستی دانلود نشده است.")
                                    .setCancelText("خروج از برنامه")
                                    .setConfirmText("تلاش مجدد")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            retryDialog.dismiss();
                                            // Retry runs the whole method again, so the folder is
                                            // scanned again and a new timestamped file name is
                                            // used.
                                            downloadUpdate(versionCode, md5, downloadURL, mandatory);
                                        }
                                    }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            retryDialog.dismiss();
                                            finish();
                                        }
                                    });
                            retryDialog.setCancelable(false);
                            retryDialog.show();
                        }
                    }

                    @Override
                    public void onDownloadFailed(int downloadId, int errorCode, String errorMessage) {
                        if (downloadDialog != null)
                            downloadDialog.dismiss();
                        // Download errors get the same choice as checksum failures, retry or exit,
                        // even for optional updates.
                        downloadErrorDialog = new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("خطا")
                                .setContentText("متاسفانه در حین انجام عملیات با خطا مواجه شدیم. مجددا تلاش کنید.")
                                .setCancelText("خروج از برنامه")
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        downloadErrorDialog.dismiss();
                                        finish();
                                    }
                                })
                                .setConfirmText("تلاش مجدد")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        downloadErrorDialog.dismiss();
                                        downloadUpdate(versionCode, md5, downloadURL, mandatory);
                                    }
                                });
                        downloadErrorDialog.setCancelable(false);
                        downloadErrorDialog.show();
                    }

                    @Override
                    public void onProgress(int downloadId, long downloadedBytes, int progress) {
                        // progress is padded to two digits, so 5 becomes "05", then passed through
                        // G.toPersianDigits and shown under the original message with a percent
                        // sign.
                        if (downloadDialog != null)
                            downloadDialog.setContentText(baseText + "\n" + G.toPersianDigits(String.format(Locale.US, "%02d", progress)) + "%");
                    }
                });
        downloader = new ThinDownloadManager();
        // The returned id is stored so the cancel button can stop this request.
        downloadId = downloader.add(request);
    }

    /**
     * Opens the system package installer for the APK and closes this activity; NEW_TASK starts the
     * installer in its own task.
     */
    void installApk(Uri uri) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(promptInstall);
        finish();
    }

    /**
     * Code 1 is the location request from requestLocationPermission and code 2 the storage request
     * from checkStoragePermission; other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // One denied permission in the result is enough to show the explanation dialog,
                // whose button asks for location again.
                for (int result : grantResults)
                    if (result == PackageManager.PERMISSION_DENIED) {
                        new SweetAlertDialog(ActivityAuthentication.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                                .setCustomImage(R.drawable.ic_dialog_permission_48dp)
                                .setTitleText("دسترسی دهید")
                                .setContentText("این برنامه برای کار کردن نیاز به دسترسی به موقعیت کاربر دارد. لطفا دسترسی دهید.")
                                .setConfirmText("باشه")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        requestLocationPermission();
                                        sweetAlertDialog.dismiss();
                                    }
                                }).show();
                        // Returning here keeps server data from loading while any location
                        // permission is still denied.
                        return;
                    }
                // Reached only when no location permission was denied, and starts the same load as
                // the retry button.
                loadServerData();
                break;
            }
            case 2: {
                // Clears the flag before retrying, so a second result with code 2 doesn't start
                // another download; if storage is still denied, downloadUpdate sets it again.
                if (storagePermissionPending) {
                    storagePermissionPending = false;
                    // mandatory is recomputed from the stored status: true only for Forced, as in
                    // the original download call.
                    downloadUpdate(versionInfo.getVersionCode(), versionInfo.getChecksum(), versionInfo.getApkUrl(), versionInfo.getUpdateStatus() == SuggestedVersion.UpdateStatus.Forced ?
                            true : false);
                }
                break;
            }
            default:
                // ignore
                break;
        }
    }
}
