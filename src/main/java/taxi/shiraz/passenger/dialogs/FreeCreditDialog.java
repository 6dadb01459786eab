/*
 * Full-screen dialog that fetches the passenger's referral details and lets them be shared as
 * plain text. Each onResume starts loadReferralInfo, whose background step calls
 * PassengerApi.getReferralInfo and whose post step fills message, referralCode, shareText and the
 * views. Tapping the code or the share button calls shareReferral, which sends shareText through a
 * chooser and closes the dialog, or starts another load when no share text has arrived yet, so the
 * same button doubles as the retry after a failed load.
 */
package taxi.shiraz.passenger.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.customview.LoadingButton;
import taxi.shiraz.shared_module.api.Response;

public class FreeCreditDialog extends DialogFragment {

    LoadingButton shareButton;
    TextView messageView;
    TextView codeView;
    DilatingDotsProgressBar progressBar;

    String message;
    String referralCode;
    String shareText;
    /**
     * Label restored on the share button after a successful load, since a failed load swaps it for
     * a retry label.
     */
    String shareButtonText = "به اشتراک گذاری";

    public static FreeCreditDialog newInstance() {
        return new FreeCreditDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_free_credit, container, false);

        codeView = (TextView) view.findViewById(R.id.txt_referral_code);
        messageView = (TextView) view.findViewById(R.id.txt_referral_message);
        // Texts start empty; the load's onPreExecute2 then fills in a waiting message.
        messageView.setText("");
        codeView.setText("");

        progressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progress_referral_code);
        // The dots are visible only while a load is running.
        progressBar.hideNow();
        shareButton = (LoadingButton) view.findViewById(R.id.btnShare);

        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReferral();
            }
        });

        view.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        shareButton.setText(shareButtonText);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareReferral();
            }
        });

        return view;
    }

    void shareReferral() {
        // shareText stays null until a load succeeds and is not cleared by a later failed load, so
        // once it is set every tap shares.
        if (shareText != null && shareText.length() > 0) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser makes the user pick the target app each time instead of using a
            // remembered default.
            startActivity(Intent.createChooser(sendIntent, "از چه طریق ارسال گردد؟"));
            dismiss();
        }
        else {
            loadReferralInfo();
        }
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // MATCH_PARENT makes the dialog window fill the screen.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);
        super.onResume();

        // Reloading on every resume means the referral data is fetched again whenever the dialog
        // returns to the foreground.
        loadReferralInfo();
    }

    void loadReferralInfo() {
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                messageView.setText("در حال دریافت اطلاعات... لطفا شکیبایی کنید...");
                codeView.setText("");
                shareButton.setIsLoading(true);
                progressBar.showNow();
            }

            @Override
            protected Response doInBackground2(Void... params) {
                return PassengerApi.getReferralInfo(TblPassenger.current());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                shareButton.setIsLoading(false);
                progressBar.hideNow();
                // On failure the views show an error, a '!' in place of the code and a retry
                // label, while any earlier shareText is kept.
                if (response.isOk()) {
                    message = response.getString("text");
                    referralCode = response.getString("referralCode");
                    // An empty shareText from the response makes the next tap load again instead
                    // of sharing.
                    shareText = response.getString("shareText");

                    messageView.setText(message);
                    codeView.setText(referralCode);
                    shareButton.setText(shareButtonText);
                }
                else {
                    messageView.setText("متاسفانه در حین انجام عملیات با خطا مواجه شدیم. لطفا اینترنت خود را بررسی کنید و مجددا تلاش بفرمایید.");
                    codeView.setText("!");
                    shareButton.setText("تلاش مجدد");
                }
            }
        }.execute();
    }
}
