/*
 * Collects card and billing details for a tenant, validates them, asks for confirmation and sends
 * a credit card payment to the API. Setup loads the profile and stored master table, reads the
 * amount, fee and name-display mode from the launching intent, binds the views, then requests
 * saved cards; that reply decides whether the form is filled from a chosen saved card or from the
 * profile. Pressing pay validates through getPaymentInfo and opens the confirmation fragment,
 * whose startPayment callback builds the request again and posts it. The activity keeps shared
 * state between these steps: the chosen expiry month and year, the last name, the latest
 * validation message and the current progress dialog.
 */
package net.brilazo.yottatenant.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rackspira.kristiawan.rackmonthpicker.RackMonthPicker;
import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.SavedCardsListAdapter;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.GetCreditCardResult;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.fragments.HelpImageFragment;
import net.brilazo.yottatenant.fragments.PaymentConfirmationFragment;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.model.CreditCardPayment;
import net.brilazo.yottatenant.model.CreditCardsList;
import net.brilazo.yottatenant.model.Error_Payment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity for getting the info of a credit card and making payment.
 */
public class CreditCardPaymentActivity extends AppCompactBaseActivity implements PaymentConfirmationFragment.ProceedPaymentListener {

    /**
     * Tenant profile the activity cannot run without; it supplies the unit id, ledger balance,
     * numeric user id, lease status and default billing details.
     */
    Profile profile;
    private MasterTable masterTable;
    private TextView expiryMonth;
    private CreditCardsList cardsList;
    private EditText firstName, creditCardNumber, creditCVV, userAddress1, userAddress2, userCity, userZip, userEmail, userPhone;
    private TextView payment, userName;
    private CheckBox license, saveCard;
    private StateListAdapter listAdapter;
    private Spinner stateSpinner, savedCardsSpinner;
    /**
     * A value of -1 means no expiry has been chosen, and getPaymentInfo rejects any value not
     * above 0. The month picker or a saved card sets these, and filling from the profile resets
     * them to -1.
     */
    private int selectedMonth = -1, selectedYear = -1;
    /**
     * Set by getPaymentInfo to the message for the first failed check whenever it returns null,
     * and cleared at the start of each call; callers show it as a toast.
     */
    String errorText = null;
    /**
     * Both come from intent extras and default to 0 when absent; dueAmount is shown at the top and
     * sent as PaymentAmount.
     */
    double dueAmount, calculatedProcessingFee;
    /**
     * Has no input field; both form-filling methods copy it from the profile, and it is sent as
     * LastNameOnCard, so it stays null until one of them runs.
     */
    private String lastNameText;
    /**
     * One field holds both the loading dialog and the payment dialog, so cancelProgress only
     * reaches whichever was created last.
     */
    private ProgressDialog pd;
    /**
     * Read from the "enable_change" extra with a default of 2; updatePaymentDetails hides the
     * editable name container when it is 2 and the read-only name otherwise.
     */
    int enableNameChange=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //get user profile
        profile = getApp().getProfile();
        // The profile cached in the application is tried first, then the local database, keyed by
        // the user id stored in preferences.
        if (profile == null) {
            //get user profile from local db
            ProfileController controller = new ProfileController(this);
            String userId = PrefManager.getString(this, "USERID", null);
            profile = controller.getProfile(userId);
        }
        //if user profile still null, display error & finish
        if (profile == null) {
            // Returning here skips all view setup, so later methods can assume profile is
            // non-null.
            Toast.makeText(this, R.string.unknown_app_state, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //get masterdata/ Master table from local db
        MasterTableController controller = new MasterTableController(this);
        // May be null; initUI and getPaymentInfo both check for this, and without it no state can
        // be chosen or sent.
        masterTable = controller.getMasterTable();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.payments);
        }

        Intent callingIntent = getIntent();
        calculatedProcessingFee = callingIntent.getDoubleExtra("processing_fee", 0.00);
        dueAmount = callingIntent.getDoubleExtra("payment_amount", 0.00);
        // With no extra the value 2 is used, which hides the editable name container.
        enableNameChange = callingIntent.getIntExtra("enable_change", 2);

