/*
 * Collects a tenant's billing address and bank account details for an eCheck deposit payment,
 * checks them locally, and then runs server checks before submitting the payment. Pressing the pay
 * button builds the payment in getPaymentInfo and opens a confirmation fragment. startPayment then
 * starts server validation of the account and routing number, which may ask the user to confirm
 * the routing number or to pick among verified accounts. A recent-transactions check follows,
 * which may ask for confirmation of a possible double payment, and performDepositPayment finally
 * posts the payment. Most steps rebuild the payment from the form through getPaymentInfo, which
 * reports failures through the shared errorText field; pd holds whichever progress dialog is
 * showing, and savedTransaction carries a chosen verified account into later submissions.
 */
package net.brilazo.yottatenant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.AccountTypesAdapter;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.api.result.RecentEcheckTransactionsResult;
import net.brilazo.yottatenant.api.result.ValidateEcheckResult;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.fragments.HelpImageFragment;
import net.brilazo.yottatenant.fragments.PaymentConfirmationFragment;
import net.brilazo.yottatenant.fragments.RecentEchecksFragment;
import net.brilazo.yottatenant.fragments.ValidateEchecksFragment;
import net.brilazo.yottatenant.model.EcheckDepositPayment;
import net.brilazo.yottatenant.model.Error_Payment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.VerifiedTransactions;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the callback target for its own fragments and for editor actions on the account and
 * routing number fields.
 */
