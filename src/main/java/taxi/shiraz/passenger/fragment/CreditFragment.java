/*
 * Lets the passenger choose an amount to charge with a seek bar, plus and minus buttons or a text
 * field, then opens a payment URL for that amount in whichever app handles it. The seek bar moves
 * in steps of 1000, from 0 to 50 steps. Typed text is parsed, stored in amount and written back
 * formatted. The two flags updatingText and updatingSeekBar stop each listener from starting the
 * other again. The current balance is fetched in the background on resume and when the label is
 * tapped; if the call fails, the value saved in Hawk is shown instead.
 */
package taxi.shiraz.passenger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.orhanobut.hawk.Hawk;

import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.LoadingButton;

public class CreditFragment extends Fragment {

    EditText amountInput;
    TextView creditLabel;
    /**
     * Raised for the whole of afterTextChanged so that onProgressChanged ignores progress changes
     * made from the text field.
     */
    boolean updatingText = false;
    /**
     * Raised while one control writes to the other; while it is true, afterTextChanged skips
     * parsing, and that includes the call re-entered by its own setText.
     */
    boolean updatingSeekBar = false;
    /**
     * Exact value last set from either control; the pay button checks it and sends it.
     */
    int amount;
    SeekBar seekBar;
    /**
     * Distance of the cursor from the end of the text when a seek bar drag starts, so the cursor
     * keeps its place counted from the right as digits are added or removed.
     */
    int cursorFromEndOnTouch;
    int cursorFromEndBeforeEdit;
    LoadingButton payButton;
    /**
     * Set only by newInstance and not put in the arguments Bundle.
     */
    int requiredAmount;
    DilatingDotsProgressBar progressBar;

    public static CreditFragment newInstance(int requiredAmount) {
        CreditFragment creditFragment = new CreditFragment();
        creditFragment.requiredAmount = requiredAmount;
        return creditFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit, container, false);

