/*
 * Checks the sign-up form on the device first, then registers the user on a background task while
 * a non-cancelable progress dialog covers the screen. The phone number is kept in a field that
 * follows the last typed or passed value, so switching to login and back, or showing the fragment
 * again, refills the input. The pending user id and mobile are stored in Hawk before the
 * verification step is shown.
 */
package taxi.shiraz.passenger.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.orhanobut.hawk.Hawk;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.Validators;
import taxi.shiraz.passenger.activity.ActivityAuthentication;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.util.ErrorDialogHelper;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

/**
 * Sign-up: mobile, full name and an optional referral code. On success it stores the pending user
 * id and mobile for verification, as LoginFragment does, and hands them to the activity.
 */
public class MobileFragment extends Fragment {

    EditText phoneInput;
    EditText nameInput;
    EditText referralInput;
    ActivityAuthentication activity;
    /**
     * The last known number, taken from the arguments, from setPhoneNumber, or from the input at
     * submit or when switching to login.
     */
    private String phone;
    /**
     * Counts the submits started on this instance; only the first one is logged as not repeated.
     */
    private int attempts;

    public static MobileFragment newInstance(String phone) {
        MobileFragment mobileFragment = new MobileFragment();
        Bundle args = new Bundle();
        args.putString("mobile", phone);
        mobileFragment.setArguments(args);
        return mobileFragment;
    }

    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the host to be ActivityAuthentication; any other host fails here with a
        // ClassCastException.
        activity = (ActivityAuthentication) getActivity();
        if (getArguments() != null) phone = getArguments().getString("mobile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile, container, false);
        phoneInput = (EditText) view.findViewById(R.id.input_phone);
        nameInput = (EditText) view.findViewById(R.id.input_name);
        referralInput = (EditText) view.findViewById(R.id.input_referral_code);
        view.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        view.findViewById(R.id.link_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed number is carried to the login screen so it need not be entered again.
                phone = phoneInput.getText().toString();
                activity.showLoginFragment(phone, null);
            }
        });
        if (phone != null) phoneInput.setText(phone);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When a hidden fragment is shown again, the input is refilled with the latest number,
        // which setPhoneNumber may have changed while it was hidden.
        if (!hidden && phone != null) phoneInput.setText(phone);
    }

    public void submit(final View view) {
        phone = phoneInput.getText().toString();
        final String fullName = nameInput.getText().toString();
        final String referralCode = referralInput.getText().toString();
        String phoneError = Validators.validatePhone(phone);
        String nameError = Validators.validateName(fullName);
        // Both errors are set before returning, so each field shows its own message, and a null
        // error clears the field's earlier mark.
        phoneInput.setError(phoneError);
        nameInput.setError(nameError);
        if (phoneError != null || nameError != null) return;

        // The button stays disabled until the answer arrives, which stops a second request for the
        // same sign-up.
        view.setEnabled(false);
        final SweetAlertDialog alert = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        alert.setTitleText("در حال ایجاد حساب...");
        alert.setCancelable(false);
        alert.show();
        // Post-increment: the first submit sees 0 and logs isRepeat as false, and every later one
        // logs true.
        final boolean isRepeat = attempts++ > 0;

        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground2(Void... params) {
                return PassengerApi.register(phone, fullName, referralCode);
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                alert.dismiss();
                Analytics.logSignUp(response.isOk(), isRepeat);
                if (response.isOk()) {
                    String userId = response.getString("id");
                    // Stored with Hawk before moving on, so the pending verification outlives this
                    // screen.
                    Hawk.put("USER_ID_TO_BE_VERIFIED", userId);
                    Hawk.put("USER_MOBILE_TO_BE_VERIFIED", phone);
                    activity.showVerificationFragment(userId, phone);
                } else {
                    ErrorDialogHelper.showFailureDialog(activity, response);
                }
                // Re-enabled after either outcome, so a failed sign-up can be tried again.
                view.setEnabled(true);
            }
        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }
}
