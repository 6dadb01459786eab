/*
 * Loads the driver of one ride on a background task as soon as its view exists. It then fills the
 * name, car, plate and avatar views and passes a merged TripInfo, with the driver and ride id set,
 * up to the listener. A failed load shows an error dialog whose confirm button starts the same
 * load again. The ride id, trip info and listener arrive through newInstance as plain fields.
 */
package taxi.shiraz.passenger.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ir.randoapp.passenger.R;

import preferences.DriverInfo;
import preferences.TripInfo;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.customView.IranPlate;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.CircularImageView;

/**
 * The trip info tab of the driver screen: loads the ride's driver and trip info, shows the driver's
 * name, car, plate and avatar, and hands the new trip info to the listener.
 */
public class DriverInfoFragment extends Fragment {

    /**
     * Receives the TripInfo built from a successful load, with the driver and ride id already set.
     */
    public interface OnTripInfoUpdateListener {
        void onTripInfoChanged(TripInfo newInfo);
    }

    String rideId;
    TripInfo tripInfo;
    OnTripInfoUpdateListener listener;
    TextView driverNameView;
    TextView carView;
    IranPlate plateView;
    CircularImageView avatarView;

    public static DriverInfoFragment newInstance(String rideId, TripInfo tripInfo, OnTripInfoUpdateListener listener) {
        DriverInfoFragment fragment = new DriverInfoFragment();
        fragment.rideId = rideId;
        fragment.tripInfo = tripInfo;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_info, container, false);
        driverNameView = (TextView) view.findViewById(R.id.txt_driver_name);
        carView = (TextView) view.findViewById(R.id.txt_car_type);
        plateView = (IranPlate) view.findViewById(R.id.plate);
        avatarView = (CircularImageView) view.findViewById(R.id.img_driver);
        // Each view creation starts a new load, so a recreated view fetches the driver again.
        loadDriverInfo();
        return view;
    }

    void loadDriverInfo() {
        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground2(Void... params) {
                // Runs off the main thread, using the current passenger and this fragment's ride
                // id.
                return PassengerApi.getDriverInfo(TblPassenger.current(), rideId, 0);
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                // Logged before the result is checked, so failures are counted too.
                Analytics.logDriverInfo(response.isOk());
                if (response.isOk()) {
                    DriverInfo driver = DriverInfo.fromJson(response.getJson());
                    TripInfo newInfo = TripInfo.fromJson(response.getJson(), false);
                    // Both parsed parts must be present; if either parse gives null, the views and
                    // the listener stay as they were and no error is shown.
                    if (newInfo != null && driver != null) {
                        newInfo.setDriver(driver);
                        // The ride id is set from this fragment rather than left to the parsed
                        // JSON.
                        newInfo.setSid(rideId);
                        tripInfo = newInfo;
                        bindDriver(driver);
                        listener.onTripInfoChanged(newInfo);
                    }
                } else if (isAdded()) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("عملیات ناموفق")
                            .setContentText("متاسفانه موفق به دریافت اطلاعات راننده نشدیم.")
                            .setConfirmText("تلاش مجدد")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // The retry runs the whole load again, with a new task, and a
                                    // new dialog if it fails once more.
                                    loadDriverInfo();
                                }
                            }).show();
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }

    /** The plate number is "main-side", the side part being the region code. */
    void bindDriver(DriverInfo driver) {
        driverNameView.setText(driver.getFullName());
        carView.setText(driver.getCarDescription());
        // Splits at the last dash, so "12B345-63" gives main "12B345" and side "63". With no dash
        // the whole string is the main part and the side is empty, and a null number shows as
        // empty.
        String plate = driver.getCarNumber() == null ? "" : driver.getCarNumber();
        int dash = plate.lastIndexOf('-');
        plateView.setTvPlateMain(dash < 0 ? plate : plate.substring(0, dash));
        plateView.setTvPlateSide(dash < 0 ? "" : plate.substring(dash + 1));
        // Without an avatar URL the image view keeps whatever it already shows.
        if (driver.getAvatarUrl() != null && !driver.getAvatarUrl().isEmpty()) {
            Picasso.with(getContext()).load(driver.getAvatarUrl()).placeholder(R.drawable.profile_placeholder).into(avatarView);
        }
    }
}
