/*
 * Non-cancelable full-screen dialog shown after a trip so the passenger can rate the driver with
 * stars and a comment. It shows the trip's origin, destination, driver name, car and avatar; when
 * the trip has no driver yet, loadDriverInfo fetches one, replaces tripInfo and binds again. The
 * avatar is cached in a file from TblServices.getDriverAvatarPath: downloadAvatar fetches it when
 * missing and loadAvatar draws it with Picasso. What follows closing depends on the host: from
 * ActivityDriverDisplay the app restarts at ActivityHome, and from ActivityHistory a successful
 * rating reloads the history.
 */
package taxi.shiraz.passenger.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import ir.randoapp.passenger.R;

import java.io.File;

import preferences.DriverInfo;
import preferences.TripInfo;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.activity.ActivityDriverDisplay;
import taxi.shiraz.passenger.activity.ActivityHistory;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.CircularImageView;
import taxi.shiraz.shared_module.customview.LoadingButton;

public class RatingDialog extends DialogFragment {

    /**
     * Set by newInstance or, after recreation, read back from the arguments; loadDriverInfo may
     * replace it with a fresh copy from the server.
     */
    TripInfo tripInfo;
    RatingBar ratingBar;
    EditText descriptionInput;
    LoadingButton cancelButton;
    LoadingButton rateButton;
    TextView originView;
    TextView destinationView;
    TextView driverNameView;
    TextView carTypeView;
    CircularImageView driverImage;

    /**
     * Used as the Context for the alert dialogs and to decide where to go after the dialog closes.
     */
    Activity hostActivity;

    public static RatingDialog newInstance(Activity hostActivity, TripInfo tripInfo) {
        RatingDialog dialog = new RatingDialog();
        dialog.tripInfo = tripInfo;
        // With cancelable false, back presses and outside touches don't close the dialog, so the
        // rate and cancel buttons are the way out.
        dialog.setCancelable(false);
        dialog.hostActivity = hostActivity;
        // the trip comes back from the arguments when the system recreates the dialog
        Bundle args = new Bundle();
        args.putParcelable("tripInfo", tripInfo);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // hostActivity is null when the system rebuilt the fragment through its empty constructor,
        // so both fields are then recovered from the attached activity and the arguments.
        if (hostActivity == null) {
            hostActivity = getActivity();
            tripInfo = getArguments().getParcelable("tripInfo");
        }

        View view = inflater.inflate(R.layout.dialog_rating, container, false);
        rateButton = (LoadingButton) view.findViewById(R.id.btnRate);
        cancelButton = (LoadingButton) view.findViewById(R.id.btnCancel);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        descriptionInput = (EditText) view.findViewById(R.id.edtDescription);
        driverImage = (CircularImageView) view.findViewById(R.id.img_driver);
        originView = (TextView) view.findViewById(R.id.txt_origin);
        destinationView = (TextView) view.findViewById(R.id.txt_destination);
        driverNameView = (TextView) view.findViewById(R.id.txt_driver_name);
        carTypeView = (TextView) view.findViewById(R.id.txt_car_type);

        // Selecting each TextView lets it scroll long text when its layout uses marquee
        // ellipsizing.
        carTypeView.setSelected(true);
        driverNameView.setSelected(true);
        originView.setSelected(true);
        destinationView.setSelected(true);

        // Texts start empty so nothing stale shows while driver details load.
        carTypeView.setText("");
        driverNameView.setText("");
        originView.setText("");
        destinationView.setText("");

        setupListeners();
        bindTripInfo();

        return view;
    }

    void bindTripInfo() {
        // Without a driver the views stay empty here; a successful loadDriverInfo sets the driver
        // and calls back into this method, which then takes the other branch.
        if (tripInfo.getDriver() == null) {
            loadDriverInfo();
        }
        else {
            originView.setText(tripInfo.getOriginAddress());
            destinationView.setText(tripInfo.getDestinationAddress());
            driverNameView.setText(tripInfo.getDriver().getFullName());
            carTypeView.setText(tripInfo.getDriver().getCarDescription());

            downloadAvatar(tripInfo.getDriver().getAvatarUrl());
        }
    }

