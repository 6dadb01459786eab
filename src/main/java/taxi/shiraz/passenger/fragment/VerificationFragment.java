/*
 * A dialog asks the passenger for the verification code sent to their mobile number and checks it
 * with the server. The mobile number and server id come from the fragment arguments or from
 * setMobileAndServerId. A one-second timer counts toward a 60-second limit, after which tapping
 * the resend label offers a voice-call request. Submitting runs a background task whose API call
 * and follow-up depend on newPassenger: an existing passenger's stored record is updated and the
 * activity is closed, while a new passenger is saved and a UserInfoTask loads saved locations
 * before opening the home screen on a cleared task.
 */
package taxi.shiraz.passenger.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

import ir.randoapp.passenger.R;
import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.Validators;
import taxi.shiraz.passenger.activity.ActivityHome;
import taxi.shiraz.passenger.activity.BaseActivity;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.passenger.util.ErrorDialogHelper;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;

public class VerificationFragment extends DialogFragment {
    private String mobile;
    private String serverId;
    /**
     * Defaults to true. It is a plain field, not stored in the arguments, so a fragment recreated
     * by the framework reads true again. onCreateView reads it once to lay out the buttons, while
     * submitCode reads it each time a code is submitted.
     */
    private boolean newPassenger = true;

    /**
     * Stores both values in a Bundle so they survive recreation; onCreate reads them back under
     * the same keys.
     */
    public static VerificationFragment newInstance(String serverId, String mobile) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        args.putString("mobile", mobile);
        args.putString("", serverId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained, e.g. newInstance(id, mobile).setNewPassenger(false),
     * before the dialog is shown.
     */
    public VerificationFragment setNewPassenger(boolean newPassenger) {
        this.newPassenger = newPassenger;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The activity field is only set when arguments exist. submitCode and UserInfoTask
            // build their dialogs on it, so the fragment is expected to be created through
            // newInstance.
            activity = (BaseActivity) getActivity();
            mobile = getArguments().getString("mobile");
            serverId = getArguments().getString("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verification, container, false);

        verificationCode = (EditText) view.findViewById(R.id.txtVerificationCode);
        messageView = (TextView) view.findViewById(R.id.verification_message_tv);
        messageView.setText(G.toPersianDigits(String.format(G.instance.getResources().getString(R.string.str_verification_acknowledgment), mobile)));
        G.instance.getResources().getString(R.string.str_resend_code);
        view.findViewById(R.id.tv_change_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.btnVerify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode(v);
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerificationFragment.this.dismiss();
            }
        });
        // For an existing passenger the cancel button is shown and the change-number link and its
        // divider are hidden, so the only way out is dismissing the dialog.
        if (!newPassenger) {
            view.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_divider).setVisibility(View.GONE);
            view.findViewById(R.id.tv_change_number).setVisibility(View.GONE);
        }
        resendView = (TextView) view.findViewById(R.id.tv_resend_code);
        // After 60 seconds the user may ask for the code by a voice call
        final boolean[] timedOut = {false};
        countdownTimer = new Timer();
        // Timer runs the task on its own thread, first at once and then every 1000 ms, so UI
        // changes go through runOnUiThread. The first run makes seconds 1, so the sixtieth run,
        // about 59 seconds after start, cancels the timer and sets timedOut.
        countdownTimer.schedule(new TimerTask() {
            int seconds = 0;

            @Override
            public void run() {
                // getActivity() returns null once the fragment is detached, and an uncaught
                // exception would end the Timer thread. Catching it here only logs the problem.
                try {
                    seconds++;
                    if (seconds >= 60) {
                        countdownTimer.cancel();
                        timedOut[0] = true;
                        VerificationFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resendView.setText("دریافت کد با تماس");
                            }
                        });
                    } else {
                        VerificationFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String text = "" + G.toPersianDigits(String.format("", 60 - seconds)) + ")";
                                resendView.setText(text);
                            }
                        });
                    }
                } catch (Exception ex) {
                    G.logDebug("Exception occurred: " + ex);
                }
            }
        }, 0, 1000);

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the timeout, taps on the label do nothing.
                if (timedOut[0]) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("تماس با من")
                            .setContentText("در صورتیکه کد تاییدیه از طریق پیامک برای شما ارسال نشده است، می توانید درخواست دهید بصورتی صوتی برای شما ارسال گردد.")
                            .setConfirmText("ارسال پیامک صوتی")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Sends the request first, then closes the prompt; the
                                    // progress dialog from requestVoiceCall takes over the screen.
                                    requestVoiceCall();
                                    sDialog.dismiss();
                                }
                            })
                            .setCancelText("")
                            .show();

                }
            }
        });
        return view;
    }

    /**
     * Kept as a field so its own confirm listener can reach it and onDestroyView can close it.
     */
    SweetAlertDialog resultDialog;

    /**
     * Asks the server to read the code out by phone for serverId. The progress dialog is shown
     * before the call, and the outcome dialog is shown after it on the UI thread.
     */
    void requestVoiceCall() {
        new BackgroundTask<Void, Void, Response>() {
            SweetAlertDialog progressDialog;

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE).setTitleText("شکیبایی کنید")
                        .setContentText("در حال انجام درخواست شما...")
                        .setCancelText("لغو و خروج از برنامه")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                getActivity().finish();
                            }
                        });
                // Back and outside taps cannot close the progress dialog. Its cancel button
                // finishes the whole activity.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Response doInBackground2(Void... p) {
                Response response = PassengerApi.requestVerifyByCall(serverId);
                return response;
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                progressDialog.dismiss();
                // Success shows resultDialog. A NotAcceptable status shows a warning asking the
                // user to wait a few seconds. Any other status shows an error that points to the
                // internet connection.
                if (response.isOk()) {
                    resultDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("انجام شد")
                            .setContentText("حداکثر تا ثانیه هایی دیگر با شما تماس خواهیم گرفت و کد تاییدیه را به اطلاع شما می رسانیم.\n درصورتیکه که حداکثر پس از ۵دقیقه کد تاییدیه را دریافت نکردید مجددا تلاش کنید.")
                            .setConfirmText("دریافت نکردم، تلاش مجدد")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Only closes the dialog; no new request is sent, so the user
                                    // retries through the resend label.
                                    resultDialog.dismiss();
                                }
                            });
                    resultDialog.setCancelable(false);
                    resultDialog.show();
                } else {
                    if (response.getStatus() == Response.StatusCode.NotAcceptable) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("عملیات ناموفق")
                                .setContentText("لطفا چند ثانیه دیگر تلاش کنید")
                                .setConfirmText("")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("عملیات ناموفق")
                                .setContentText("در خواست شما با خطا مواجه شد. لطفا اینترنت خود را بررسی کنید و سپس مجددا تلاش بفرمایید.")
                                .setConfirmText("")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        }.execute();
    }

    /**
     * These views are assigned in onCreateView and are null until the view exists.
     */
    TextView messageView;
    TextView resendView;
    EditText verificationCode;
    BaseActivity activity;
    Timer countdownTimer;

    /**
     * An alternative to the arguments for supplying the number and id. Values set here are not
     * saved in the Bundle; onResume and onHiddenChanged redraw the message from them.
     */
    public void setMobileAndServerId(String serverId, String mobile) {
        this.mobile = mobile;
        this.serverId = serverId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the message so a number set through setMobileAndServerId after the view was
        // built is shown.
        if (mobile != null) {
            messageView.setText(G.toPersianDigits(String.format(G.instance.getResources().getString(R.string.str_verification_acknowledgment), mobile)));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any open voice-call result dialog so it does not stay on the activity window
        // after this view is gone. Clearing the field makes a later call skip it.
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isHidden() matches the hidden argument here. The message is refreshed only when the
        // fragment becomes visible.
        if (!isHidden()) {
            if (mobile != null) {
                messageView.setText(G.toPersianDigits(String.format(G.instance.getResources().getString(R.string.str_verification_acknowledgment), mobile)));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown thread. Timer.cancel has no effect if the timer already cancelled
        // itself at sixty seconds.
        countdownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Validators returns null for an acceptable code; setError(null) then clears any earlier error
     * on the field. Only then is a request sent.
     */
    public void submitCode(View v) {
        SweetAlertDialog progressDialog;

        String code = verificationCode.getText().toString();

        String error = Validators.validateConfirmationCode(code);
        verificationCode.setError(error);
        if (error == null) {
            // Built on the UI thread before the task starts so onPreExecute2 only has to show it
            // and onPostExecute2 can dismiss it.
            progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("در حال بررسی")
                    .setContentText("تا دریافت پاسخ درخواست تان از کارگذار صبور باشید");

            new BackgroundTask<String, Void, Response>() {
                @Override
                protected void onPreExecute2() {
                    super.onPreExecute2();
                    progressDialog.show();
                }

                @Override
                protected Response doInBackground2(String... p) {
                    String code = p[0];
                    // A new passenger is checked by code and serverId alone. An existing
                    // passenger's request also carries the token of the currently stored
                    // passenger.
                    Response response = newPassenger ? PassengerApi.verifyCode(code, serverId) : PassengerApi.requestMobileVerify(TblPassenger.current().getToken(), code, serverId);
                    return response;
                }

                @Override
                protected void onPostExecute2(Response response) {
                    super.onPostExecute2(response);
                    progressDialog.dismissWithAnimation();
                    // Every attempt is logged with whether it succeeded, before the result is
                    // handled.
                    Analytics.logVerify(response.isOk());
                    if (response.isOk()) {
                        String token = response.getString("token");
                        String fullName = response.getString("fullname");
                        String referralCode = response.getString("referralCode");
                        int balance = response.getInt("balance");

                        if (!newPassenger) {
                            // Updates the existing stored record in place with the values the
                            // server returned, then closes this dialog. Confirming the success
                            // message finishes the activity.
                            TblPassenger.current().setFullName(fullName).setReferralCode(referralCode).setBalance(balance).setServerId(serverId).setMobile(mobile).setToken(token).save();
                            VerificationFragment.this.dismiss();
                            new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE).setTitleText("").setContentText("شماره تلفن همراه شما باموفقیت ثبت شد").setConfirmText("متوجه شدم").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    activity.finish();
                                }
                            }).show();
                        } else {
                            // Saves a fresh passenger record. The UserInfoTask constructor starts
                            // its request at once, so nothing else needs to be called.
                            new TblPassenger(fullName, referralCode, balance, serverId, mobile, token).save();
                            new UserInfoTask(activity, TblPassenger.current(), new Destination[]{Destination.SavedLocations});
                        }
                        Crashlytics.log("FragmentVerification: passenger verified");
                    } else {
                        // NotAcceptable is treated as a wrong code. Every other failure status is
                        // passed to ErrorDialogHelper.
                        if (response.getStatus() == Response.StatusCode.NotAcceptable) {
                            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("کد نادرست")
                                    .setContentText("کد وارد شده نادرست است. مجددا تلاش بفرمایید.")
                                    .show();
                        } else
                            ErrorDialogHelper.showFailureDialog(activity, response);
                    }
                }
            }.setPostErrorHandler(CrashReporter.getInstance()).execute(code);
        }
    }

    /**
     * The only destination value. Its array is stored by UserInfoTask and passed on unchanged when
     * a retry is made.
     */
    enum Destination {SavedLocations}

    /**
     * Inner class, so its callbacks can call the fragment's startActivity. Each instance runs its
     * request once from the constructor, and a retry builds a new instance.
     */
    class UserInfoTask {
        TblPassenger passenger;
        BaseActivity activity;
        Destination[] destinations;
        SweetAlertDialog progressDialog;

        public UserInfoTask(BaseActivity activity, TblPassenger passenger, Destination[] destinations) {
            this.passenger = passenger;
            this.destinations = destinations;
            this.activity = activity;
            // Field initializers run before this body, so task already exists. activity is
            // assigned just above, before execute, because onPreExecute2 builds its dialog on it.
            task.setPostErrorHandler(CrashReporter.getInstance()).execute();
        }

        BackgroundTask<Void, Void, Response> task = new BackgroundTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                        .setTitleText("لطفا شکیبا باشید")
                        .setContentText("در حال دریافت اطلاعات کاربری...");
                progressDialog.show();
            }

            @Override
            protected Response doInBackground2(Void[] voids) {
                // Reads the stored current passenger rather than the passenger field, so the
                // record saved in submitCode is the one used.
                Response response = PassengerApi.getFavoriteAddresses(TblPassenger.current());
                return response;
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);

                if (response.isOk()) {
                    // Stores the returned JSON locations for the current passenger. It then starts
                    // the home activity with NEW_TASK and CLEAR_TASK, which removes earlier
                    // activities from the back stack, and passes a welcome message containing the
                    // full name.
                    TblSavedLocations.saveAllLocationsViaJsonArray(response.getJson(), TblPassenger.current());
                    startActivity(new Intent(activity, ActivityHome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("message", "کاربر عزیز، " + TblPassenger.current().getFullName() + "، خوش آمدید"));
                } else {
                    new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("عملیات ناموفق")
                            .setContentText("قادر به دریافت اطلاعات کاربری شما نیستیم. لطفا مجددا تلاش کنید.")
                            .setConfirmText("تلاش مجدد")
                            .setCancelText("")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // Starts a new request with the same activity, passenger and
                                    // destinations; the failed dialog is left for the user to
                                    // close.
                                    new UserInfoTask(activity, passenger, destinations);
                                }
                            })
                            .show();
                }
                // Runs after either branch, so the progress dialog closes on success and on
                // failure.
                progressDialog.dismiss();
            }
        };
    }

}
