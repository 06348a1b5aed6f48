/*
 * Collects card and billing details to pay a deposit whose amounts, term ids, transaction codes
 * and processing fee arrive as intent extras. onCreate loads the profile and the stored master
 * table, then initUI wires the views and prefills billing fields from the profile, leaving card
 * number, CVV and expiry blank. getPaymentInfo builds a CCardDepositPayment from the extras and
 * fields, or returns null and leaves a message in errorText. It runs once when the button opens
 * PaymentConfirmationFragment and again in performCreditCardPayment when the fragment reaches
 * startPayment. A successful post sets RESULT_OK and closes the activity; failures are shown as
 * toasts.
 */
package net.brilazo.yottatenant.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.fragments.HelpImageFragment;
import net.brilazo.yottatenant.fragments.PaymentConfirmationFragment;
import net.brilazo.yottatenant.model.CCardDepositPayment;
import net.brilazo.yottatenant.model.Error_Payment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditCardDepositActivity extends AppCompactBaseActivity
        implements PaymentConfirmationFragment.ProceedPaymentListener {

    private Spinner stateSpinner;
    private CheckBox license;
    private TextView payment;
    private TextView userName;
    private TextView expiryMonth;

    /**
     * -1 marks a month or year not yet picked; getPaymentInfo accepts only values above 0, so
     * payment stays blocked until the picker's positive button sets both.
     */
    private int selectedMonth = -1;
    private int selectedYear = -1;

    private EditText firstName, lastName, creditCardNumber, creditCVV,
            userAddress1, userAddress2, userCity, userZip, userPhone, userEmail;
    /**
     * Built only when masterTable exists and filled from masterTable.states, so spinner positions
     * line up with that list's indexes.
     */
    private StateListAdapter listAdapter;
    /**
     * Stored lookup data whose states list feeds both the spinner and the StateId sent with the
     * payment.
     */
    private MasterTable masterTable;
    /**
     * Progress dialog for the payment request, replaced on each attempt.
     */
    private ProgressDialog pd;

    /**
     * payAmount is read from "payment_amount" and sent as PaymentAmount; dueAmount is read from
     * "due_amount" and sent as DueAmount.
     */
    double payAmount, dueAmount, calculatedProcessingFee;


    /**
     * The first three strings pass unchanged from the depositTermIds, transactionCodeIds and
     * deposit_amount extras to the request. errorText holds the message of the last failed
     * validation and is reset to null each time getPaymentInfo starts.
     */
    String depositTerms, transactionIds, transactionamounts, errorText = null;
    private String lastNameText;
    /**
     * From the enable_change extra, default 0. A value of 2 hides the editable name fields and
     * shows the profile name; any other value hides the profile name and keeps the fields.
     */
    int enableNameChange = 0;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_creditcard_deposit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        profile = getApp().getProfile();
        if (profile == null) {
            ProfileController controller = new ProfileController(this);
            String userId = PrefManager.getString(this, "USERID", null);
            profile = controller.getProfile(userId);
        }
        // Returning here keeps initUI and every later step from running, since getPaymentInfo
        // reads fields of the profile.
        if (profile == null) {
            Toast.makeText(this, R.string.unknown_app_state, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // May be null; then the spinner gets no adapter and every payment attempt stops with
        // unknown_app_state.
        MasterTableController masterTableController = new MasterTableController(this);
        masterTable = masterTableController.getMasterTable();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.payments);
        }

        Intent intent = getIntent();
        // Missing double extras read as 0 and a missing enable_change as 0; missing string extras
        // leave the matching fields null in the request object.
        payAmount = intent.getDoubleExtra("payment_amount", 0);
        enableNameChange = intent.getIntExtra("enable_change", 0);
        depositTerms = intent.getStringExtra("depositTermIds");
        transactionIds = intent.getStringExtra("transactionCodeIds");
        transactionamounts = intent.getStringExtra("deposit_amount");
        calculatedProcessingFee = intent.getDoubleExtra("processing_fee", 0);
        dueAmount = intent.getDoubleExtra("due_amount", 0);
        // initUI must run first, since updatePaymentDetails writes to the payment view that initUI
        // looks up.
        initUI();
        updatePaymentDetails();
    }

    private void initUI() {
        stateSpinner = findViewById(R.id.user_state);
        license = findViewById(R.id.license);
        payment = findViewById(R.id.payment);
        userName = findViewById(R.id.username);
        firstName = findViewById(R.id.card_firstname);
        lastName = findViewById(R.id.card_lastname);
        creditCardNumber = findViewById(R.id.deposit_card_number);
        expiryMonth = findViewById(R.id.card_expiry_month);
        creditCVV = findViewById(R.id.card_cvv);
        userAddress1 = findViewById(R.id.user_address1);
        userAddress2 = findViewById(R.id.user_address2);
        userCity = findViewById(R.id.user_city);
        userZip = findViewById(R.id.zip_code);
        userPhone = findViewById(R.id.user_phone);
        userEmail = findViewById(R.id.user_email);

        ImageView cvvHelp = findViewById(R.id.help_cvv);
        TextView termsText = findViewById(R.id.terms_text);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        Button makePayment = findViewById(R.id.make_payment);
        // The button only validates and opens the confirmation; the request itself waits for
        // startPayment.
        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog();
            }
        });
        // Without a master table the spinner stays empty and no state can be chosen.
        if (masterTable != null) {
            listAdapter = new StateListAdapter(this, masterTable.states);
            stateSpinner.setAdapter(listAdapter);
        }

        cvvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpImageFragment helpImageFragment = HelpImageFragment.newInstance(1);
                helpImageFragment.show(getFragmentManager(), "TransactionHelp");
            }
        });
        expiryMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current month and year from Calendar. The chosen values
                // are kept only when the positive button is pressed, and the label shows the month
                // through Utils.twoDigitString, then a slash and the year.
                Calendar calendar = Calendar.getInstance();
                RackMonthPicker picker = new RackMonthPicker(CreditCardDepositActivity.this);
                picker.setLocale(Locale.ENGLISH);
                picker.setPositiveButton(new DateMonthDialogListener() {
                    @Override
                    public void onDateMonth(int month, int startDate, int endDate, int year, String monthLabel) {
                        selectedMonth = month;
                        selectedYear = year;
                        expiryMonth.setText(String.format(Locale.ENGLISH, "%s/%d",
                                Utils.twoDigitString(selectedMonth), selectedYear));
                    }
                });
                picker.setNegativeButton(new OnCancelMonthDialogListener() {
                    @Override
                    public void onCancel(AlertDialog alertDialog) {
                        // Cancelling keeps any earlier choice and its label.
                        alertDialog.dismiss();
                    }
                });
                picker.setSelectedMonth(calendar.get(Calendar.MONTH));
                picker.setSelectedYear(calendar.get(Calendar.YEAR));
                picker.show();
            }
        });
        // Must follow the adapter setup, since it asks listAdapter for the position of the
        // profile's state.
        updateUserDetailsFromProfile();
    }


    /**
     * Validates again right before posting; a null result shows errorText instead of sending
     * anything.
     */
    public void performCreditCardPayment() {
        boolean connectedToNetwork = Utils.isConnectedToNetwork(this);
        if (connectedToNetwork) {
            CCardDepositPayment paymentorder = getPaymentInfo();

            if (paymentorder != null) {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.payment_loading));
                pd.show();
                String token = PrefManager.getString(this, "TOKEN", "");
                // Sent as "bearer <token>", or "bearer " with nothing after it when no token is
                // stored.
                token = String.format("bearer %s", token);
                APIUtils.getAPIService().performCCDepositPayment(token, "application/json", paymentorder)
                        .enqueue(new Callback<BaseResult>() {
                            @Override
                            public void onResponse(@NonNull Call<BaseResult> call,
                                                   @NonNull Response<BaseResult> response) {
                                cancelProgress();
                                // Any 2xx status counts as paid, whatever the body. RESULT_OK lets
                                // the starting screen see that the payment went through.
                                if (response.isSuccessful()) {
                                    longToast(getString(R.string.succesful_payment));
                                    setResult(RESULT_OK);
                                    finish();
                                } else if (response.errorBody() != null) {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<Error_Payment>() {
                                    }.getType();
                                    try {
                                        Error_Payment errorPayment = gson.fromJson(
                                                response.errorBody().charStream(), type);
                                        // A parsed error shows its ExceptionMessage. An empty body
                                        // parses to null and a body that isn't JSON throws; both
                                        // show the generic error.
                                        if (errorPayment != null) {
                                            longToast(errorPayment.ExceptionMessage);
                                        } else {
                                            shortToast(R.string.error);
                                        }
                                    } catch (Exception e) {
                                        shortToast(R.string.error);
                                    }
                                } else {
                                    shortToast(R.string.error);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                                // A transport failure closes the progress dialog and shows the
                                // generic error.
                                cancelProgress();
                                shortToast(R.string.error);
                            }
                        });
            } else {
                longToast(errorText);
            }


        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    private CCardDepositPayment getPaymentInfo() {
        errorText = null;
        // Re-renders the amount and name visibility on every call.
        updatePaymentDetails();
        CCardDepositPayment paymentorder = new CCardDepositPayment();
        paymentorder.DepositTermIds = depositTerms;
        paymentorder.TransactionCodeIds = transactionIds;
        paymentorder.Amounts = transactionamounts;
        // Names on the card are sent as typed, with no check, even when empty.
        paymentorder.FirstNameOnCard = firstName.getText().toString();
        paymentorder.LastNameOnCard = lastName.getText().toString();
        paymentorder.LedgerBalance = profile.rentAccountLedgerSummary.balanceDue;
        paymentorder.PaymentAmount = payAmount;
        paymentorder.DueAmount = dueAmount;

        // The spinner position indexes masterTable.states directly, since the adapter is built
        // from that same list. Without a stored master table there is no state to send.
        if (masterTable == null) {
            errorText = getString(R.string.unknown_app_state);
            return null;
        }
        int selectedState = stateSpinner.getSelectedItemPosition();
        paymentorder.StateId = masterTable.states.get(selectedState).stateId;
        paymentorder.ProcessingFee = calculatedProcessingFee;
        paymentorder.TransactionSourceId = 7;


        if (!license.isChecked()) {
            errorText = getString(R.string.license_error);
            return null;
        }
        // checkForValue rejects blank text, but the untrimmed text is what gets sent.
        if (checkForValue(userAddress1)) {
            paymentorder.AddressLine1 = userAddress1.getText().toString();
        } else {
            errorText = getString(R.string.address_field_error);
            return null;
        }
        paymentorder.AddressLine2 = userAddress2.getText().toString();

        if (checkForValue(userCity)) {
            paymentorder.City = userCity.getText().toString();
        } else {
            errorText = getString(R.string.city_error);
            return null;
        }
        if (checkForValue(userZip)) {
            paymentorder.ZipCode = userZip.getText().toString();
        } else {
            errorText = getString(R.string.zip_error);
            return null;
        }
        if (checkForValue(creditCardNumber)) {
            paymentorder.CreditCardNumber = creditCardNumber.getText().toString();
        } else {
            errorText = getString(R.string.credit_card_error);
            return null;
        }
        if (checkForValue(creditCVV)) {
            paymentorder.CCV = creditCVV.getText().toString();
        } else {
            errorText = getString(R.string.credit_cvv_error);
            return null;
        }
        if (selectedMonth > 0) {
            paymentorder.ExpirationMonth = Utils.twoDigitString(selectedMonth);
        } else {
            errorText = getString(R.string.credit_expiry_month_error);
            return null;
        }
        if (selectedYear > 0) {
            paymentorder.ExpirationYear = String.valueOf(selectedYear);
        } else {
            errorText = getString(R.string.credit_expiry_year_error);
            return null;
        }
        if (checkForValue(userPhone)) {
            paymentorder.PhoneNumber = userPhone.getText().toString();
        } else {
            errorText = getString(R.string.phone_error);
            return null;
        }
        if (checkForValue(userEmail)) {
            paymentorder.EmailAddress = userEmail.getText().toString();
        } else {
            errorText = getString(R.string.email_error);
            return null;
        }
        return paymentorder;
    }

    /**
     * Shows payAmount through Utils.getSpannableText and uses enableNameChange to pick which name
     * view to hide. Views hidden by an earlier call stay hidden.
     */
    private void updatePaymentDetails() {
        payment.setText(Utils.getSpannableText(payAmount));
        if (enableNameChange == 2) {
            findViewById(R.id.name_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.username).setVisibility(View.GONE);
        }
    }

    /**
     * True when text remains after trim, so "  " counts as empty while " 12 " passes.
     */
    private boolean checkForValue(EditText editText) {
        return editText.getText().toString().trim().length() != 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * Prefills name, address, city, zip, email and phone from the profile and selects its state.
     * It then clears the card fields and resets the expiry label and values, so card data is never
     * prefilled.
     */
    private void updateUserDetailsFromProfile() {
        if (profile != null) {
            firstName.setText(profile.firstName);
            lastName.setText(profile.lastName);
            lastNameText = profile.lastName;
            userName.setText(String.format(Locale.ENGLISH, "%s %s", profile.firstName, profile.lastName));
            userCity.setText(profile.city);
            userZip.setText(profile.zip);
            userAddress1.setText(profile.addressLine1);
            userAddress2.setText(profile.addressLine2);
            userEmail.setText(profile.email);
            userPhone.setText(profile.daytimePhone);

            if (masterTable != null) {
                // listAdapter exists here because it was built under the same masterTable check. A
                // negative position, meaning the profile's state is not in the list, leaves the
                // spinner's default selection.
                int position = listAdapter.getPositionForId(profile.stateId);
                if (position >= 0) {
                    stateSpinner.setSelection(position);
                }
            }
        }
        selectedMonth = -1;
        selectedYear = -1;
        creditCardNumber.setText("");
        creditCVV.setText("");
        expiryMonth.setText(getString(R.string.default_month));
    }

    /**
     * Validation runs before the fragment opens, so an invalid form shows errorText and no
     * confirmation. The fragment receives this activity as its listener, together with payAmount
     * and the processing fee.
     */
    private void showConfirmationDialog() {
        CCardDepositPayment card = getPaymentInfo();
        if (card != null) {
            PaymentConfirmationFragment paymentConfirmationFragment = PaymentConfirmationFragment.newInstance();
            paymentConfirmationFragment.setConfirmationEssentials(this,
                    PaymentConfirmationFragment.CREDIT_CARD_DEPOSIT, payAmount, calculatedProcessingFee);
            paymentConfirmationFragment.show(getFragmentManager(), "Payments Confirmation Fragment");
        } else {
            longToast(errorText);
        }
    }

    /**
     * The listener callback from the confirmation fragment; in this class it is the only caller of
     * performCreditCardPayment.
     */
    @Override
    public void startPayment() {
        performCreditCardPayment();
    }
}
