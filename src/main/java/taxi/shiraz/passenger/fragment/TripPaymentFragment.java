/*
 * Shows a trip's payment screen with three tabs (discount code, cash, credit), fills the price and
 * credit figures from a TripInfo, and sends each payment action to PassengerApi on a
 * BackgroundTask. The fragment must get its TripInfo through newInstance or setTripInfo, and
 * onCreateView must bind every view before refreshPrices runs, because refreshPrices,
 * showPaidState and updateTabs all write to those views. The fields selectedTab and the
 * tabs/tabBodies arrays are shared state: click handlers and refreshPrices set the index, and
 * updateTabs turns it into styling and visibility. Server replies update the shared TripInfo and
 * the stored TblPassenger balance, then redraw the affected views directly.
 */
package taxi.shiraz.passenger.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.hawk.Hawk;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import ir.randoapp.passenger.R;

import preferences.TripInfo;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.util.ErrorDialogHelper;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.customview.LoadingButton;
import taxi.shiraz.shared_module.api.Response;

public class TripPaymentFragment extends Fragment {

    /**
     * Trip being paid for; it supplies the price, the discounted price, the balance and the flags
     * that refreshPrices reads, and server replies write back into it.
     */
    TripInfo tripInfo;
    /**
     * Index into tabs and tabBodies of the tab shown as active; it is only valid for the current
     * arrays, which showPaidState shrinks to one element.
     */
    int selectedTab;

    LoadingButton applyDiscountButton;
    LoadingButton cashPayButton;
    LoadingButton creditPayButton;
    EditText discountCodeInput;
    TextView priceTotalText;
    TextView priceTotalCreditText;
    TextView priceToPayText;
    TextView priceToPayCreditText;
    TextView currentCreditText;
    TextView discountInfoText;
    TextView payLabelText;
    TextView tomanLabelText;

    DilatingDotsProgressBar creditProgressBar;
    View tabsLayout;

    View discountCodeTab;
    View cashPaymentTab;
    View creditPaymentTab;

    View discountCodeTabBody;
    View cashPayTabBody;
    View creditPayTabBody;

    /**
     * Tab headers in the same order as tabBodies, so index i of one matches index i of the other;
     * updateTabs casts each entry to TextView.
     */
    View[] tabs;
    /**
     * Tab bodies in the same order as tabs; in the paid state both arrays hold only the credit
     * entries.
     */
    View[] tabBodies;

    /**
     * The TripInfo is stored on the field, not in fragment arguments, so it only lasts as long as
     * this instance; a null info is kept as is, and refreshPrices then catches the resulting
     * exception.
     */
    public static TripPaymentFragment newInstance(TripInfo info) {
        TripPaymentFragment fragment = new TripPaymentFragment();
        fragment.tripInfo = info;
        return fragment;
    }

