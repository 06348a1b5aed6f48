/*
 * Runs the resident's payment screen. It loads the resident's payment settings from the API, then
 * lets the resident pick an amount (current balance, future balance or a typed "other" amount) and
 * a method (credit card or e-check). The radio callbacks, the text watcher and the pay button all
 * write the shared fields paymentMin, paymentMax, payment, calculatedProcessingFee and total.
 * updatePaymentWithProcessing is the single place that recomputes the fee and total and redraws
 * the three amount views. A profile must exist before initUi and the settings request run, and on
 * a payment press the amount and fee go to a payment activity started for a result.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.CreditCardPaymentActivity;
import net.brilazo.yottatenant.activities.EcheckPaymentActivity;
import net.brilazo.yottatenant.activities.ResidentHomeActivity;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.UserPaymentsResult;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.enums.ResidentStatusType;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.UserPayments;
import net.brilazo.yottatenant.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onCheckedChanged serves all five radio buttons and tells them apart by view id, while the
 * TextWatcher callbacks serve the other-amount field.
 */
public class PaymentsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        TextWatcher {

    // PAYMENT SELECTION
    private RadioButton paymentCreditCard, paymentECheck;

    // PAYMENT VALUES
    double paymentMin = 0;
    /**
     * Inclusive bounds read by isAcceptablePayment. For current or future both are set to the same
     * balance, so only that exact amount passes. For other they come from the settings range. Both
     * start at 0, so before any choice only a payment of 0 passes.
     */
    double paymentMax = 0;
    /**
     * The amount that is displayed and later sent as "payment_amount".
     */
    double payment;
    /**
     * Fee for the selected method, already rounded to cents, and sent as "processing_fee".
     */
    double calculatedProcessingFee;
    double total;

    // LAYOUT
    private ProgressBar pd;
    private TextView paymentRange, currentBalance, futureBalance;
    private TextView paymentAmount, totalAmount, processingFee;
    private TextView asOfCurrent, asOfFuture;
    private AppCompatRadioButton current;
    private RadioButton future, other;
    private View currentLayout, futureLayout, otherLayout;
    private TextView balanceWithLateFee, proRates;

    // DIALOG
    private ProgressDialog progress;
    private EditText otherPayment;

    // APP RUNTIME
    private Profile profile;
    private Button makePayment;
    /**
     * Copied from settings and passed to the payment activity as extra "enable_change", with 1 for
     * true and 2 for false.
     */
    private boolean enableNameChange;

    // SETTINGS
    private UserPayments userPaymentSettings;

    /**
     * Fee settings copied in applyPaymentSettings. With type 1 a rate is a flat dollar amount;
     * with any other type it is a percentage of the payment.
     */
    int paymentProcessingType = 0;
    double creditProcessingValue = 0;
    double echeckProcessingValue = 0;

