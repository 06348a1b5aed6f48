/*
 * Collects an e-check rent payment from a form, checks it, and walks it through server checks
 * before submitting it. onCreate loads the profile, reads the amount, fee and name-mode extras,
 * and fetches saved bank accounts, which then prefill the form. Each step rebuilds the request
 * from the current form with getPaymentInfo, which leaves its failure message in errorText. The
 * listener callbacks carry the chain forward: startPayment validates routing and account,
 * verifiedPayment takes an account picked from the server's list, and proceedPayment pays with
 * duplicate confirmation. One shared progress dialog field covers every request, and
 * savedTransaction holds a picked account that replaces the form's bank details at payment time.
 */
package net.brilazo.yottatenant.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.AccountTypesAdapter;
import net.brilazo.yottatenant.adapters.SavedAccountsListAdapter;
import net.brilazo.yottatenant.adapters.StateListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.GetBankAccountsResult;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.api.result.RecentEcheckTransactionsResult;
import net.brilazo.yottatenant.api.result.ValidateEcheckResult;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.fragments.HelpImageFragment;
import net.brilazo.yottatenant.fragments.PaymentConfirmationFragment;
import net.brilazo.yottatenant.fragments.RecentEchecksFragment;
import net.brilazo.yottatenant.fragments.ValidateEchecksFragment;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.model.BankAccountsList;
import net.brilazo.yottatenant.model.ECheckPayment;
import net.brilazo.yottatenant.model.Error_Payment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.VerifiedTransactions;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the fragment listeners so the dialogs it opens can call back into the payment chain,
 * and the editor listener so the number fields can warn as the user moves between them.
 */
public class EcheckPaymentActivity extends AppCompactBaseActivity implements RecentEchecksFragment.EcheckPaymentListener, TextView.OnEditorActionListener, ValidateEchecksFragment.SelectAccountListener,PaymentConfirmationFragment.ProceedPaymentListener {
    /**
     * Holds the message from the last failed getPaymentInfo check and is reset on each call, so it
     * is only meaningful right after that method returns null.
     */
    String errorText = null;
    /**
     * Both amounts come from the launching intent and default to 0 when the extra is missing; they
     * go into every request and into the confirmation fragment unchanged.
     */
    double dueAmount;
    double calculatedProcessingFee;
    /**
     * Set from the enable_change extra: 2 hides the editable name fields and leaves the read-only
     * full name, and any other value does the reverse.
     */
    int enableNameChange = 0;
    private StateListAdapter listAdapter;
    private EditText firstName;
    private EditText lastName;
    private TextView payment;
    private TextView userName;
    private EditText bankName;
    private EditText bankAccountNumber;
    private EditText confirmAccountNumber;
    private EditText abaRoutingNumber;
    private EditText confirmRoutingNumber;
    private EditText userAddress1;
    private EditText userAddress2;
    private EditText userCity;
    private EditText userZip;
    private EditText userEmail;
    private EditText userPhone;
    private Spinner stateSpinner;
    private Spinner savedAccountsSpinner;
    private Spinner bankAccountType;
    private AccountTypesAdapter typesAdapter;
    /**
     * Bank details chosen in the validation list. Nothing in this class clears it, so once set,
     * every later payment attempt from this screen sends these details instead of the form's bank
     * fields.
     */
    private VerifiedTransactions savedTransaction = null;
    private CheckBox license;
    private CheckBox saveAccount;
    Profile profile;
    /**
     * Local lists of states and account types. When it is null the spinners get no adapters and
     * getPaymentInfo refuses every payment.
     */
    private MasterTable masterTable;
    /**
     * A single progress dialog reference reused by each request; each new request replaces it, so
     * cancelProgress only closes the most recent one.
     */
    private ProgressDialog pd;
    /**
     * The response from the saved accounts request, kept so the picker can map spinner positions
     * back to accounts.
     */
    private BankAccountsList accountsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on entry, because the form is prefilled from the profile or a
        // saved account rather than typed first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The profile comes from the application object first and then from local storage keyed by
        // the USERID preference; without it the activity ends before any view is wired up.
        profile = getApp().getProfile();
        if (null == profile) {
            ProfileController controller = new ProfileController(this);
            profile = controller.getProfile(PrefManager.getString(this, "USERID", null));
        }
        if (null == profile) {
            Toast.makeText(this, R.string.unknown_app_state, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.payments);
        }