    void setupListeners() {
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                rateButton.setIsLoading(true);
                // The float rating is truncated, so 3.5 stars are sent as 3.
                final int stars = (int) ratingBar.getRating();
                final String description = descriptionInput.getText().toString();

                // The request runs in a BackgroundTask whose error handler is the shared
                // CrashReporter, so its failures reach Crashlytics.
                new BackgroundTask<Void, Void, Response>() {

                    @Override
                    protected Response doInBackground2(Void... params) {
                        return PassengerApi.rateService(TblPassenger.current(), tripInfo.getSid(), stars, description);
                    }

                    @Override
                    protected void onPostExecute2(Response response) {
                        super.onPostExecute2(response);
                        rateButton.setIsLoading(false);
                        // On success the dialog closes first; from the driver screen, NEW_TASK
                        // with CLEAR_TASK starts ActivityHome as the only activity in a fresh
                        // task, and from the history screen the list is reloaded.
                        if (response.isOk()) {
                            RatingDialog.this.dismiss();
                            if (hostActivity instanceof ActivityDriverDisplay) {
                                startActivity(new Intent(hostActivity, ActivityHome.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                            else if (hostActivity instanceof ActivityHistory){
                                ((ActivityHistory)hostActivity).loadHistory();
                            }
                        }
                        else {
                            // On failure the dialog stays open and the button is no longer
                            // loading, so the user can tap rate again.
                            Snackbar.make(view, "با خطا مواجه شدیم. اینترنت خود را بررسی کنید و مجددا تلاش کنید.", Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                .setPostErrorHandler(CrashReporter.getInstance())
                .execute();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling sends no rating; only from the driver screen does it continue to
                // ActivityHome, and other hosts just see the dialog close.
                RatingDialog.this.dismiss();
                if (hostActivity instanceof ActivityDriverDisplay) {
                    startActivity(new Intent(hostActivity, ActivityHome.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The window is widened to full screen on each resume, before the superclass call.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    public void loadDriverInfo() {
        // The progress dialog is built from hostActivity, which is why onCreateView restores that
        // field before binding.
        final SweetAlertDialog loadingDialog = new SweetAlertDialog(hostActivity, SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText("شکیبا باشید");
        loadingDialog.setContentText("در حال دریافت اطلاعات راننده...");

        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                loadingDialog.show();
            }

            @Override
            protected Response doInBackground2(Void... params) {
                // If a driver is already set, the fetch is skipped with a Cancelled response; the
                // post step then shows no error and binds nothing.
                if (tripInfo.getDriver() != null) {
                    return new Response(Response.StatusCode.Cancelled);
                }

                return PassengerApi.getDriverInfo(TblPassenger.current(), tripInfo.getSid(), 0);
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                loadingDialog.dismissWithAnimation();
                // Analytics records only whether the call succeeded.
                Analytics.logDriverInfo(response.isOk());
                if (response.isOk()) {
                    DriverInfo driver = DriverInfo.fromJson(response.getJson());
                    // The sid is saved before tripInfo is replaced and put back on the new object,
                    // so rating and the avatar file keep the sid this dialog was opened with.
                    String tripInfoSid = tripInfo.getSid();

                    TripInfo newTripInfo = TripInfo.fromJson(response.getJson(), false);
                    // When the response parses to no trip, nothing is bound and the views stay
                    // empty.
                    if (newTripInfo != null){
                        tripInfo = newTripInfo;
                        tripInfo.setDriver(driver);
                        tripInfo.setSid(tripInfoSid);

                        // The passenger's stored balance is refreshed from the trip data and
                        // saved.
                        TblPassenger.current().setBalance(tripInfo.getBalance());
                        TblPassenger.current().save();

                        // bindTripInfo also calls downloadAvatar with the same URL; a call made
                        // after the file exists just loads it from disk.
                        downloadAvatar(driver.getAvatarUrl());
                        bindTripInfo();
                    }
                }
                else if (response.getStatus() != Response.StatusCode.Cancelled) {
                    // Try again!
                    SweetAlertDialog dialog = new SweetAlertDialog(hostActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("عملیات ناموفق")
                            .setContentText("متاسفانه موفق به دریافت اطلاعات راننده نشدیم.")
                            .setConfirmText("تلاش مجدد")
                            .setCancelText("لغو");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            loadDriverInfo();
                        }
                    });
                    dialog.show();

                }

            }
        }
        .setPostErrorHandler(CrashReporter.getInstance())
        .execute();
    }

    public void loadAvatar() {
        try {
            Uri avatarUri = Uri.parse("file://" + TblServices.getDriverAvatarPath(getActivity(), tripInfo.getSid()));
            Picasso.with(getActivity())
                    .load(avatarUri)
                    .into(driverImage);
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public void downloadAvatar(String url) {
        G.logDebug("download avatar image");
        Uri avatarUri = Uri.parse(url);
        // The target path comes from the trip sid, so an avatar already downloaded for this trip
        // is reused instead of fetched again.
        Uri downloadPath = Uri.parse("file://" + TblServices.getDriverAvatarPath(getActivity(), tripInfo.getSid()));

        File file = new File(downloadPath.getPath());
        if (file.exists()) {
            G.logDebug("file already exists");
            loadAvatar();
        }
        else {
            // A missing file is downloaded at high priority straight to that path; progress and
            // failure are ignored, so a failed download leaves the image view unset, and only
            // completion triggers loadAvatar.
            DownloadRequest downloadRequest = new DownloadRequest(avatarUri)
                    .setDestinationURI(downloadPath)
                    .setPriority(DownloadRequest.Priority.HIGH)
                    .setStatusListener(new DownloadStatusListener() {
                        @Override
                        public void onProgress(int downloadId, long totalBytes, int progress) {
                        }

                        @Override
                        public void onDownloadFailed(int downloadId, int errorCode, String errorMessage) {
                        }

                        @Override
                        public void onDownloadComplete(int downloadId) {
                            loadAvatar();
                            G.logDebug("DOWNLOADED");
                        }
                    });
            new ThinDownloadManager().add(downloadRequest);
        }
    }
}
