/*
 * Takes a phone number, validates it and asks the server to log in. On success it stores the
 * returned user id and the phone in Hawk and moves the host ActivityAuthentication to the
 * verification screen. A not-found reply offers to switch to registration, and other failures show
 * a generic error dialog. The phone and an optional message come from the arguments Bundle. The
 * message shows as a Snackbar on each resume, and the stored phone is written back into the field
 * on resume and whenever the fragment is shown again.
 */
package taxi.shiraz.passenger.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

public class LoginFragment extends Fragment {

    EditText phoneInput;
    ActivityAuthentication activity;
    /**
     * Shown on every onResume while it is not null, since nothing resets it.
     */
    private String message;

    /**
     * Last number read from the field or the arguments; setPhone changes what the field shows on
     * the next resume or unhide.
     */
    private String phone;

    /**
     * Stored in arguments so they are kept if the fragment is recreated.
     */
    public static LoginFragment newInstance(String phone, String message) {
        LoginFragment loginFragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putString("mobile", phone);
        args.putString("message", message);
        loginFragment.setArguments(args);

        return loginFragment;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getActivity() is cast to ActivityAuthentication, so this fragment needs that host.
            activity = (ActivityAuthentication) getActivity();
            phone = getArguments().getString("mobile");
            message = getArguments().getString("message");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);
        phoneInput = (EditText) view.findViewById(R.id.input_phone);
        view.findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submit(v);
            }
        });
        view.findViewById(R.id.link_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever is typed, without validation, to the registration screen.
                phone = phoneInput.getText().toString();
                activity.showMobileFragment(phone);
            }
        });
        return view;
    }

    /** Returns the validation error for the entered phone, or null when it is valid. */
    public String validatePhone() {
        // Also stores the typed number in phone, which submit sends.
        phone = phoneInput.getText().toString();
        String msg = Validators.validatePhone(phone);
        // A null message clears any error shown on the field.
        phoneInput.setError(msg);
        return msg;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (message != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        }
        // Replaces whatever is typed with the stored phone each time the fragment resumes.
        if (phone != null) phoneInput.setText(phone);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isHidden() && phone != null) {
            phoneInput.setText(phone);
        }
    }

        /**
         * Disables the tapped view during the request and enables it again after any reply; the
         * progress dialog cannot be cancelled, so it stays up until the reply arrives.
         */
        public void submit(final View view) {

            // This local variable hides the message field; it holds the validation error and is
            // null when the number is valid.
            String message = validatePhone();

            if (message == null) {
            view.setEnabled(false);

            final SweetAlertDialog alert = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);

            alert.setTitleText("در حال ایجاد حساب...");
                alert.setCancelable(false);
            alert.show();

            new BackgroundTask<Void, Void, Response>() {
                @Override
                protected Response doInBackground2(Void... params) {
                    // Sends the phone captured by validatePhone when the button was tapped.
                    return PassengerApi.login(phone);
                }

                @Override
                protected void onPostExecute2(Response response) {
                    super.onPostExecute2(response);
                    alert.dismiss();
                    Analytics.logLogin(response.isOk());
                    if (response.isOk()) {
                        String userId = response.getString("id");
                        // Keeps the pending id and number in Hawk, beyond the life of this
                        // fragment.
                        Hawk.put("USER_ID_TO_BE_VERIFIED", userId);
                        Hawk.put("USER_MOBILE_TO_BE_VERIFIED", phone);
                        activity.showVerificationFragment(userId, phone);
                    }
                    else if (response.getStatus() == Response.StatusCode.NotFound) {

                        // Only the confirm button has a listener; it opens registration with the
                        // current text of the field.
                        final SweetAlertDialog warningDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("یافت نشد")
                                .setContentText("هیچ حساب کاربری با این شماره موبایل یافت نشد. لطفا یا به قسمت ساخت حساب کاربری بروید و یا مجددا تلاش کنید.")
                                .setConfirmText("حساب کاربری ندارم")
                                .setCancelText("تلاش مجدد");
                        warningDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                phone = phoneInput.getText().toString();
                                activity.showMobileFragment(phone);
                                warningDialog.dismiss();

                            }
                        }).show();
                    }
                    else {
                        // Any other status goes to the shared failure dialog.
                        ErrorDialogHelper.showFailureDialog(activity, response);
                    }
                    // Runs after every branch, so the button works again even after an error.
                    view.setEnabled(true);
                }
            }.setPostErrorHandler(CrashReporter.getInstance()).execute();
        }
    }
}