        Intent intent = getIntent();
        // Missing extras read as 0, so a launch without them shows and charges a zero amount.
        calculatedProcessingFee = intent.getDoubleExtra("processing_fee", 0);
        dueAmount = intent.getDoubleExtra("payment_amount", 0);
        enableNameChange= intent.getIntExtra("enable_change",0);
        // initUI must run before updateUI, which writes into the payment view and name containers
        // that initUI looks up.
        initUI();
        updateUI();

        // The form is filled only from this request's response, so when there is no connection the
        // activity closes rather than leaving an empty form.
        if (Utils.isConnectedToNetwork(this)) {
            getSavedBankTrasactions();
        } else {
            shortToast(R.string.no_internet_connection_error);
            finish();
        }
    }

    private void initUI() {
        stateSpinner = (Spinner) findViewById(R.id.user_state);
        savedAccountsSpinner = (Spinner) findViewById(R.id.saved_accounts);
        license = (CheckBox) findViewById(R.id.license);
        saveAccount = (CheckBox) findViewById(R.id.save_account);
        bankAccountType = (Spinner) findViewById(R.id.bank_account_type);
        payment = (TextView) findViewById(R.id.payment);
        userName = (TextView) findViewById(R.id.username);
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
        userPhone = (EditText) findViewById(R.id.user_phone);
        Button paymentButton = (Button) findViewById(R.id.make_payment);
        // Help icon beside the routing number field; its tap opens an image help dialog.
        ImageView abnTextHelp=findViewById(R.id.help_abn);

        // Only these two fields get the editor listener; onEditorAction warns about them when the
        // keyboard's next action fires.
        bankAccountNumber.setOnEditorActionListener(this);
        abaRoutingNumber.setOnEditorActionListener(this);

        // The button does not pay directly: it first validates the form, then opens the
        // confirmation fragment.
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog();
            }
        });

        TextView terms = (TextView) findViewById(R.id.terms_text);
        // LinkMovementMethod makes links inside the terms text tappable.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        MasterTableController controller = new MasterTableController(this);
        masterTable = controller.getMasterTable();
        // The adapters are built from the same lists that getPaymentInfo indexes by spinner
        // position, so spinner positions and list indexes stay aligned.
        if (null != masterTable) {
            listAdapter = new StateListAdapter(this, masterTable.states);
            stateSpinner.setAdapter(listAdapter);
            typesAdapter = new AccountTypesAdapter(this, masterTable.bankAccountTypes);
            bankAccountType.setAdapter(typesAdapter);
        }

        abnTextHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpImageFragment fragment = HelpImageFragment.newInstance(2);
                fragment.show(getFragmentManager(), "TransactionHelp");
            }
        });
    }

    /**
     * Runs the full form check first, so the confirmation fragment opens only for a complete form.
     * The fragment gets this activity as its listener, plus the amount and fee to show; a failed
     * check shows the message left in errorText.
     */
    private void showConfirmationDialog() {
        ECheckPayment eCheckPayment = getPaymentInfo();
        if(null!=eCheckPayment){
            PaymentConfirmationFragment fragment=PaymentConfirmationFragment.newInstance();
            fragment.setConfirmationEssentials(this,PaymentConfirmationFragment.ECHECK,dueAmount,calculatedProcessingFee);
            fragment.show(getFragmentManager(),"Payments Confirmation Fragment");

        }else{
            longToast(errorText);
        }

    }

    private void updateUI() {
        // Locale.ENGLISH keeps the decimal point a dot, so indexOf finds it. For example, 1234.5
        // becomes "$ 1234.50" with the dot at index 6.
        String paymentText = String.format(Locale.ENGLISH,"$ %.02f", dueAmount);
        Spannable spanRange = new SpannableStringBuilder(paymentText);
        // In that example, the characters from 0 up to 6 ("$ 1234") are drawn one and a half times
        // larger, and the cents from 7 to 9 ("50") are raised as a superscript.
        spanRange.setSpan(new RelativeSizeSpan(1.5f), 0, paymentText.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new SuperscriptSpan(), paymentText.indexOf(".") + 1, paymentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        payment.setText(spanRange);

        // The form's name fields are filled from the profile either way, so a hidden name section
        // still passes the name checks whenever the profile has names.
        if(enableNameChange==2){
            findViewById(R.id.name_container).setVisibility(View.GONE);
        }else{
            findViewById(R.id.username).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the user's saved bank accounts behind a progress dialog the user cannot cancel. A
     * non-empty list shows the saved account picker. An empty or missing list hides the picker and
     * fills the form from the profile. An error response or a failure only shows a general error
     * toast and leaves the form unfilled.
     */
    public void getSavedBankTrasactions() {
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.setCancelable(false);
        pd.show();

        // Every request in this class sends the same bearer header built from the TOKEN
        // preference, which defaults to empty text.
        Call<GetBankAccountsResult> call = APIUtils.getAPIService().getSavedBankAccounts(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")));
        call.enqueue(new Callback<GetBankAccountsResult>() {
            @Override
            public void onResponse(Call<GetBankAccountsResult> call, Response<GetBankAccountsResult> response) {
                cancelProgress();

                if (response.isSuccessful() && response.body() != null) {
                    GetBankAccountsResult result = response.body();
                    accountsList = result.data;
                    if (accountsList != null && accountsList.data != null && accountsList.data.size() > 0) {
                        setupAccountsSelection();
                    } else {
                        findViewById(R.id.saved_accounts_container).setVisibility(View.GONE);
                        updateUserDetailsFromProfile();
                    }

                } else {
                    shortToast(R.string.error);
                }
            }

            @Override
            public void onFailure(Call<GetBankAccountsResult> call, Throwable t) {
                cancelProgress();
                shortToast(R.string.error);
            }
        });
    }

    /**
     * Reads and checks the whole form on every call. It returns null at the first failing check
     * and leaves that field's message in errorText for the caller to show. The license box is
     * checked first, after the stored master table. Only the name, bank name and account number
     * fields are ordered here, so reordering the checks changes which message the user sees.
     */
    private ECheckPayment getPaymentInfo() {
        // A successful run leaves errorText null, so a message from an earlier failure does not
        // carry over.
        errorText = null;
        ECheckPayment payment = new ECheckPayment();
        // Fixed fields are set before any check; on failure the half-filled object is simply
        // dropped.
        payment.TenantUnitId = profile.tenantUnitId;
        payment.PaymentAmount = dueAmount;
        payment.ProcessingFee = calculatedProcessingFee;
        // Spinner positions index straight into masterTable lists because the adapters in initUI
        // were built from those same lists. Without a stored master table there is nothing to send.
        if (null == masterTable) {
            errorText = getString(R.string.unknown_app_state);
            return null;
        }
        // This indexes the master table lists directly by the selected spinner position, relying
        // on the alignment set up in initUI.
        payment.StateId = masterTable.states.get(stateSpinner.getSelectedItemPosition()).stateId;
        payment.BankAccountTypeId = masterTable.bankAccountTypes.get(bankAccountType.getSelectedItemPosition()).bankAccountTypeId;
        payment.RecordedDate = getRecordedDate();
        // profile.userId must be numeric text, because Integer.parseInt throws on anything else.
        payment.RecordedBy = Integer.parseInt(profile.userId);
        payment.IsMonthlyRecurring = false;
        // Only forwards the checkbox value; whether the account is stored is left to the server.
        payment.SaveAccount = saveAccount.isChecked();
        payment.TransactionSourceId=7;

        // No field is checked for content until the license box is ticked, so an unticked box
        // hides every other error.
        if (!license.isChecked()) {
            errorText = getString(R.string.license_error);
            return null;
        }

        // The move-in prorate balance is added only when the profile has MoneyGram data and its
        // lease status parses to PENDING_INITIAL; otherwise ProrateBalance is left unset.
        if (profile.moneyGramData != null && profile.leaseStatusId != null && Integer.parseInt(profile.leaseStatusId) == ProfileStatusType.PENDING_INITIAL) {
            payment.ProrateBalance = profile.moneyGramData.moveInProrates;
        }

        if (!isEmpty(userAddress1)) {
            payment.AddressLine1 = userAddress1.getText().toString();
        } else {
            errorText = getString(R.string.address_field_error);
            return null;
        }

        // The second address line is optional and is sent as typed, even when empty.
        payment.AddressLine2 = userAddress2.getText().toString();

        if (!isEmpty(userCity)) {
            payment.City = userCity.getText().toString();
        } else {
            errorText = getString(R.string.city_error);
            return null;
        }

        if (!isEmpty(firstName)) {
            payment.FirstNameOnAccount = firstName.getText().toString();
        } else {
            errorText = getString(R.string.first_name_error);
            return null;
        }

        if (!isEmpty(lastName)) {
            payment.LastNameOnAccount = lastName.getText().toString();
        } else {
            errorText = getString(R.string.last_name_error);
            return null;
        }

        if (!isEmpty(userZip)) {
            payment.ZipCode = userZip.getText().toString();
        } else {
            errorText = getString(R.string.zip_error);
            return null;
        }

        if (!isEmpty(bankName)) {
            payment.BankName = bankName.getText().toString();
        } else {
            errorText = getString(R.string.bank_name_error);
            return null;
        }

        // The account number needs more than four characters after trimming. For example,
        // 123456789 passes and gives BankAccountNumberLastFour 6789 through substring(5), while
        // 1234 fails with the valid_bank message rather than the empty-field message.
        if (!isEmpty(bankAccountNumber) && bankAccountNumber.getText().toString().trim().length() > 4) {
            payment.BankAccountNumber = bankAccountNumber.getText().toString();
            payment.BankAccountNumberLastFour = payment.BankAccountNumber.substring(payment.BankAccountNumber.length() - 4);
        } else if (isEmpty(bankAccountNumber)) {
            errorText = getString(R.string.bank_number_error);
            return null;
        } else {
            errorText = getString(R.string.valid_bank);
            return null;
        }

        // The confirmation is compared with the untrimmed text and ignores letter case, so a stray
        // trailing space in only one of the two fields counts as a mismatch.
        if (!isEmpty(confirmAccountNumber)) {
            if (confirmAccountNumber.getText().toString().equalsIgnoreCase(bankAccountNumber.getText().toString())) {
            } else {
                errorText = getString(R.string.confirm_actual_bank_number_mismatch);
                return null;
            }
        } else {
            errorText = getString(R.string.confirm_bank_number_error);
            return null;
        }


        // The routing number must be exactly nine characters after trimming. For example, 12345678
        // is not empty, so it fails with the aba_routing_length message.
        if (!isEmpty(abaRoutingNumber) && abaRoutingNumber.getText().toString().trim().length() == 9) {
            payment.ABARoutingNumber = abaRoutingNumber.getText().toString();
        } else if (isEmpty(abaRoutingNumber)) {
            errorText = getString(R.string.aba_routing_error);
            return null;
        } else {
            errorText = getString(R.string.aba_routing_length);
            return null;
        }

        if (!isEmpty(confirmRoutingNumber)) {
            if (confirmRoutingNumber.getText().toString().equalsIgnoreCase(abaRoutingNumber.getText().toString())) {
            } else {
                errorText = getString(R.string.confirm_actual_routing_number_mismatch);
                return null;
            }
        } else {
            errorText = getString(R.string.confirm_aba_routing_error);
            return null;
        }

        if (!isEmpty(userPhone)) {
            payment.PhoneNumber = userPhone.getText().toString();
        } else {
            errorText = getString(R.string.no_valid_phone);
            return null;
        }

        // Email is optional on the form; when it is blank, the profile's email is sent instead.
        if (!isEmpty(userEmail)) {
            payment.EmailAddress = userEmail.getText().toString();
        } else {
            payment.EmailAddress = profile.email;
        }

        return payment;
    }

    /**
     * Formats the current device time in the default time zone as year, three-letter month
     * abbreviation and day separated by dashes, then 24-hour time. Locale.ENGLISH keeps the month
     * name the same whatever the device language.
     */
    public String getRecordedDate() {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss",Locale.ENGLISH);
        return sdf.format(now);
    }

    /**
     * The final step of the chain. It rebuilds the request from the form, swaps in
     * savedTransaction's bank details when an account was picked, and posts the request.
     * isDupeConfirmEnabled tells the server whether the user accepted a possible duplicate:
     * proceedPayment passes true, and the recent-transactions check passes false when it reports
     * no duplicates.
     */
    public void performEcheckPayment(boolean isDupeConfirmEnabled) {
        if (Utils.isConnectedToNetwork(this)) {
            ECheckPayment payment = getPaymentInfo();
            if (null != payment) {
                if (savedTransaction != null) {
                    payment.ABARoutingNumber = savedTransaction.routingNumber;
                    payment.BankAccountNumber = savedTransaction.accountNumber;
                    payment.BankName = savedTransaction.bankName;
                    payment.BankAccountTypeId = savedTransaction.bankAccountTypeId;
                }

                payment.IsDoublePaymentConfirmed = isDupeConfirmEnabled;

                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.payment_loading));
                pd.setCancelable(false);
                pd.show();

                Call<BaseResult> call = APIUtils.getAPIService().performEcheckPayment(
                        String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")),
                         "application/json", payment);
                call.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        if (null != pd) {
                            pd.cancel();
                        }

                        // On success, subscribers are told to refresh the profile, and the caller
                        // receives RESULT_OK before the activity closes.
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new UpdateProfileEvent());
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else if(response.errorBody()!=null){
                            Gson gSon=new Gson();
                            Type errorType=new TypeToken<Error_Payment>(){}.getType();
                            try {
                                Error_Payment error=gSon.fromJson(response.errorBody().charStream(),errorType);
                                if(error!=null){
                                    longToast(error.ExceptionMessage);
                                }else{
                                    shortToast(R.string.error);
                                }
                            } catch (Exception e) {
                                shortToast(R.string.error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        if (null != pd) {
                            pd.cancel();
                        }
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
     * Text made only of whitespace counts as empty; for example, three spaces fail every
     * required-field check.
     */
    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overrides from the base activity that supply this screen's layout and toolbar ids.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_echeck_payment_check;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    /**
     * Unlike the payment callbacks, this checks isShowing before cancelling.
     */
    private void cancelProgress() {
        if (null != pd && pd.isShowing()) {
            pd.cancel();
        }
    }


    /**
     * Builds the saved account picker. A blank account is placed at position 0, so spinner
     * position n maps to accountsList.data at index n minus 1.
     */
    private void setupAccountsSelection() {
        findViewById(R.id.saved_accounts_container).setVisibility(View.VISIBLE);
        ArrayList<BankAccount> accounts = new ArrayList<>();
        BankAccount empty = new BankAccount().getBlankAccount();
        accounts.add(empty);
        accounts.addAll(accountsList.data);
        SavedAccountsListAdapter adapter = new SavedAccountsListAdapter(this, accounts);
        savedAccountsSpinner.setVisibility(View.VISIBLE);
        savedAccountsSpinner.setAdapter(adapter);
        savedAccountsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing the blank entry refills the form from the profile and clears the bank
                // fields; any other entry copies that account into the form.
                if (position == 0) {
                    updateUserDetailsFromProfile();
                } else {
                    BankAccount account = (BankAccount) adapterView.getAdapter().getItem(position);
                    updateUIWithTransactionDetails(account);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Selecting position 0 starts the picker on the blank entry, so the form first shows
        // profile details.
        savedAccountsSpinner.setSelection(0);

    }


    /**
     * Names always come from the profile, while address, contact and bank details come from the
     * account. Both confirmation fields are set equal to their originals so the match checks pass
     * unchanged. The state and account type are selected by id; a negative position means the id
     * is not in the list, and the current selection is kept.
     */
    private void updateUIWithTransactionDetails(BankAccount account) {
        if (null != account) {
            firstName.setText(profile.firstName);
            lastName.setText(profile.lastName);
            userName.setText(String.format(Locale.ENGLISH,"%s %s", profile.firstName, profile.lastName));
            userCity.setText(account.city);
            userZip.setText(account.zipCode);
            userAddress1.setText(account.addressLine1);
            userAddress2.setText(account.addressLine2);
            userEmail.setText(account.emailAddress);
            userPhone.setText(account.phoneNumber);

            if (null != masterTable) {
                // This runs only when masterTable exists, because the adapters are created only in
                // that case.
                int position = listAdapter.getPositionForId(account.stateId);
                if (position >= 0) {
                    stateSpinner.setSelection(position);
                }

                int pos = typesAdapter.getPositionForId(account.bankAccountTypeId);
                if (pos >= 0) {
                    bankAccountType.setSelection(pos);
                }
            }

            bankName.setText(account.bankName);
            bankAccountNumber.setText(account.accountNumber);
            confirmAccountNumber.setText(account.accountNumber);
            abaRoutingNumber.setText(account.routingNumber);
            confirmRoutingNumber.setText(account.routingNumber);
        }
    }

    /**
     * Fills the form from the profile and clears every bank field, so details from a previously
     * chosen saved account do not remain. The account type spinner is left as it was.
     */
    private void updateUserDetailsFromProfile() {
        firstName.setText(profile.firstName);
        lastName.setText(profile.lastName);
        userName.setText(String.format(Locale.ENGLISH,"%s %s", profile.firstName, profile.lastName));
        userCity.setText(profile.city);
        userZip.setText(profile.zip);
        userAddress1.setText(profile.addressLine1);
        userAddress2.setText(profile.addressLine2);
        userEmail.setText(profile.email);
        // The phone is taken in order of daytime, evening, then other. If all three are null, the
        // field keeps whatever text it already held.
        if (null != profile.daytimePhone) {
            userPhone.setText(profile.daytimePhone);

        } else if (null != profile.eveningPhone) {
            userPhone.setText(profile.eveningPhone);
        } else if (null != profile.otherPhone) {
            userPhone.setText(profile.otherPhone);
        }

        if (null != masterTable) {
            int position = listAdapter.getPositionForId(profile.stateId);
            if (position >= 0) {
                stateSpinner.setSelection(position);
            }
        }

        bankName.setText("");
        bankAccountNumber.setText("");
        confirmAccountNumber.setText("");
        abaRoutingNumber.setText("");
        confirmRoutingNumber.setText("");
    }

    /**
     * Only PaymentAmount is sent to the server, so the bank fields in payment don't affect this
     * call. eCheckResult -1 shows the recent transactions for the user to decide. Any other value
     * pays at once without the duplicate confirmation. Unsuccessful responses only close the
     * progress dialog; a failed request also shows the general error.
     */
    public void getRecentEcheckTransactions(ECheckPayment payment) {
        if (Utils.isConnectedToNetwork(this)) {
            // The null branch reports errorText, which only describes the failure when payment
            // came from getPaymentInfo.
            if (payment != null) {
                pd = new ProgressDialog(this);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.loading));
                pd.show();

                Call<RecentEcheckTransactionsResult> call = APIUtils.getAPIService().getRecentEcheckTransactions(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), payment.PaymentAmount, 1);
                call.enqueue(new Callback<RecentEcheckTransactionsResult>() {
                    @Override
                    public void onResponse(Call<RecentEcheckTransactionsResult> call, Response<RecentEcheckTransactionsResult> response) {
                        cancelProgress();

                        if (response.isSuccessful() && response.body() != null) {
                            RecentEcheckTransactionsResult result = response.body();
                            if (result.eCheckResult == -1) {
                                showRecentEcheckFragment(result);
                            } else {
                                // performEcheckPayment rebuilds the request from the form, so the
                                // payment passed in here is not what gets submitted.
                                performEcheckPayment(false);
                            }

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
     * Sends the form's account and routing numbers for a server check, then branches on
     * routingResult. -2 asks the user to confirm, using the server's message. 1 moves on to the
     * duplicate check. -1 lists known accounts to choose from. Any other value closes the dialog
     * with no further step.
     */
    public void validateEcheckTransaction() {
        if (Utils.isConnectedToNetwork(this)) {
            ECheckPayment payment = getPaymentInfo();
            if (null != payment) {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setCancelable(false);
                pd.show();

                Call<ValidateEcheckResult> call = APIUtils.getAPIService().validateTransactionDetails(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), payment.BankAccountNumber, payment.ABARoutingNumber);
                call.enqueue(new Callback<ValidateEcheckResult>() {
                    @Override
                    public void onResponse(Call<ValidateEcheckResult> call, Response<ValidateEcheckResult> response) {
                        cancelProgress();

                        if (response.isSuccessful() && response.body() != null) {
                            ValidateEcheckResult result = response.body();
                            if (result.routingResult == -2) {
                                showABARoutingAlert(result.message);
                            } else if (result.routingResult == 1) {
                                // The form is read again here because the user may have edited it
                                // while the request was running.
                                ECheckPayment payment = getPaymentInfo();
                                getRecentEcheckTransactions(payment);
                            } else if (result.routingResult == -1) {
                                validateEcheckTransaction(result.transactionsList, result.message);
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
     * The fragment gets this activity as its listener, so proceedPayment is how the user continues
     * after seeing the recent transactions.
     */
    private void showRecentEcheckFragment(RecentEcheckTransactionsResult result) {
        RecentEchecksFragment fragment = RecentEchecksFragment.newInstance();
        fragment.setRecentTrasactions(result);
        fragment.setEcheckPaymentListener(this);
        fragment.show(getFragmentManager(), "Units Fragment");
    }

    /**
     * Copies the server's accounts into a new list and appends the entered account last, so the
     * user can also keep what they typed; the server's list itself is not modified.
     */
    private void validateEcheckTransaction(List<VerifiedTransactions> transactions, String message) {
        ECheckPayment payment = getPaymentInfo();
        if (null != payment) {
            VerifiedTransactions newTransaction = new VerifiedTransactions(payment.BankAccountNumber, payment.ABARoutingNumber, payment.BankName, payment.BankAccountTypeId);
            List<VerifiedTransactions> verifiedTransactions = new ArrayList<>(transactions);
            verifiedTransactions.add(newTransaction);
            ValidateEchecksFragment fragment = ValidateEchecksFragment.newInstance();
            fragment.setRecentTrasactions(verifiedTransactions, message);
            fragment.setSelectAccountListener(this);
            fragment.show(getFragmentManager(), "Units Fragment");
        }

    }

    @Override
    public void proceedPayment() {
        // Reached once the user has seen the possible duplicates, so the payment is sent marked as
        // a confirmed double payment.
        performEcheckPayment(true);
    }

    /**
     * Only warns and does not block anything: returning false lets the keyboard's default next
     * action still move focus. This length check uses untrimmed text, while getPaymentInfo trims
     * before its own check.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (textView.getId() == R.id.aba_routing_number && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!TextUtils.isEmpty(abaRoutingNumber.getText()) && abaRoutingNumber.getText().length() != 9) {
                shortToast(R.string.aba_routing_length);
            }
        } else if (textView.getId() == R.id.bank_account_number && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (TextUtils.isEmpty(bankAccountNumber.getText())) {
                shortToast(R.string.bank_number_error);
            }
        }

        return false;
    }


    /**
     * Without a connection, this does nothing and shows no message. Yes continues to the duplicate
     * check with the payment built here, which is why it is final for the listener; No only closes
     * the dialog.
     */
    public void showABARoutingAlert(String message) {
        if (Utils.isConnectedToNetwork(this)) {
            final ECheckPayment eCheckPayment = getPaymentInfo();
            if (null != eCheckPayment) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirmation);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getRecentEcheckTransactions(eCheckPayment);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            } else {
                shortToast(errorText);
            }
        }
    }


    @Override
    public void verifiedPayment(VerifiedTransactions savedTransaction) {
        if (Utils.isConnectedToNetwork(this)) {
            this.savedTransaction = savedTransaction;
            ECheckPayment payment = getPaymentInfo();
            if (null != payment) {
                payment.ABARoutingNumber = savedTransaction.routingNumber;
                payment.BankAccountNumber = savedTransaction.accountNumber;
                payment.BankName = savedTransaction.bankName;
                payment.BankAccountTypeId = savedTransaction.bankAccountTypeId;
                getRecentEcheckTransactions(payment);
            }
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    @Override
    public void startPayment() {
        validateEcheckTransaction();
    }
}