        // initUI has to run first because updatePaymentDetails writes into the payment view it
        // binds.
        initUI();
        updatePaymentDetails();

        // The saved-cards request is what fills the form on every outcome, so without a connection
        // the screen is closed rather than shown empty.
        if (Utils.isConnectedToNetwork(CreditCardPaymentActivity.this)) {
            getLastCreditTrasaction();
        } else {
            shortToast(R.string.no_internet_connection_error);
            finish();
        }
    }

    /**
     * Binds the views and wires the pay button, the CVV help image and the expiry picker. The
     * state adapter is built only when a master table exists, so otherwise the state spinner has
     * no items.
     */
    private void initUI() {

        stateSpinner = findViewById(R.id.user_state);
        savedCardsSpinner = findViewById(R.id.saved_cards);
        license = findViewById(R.id.license);
        saveCard = findViewById(R.id.save_card);
        payment = findViewById(R.id.payment);
        userName = findViewById(R.id.username);

        firstName = findViewById(R.id.card_firstname);
        creditCardNumber = findViewById(R.id.card_number);
        expiryMonth = findViewById(R.id.card_expiry_month);
        creditCVV = findViewById(R.id.card_cvv);
        userAddress1 = findViewById(R.id.user_address1);
        userAddress2 = findViewById(R.id.user_address2);
        userCity = findViewById(R.id.user_city);
        userZip = findViewById(R.id.zip_code);
        userPhone = findViewById(R.id.user_phone);
        userEmail = findViewById(R.id.user_email);
        ImageView helpCvvImage = findViewById(R.id.help_cvv);
        TextView termsText = findViewById(R.id.terms_text);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        Button makePayment = findViewById(R.id.make_payment);
        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog();
            }
        });
        //setup State spinner with adapter
        if (masterTable != null) {
            listAdapter = new StateListAdapter(this, masterTable.states);
            stateSpinner.setAdapter(listAdapter);
        }

        helpCvvImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpImageFragment helpImageFragment = HelpImageFragment.newInstance(1);
                helpImageFragment.show(getFragmentManager(), "TransactionHelp");
            }
        });

        // The picker opens on the current month and year; confirming stores the chosen month and
        // year and shows them as the two-digit month text, a slash and the year. Cancelling only
        // closes the dialog and keeps any earlier choice.
        expiryMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();
                RackMonthPicker rackMonthPicker = new RackMonthPicker(CreditCardPaymentActivity.this);
                rackMonthPicker.setLocale(Locale.ENGLISH)
                        .setPositiveButton(new DateMonthDialogListener() {
                            @Override
                            public void onDateMonth(int month, int startDate, int endDate, int year, String monthLabel) {
                                selectedMonth = month;
                                selectedYear = year;
                                expiryMonth.setText(String.format(Locale.ENGLISH, "%s/%d",
                                        Utils.twoDigitString(selectedMonth),
                                        selectedYear));
                            }
                        })
                        .setNegativeButton(new OnCancelMonthDialogListener() {
                            @Override
                            public void onCancel(AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        }).setSelectedMonth(calendar.get(Calendar.MONTH))
                        .setSelectedYear(calendar.get(Calendar.YEAR))
                        .show();
            }
        });

    }

    /**
     * Runs the full validation before asking for confirmation, so a missing field is reported
     * without opening the dialog. The built object is thrown away; the payment is built again when
     * the fragment calls startPayment.
     */
    private void showConfirmationDialog() {

        CreditCardPayment paymentInfo = getPaymentInfo();
        if (paymentInfo != null) {
            PaymentConfirmationFragment confirmationFragment = PaymentConfirmationFragment.newInstance();
            // Passing this registers the activity as the listener whose startPayment the fragment
            // calls when the user proceeds.
            confirmationFragment.setConfirmationEssentials(this, PaymentConfirmationFragment.CREDIT_CARD,
                    dueAmount, calculatedProcessingFee);
            confirmationFragment.show(getFragmentManager(), "Payments Confirmation Fragment");
        } else {
            longToast(errorText);
        }
    }

    /**
     * Checks the network again, rebuilds and revalidates the request, then shows a dialog that
     * cannot be cancelled until the call returns. The token comes from preferences with an empty
     * string as default and is sent in the form "bearer <token>".
     */
    public void performCreditCardPayment() {
        if (Utils.isConnectedToNetwork(CreditCardPaymentActivity.this)) {
            final CreditCardPayment paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                pd = new ProgressDialog(CreditCardPaymentActivity.this);
                pd.setMessage(getString(R.string.payment_loading));
                pd.setCancelable(false);
                pd.show();

                APIUtils.getAPIService().performCreditCardPayment(String.format("bearer %s",
                        PrefManager.getString(CreditCardPaymentActivity.this, "TOKEN", "")),
                        "application/json", paymentInfo).enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        cancelProgress();
                        if (response.isSuccessful()) {
                            // Subscribers receive the event and can refresh the profile, and
                            // RESULT_OK tells the caller that the payment went through.
                            EventBus.getDefault().post(new UpdateProfileEvent());
                            longToast(getString(R.string.succesful_payment));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // A failed response is read as an Error_Payment JSON body, and only
                            // its ExceptionMessage is shown. A body that is empty or not JSON
                            // shows the general error.
                            if (response.errorBody() != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<Error_Payment>() {
                                }.getType();
                                try {
                                    Error_Payment error_payment = gson.fromJson(response.errorBody().charStream(), type);
                                    if (error_payment != null) {
                                        longToast(error_payment.ExceptionMessage);
                                    } else {
                                        shortToast(R.string.error);
                                    }
                                } catch (Exception e) {
                                    shortToast(R.string.error);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        // A network or conversion failure only closes the dialog and shows the
                        // general error; the screen stays open so the user can try again.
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

    private CreditCardPayment getPaymentInfo() {
        errorText = null;
        // Refreshes the amount label and the name visibility on every validation pass.
        updatePaymentDetails();
        CreditCardPayment payment = new CreditCardPayment();

        payment.FirstNameOnCard = firstName.getText().toString();
        payment.LastNameOnCard = lastNameText;
        payment.TenantUnitId = profile.tenantUnitId;
        // Requires the profile to have a ledger summary, because balanceDue is read from it
        // directly.
        payment.LedgerBalance = profile.rentAccountLedgerSummary.balanceDue;
        payment.PaymentAmount = dueAmount;
        // The spinner position is used as an index into masterTable.states, so the adapter must
        // list the states in that same order. Without a stored master table there is no state to
        // send.
        if (masterTable == null) {
            errorText = getString(R.string.unknown_app_state);
            return null;
        }
        payment.StateId = masterTable.states.get(stateSpinner.getSelectedItemPosition()).stateId;
        payment.RecordedDate = getRecordedDate();
        // The stored user id has to be numeric, since Integer.parseInt throws on any other text.
        payment.RecordedBy = Integer.parseInt(profile.userId);
        payment.ProcessingFee = calculatedProcessingFee;
        payment.SaveCard = saveCard.isChecked();
        payment.TransactionSourceId = 7;

        // The move-in prorate is sent only when the profile has that data and the numeric lease
        // status equals PENDING_INITIAL; in every other case ProrateBalance keeps its default.
        if (profile.moneyGramData != null && profile.leaseStatusId != null &&
                Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_INITIAL) {
            payment.ProrateBalance = profile.moneyGramData.moveInProrates;
        }

        if (!license.isChecked()) {
            errorText = getString(R.string.license_error);
            return null;
        } else if (!checkForValue(userAddress1)) {
            errorText = getString(R.string.address_field_error);
            return null;
        } else {
            payment.AddressLine1 = userAddress1.getText().toString();
            payment.AddressLine2 = userAddress2.getText().toString();
        }

        if (!checkForValue(userCity)) {
            errorText = getString(R.string.city_error);
            return null;
        } else {
            payment.City = userCity.getText().toString();
        }

        if (!checkForValue(userZip)) {
            errorText = getString(R.string.zip_error);
            return null;
        } else {
            payment.ZipCode = userZip.getText().toString();
        }

        if (!checkForValue(creditCardNumber)) {
            errorText = getString(R.string.credit_card_error);
            return null;
        } else {
            payment.CreditCardNumber = creditCardNumber.getText().toString();
        }

        if (!checkForValue(creditCVV)) {
            errorText = getString(R.string.credit_cvv_error);
            return null;
        } else {
            payment.CCV = creditCVV.getText().toString();
        }

        // The -1 sentinel and the value 0 both fail, so an expiry must be picked or loaded from a
        // saved card before the request can be built.
        if (selectedMonth > 0) {
            payment.ExpirationMonth = Utils.twoDigitString(selectedMonth);
        } else {
            errorText = getString(R.string.credit_expiry_month_error);
            return null;
        }

        if (selectedYear > 0) {
            payment.ExpirationYear = String.valueOf(selectedYear);
        } else {
            errorText = getString(R.string.credit_expiry_year_error);
            return null;
        }

        if (!checkForValue(userPhone)) {
            errorText = getString(R.string.phone_error);
            return null;
        } else {
            payment.PhoneNumber = userPhone.getText().toString();
        }

        if (!checkForValue(userEmail)) {
            errorText = getString(R.string.email_error);
            return null;
        } else {
            payment.EmailAddress = userEmail.getText().toString();
        }

        payment.TransactionTypeId = 1;

        return payment;
    }

    /**
     * Formats the current device time with an English three-letter month between year and day,
     * followed by a 24-hour time, and getPaymentInfo sends it as RecordedDate.
     */
    public String getRecordedDate() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /**
     * Shows the amount with two decimals and styles it around the decimal point. For example
     * 1234.5 becomes "$ 1234.50": "$ 1234" is drawn at 1.5 times the size and "50" as superscript.
     */
    private void updatePaymentDetails() {
        String text = String.format(Locale.ENGLISH, "$ %.02f", dueAmount);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        stringBuilder.setSpan(new RelativeSizeSpan(1.5f), 0, text.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new SuperscriptSpan(), text.indexOf(".") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        payment.setText(stringBuilder);


        // The default mode 2 hides the editable name; any other value hides the read-only full
        // name.
        if (enableNameChange == 2) {
            findViewById(R.id.name_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.username).setVisibility(View.GONE);
        }

    }

    /**
     * Only an empty field fails, so a field holding just spaces passes.
     */
    private boolean checkForValue(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /**
         * if item menu is home button, finish current activity
         */
        int id = item.getItemId();
        // The up arrow closes the screen without setting a result, and the call still falls
        // through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_creditcard_payment_check;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    /**
     * Cancels only the dialog in pd; each request replaces pd before showing its own dialog.
     */
    private void cancelProgress() {
        if (pd != null) pd.cancel();
    }

    @Override
    public void startPayment() {
        performCreditCardPayment();
    }

    /**
     * Loads the saved cards under a non-cancellable loading dialog. A successful, non-empty list
     * shows the card selector; an empty list hides it, and an empty list, error response or
     * failure all fill the form from the profile. The dialog is closed only after the form has
     * been filled.
     */
    public void getLastCreditTrasaction() {

        pd = new ProgressDialog(CreditCardPaymentActivity.this);
        pd.setMessage(getString(R.string.loading));
        pd.setCancelable(false);
        pd.show();

        String token = String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""));
        APIUtils.getAPIService().getSavedCards(token).enqueue(new Callback<GetCreditCardResult>() {
            @Override
            public void onResponse(Call<GetCreditCardResult> call, Response<GetCreditCardResult> response) {
                if (response.isSuccessful() && response.body()!=null) {
                    GetCreditCardResult result = response.body();
                    cardsList = result.data;
                    if (cardsList != null && cardsList.data!=null && cardsList.data.size() > 0) {
                        setupCardsSelection();
                    } else {
                        findViewById(R.id.saved_cards_container).setVisibility(View.GONE);
                        updateUserDetailsFromProfile();
                    }
                } else {
                    updateUserDetailsFromProfile();
                }
                cancelProgress();
            }

            @Override
            public void onFailure(Call<GetCreditCardResult> call, Throwable t) {
                updateUserDetailsFromProfile();
                cancelProgress();
            }
        });
    }

    /**
     * A blank card is inserted at position 0, so position n of the spinner maps to saved card n-1
     * and position 0 means a new card filled from the profile. Selecting position 0 at the end
     * fills the form through the listener.
     */
    private void setupCardsSelection() {
        findViewById(R.id.saved_cards_container).setVisibility(View.VISIBLE);
        ArrayList<CreditCard> list = new ArrayList<>();
        list.add(new CreditCard().getBlankCard());
        list.addAll(cardsList.data);
        SavedCardsListAdapter adapter = new SavedCardsListAdapter(this, list);
        savedCardsSpinner.setVisibility(View.VISIBLE);
        savedCardsSpinner.setAdapter(adapter);
        savedCardsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0)
                    updateUserDetailsFromProfile();
                else {
                    // The item is read back from the adapter, so it comes from the list that
                    // already includes the leading blank card.
                    CreditCard creditCard = (CreditCard) adapterView.getAdapter().getItem(position);
                    updateUIWithTransactionDetails(creditCard);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        savedCardsSpinner.setSelection(0);
    }

    /**
     * Uses the profile name but takes the billing address, contact details, card number and expiry
     * from the saved card. The CVV is cleared so it must be typed again on each payment. The
     * card's month and year have to be numeric text, since Integer.parseInt throws otherwise.
     */
    private void updateUIWithTransactionDetails(CreditCard creditCard) {
        if (creditCard != null) {
            firstName.setText(profile.firstName);
            lastNameText = profile.lastName;
            userName.setText(String.format(Locale.ENGLISH, "%s %s", profile.firstName, profile.lastName));
            userCity.setText(creditCard.city);
            userZip.setText(creditCard.zipCode);
            userAddress1.setText(creditCard.addressLine1);
            userAddress2.setText(creditCard.addressLine2);
            userEmail.setText(creditCard.emailAddress);
            userPhone.setText(creditCard.phoneNumber);
            if (masterTable != null) {
                //fill state dropdown
                int index = listAdapter.getPositionForId(creditCard.stateId);
                if (index >= 0) {
                    stateSpinner.setSelection(index);
                }
            }

            creditCardNumber.setText(creditCard.creditCardNumber);
            selectedMonth = Integer.parseInt(creditCard.expirationMonth);
            selectedYear = Integer.parseInt(creditCard.expirationYear);
            expiryMonth.setText(String.format(Locale.ENGLISH, "%s/%d",
                    Utils.twoDigitString(selectedMonth),
                    selectedYear));

            creditCVV.setText("");

        }
    }

    /**
     * Copies name, address and contact details from the profile, then clears every card field and
     * resets the expiry to -1, so a new card must be fully entered. The card fields are reset even
     * when profile is null.
     */
    private void updateUserDetailsFromProfile() {
        if (profile != null) {
            firstName.setText(profile.firstName);
            lastNameText = profile.lastName;
            userName.setText(String.format(Locale.ENGLISH, "%s %s", profile.firstName, profile.lastName));
            userCity.setText(profile.city);
            userZip.setText(profile.zip);
            userAddress1.setText(profile.addressLine1);
            userAddress2.setText(profile.addressLine2);
            userEmail.setText(profile.email);
            userPhone.setText(profile.daytimePhone);

            if (masterTable != null) {
                //fill state dropdown
                int index = listAdapter.getPositionForId(profile.stateId);
                if (index >= 0) {
                    stateSpinner.setSelection(index);
                }
            }
        }
        selectedMonth = -1;
        selectedYear = -1;
        creditCardNumber.setText("");
        creditCVV.setText("");
        expiryMonth.setText(getString(R.string.default_month));
    }

}