public class EcheckDepositActivity extends AppCompactBaseActivity implements
        RecentEchecksFragment.EcheckPaymentListener,
        TextView.OnEditorActionListener,
        ValidateEchecksFragment.SelectAccountListener,
        PaymentConfirmationFragment.ProceedPaymentListener {

    private Spinner stateSpinner, bankAccountType;
    private CheckBox license;
    private EditText paymentAmount, userAddress1, userAddress2, userCity, userZip, userEmail, userPhone,
            firstName, lastName, bankName, bankAccountNumber, confirmAccountNumber,
            abaRoutingNumber, confirmRoutingNumber;
    /**
     * Reset to null at the start of each getPaymentInfo call and set to the message of the first
     * failed check; callers show it when getPaymentInfo returns null.
     */
    String errorText = null;
    private double dueAmount;
    private MasterTable masterTable;
    Profile profile;
    private StateListAdapter listAdapter;

    /**
     * Shared by all three network calls, so cancelProgress closes whichever dialog was assigned
     * last.
     */
    private ProgressDialog pd;
    /**
     * Verified account chosen from the validation fragment; it is only assigned in verifiedPayment
     * and never cleared here, so every later submission from this activity replaces the typed bank
     * details with it.
     */
    private VerifiedTransactions savedTransaction = null;

    /**
     * payAmount, the three string fields and calculatedProcessingFee are read once from the intent
     * in onCreate and copied unchanged into each payment getPaymentInfo builds; missing number
     * extras default to 0.
     */
    double payAmount;
    String depositTerms, transactionIds, transactionamounts;
    double calculatedProcessingFee;
    /**
     * A value of 2 locks the first and last name fields in updateUI; any other value leaves them
     * editable.
     */
    int enableNameChange = 0;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_echeck_deposit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        profile = getApp().getProfile();
        // Falls back to the profile stored under the user id saved in preferences when the
        // application holds none.
        if (profile == null) {
            ProfileController controller = new ProfileController(this);
            profile = controller.getProfile(PrefManager.getString(this, "USERID", null));
        }
        // Without a profile the form cannot be prefilled and the email fallback in getPaymentInfo
        // has nothing to read, so the activity closes before any view is looked up.
        if (profile == null) {
            Toast.makeText(this, R.string.unknown_app_state, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.echeck_payment);
        }

        Intent intent = getIntent();
        payAmount = intent.getDoubleExtra("payment_amount", 0);
        dueAmount = intent.getDoubleExtra("due_amount", 0);
        calculatedProcessingFee = intent.getDoubleExtra("processing_fee", 0);
        enableNameChange = intent.getIntExtra("enable_change", 0);
        depositTerms = intent.getStringExtra("depositTermIds");
        transactionIds = intent.getStringExtra("transactionCodeIds");
        transactionamounts = intent.getStringExtra("deposit_amount");

        // initUI must run first because updateUI writes into the views it looks up.
        initUI();
        updateUI();
    }

    private void initUI() {
        license = (CheckBox) findViewById(R.id.license);
        TextView termsText = (TextView) findViewById(R.id.terms_text);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        stateSpinner = (Spinner) findViewById(R.id.user_state);
        bankAccountType = (Spinner) findViewById(R.id.bank_account_type);
        paymentAmount = (EditText) findViewById(R.id.payment_amount);
        // The amount comes from the intent and is shown read-only.
        paymentAmount.setEnabled(false);
        firstName = (EditText) findViewById(R.id.user_first_name);
        lastName = (EditText) findViewById(R.id.user_last_name);
        bankName = (EditText) findViewById(R.id.bank_name);
        bankAccountNumber = (EditText) findViewById(R.id.bank_account_number);
        confirmAccountNumber = (EditText) findViewById(R.id.confirm_bank_account_number);
        abaRoutingNumber = (EditText) findViewById(R.id.aba_routing_number);
        confirmRoutingNumber = (EditText) findViewById(R.id.confirm_aba_routing_number);
        userAddress1 = (EditText) findViewById(R.id.user_address1);
        userAddress2 = (EditText) findViewById(R.id.user_address2);
        userCity = (EditText) findViewById(R.id.user_city);
        userZip = (EditText) findViewById(R.id.zip_code);
        userEmail = (EditText) findViewById(R.id.user_email);
        userPhone = (EditText)  findViewById(R.id.user_phone);
        // Both fields report editor actions to onEditorAction, which gives early hints about their
        // content.
        bankAccountNumber.setOnEditorActionListener(this);
        abaRoutingNumber.setOnEditorActionListener(this);


        Button makePayment = (Button) findViewById(R.id.make_payment);
        final ImageView helpButton = (ImageView) findViewById(R.id.help_abn);

        // Pressing pay only validates the form and opens the confirmation; no request is sent from
        // here.
        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationDialog();
            }
        });
        // The master table supplies the states and bank account types; when it is null the
        // spinners get no adapters, listAdapter stays null and getPaymentInfo later fails with the
        // unknown-state message.
        MasterTableController mController = new MasterTableController(EcheckDepositActivity.this);
        masterTable = mController.getMasterTable();

        if (masterTable != null) {
            listAdapter = new StateListAdapter(this, masterTable.states);
            stateSpinner.setAdapter(listAdapter);

            AccountTypesAdapter accountTypesAdapter = new AccountTypesAdapter(this, masterTable.bankAccountTypes);
            bankAccountType.setAdapter(accountTypesAdapter);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpImageFragment helpImageFragment = HelpImageFragment.newInstance(2);
                helpImageFragment.show(getFragmentManager(), "TransactionHelp");

            }
        });

        // Prefill runs after the adapters are set so the profile's state can be selected in the
        // spinner.
        updateUserDetailsFromProfile();

    }

    private void updateUI() {
        paymentAmount.setText(Utils.getSpannableText(payAmount));

        // Disabling and removing focus keeps the prefilled profile names, which getPaymentInfo
        // still requires to be non-blank.
        if (enableNameChange == 2){
            firstName.setEnabled(false);
            firstName.setFocusable(false);
            firstName.setFocusableInTouchMode(false);

            lastName.setEnabled(false);
            lastName.setFocusable(false);
            lastName.setFocusableInTouchMode(false);
        }

    }

    /**
     * Builds the payment from the intent values and the form, checking fields in a fixed order and
     * stopping at the first failure, which sets errorText and returns null. The order decides
     * which message the user sees when several fields are wrong. Text is stored untrimmed, as
     * typed, though the emptiness and length checks look at trimmed text.
     */
    private EcheckDepositPayment getPaymentInfo() {

        errorText = null;

        EcheckDepositPayment payment = new EcheckDepositPayment();

        payment.PaymentAmount = payAmount;
        payment.DueAmount = dueAmount;
        payment.ProcessingFee = calculatedProcessingFee;
        // Checked before everything else because both spinner lookups below index into the master
        // table lists.
        if (masterTable == null) {
            errorText = getString(R.string.unknown_app_state);
            return null;
        }
        // The spinner position indexes the same list handed to its adapter, so position 0 maps to
        // the first entry of masterTable.states.
        payment.StateId = masterTable.states.get(stateSpinner.getSelectedItemPosition()).stateId;
        payment.BankAccountTypeId = masterTable.bankAccountTypes.get(bankAccountType.getSelectedItemPosition()).bankAccountTypeId;

        payment.DepositTermIds = depositTerms;
        payment.TransactionCodeIds = transactionIds;
        payment.Amounts = transactionamounts;
        payment.TransactionSourceId = 7;

        // Checked before any field, so an unaccepted license is reported ahead of missing address
        // or bank details.
        if (!license.isChecked()) {
            errorText = getString(R.string.license_error);
            return null;
        }

        if (isEmpty(userAddress1)) {
            errorText = getString(R.string.address_field_error);
            return null;
        }

        payment.AddressLine1 = userAddress1.getText().toString();
        payment.AddressLine2 = userAddress2.getText().toString();


        if (isEmpty(userCity)) {
            errorText = getString(R.string.city_error);
            return null;
        }

        payment.City = userCity.getText().toString();


        if (isEmpty(firstName)) {
            errorText = getString(R.string.first_name_error);
            return null;
        }

        payment.FirstNameOnAccount = firstName.getText().toString();

        if (isEmpty(lastName)) {
            errorText = getString(R.string.last_name_error);
            return null;
        }

        payment.LastNameOnAccount = lastName.getText().toString();

        if (isEmpty(userZip)) {
            errorText = getString(R.string.zip_error);
            return null;
        }

        payment.ZipCode = userZip.getText().toString();

        if (isEmpty(bankName)) {
            errorText = getString(R.string.bank_name_error);
            return null;
        }

        payment.BankName = bankName.getText().toString();

        // Account numbers must be longer than four characters after trimming: "1234" gives the
        // valid-bank message, "12345" passes, and a blank field gives the missing-number message
        // instead.
        if (isEmpty(bankAccountNumber) || bankAccountNumber.getText().toString().trim().length() <= 4 ) {
            if (isEmpty(bankAccountNumber)){

                errorText = getString(R.string.bank_number_error);
                return null;
            }else{
                errorText = getString(R.string.valid_bank);
                return null;

            }

        }

        payment.BankAccountNumber = bankAccountNumber.getText().toString();

        if (isEmpty(confirmAccountNumber)) {
            errorText = getString(R.string.confirm_bank_number_error);
            return null;
        }

        // Compared without trimming, so "12345 " against "12345" is a mismatch; letter case is
        // ignored.
        if (!confirmAccountNumber.getText().toString().equalsIgnoreCase(bankAccountNumber.getText().toString())){
            errorText = getString(R.string.confirm_actual_bank_number_mismatch);
            return null;
        }


        // The routing number must be exactly nine characters after trimming: "12345678" gives the
        // length message, while a blank field gives the missing-routing message.
        if (isEmpty(abaRoutingNumber) || abaRoutingNumber.getText().toString().trim().length() != 9) {

            if (isEmpty(abaRoutingNumber)) {
                errorText = getString(R.string.aba_routing_error);
                return null;
            } else {
                errorText = getString(R.string.aba_routing_length);
                return null;
            }

        }

        payment.ABARoutingNumber = abaRoutingNumber.getText().toString();

        if (isEmpty(confirmRoutingNumber)) {
            errorText = getString(R.string.confirm_aba_routing_error);
            return null;
        }

        if (!confirmRoutingNumber.getText().toString().equalsIgnoreCase(abaRoutingNumber.getText().toString())) {
            errorText = getString(R.string.confirm_actual_routing_number_mismatch);
            return null;
        }

        if (isEmpty(userPhone)) {
            errorText = getString(R.string.no_valid_phone);
            return null;
        }

        payment.PhoneNumber = userPhone.getText().toString();

        // A blank email field falls back to the profile email instead of failing validation.
        if (isEmpty(userEmail)) {
            payment.EmailAddress = profile.email;
        } else {
            payment.EmailAddress = userEmail.getText().toString();
        }

        return payment;
    }

    /**
     * Final step: rebuilds the payment from the form, overlays the chosen verified account when
     * there is one, and posts it with the double-payment flag. proceedPayment passes true, while
     * the recent-transactions check passes false when it found nothing to confirm.
     */
    public void performDepositPayment(boolean doublePaymentConfirmed) {
        if (Utils.isConnectedToNetwork(this)) {
            EcheckDepositPayment paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                // The form still holds what the user typed, so the chosen verified account must
                // overwrite the four bank fields here or the typed account would be sent instead.
                if (savedTransaction != null) {
                    paymentInfo.ABARoutingNumber = savedTransaction.routingNumber;
                    paymentInfo.BankAccountNumber = savedTransaction.accountNumber;
                    paymentInfo.BankName = savedTransaction.bankName;
                    paymentInfo.BankAccountTypeId = savedTransaction.bankAccountTypeId;
                }
                paymentInfo.IsDoublePaymentConfirmed = doublePaymentConfirmed;

                // Not cancelable, so the user cannot dismiss it while the request is in flight;
                // both callbacks close it through cancelProgress.
                pd = ProgressDialog.show(EcheckDepositActivity.this, getString(R.string.echeck_payment),
                        getString(R.string.payment_loading));
                pd.setCancelable(false);

                String token = PrefManager.getString(this, "TOKEN", "");

                APIUtils.getAPIService().performEcheckDepositPayment(String.format("bearer %s", token), "application/json",
                        paymentInfo).enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        cancelProgress();
                        // On success the caller receives RESULT_OK and the activity closes; an
                        // unsuccessful response leaves the form open for another attempt.
                        if (response.isSuccessful()) {
                            shortToast(getString(R.string.deposit_successful));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Error bodies are read as Error_Payment JSON. Only ExceptionMessage
                            // is shown. A body that is empty or not JSON shows the general error.
                            if (response.errorBody() != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<Error_Payment>() {
                                }.getType();
                                try {
                                    Error_Payment errorResponse = gson
                                            .fromJson(response.errorBody().charStream(), type);
                                    if (errorResponse != null) {
                                        longToast(errorResponse.ExceptionMessage);
                                    } else {
                                        shortToast(R.string.error);
                                    }
                                } catch (Exception e) {
                                    shortToast(R.string.error);
                                }
                            }
                        }
                    }

                    // Transport failures and failures to convert the response end here with the
                    // generic error.
                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        cancelProgress();
                        shortToast(R.string.error);
                    }
                });
            } else {
                // getPaymentInfo set errorText before returning null.
                longToast(errorText);
            }
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }


    /**
     * Whitespace-only text counts as empty.
     */
    private boolean isEmpty(EditText tv) {
        return tv.getText().toString().trim().length() == 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation reports a cancel to the caller before finishing.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Does nothing until the first progress dialog has been created.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * Fills the form from the profile. The phone takes the first non-null of the daytime, evening
     * and other numbers and stays empty when all three are null. The bank fields are always
     * cleared, so no account details are prefilled.
     */
    private void updateUserDetailsFromProfile() {


        this.firstName.setText(profile.firstName);
        this.lastName.setText(profile.lastName);
        this.userCity.setText(profile.city);

        this.userZip.setText(profile.zip);
        this.userAddress1.setText(profile.addressLine1);
        this.userAddress2.setText(profile.addressLine2);
        this.userEmail.setText(profile.email);

        if (profile.daytimePhone != null){
            this.userPhone.setText(profile.daytimePhone);
        }else if (profile.eveningPhone != null){
            this.userPhone.setText(profile.eveningPhone);
        }else if (profile.otherPhone != null){

            this.userPhone.setText(profile.otherPhone);
        }

        // listAdapter exists only when the master table loaded; a negative position means the
        // profile's state is not in the list, so the spinner keeps its default selection.
        if (masterTable != null) {
            int statePosition = listAdapter.getPositionForId(profile.stateId);
            if (statePosition >= 0) {
                this.stateSpinner.setSelection(statePosition);
            }
        }

        this.bankName.setText("");
        this.bankAccountNumber.setText("");
        this.confirmAccountNumber.setText("");
        this.abaRoutingNumber.setText("");
        this.confirmRoutingNumber.setText("");

    }

    /**
     * Reports a cancel to the caller, the same as Up navigation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    /**
     * Asks the server about recent eChecks for the same amount before paying. An eCheckResult of
     * -1 opens the recent-transactions fragment so the user can confirm a possible double payment;
     * any other value submits at once with the flag false. paymentInfo is used only for its amount
     * and a null check, because performDepositPayment rebuilds the payment from the form.
     */
    public void getRecentEcheckTransactions(EcheckDepositPayment paymentInfo) {
        if (Utils.isConnectedToNetwork(this)) {
            // A null payment means the caller's getPaymentInfo failed, so the errorText it set is
            // shown.
            if (paymentInfo != null) {

                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setCancelable(false);
                pd.show();

                String token = PrefManager.getString(this, "TOKEN", "");
                APIUtils.getAPIService().getRecentEcheckTransactions(String.format("bearer %s", token), paymentInfo.PaymentAmount, 2)
                        .enqueue(new Callback<RecentEcheckTransactionsResult>() {
                            @Override
                            public void onResponse(Call<RecentEcheckTransactionsResult> call,
                                                   Response<RecentEcheckTransactionsResult> response) {
                                cancelProgress();
                                if (response.isSuccessful() && response.body() != null) {
                                    RecentEcheckTransactionsResult recentResults = response.body();
                                    if (recentResults.eCheckResult == -1) {
                                        showRecentEcheckFragment(recentResults);
                                    } else {
                                        performDepositPayment(false);
                                    }
                                } else {
                                    shortToast(R.string.error);
                                }
                            }

                            @Override
                            public void onFailure(Call<RecentEcheckTransactionsResult> call, Throwable t) {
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

    /**
     * Server check of the typed account and routing number. A routingResult of -2 asks the user to
     * confirm with the server's message, 1 moves on to the recent-transactions check, and -1
     * offers a list of verified accounts; any other value just closes the progress dialog and
     * shows nothing.
     */
    public void validateEcheckTransaction() {
        if (Utils.isConnectedToNetwork(this)) {
            EcheckDepositPayment paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                // Unlike the other progress dialogs, this one is left cancelable.
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.show();

                String token = PrefManager.getString(this, "TOKEN", "");

                APIUtils.getAPIService().validateTransactionDetails(String.format("bearer %s", token),
                        paymentInfo.BankAccountNumber, paymentInfo.ABARoutingNumber)
                        .enqueue(new Callback<ValidateEcheckResult>() {
                            @Override
                            public void onResponse(Call<ValidateEcheckResult> call, Response<ValidateEcheckResult> response) {
                                cancelProgress();
                                if (response.isSuccessful() && response.body() != null) {
                                    ValidateEcheckResult validateResult = response.body();
                                    if (validateResult.routingResult == -2) {
                                        showABARoutingAlert(validateResult.message);
                                    } else if (validateResult.routingResult == 1) {
                                        // Rebuilt from the current form; a null result is handled
                                        // inside getRecentEcheckTransactions by showing errorText.
                                        EcheckDepositPayment paymentInfo = getPaymentInfo();
                                        getRecentEcheckTransactions(paymentInfo);
                                    } else if (validateResult.routingResult == -1) {
                                        validateEcheckTransaction(validateResult.transactionsList, validateResult.message);
                                    }
                                } else {
                                    shortToast(R.string.error);
                                }
                            }

                            @Override
                            public void onFailure(Call<ValidateEcheckResult> call, Throwable t) {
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

    /**
     * The fragment reports the user's decision back to this activity, which it holds as its
     * EcheckPaymentListener.
     */
    private void showRecentEcheckFragment(RecentEcheckTransactionsResult recentActivities) {
        RecentEchecksFragment fragment = RecentEchecksFragment.newInstance();
        fragment.setRecentTrasactions(recentActivities);
        fragment.setEcheckPaymentListener(this);
        fragment.show(getFragmentManager(), "Units Fragment");
    }

    /**
     * Offers the server's verified accounts with the account typed into the form appended last, so
     * the user can still keep their own entry. The server list is copied into a new list before
     * the typed entry is added. The selection comes back to this activity as the fragment's
     * SelectAccountListener.
     */
    private void validateEcheckTransaction(List<VerifiedTransactions> verifiedTransactions, String errorMessage) {
        EcheckDepositPayment paymentInfo = getPaymentInfo();
        // If the form no longer passes validation, no list is shown and no message appears.
        if (paymentInfo != null) {
            VerifiedTransactions newTransaction = new VerifiedTransactions(paymentInfo.BankAccountNumber,
                    paymentInfo.ABARoutingNumber, paymentInfo.BankName, paymentInfo.BankAccountTypeId);

            ArrayList<VerifiedTransactions> list = new ArrayList<>(verifiedTransactions);
            list.add(newTransaction);
            ValidateEchecksFragment validateEchecksFragment = ValidateEchecksFragment.newInstance();
            validateEchecksFragment.setRecentTrasactions(list, errorMessage);
            validateEchecksFragment.setSelectAccountListener(this);
            validateEchecksFragment.show(getFragmentManager(), "Units Fragment");
        }
    }

    /**
     * Submits with the double-payment flag set, as a confirmed continuation of the flow.
     */
    @Override
    public void proceedPayment() {
        performDepositPayment(true);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Gives hints only. Returning false lets the default IME action, such as moving focus,
        // still run. The routing length here counts untrimmed text, while getPaymentInfo trims it.
        if (view.getId() == R.id.aba_routing_number && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!TextUtils.isEmpty(abaRoutingNumber.getText()) && abaRoutingNumber.getText().length() != 9) {
                shortToast(R.string.aba_routing_length);
            }
        } else if (view.getId() == R.id.bank_account_number && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (TextUtils.isEmpty(bankAccountNumber.getText())) {
                shortToast(R.string.bank_number_error);
            }
        }
        return false;
    }

    /**
     * Stores the chosen account first, so performDepositPayment will use it even though the form
     * keeps the typed values. It then runs the recent-transactions check with the chosen bank
     * fields.
     */
    @Override
    public void verifiedPayment(VerifiedTransactions verifiedTransaction) {
        if (Utils.isConnectedToNetwork(this)) {
            // Set even when getPaymentInfo below fails, so the choice still applies to a later
            // attempt.
            savedTransaction = verifiedTransaction;
            EcheckDepositPayment paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                paymentInfo.ABARoutingNumber = verifiedTransaction.routingNumber;
                paymentInfo.BankAccountNumber = verifiedTransaction.accountNumber;
                paymentInfo.BankName = verifiedTransaction.bankName;
                paymentInfo.BankAccountTypeId = verifiedTransaction.bankAccountTypeId;
                getRecentEcheckTransactions(paymentInfo);
            }
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Shows the server's routing warning with yes and no buttons. Yes continues to the
     * recent-transactions check with the payment built when the dialog opened, and no only closes
     * the dialog. When offline, nothing at all is shown.
     */
    public void showABARoutingAlert(String alert) {
        if (Utils.isConnectedToNetwork(this)) {
            final EcheckDepositPayment eCheckPayment = getPaymentInfo();
            if (eCheckPayment != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(R.string.confirmation);

                alertDialog.setMessage(alert);

                alertDialog.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getRecentEcheckTransactions(eCheckPayment);
                                dialog.dismiss();
                            }
                        });

                alertDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            } else {
                shortToast(errorText);
            }
        }
    }

    /**
     * Validation failures are reported here, before any confirmation fragment appears.
     */
    private void showConfirmationDialog() {
        EcheckDepositPayment data = getPaymentInfo();
        if (data != null) {
            PaymentConfirmationFragment fragment = PaymentConfirmationFragment.newInstance();
            fragment.setConfirmationEssentials(this, PaymentConfirmationFragment.ECHECK_DEPOSIT,
                    payAmount, calculatedProcessingFee);
            fragment.show(getFragmentManager(), "Payments Confirmation Fragment");
        } else {
            longToast(errorText);
        }
    }

    /**
     * Starts the server side of the flow; validateEcheckTransaction rebuilds the payment from the
     * current form.
     */
    @Override
    public void startPayment() {
            validateEcheckTransaction();
    }
}