        seekBar = (SeekBar) view.findViewById(R.id.seekBarToCharge);
        payButton = (LoadingButton) view.findViewById(R.id.btn_pay);
        amountInput = (EditText) view.findViewById(R.id.edt_amount_to_charge);
        creditLabel = (TextView) view.findViewById(R.id.tv_credit_amount);
        progressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progressBalance);

        // 50 steps of 1000 give a range of 0 to 50,000.
        seekBar.setMax(50);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Ignoring these avoids a loop: typing 12,345 sets progress 12, which would
                // otherwise overwrite the text with 12,000.
                if (!updatingText) {
                    // Raised so the afterTextChanged triggered by setAmount's setText does not
                    // parse the text back.
                    updatingSeekBar = true;

                    // each seek bar step stands for 1000
                    setAmount(progress * 1000);

                    updatingSeekBar = false;

                    // Puts the cursor back at the same distance from the end. If the text is now
                    // shorter than that distance, the index is negative and the exception is
                    // swallowed.
                    try {
                        amountInput.setSelection(amountInput.length() - cursorFromEndOnTouch);
                    } catch (IndexOutOfBoundsException ignored) {
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Measured from the end because formatting changes the characters on the left side
                // of the text.
                cursorFromEndOnTouch = amountInput.getText().length() - amountInput.getSelectionEnd();

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Fires onProgressChanged for a starting amount of 5000; the text watcher is not attached
        // yet, so that setText is not parsed.
        seekBar.setProgress(5);

        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    // Runs before every change, including the reformatting setText in
                    // afterTextChanged, which matters for the cursor restore there.
                    cursorFromEndBeforeEdit = amountInput.getText().length() - amountInput.getSelectionEnd();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Keeps the seekBar.setProgress below from feeding back through onProgressChanged.
                updatingText = true;

                if (!updatingSeekBar) {
                    // Raised before setText so that the nested afterTextChanged call returns
                    // without parsing again.
                    updatingSeekBar = true;

                    int amount;

                    int seekBarProgress;
                    try {

                        // drop the Arabic thousands separators before parsing
                        StringBuilder engDigit = new StringBuilder();
                            // Copies every character except U+066C; for example "12٬500" becomes
                            // "12500".
                            for (int i = 0; i < s.length(); i++) {
                                CharSequence c = s.subSequence(i, i + 1);
                                if (!c.toString().equals("\u066c"))
                                    engDigit.append(c);
                            }
                            // Integer.parseInt accepts any Unicode decimal digits, so digits that
                            // are not ASCII parse as well.
                            amount = Integer.parseInt(engDigit.toString());

                    } catch (NumberFormatException e) {
                        // Empty text, any other character, or a value beyond int range gives 0.
                        amount = 0;
                    }

                    // Integer division rounds down, and the result is capped at 50 steps. For
                    // example, 12,345 gives progress 12 and 70,000 gives 50, while amount keeps
                    // the exact typed value.
                    seekBarProgress = amount / 1000;
                    if (seekBarProgress > 50) seekBarProgress = 50;

                    seekBar.setProgress(seekBarProgress);

                    CreditFragment.this.amount = amount;
                    amountInput.setText(G.formatNumber(String.valueOf(CreditFragment.this.amount)));

                    try {
                        // cursorFromEndBeforeEdit was last written by beforeTextChanged during the
                        // setText just above, so it holds the cursor's distance from the end of
                        // the user's edited text before it was reformatted.
                        amountInput.setSelection(amountInput.length() - cursorFromEndBeforeEdit);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                    updatingSeekBar = false;

                }

                updatingText = false;
            }
        });

        view.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The seek bar clamps its progress at 0 and 50, and the new value reaches the text
                // through onProgressChanged.
                seekBar.incrementProgressBy(1);
            }
        });
        view.findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekBar.incrementProgressBy(-1);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked in order: below 100 shows a warning, below requiredAmount shows a
                // warning with the required figure, and otherwise the payment page opens.
                if (amount < 100) {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    alert.setTitleText("هشدار")
                            .setContentText("مبلغ وارد شده باید بزرگتر از ۱۰۰ تومان باشد.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    alert.dismiss();
                                }
                            });
                    alert.show();

                } else if (amount < requiredAmount) {
                    final SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

                    alert.setTitleText("هشدار")
                            .setContentText("برای پرداخت هزینه سفر جاری، نیاز دارید حداقل " + G.formatNumber(String.valueOf(requiredAmount)) + " تومان حساب خود را شارژ کنید.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    alert.dismiss();
                                }
                            });

                    alert.show();

                } else {

                    // ACTION_VIEW hands the payment URL to whichever app handles it. The balance
                    // is refreshed again by refreshBalance, either on tapping the label or in onResume().
                    Intent i = new Intent(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(PassengerApi.getSamanPayUrl(TblPassenger.current(), amount)));

                    // Logged before startActivity, so the event is recorded whether or not any app
                    // can open the URL.
                    Analytics.logGetPaymentUrl();
                    startActivity(i);
                }

            }
        });

        creditLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshBalance();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBalance();

    }

    /**
     * Shows the dots and hides the label while the balance is fetched off the main thread, then
     * swaps them back.
     */
    void refreshBalance() {
        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();

                progressBar.showNow();
                creditLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Response doInBackground2(Void... params) {
                return PassengerApi.getBalance(TblPassenger.current());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);

                creditLabel.setVisibility(View.VISIBLE);
                progressBar.hideNow();
                if (response.isOk()) {
                    int userCredit = response.getInt("balance");
                    // A negative balance is neither stored nor shown, so the label keeps its
                    // previous text.
                    if (userCredit > -1) {
                        Hawk.put("USER_CREDIT", userCredit);
                        creditLabel.setText(G.formatNumber(String.valueOf(userCredit)));
                    }
                } else {
                    // fall back to the last stored balance
                    int userCredit = Hawk.get("USER_CREDIT");
                    creditLabel.setText(G.formatNumber(String.valueOf(userCredit)));
                }
            }

        }.setPostErrorHandler(CrashReporter.getInstance()).execute();
    }

    /**
     * Called from the seek bar listener, which raises updatingSeekBar first so the re-entered
     * afterTextChanged is skipped.
     */
    public void setAmount(int amount) {
        this.amount = amount;
        amountInput.setText(G.formatNumber(String.valueOf(amount)));
    }

}