    /**
     * Request code that onActivityResult matches to recognise a finished payment.
     */
    private static final int PAYMENT_INITIATED = 10001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.payment_layout, container, false);

        getSupportActionBar().setTitle(R.string.payments);

        // Lets onCreateOptionsMenu add the payments info item.
        setHasOptionsMenu(true);

        // Without a profile the host activity is finished and no request is sent, though the
        // inflated view is still returned.
        profile = getApplication().getProfile();
        if (profile != null) {
            // Views must be bound before the request, because its callback writes to them.
            initUi(view);
            getUserPaymentDetails();
        } else {
            shortToast(R.string.unknown_app_state);
            getActivity().finish();
        }
        return view;
    }

    /**
     * Initializing the layout
     *
     * @param view
     */
    private void initUi(View view) {

        pd = view.findViewById(R.id.payment_progress);
        paymentRange = view.findViewById(R.id.payment_range);

        paymentCreditCard = view.findViewById(R.id.creditCard);
        // Every radio gets the same listener, but onCheckedChanged only acts once both profile and
        // settings are present.
        paymentCreditCard.setOnCheckedChangeListener(this);

        paymentECheck = view.findViewById(R.id.eCheck);
        paymentECheck.setOnCheckedChangeListener(this);

        current = view.findViewById(R.id.current_balance_radio);
        current.setOnCheckedChangeListener(this);

        future = view.findViewById(R.id.future_balance_radio);
        future.setOnCheckedChangeListener(this);

        other = view.findViewById(R.id.other_amount_radio);
        other.setOnCheckedChangeListener(this);

        makePayment = view.findViewById(R.id.makePayment);
        // Checks lease status first, then re-reads a typed amount, refreshes the fee with error
        // toasts on, and launches the matching payment activity. For current or future,
        // calculatePayment changes nothing, so payment keeps the balance set when that radio was
        // checked.
        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPaymentAllowed()) {
                    if (paymentCreditCard.isChecked()) {
                        calculatePayment();
                        // showError is true here, so an out-of-range amount shows its toast now,
                        // and performCreditCardPayment then launches nothing.
                        updatePaymentWithProcessing(payment, true);
                        performCreditCardPayment();
                    } else if (paymentECheck.isChecked()) {
                        calculatePayment();
                        updatePaymentWithProcessing(payment, true);
                        performECheckPayment();
                    } else {
                        // Reached when neither payment method is checked.
                        shortToast(getString(R.string.valid_payment_mode));
                    }
                } else {
                    longToast(getString(R.string.lease_evicted_error));
                }
            }
        });

        processingFee = view.findViewById(R.id.processing_fees);
        paymentAmount = view.findViewById(R.id.payment_selected);
        totalAmount = view.findViewById(R.id.total_amount);

        asOfCurrent = view.findViewById(R.id.as_of_current);
        asOfFuture = view.findViewById(R.id.as_of_future);
        currentBalance = view.findViewById(R.id.current_balance);
        futureBalance = view.findViewById(R.id.future_balance);

        currentLayout = view.findViewById(R.id.current_layout);
        futureLayout = view.findViewById(R.id.future_layout);
        otherLayout = view.findViewById(R.id.other_layout);
        balanceWithLateFee = view.findViewById(R.id.late_fee_text);
        proRates = view.findViewById(R.id.pro_rates_text);

        otherPayment = view.findViewById(R.id.other_payment);
        otherPayment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the IME search or done action, or to an Enter key press.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Parses only when other is chosen and the text has at least one digit. With
                    // showError true, an amount outside the settings range shows a toast right
                    // away.
                    if (other.isChecked() && containsDigit(otherPayment.getText().toString().trim())) {
                        payment = Double.parseDouble(otherPayment.getText().toString().trim());
                        updatePaymentWithProcessing(payment, true);
                    }
                }
                // Returning false leaves the event unconsumed, so the system's default
                // editor-action handling still runs.
                return false;
            }
        });
        // Typing updates the totals quietly; error toasts wait for the editor action or the pay
        // button.
        otherPayment.addTextChangedListener(this);
    }

    // Lease status 7 and 11 block online payments
    private boolean isPaymentAllowed() {
        boolean paymentAllowed = true;
        // leaseStatusId is a string, so each status constant is formatted as a decimal with
        // Locale.ENGLISH to keep ASCII digits before comparing.
        if (profile.leaseStatusId.equalsIgnoreCase(String.format(Locale.ENGLISH, "%d", ProfileStatusType.EVICTION))) {
            paymentAllowed = false;
        } else if (profile.leaseStatusId.equalsIgnoreCase(String.format(Locale.ENGLISH, "%d", ProfileStatusType.MOVEOUT_EVICTION))) {
            paymentAllowed = false;
        }
        return paymentAllowed;
    }

    /**
     * Only acts when other is chosen and settings have loaded. It resets the bounds to the
     * settings range, then parses the field. An empty field leaves payment unchanged, and text
     * with no digit, such as "abc", sets it to 0.
     */
    private void calculatePayment() {
        if (other.isChecked()) {
            if (userPaymentSettings != null) {
                paymentMin = userPaymentSettings.minimumAmount;
                paymentMax = userPaymentSettings.maximumAmount;
                if (otherPayment.getText().toString().trim().length() > 0) {
                    String otherAmount = otherPayment.getText().toString().trim();
                    if (containsDigit(otherAmount)) {
                        payment = Double.parseDouble(otherAmount);
                    } else {
                        payment = 0;
                    }
                }
            }
        }
    }

    /**
     * Stops at the first digit. The assignment inside the if both records and tests the result, so
     * "12a" returns true at '1', and null or "" returns false.
     */
    public final boolean containsDigit(String s) {
        boolean containsDigit = false;

        if (s != null && !s.isEmpty()) {
            for (char c : s.toCharArray()) {
                if (containsDigit = Character.isDigit(c)) {
                    break;
                }
            }
        }
        return containsDigit;
    }

    /**
     * Launches only when an amount radio is checked and the amount is within bounds. If the amount
     * is in range but no radio is checked (for example payment 0 with bounds 0 to 0), the
     * valid_payment_type toast explains it. If the amount is out of range,
     * updatePaymentWithProcessing has already shown a toast.
     */
    public void performCreditCardPayment() {
        if (isValidPaymentSelected() && isAcceptablePayment(payment)) {
            Intent creditCardActivity = new Intent(getActivity(), CreditCardPaymentActivity.class);
            creditCardActivity.putExtra("payment_amount", payment);
            creditCardActivity.putExtra("processing_fee", calculatedProcessingFee);
            if (enableNameChange) {
                creditCardActivity.putExtra("enable_change", 1);
            } else {
                creditCardActivity.putExtra("enable_change", 2);
            }
            startActivityForResult(creditCardActivity, PAYMENT_INITIATED);
        } else {
            if (isAcceptablePayment(payment))
                shortToast(getString(R.string.valid_payment_type));
        }
    }

    /**
     * Same rules as performCreditCardPayment, but it starts EcheckPaymentActivity.
     */
    public void performECheckPayment() {
        if (isValidPaymentSelected() && isAcceptablePayment(payment)) {
            Intent ecActivity = new Intent(getActivity(), EcheckPaymentActivity.class);
            ecActivity.putExtra("payment_amount", payment);
            ecActivity.putExtra("processing_fee", calculatedProcessingFee);
            if (enableNameChange) {
                ecActivity.putExtra("enable_change", 1);
            } else {
                ecActivity.putExtra("enable_change", 2);
            }
            startActivityForResult(ecActivity, PAYMENT_INITIATED);
        } else {
            if (isAcceptablePayment(payment))
                shortToast(getString(R.string.valid_payment_type));
        }
    }

    private boolean isValidPaymentSelected() {
        return current.isChecked() || future.isChecked() || other.isChecked();
    }

    /**
     * Shows a non-cancelable progress dialog and sends the stored token as a "bearer" header. On
     * success the settings are kept and applied. A 401 goes to checkIfTokenExpired, any other
     * error code hides the three amount rows, and a network failure disables the amount radios.
     */
    private void getUserPaymentDetails() {
        if (getActivity() != null && isAdded()) {
            progress = ProgressDialog.show(getActivity(), "Payments", getString(R.string.details_payments));
            progress.setCancelable(false);
            // An empty token is sent when none is stored.
            String token = PrefManager.getString(getActivity(), "TOKEN", "");

            APIUtils.getAPIService().getUserPayementSettings(String.format("bearer %s", token)).enqueue(
                    new Callback<UserPaymentsResult>() {
                        @Override
                        public void onResponse(Call<UserPaymentsResult> call,
                                               Response<UserPaymentsResult> response) {
                            // The dialog is closed before the attachment checks, so a response
                            // arriving after the fragment has left its activity still clears it,
                            // as long as cancelProgress finds the fragment visible.
                            cancelProgress();
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    userPaymentSettings = response.body().data;
                                    if (getActivity() != null && isAdded()) {
                                        applyPaymentSettings(userPaymentSettings);
                                    }
                                } else if (response.code() == 401) {
                                    checkIfTokenExpired();
                                } else if (getActivity() != null && isAdded()) {
                                    currentLayout.setVisibility(View.GONE);
                                    futureLayout.setVisibility(View.GONE);
                                    otherLayout.setVisibility(View.GONE);
                                    shortToast(R.string.unknown_error);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UserPaymentsResult> call, Throwable t) {
                            cancelProgress();
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                dissablePayment();
                                shortToast(R.string.unknown_error);
                            }
                        }
                    });
        }
    }

    /**
     * Copies the fee configuration that updatePaymentWithProcessing reads, then greys or disables
     * amount choices that have nothing to pay. The other radio is disabled only when the current
     * balance is at most 0 and the maximum amount is at most 0. It then fills the texts through
     * updatePaymentDetails.
     */
    private void applyPaymentSettings(UserPayments payments) {

        echeckProcessingValue = payments.eCheckProcessingFee;
        creditProcessingValue = payments.creditCardProcessingFee;
        paymentProcessingType = (int) payments.processingFeeType;
        enableNameChange = payments.enableFirstNameLastName;

        if (payments.currentBalanceAmount <= 0) {
            current.setEnabled(false);
            // setButtonTintList is available from API 21 (Lollipop), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                current.setButtonTintList(ColorStateList.valueOf(ContextCompat
                        .getColor(getActivity(), R.color.light_gray)));
            }
            current.setHighlightColor(getResources().getColor(R.color.light_gray));
            if (payments.maximumAmount <= 0) {
                other.setEnabled(false);
            }
        }

        if (payments.futureBalanceAmount <= 0) {
            future.setEnabled(false);
        }

        if (!payments.showFutureBalance) {
            futureLayout.setVisibility(View.GONE);
        } else {
            futureLayout.setVisibility(View.VISIBLE);
        }

        if (!payments.showOtherBalance) {
            otherLayout.setVisibility(View.GONE);
        } else {
            otherLayout.setVisibility(View.VISIBLE);
        }

        cancelProgress();

        updatePaymentDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from this fragment's payment request swaps in the default
        // fragment; a cancelled payment leaves the screen as it was. The cast requires the host to
        // be ResidentHomeActivity.
        if (requestCode == PAYMENT_INITIATED && resultCode == Activity.RESULT_OK) {
            ((ResidentHomeActivity) getActivity()).loadDefaultFragment();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_payments, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info item opens a dialog, and the event still passes to super.
        if (id == R.id.payments_info) {
            showPaymentsInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPaymentsInfo() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.payments);
        alertDialogBuilder.setMessage(R.string.merchant_text);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Enables the methods the profile allows. Checking e-check fires onCheckedChanged, which
     * recomputes the fee for the current payment: at first payment is 0 and both bounds are 0, so
     * no toast appears. It then fills the range, dates and balances and applies the move-in
     * pro-rate rules.
     */
    private void updatePaymentDetails() {
        if (profile != null) {

            if (profile.allowCreditCardOnline) {
                paymentCreditCard.setEnabled(true);
            }

            if (profile.allowECheckOnline) {
                paymentECheck.setEnabled(true);
                paymentECheck.setChecked(true);
            }

            // The range text shows both bounds with two decimals, for example 10.00 and 500.00.
            paymentRange.setText(String.format(Locale.ENGLISH, "%s%.02f %s%.02f %s",
                    getString(R.string.payment_range_1), userPaymentSettings.minimumAmount,
                    getString(R.string.payment_range_2), userPaymentSettings.maximumAmount,
                    getString(R.string.payment_range_3)));

            asOfCurrent.setText(String.format(Locale.ENGLISH, "%s %s",
                    getString(R.string.as_of_text), userPaymentSettings.currentBalanceDate));
            asOfFuture.setText(String.format(Locale.ENGLISH, "%s %s",
                    getString(R.string.as_of_text), userPaymentSettings.futureBalanceDate));

            // The displayed current balance adds the ledger's future balance. For example, 800 +
            // 50 shows $ 850.00, the same sum onCheckedChanged charges outside the pro-rate case.
            currentBalance.setText(getSpannedText(userPaymentSettings.currentBalanceAmount +
                    profile.rentAccountLedgerSummary.futureBalance));
            futureBalance.setText(getSpannedText(userPaymentSettings.futureBalanceAmount));

            if (userPaymentSettings.showLateFeeBalance) {
                balanceWithLateFee.setVisibility(View.VISIBLE);
                balanceWithLateFee.setText(String.format(Locale.ENGLISH, "%s %s %s $ %.02f",
                        getString(R.string.new_balance_after), userPaymentSettings.beforeLateFeeDate,
                        getString(R.string.will_be), userPaymentSettings.currentBalanceWithLateFee));
            } else {
                balanceWithLateFee.setVisibility(View.GONE);
            }

            // Both status ids must be decimal integer strings, or Integer.parseInt throws
            // NumberFormatException.
            int leaseStatus = Integer.parseInt(profile.leaseStatusId);
            int residentStatus = Integer.parseInt(profile.residentStatusId);

            // Lease status 1 or resident status 3 include the move-in pro rates
            if (leaseStatus == ProfileStatusType.PENDING_INITIAL || residentStatus == ResidentStatusType.FORMER) {
                proRates.setVisibility(View.VISIBLE);
                proRates.setText(String.format(Locale.ENGLISH, "%s %s %s",
                        getString(R.string.including),
                        profile.moneyGramData.moveInProrates,
                        getString(R.string.pro_rates)));
                // In the pro-rate case the future row is hidden unless the resident is former.
                if (userPaymentSettings != null && userPaymentSettings.showFutureBalance) {
                    if (residentStatus != ResidentStatusType.FORMER) {
                        futureLayout.setVisibility(View.GONE);
                    }
                }
                // A typed amount is never offered in the pro-rate case.
                otherLayout.setVisibility(View.GONE);

                // Includes move-in prorates. For example, 1000 + 150.50 + 0 gives 1150.50. When
                // current is checked with lease status 1 or resident status 3, onCheckedChanged
                // charges the same sum, so keep the two in step.
                double total = userPaymentSettings.currentBalanceAmount +
                        Double.parseDouble(profile.moneyGramData.moveInProrates) +
                        profile.rentAccountLedgerSummary.futureBalance;

                // This plain-text value replaces the spanned text set above.
                currentBalance.setText(String.format(Locale.ENGLISH, "$ %.02f", total));
                // Can re-enable a current radio that applyPaymentSettings disabled. With a balance
                // of 0, prorates of 150.50 and a ledger of 0, the total is 150.50, so it becomes
                // selectable.
                if (total > 0) {
                    current.setEnabled(true);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        current.setButtonTintList(ColorStateList.valueOf(ContextCompat
                                .getColor(getActivity(), R.color.light_gray)));
                    }
                    current.setHighlightColor(getResources().getColor(R.color.light_gray));
                }
            } else {
                proRates.setVisibility(View.GONE);
            }
        } else {
            shortToast(R.string.unknown_app_state);
        }
    }

    /**
     * Disables only the three amount radios; the method radios are left as they are.
     */
    private void dissablePayment() {
        current.setEnabled(false);
        future.setEnabled(false);
        other.setEnabled(false);
    }

    /**
     * progress is null until the request starts, and it is only dismissed while the fragment is
     * visible.
     */
    private void cancelProgress() {
        if (progress != null && isVisible()) {
            progress.dismiss();
        }
    }

    /**
     * Fires for both checks and unchecks. The three amount radios are kept exclusive here by
     * unchecking the other two, which in turn calls this method with isChecked false and recolours
     * them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (profile != null && userPaymentSettings != null) {
            switch (buttonView.getId()) {

                case R.id.current_balance_radio:
                    if (isChecked) {
                        uncheckRadio(future);
                        uncheckRadio(other);
                        // The typed field is disabled while a fixed balance is chosen.
                        otherPayment.setEnabled(false);
                        int leaseStatus = Integer.parseInt(profile.leaseStatusId);
                        // Must match the pro-rate total shown in updatePaymentDetails. Equal
                        // bounds mean only that exact sum passes.
                        if (leaseStatus == ProfileStatusType.PENDING_INITIAL || Integer.parseInt(profile.residentStatusId) == ResidentStatusType.FORMER) {
                            double total = userPaymentSettings.currentBalanceAmount +
                                    Double.parseDouble(profile.moneyGramData.moveInProrates) +
                                    profile.rentAccountLedgerSummary.futureBalance;
                            paymentMin = total;
                            paymentMax = total;
                            updatePaymentWithProcessing(total, true);
                        } else {
                            double total = userPaymentSettings.currentBalanceAmount +
                                    profile.rentAccountLedgerSummary.futureBalance;
                            paymentMin = total;
                            paymentMax = total;
                            updatePaymentWithProcessing(total, true);
                        }
                        updateCurrentColors(R.color.title_color);
                    } else {
                        updateCurrentColors(R.color.title_unselected_color);
                    }
                    break;

                case R.id.future_balance_radio:
                    if (isChecked) {
                        uncheckRadio(current);
                        uncheckRadio(other);
                        otherPayment.setEnabled(false);
                        // Equal bounds, so only the exact future balance is accepted.
                        paymentMin = userPaymentSettings.futureBalanceAmount;
                        paymentMax = userPaymentSettings.futureBalanceAmount;
                        updatePaymentWithProcessing(userPaymentSettings.futureBalanceAmount, true);
                        updateFutureColors(R.color.title_color);
                    } else {
                        updateFutureColors(R.color.title_unselected_color);
                    }
                    break;

                case R.id.other_amount_radio:
                    if (isChecked) {
                        uncheckRadio(future);
                        uncheckRadio(current);
                        otherPayment.setEnabled(true);
                        // Bounds come from the settings range, for example 10 to 500.
                        paymentMin = userPaymentSettings.minimumAmount;
                        paymentMax = userPaymentSettings.maximumAmount;
                        if (containsDigit(otherPayment.getText().toString().trim())) {
                            payment = Double.parseDouble(otherPayment.getText().toString().trim());
                            // No error toast while the resident is still choosing or typing. A
                            // field that is empty or has no digit shows 0.
                            updatePaymentWithProcessing(payment, false);
                        } else {
                            updatePaymentWithProcessing(0, false);
                        }
                        updateOtherColors(R.color.title_color);
                    } else {
                        updateOtherColors(R.color.title_unselected_color);
                    }
                    break;

                // Switching method fires for the button that was checked and for the one that was
                // unchecked, and each call recomputes the fee with the rate of whichever method is
                // now checked.
                case R.id.creditCard:
                    calculatePayment();
                    updatePaymentWithProcessing(payment, true);
                    break;

                case R.id.eCheck:
                    calculatePayment();
                    updatePaymentWithProcessing(payment, true);
                    break;
            }
        } else {
            shortToast(R.string.unknown_app_state);
        }
    }

    /**
     * Recolours the label, balance and date of the current row, selected or unselected.
     */
    private void updateCurrentColors(int resId) {
        ((TextView) currentLayout.findViewById(R.id.current_text)).setTextColor(ContextCompat
                .getColor(getContext(), resId));
        currentBalance.setTextColor(ContextCompat.getColor(getContext(), resId));
        asOfCurrent.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    private void updateFutureColors(int resId) {
        ((TextView) futureLayout.findViewById(R.id.future_text)).setTextColor(ContextCompat
                .getColor(getContext(), resId));
        futureBalance.setTextColor(ContextCompat.getColor(getContext(), resId));
        asOfFuture.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Also recolours the payment_range text found inside the other row.
     */
    private void updateOtherColors(int resId) {
        ((TextView) otherLayout.findViewById(R.id.other_text)).setTextColor(ContextCompat
                .getColor(getContext(), resId));
        otherPayment.setTextColor(ContextCompat.getColor(getContext(), resId));
        ((TextView) otherLayout.findViewById(R.id.payment_range)).setTextColor(ContextCompat
                .getColor(getContext(), resId));
    }

    // Type 1 is a flat fee; any other type is a percentage of the payment
    private double calculateProcessingFee(int paymentProcessingType, double processingRate, double paymentAmount) {
        // For example, type 1 with rate 3.95 gives a 3.95 fee, and type 2 with rate 2.5 on 200
        // gives 5.00.
        if (paymentProcessingType == 1) {
            return processingRate;
        }
        return (paymentAmount * processingRate) / 100;
    }

    /**
     * To update the payment amount with changes from processing fees
     *
     * @param amount
     */
    private void updatePaymentWithProcessing(final double amount, boolean showError) {
        // Storing amount here means a later launch sends exactly what is on screen.
        payment = amount;
        double processingRate = 0.0;
        // E-check is tested first. With neither method checked the rate is 0, so the fee is 0
        // under either type.
        if (paymentECheck.isChecked()) {
            processingRate = echeckProcessingValue;
        } else if (paymentCreditCard.isChecked()) {
            processingRate = creditProcessingValue;
        }
        calculatedProcessingFee = calculateProcessingFee(paymentProcessingType, processingRate, amount);
        // Rounds to cents: 2.5% of 123.45 is 3.08625, times 100 is 308.625, which rounds to 309
        // and divides back to 3.09.
        calculatedProcessingFee = Math.round(calculatedProcessingFee * 100);
        calculatedProcessingFee = calculatedProcessingFee / 100;

        // For example, 123.45 + 3.09 gives a total of 126.54.
        total = amount + calculatedProcessingFee;

        paymentAmount.setText(getSpannedText(amount));
        processingFee.setText(getSpannedText(calculatedProcessingFee));
        totalAmount.setText(getSpannedText(total));

        if (!isAcceptablePayment(amount)) {
            if (showError) {
                // An empty other field gets a prompt to enter an amount; anything else out of
                // range shows the accepted bounds.
                if (other.isChecked() && TextUtils.isEmpty(otherPayment.getText().toString())) {
                    shortToast(getString(R.string.enter_other_amount));
                } else {
                    shortToast(String.format(Locale.ENGLISH, "%s $%.02f - $%.02f",
                            getString(R.string.payment_amount_error), paymentMin, paymentMax));
                }
            }
        }
    }

    private SpannableStringBuilder getSpannedText(double amount) {
        // Locale.ENGLISH guarantees the "." that the spans below search for. For "$ 1234.50", "$
        // 1234" is enlarged and "50" is raised.
        String text = String.format(Locale.ENGLISH, "$ %.02f", amount);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // Span to make the whole-dollar part 1.5x
        spannableStringBuilder.setSpan(
                new RelativeSizeSpan(1.5f),
                0,
                // End of selection
                text.indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cents are shown in superscript
        spannableStringBuilder.setSpan(
                new SuperscriptSpan(),
                // Start of selection
                text.indexOf(".") + 1,
                // End of selection
                text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * A disabled radio is left checked or unchecked as it was.
     */
    private void uncheckRadio(RadioButton radioButton) {
        if (radioButton != null && radioButton.isEnabled()) {
            radioButton.setChecked(false);
        }
    }

    /**
     * Both ends are inclusive: with bounds 10 to 500, both 10 and 500 pass and 9.99 fails.
     */
    private boolean isAcceptablePayment(double payment) {
        return payment >= paymentMin && payment <= paymentMax;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A cleared field shows 0 without a toast. Text with at least one digit is parsed and
        // shown. Text with no digit leaves the views as they were, though calculatePayment may
        // still set payment to 0.
        String amount = s.toString();
        if (TextUtils.isEmpty(amount)) {
            calculatePayment();
            updatePaymentWithProcessing(0, false);
        } else {
            calculatePayment();
            if (containsDigit(amount)) {
                payment = Double.parseDouble(amount);
                updatePaymentWithProcessing(payment, false);
            }
        }
    }
}