    /**
     * Binds the tab views before the arrays and listeners that use them, and all text and button
     * views before refreshPrices, so every view refreshPrices touches already exists; cash (index
     * 1) is the default tab.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_trip_payment, container, false);

        discountCodeTab = view.findViewById(R.id.tab_discount_code);
        cashPaymentTab = view.findViewById(R.id.tab_cash_payment);
        creditPaymentTab = view.findViewById(R.id.tab_credit_payment);

        discountCodeTabBody = view.findViewById(R.id.tab_body_discount_code);
        cashPayTabBody = view.findViewById(R.id.tab_body_cash_pay);
        creditPayTabBody = view.findViewById(R.id.tab_body_credit_pay);

        // Array order sets the index each tab listener writes: discount 0, cash 1, credit 2.
        tabs = new View[]{ discountCodeTab, cashPaymentTab, creditPaymentTab };
        tabBodies = new View[]{ discountCodeTabBody, cashPayTabBody, creditPayTabBody };

        selectedTab = 1;

        discountCodeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                updateTabs();
            }
        });

        cashPaymentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                updateTabs();
            }
        });

        creditPaymentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                updateTabs();
            }
        });

        discountCodeInput = (EditText) view.findViewById(R.id.edt_discount_code);

        applyDiscountButton = (LoadingButton) view.findViewById(R.id.btn_apply_discount_code);
        cashPayButton = (LoadingButton) view.findViewById(R.id.btn_cash_pay);
        creditPayButton = (LoadingButton) view.findViewById(R.id.btn_credit_pay);

        applyDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyDiscountCode(discountCodeInput.getText().toString());
            }
        });

        cashPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payCash();
            }
        });

        creditPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payWithCredit();
            }
        });

        priceTotalText = (TextView) view.findViewById(R.id.txt_price_total);
        priceTotalCreditText = (TextView) view.findViewById(R.id.txt_price_total_credit);
        priceToPayText = (TextView) view.findViewById(R.id.txt_price_to_pay);
        priceToPayCreditText = (TextView) view.findViewById(R.id.txt_price_to_pay_credit);
        currentCreditText = (TextView) view.findViewById(R.id.txt_current_credit);
        discountInfoText = (TextView) view.findViewById(R.id.txt_discount_info);
        payLabelText = (TextView) view.findViewById(R.id.txt_label_pay);
        tomanLabelText = (TextView) view.findViewById(R.id.txt_label_toman);


        tabsLayout = view.findViewById(R.id.layout_tabs);
        creditProgressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progressBarCredit);


        refreshPrices();


        return view;
    }

    /**
     * Styles each tab header by comparing its index with selectedTab: the match gets the accent
     * colour, size 15 and the bold font, and its body becomes VISIBLE; the rest get grey, size 14,
     * the regular font and GONE bodies. With selectedTab 1, only the cash body stays visible.
     */
    void updateTabs() {
        // Both fonts are loaded from the app's assets on each call, so getActivity must not be
        // null here.
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.app_font));
        Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.app_font_bold));
        for (int i = 0; i < this.tabs.length; i++) {
            if (i == selectedTab) {
                ((TextView)tabs[i]).setTextColor(ContextCompat.getColor(getActivity(), cn.pedant.SweetAlert.R.color.rando_second));
                ((TextView)tabs[i]).setTextSize(15);
                ((TextView)tabs[i]).setTypeface(bold);
                tabBodies[i].setVisibility(View.VISIBLE);
            } else {
                ((TextView)tabs[i]).setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_600));
                ((TextView)tabs[i]).setTextSize(14);
                ((TextView)tabs[i]).setTypeface(regular);
                tabBodies[i].setVisibility(View.GONE);
            }

        }
    }

    /**
     * Recomputes every price label and button caption from tripInfo and then reapplies tab
     * styling. Any exception, including one from a null tripInfo, is caught and logged, so a
     * failed refresh leaves the views as they were.
     */
    void refreshPrices() {
        try {

            // A trip that is already paid, or that costs nothing after discount, goes straight to
            // the paid layout; the labels below are still filled in afterwards.
            if (tripInfo.isPaid() || tripInfo.getPriceWithDiscount() == 0) {
                showPaidState();
            } else {
                // If the balance covers the discounted price, the credit button has a plain
                // caption; otherwise it also shows the shortfall. For example, a price of 12000
                // and a balance of 5000 give 7000 toman in the caption.
                if (tripInfo.getBalance() >= tripInfo.getPriceWithDiscount()) {
                    creditPayButton.setText("پرداخت اعتباری");
                } else {
                    creditPayButton.setText("پرداخت اعتباری (" + G.formatNumber(String.valueOf(tripInfo.getPriceWithDiscount() - tripInfo.getBalance())) + " تومان)");
                }

                cashPayButton.setText("پرداخت نقدی (" + G.formatNumber(String.valueOf(tripInfo.getPriceWithDiscount())) + " تومان)");


                // A trip that already has a discount hides the code input and disables the apply
                // button, so a second code cannot be sent.
                if (tripInfo.getHasDiscount()) {
                    discountCodeInput.setVisibility(View.GONE);
                    applyDiscountButton.setEnabled(false);
                    discountInfoText.setText("کد تخفیف برای شما اعمال شده است.");
                }

                // Selecting the credit tab here only takes effect through the updateTabs call at
                // the end of this method.
                if (tripInfo.getHasCredit()) {
                    selectedTab = 2;
                }
            }

            currentCreditText.setText(G.formatNumber(String.valueOf(tripInfo.getBalance())));
            priceTotalText.setText(G.formatNumber(String.valueOf(tripInfo.getPrice())));
            priceTotalCreditText.setText(G.formatNumber(String.valueOf(tripInfo.getPrice())));
            priceToPayText.setText(G.formatNumber(String.valueOf(tripInfo.getPriceWithDiscount())));
            priceToPayCreditText.setText(G.formatNumber(String.valueOf(tripInfo.getPriceWithDiscount())));

            // Runs last so that a selectedTab change from this method, or the shortened arrays
            // from showPaidState, are what gets drawn.
            updateTabs();
        } catch (Exception e) {
            e.printStackTrace();
            G.logDebug(e.getMessage());
        }
    }

    // Disables all payment actions and leaves only the credit tab visible.
    void showPaidState() {

        // All three action buttons are disabled before anything is hidden, so none of them can
        // start a request in the paid state.
        cashPayButton.setEnabled(false);
        creditPayButton.setEnabled(false);
        applyDiscountButton.setEnabled(false);

        payLabelText.setText("پرداخت شده");
        payLabelText.setTextColor(Color.GREEN);
        tomanLabelText.setTextColor(Color.GREEN);
        priceToPayCreditText.setTextColor(Color.GREEN);

        currentCreditText.setText(G.formatNumber(String.valueOf(tripInfo.getBalance())));

        creditPayButton.setVisibility(View.GONE);
        tabsLayout.setVisibility(View.GONE);
        discountCodeTabBody.setVisibility(View.GONE);
        cashPayTabBody.setVisibility(View.GONE);
        // Swapping in one-element arrays and setting the index to 0 makes updateTabs style and
        // show only the credit tab. The swap persists, so later refreshPrices calls keep this
        // layout.
        tabs = new View[]{ creditPaymentTab };
        tabBodies = new View[]{ creditPayTabBody };
        selectedTab = 0;
        updateTabs();
    }

    /**
     * Null is ignored, so the previous trip and its labels stay in place. Otherwise the screen is
     * redrawn, which needs onCreateView to have run first; before that, refreshPrices catches the
     * exception from the unbound views.
     */
    public void setTripInfo(TripInfo tripInfo) {
        if (tripInfo != null) {
            this.tripInfo = tripInfo;
            refreshPrices();
        }
    }

    /**
     * Sends the code for the current trip in the background while a modal progress dialog is
     * shown. The reply either updates prices, reports a wrong code, or opens the generic failure
     * dialog.
     */
    void applyDiscountCode(String code) {
        final String discountCode = code;

        final SweetAlertDialog loadingDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText("شکیبا باشید").setContentText("در حال ثبت کد تخفیف...")
                .setCancelText("لغو عملیات")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The cancel button only closes the dialog; the request keeps running, and
                        // its reply is still handled in onPostExecute2.
                        loadingDialog.dismiss();
                    }
                });
        // The dialog cannot be closed with back or by tapping outside, so the cancel button is the
        // only way out before the reply arrives.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        new BackgroundTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground2(Void... voids) {
                return PassengerApi.applyDiscount(TblPassenger.current(), tripInfo.getSid(), discountCode);
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                loadingDialog.dismiss();

                if (response.isOk()) {
                    int price = response.getInt("price");
                    int priceWithDiscount = response.getInt("priceWithDiscount");
                    int balance = response.getInt("balance");
                    // The new price and priceWithDiscount are stored in tripInfo, and the balance
                    // in the saved passenger, before the validity flag is checked, so these values
                    // change even when the code is then reported as wrong.
                    tripInfo.setPrice(price);
                    tripInfo.setPriceWithDiscount(priceWithDiscount);
                    TblPassenger.current().setBalance(balance);
                    TblPassenger.current().save();

                    int discountValidateFlag = response.getInt("discountValidateFlag");
                    // A flag of 0 means the code was not accepted, although the reply itself
                    // succeeded; only the error dialog is shown, and the labels are not redrawn.
                    if (discountValidateFlag == 0) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("کد تخفیف اشتباه")
                            .setContentText("کد تخفیفی که وارد کرده اید اشتباه است. لطفا بررسی کنید و مجددا تلاش بفرمایید.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
                    } else {
                        // The success branch redraws the labels from the reply values rather than
                        // through refreshPrices; it locks the discount input in the same way
                        // refreshPrices does for a trip that already has a discount.
                        discountCodeInput.setVisibility(View.GONE);
                        applyDiscountButton.setEnabled(false);
                        discountInfoText.setText("کد تخفیف برای شما اعمال شده است.");
                        currentCreditText.setText(G.formatNumber(String.valueOf(balance)));
                        priceTotalText.setText(G.formatNumber(String.valueOf(price)));
                        priceTotalCreditText.setText(G.formatNumber(String.valueOf(price)));
                        priceToPayText.setText(G.formatNumber(String.valueOf(priceWithDiscount)));
                        priceToPayCreditText.setText(G.formatNumber(String.valueOf(priceWithDiscount)));
                        // Same shortfall rule as in refreshPrices, using the new balance and
                        // discounted price.
                        if (balance >= priceWithDiscount) {
                            creditPayButton.setText("پرداخت اعتباری");
                        } else {
                            creditPayButton.setText("پرداخت اعتباری (" + G.formatNumber(String.valueOf(priceWithDiscount - balance)) + " تومان)");
                        }
                        cashPayButton.setText("پرداخت نقدی (" + G.formatNumber(String.valueOf(priceWithDiscount)) + " تومان)");
                    }
                } else if (response.getStatus() == Response.StatusCode.NotAcceptable) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("کد تخفیف اشتباه")
                            .setContentText("کد تخفیفی که وارد کرده اید اشتباه است. لطفا بررسی کنید و مجددا تلاش بفرمایید.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
                } else {
                    ErrorDialogHelper.showFailureDialog(getActivity(), response);
                }
            }

        }.setPostErrorHandler(CrashReporter.getInstance())
                .execute();
    }

    /**
     * The credit figure is reloaded each time the fragment resumes, for example after returning
     * from the bank payment page.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadCredit();
    }

    /**
     * Hides the credit text behind a progress indicator while the balance is fetched, then shows
     * it again whatever the outcome.
     */
    void loadCredit() {
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                creditProgressBar.showNow();
                currentCreditText.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Response doInBackground2(Void... voids) {
                return PassengerApi.getBalance(TblPassenger.current());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                creditProgressBar.hideNow();
                currentCreditText.setVisibility(View.VISIBLE);

                if (response.isOk()) {
                    int balance = response.getInt("balance");

                    // Negative balances are neither stored nor shown, so the label keeps its
                    // previous text in that case.
                    if (balance > -1) {
                        // The stored value is what the failure branch reads back when a later
                        // request fails.
                        Hawk.put("USER_CREDIT", balance);
                        currentCreditText.setText(G.formatNumber(String.valueOf(balance)));
                    }
                } else {
                    // Fall back to the last stored credit
                    int balance = Hawk.get("USER_CREDIT");
                    currentCreditText.setText(G.formatNumber(String.valueOf(balance)));
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance())
                .execute();
    }

    /**
     * Asks the server to charge the trip to the passenger's credit; the button shows a loading
     * state until the reply arrives.
     */
    void payWithCredit() {
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                creditPayButton.setIsLoading(true);
            }

            @Override
            protected Response doInBackground2(Void... voids) {
                return PassengerApi.payCredit(TblPassenger.current(), tripInfo.getSid());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                creditPayButton.setIsLoading(false);

                if (response.isOk()) {
                    Analytics.logCreditPay(true, "");

                    int balance = response.getInt("balance");
                    // On success, the trip is marked paid and both the trip and the saved
                    // passenger get the new balance, then showPaidState locks the screen.
                    tripInfo.setBalance(balance);
                    tripInfo.setPaid(true);

                    TblPassenger.current().setBalance(balance);
                    TblPassenger.current().save();

                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("انجام شد")
                            .setContentText("پرداخت شما با موفقیت انجام شد و هزینه این سفر از حساب شما کسر گردید.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
                    showPaidState();
                } else if (response.getStatus() == Response.StatusCode.NotAcceptable) {
                    Analytics.logCreditPay(false, "LowCredit");
                    response.getInt("balance");
                    SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                    alertDialog.setTitleText("کمبود اعتبار")
                            .setContentText("شما اعتبار کافی برای پرداخت این سفر را ندارید. لطفا یا به صورت آنلاین (درگاه بانکی) و یا نقدی بپردازید.")
                            .setConfirmText("پرداخت آنلاین")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The bank payment URL is built for this passenger and trip
                                    // and opened with ACTION_VIEW. The hosting activity is then
                                    // finished, so the user does not return to this screen from
                                    // it.
                                    intent.setData(Uri.parse(PassengerApi.getSamanPayServiceUrl(TblPassenger.current(), tripInfo.getSid())));
                                    Analytics.logGetPaymentUrl();
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            })
                            .setCancelText("پرداخت نقدی")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    // Any other status is logged as an unknown failure and passed to the shared
                    // failure dialog.
                    Analytics.logCreditPay(false, "Unknown");

                    ErrorDialogHelper.showFailureDialog(getActivity(), response);
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance())
                .execute();
    }

    /**
     * Registers cash payment for the trip; the button shows a loading state during the request.
     */
    void payCash() {
        new BackgroundTask<Void, Void, Response>() {

            @Override
            protected void onPreExecute2() {
                super.onPreExecute2();
                cashPayButton.setIsLoading(true);
            }

            @Override
            protected Response doInBackground2(Void... voids) {
                return PassengerApi.payCash(TblPassenger.current(), tripInfo.getSid());
            }

            @Override
            protected void onPostExecute2(Response response) {
                super.onPostExecute2(response);
                cashPayButton.setIsLoading(false);

                // The analytics result is logged before branching, for both success and failure.
                Analytics.logCashPay(response.isOk());

                if (response.isOk()) {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("انجام شد")
                            .setContentText("شما می توانید هزینه سفر را در انتهای سفر بصورت نقدی بپردازید.")
                            .setConfirmText("متوجه شدم")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
                    // On success only the cash button is disabled; tripInfo is not marked paid, so
                    // the other tabs stay usable.
                    cashPayButton.setEnabled(false);
                } else {
                    ErrorDialogHelper.showFailureDialog(getActivity(), response);
                }
            }
        }.setPostErrorHandler(CrashReporter.getInstance())
                .execute();
    }

}
