/*
 * Dialog that lets the tenant pick deposits and a payment mode, then hands them to the card or
 * eCheck payment activity. newInstance puts the deposit JSON into the arguments, and setUpPayments
 * supplies the callback and profile before the dialog is shown. onCreateView builds the deposit
 * list from that JSON and requests payment settings. The settings supply the processing fee inputs
 * and enable the radio buttons the profile allows. On continue, the selected deposits are joined
 * into comma-separated extras, the fee is computed, and the chosen activity is started for a
 * result that is reported back through PaymentMessage before the dialog closes.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.activities.CreditCardDepositActivity;
import net.brilazo.yottatenant.activities.EcheckDepositActivity;
import net.brilazo.yottatenant.adapters.DepositPaymentsAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.PaymentSettingsResult;
import net.brilazo.yottatenant.interfaces.PaymentMessage;
import net.brilazo.yottatenant.model.DepositList;
import net.brilazo.yottatenant.model.DepositListTransactions;
import net.brilazo.yottatenant.model.PaymentSettings;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DepositsPaymentFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the deposit list JSON.
     */
    private static final String ALL_DEPOSITS = "all_deposits";

    private int type = 0;
    private PaymentMessage message;
    private DepositPaymentsAdapter paymentsAdapter;
    private Profile profile;
    private RadioButton card, echeck;
    private List<PaymentSettings> paymentsSettings;
    private ProgressDialog pd;
    /**
     * Total currently due from the deposit JSON, forwarded unchanged as the "due_amount" extra.
     */
    private double currentDue;
    /**
     * Fee inputs parsed from the payment settings. Both stay 0 until the settings response
     * arrives.
     */
    private double creditProcessingValue = 0;
    private double echeckProcessingValue = 0;
    /**
     * Parsed from setting id 211 and passed to the payment activity as "enable_change".
     */
    private int enableNameChange = 0;

    public DepositsPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * The deposit list goes into the arguments bundle as a string, so onCreateView can rebuild it
     * with Gson.
     */
    public static DepositsPaymentFragment newInstance(String depositsList) {
        DepositsPaymentFragment fragment = new DepositsPaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ALL_DEPOSITS, depositsList);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The callback and profile are kept only in fields, not in the arguments, so this must be
     * called before the dialog's view is created.
     */
    void setUpPayments(PaymentMessage message, Profile profile) {
        this.message = message;
        this.profile = profile;
    }

    private void getPaymentSettings() {
        // Shows a blocking progress dialog that cancelProgress closes on both success and failure.
        pd = ProgressDialog.show(getActivity(), "Payments", getString(R.string.details_payments));
        String token = PrefManager.getString(requireActivity(), "TOKEN", "");
        APIUtils.getAPIService().getPaymentSettings(String.format("bearer %s", token))
                .enqueue(new Callback<PaymentSettingsResult>() {
                    @Override
                    public void onResponse(Call<PaymentSettingsResult> call, Response<PaymentSettingsResult> response) {
                        cancelProgress();
                        if (response.isSuccessful() && response.body() != null) {
                            PaymentSettingsResult settings = response.body();
                            // Stores the full settings list that getSettingsForSelection searches.
                            paymentsSettings = settings.data;
                            applyPaymentSettings();
                        }
                    }

                    @Override
                    public void onFailure(Call<PaymentSettingsResult> call, Throwable t) {
                        cancelProgress();
                    }
                });
    }

    private void applyPaymentSettings() {
        // Settings are looked up by numeric id. Each settingValue is a string that is parsed
        // below.
        PaymentSettings creditCardProcessing = getSettingsForSelection(201);
        PaymentSettings echeckProcessing = getSettingsForSelection(200);
        PaymentSettings maxCreditCardAmount = getSettingsForSelection(202);

        echeckProcessingValue = Double.parseDouble(echeckProcessing.settingValue);
        creditProcessingValue = Double.parseDouble(creditCardProcessing.settingValue);
        // Parsed as an integer, so a value such as "500" works but "500.5" would throw
        // NumberFormatException.
        int maxAmount = Integer.parseInt(maxCreditCardAmount.settingValue);
        enableNameChange = Integer.parseInt(getSettingsForSelection(211).settingValue);
        // Enable the payment types the profile allows
        if (profile.allowDepositECheckOnline) {
            echeck.setEnabled(true);
            // eCheck starts checked whenever it is allowed, so continue works without the user
            // choosing a mode.
            echeck.setChecked(true);
        } else {
            echeck.setEnabled(false);
        }
        if (profile.allowDepositCreditCardOnline) {
            card.setEnabled(true);
        } else {
            card.setEnabled(false);
        }
    }

    private void cancelProgress() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Linear search that returns the first setting with a matching id, or null when there is none.
     */
    private PaymentSettings getSettingsForSelection(int selection) {
        PaymentSettings settings = null;
        for (PaymentSettings setting : paymentsSettings) {
            if (setting.settingId == selection) {
                settings = setting;
                break;
            }
        }
        return settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deposits_payment, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Removes the dialog's title bar. This must be requested before the window's content
            // is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        card = (RadioButton) view.findViewById(R.id.deposit_card);
        echeck = (RadioButton) view.findViewById(R.id.deposit_echeck);
        ListView list = (ListView) view.findViewById(R.id.deposits_list);
        // The deposit list, adapter and continue listener exist only when arguments were supplied
        // through newInstance.
        if (getArguments() != null) {
            String deposits = getArguments().getString(ALL_DEPOSITS);
            Gson gson = new Gson();
            DepositList depositsList = gson.fromJson(deposits, DepositList.class);
            currentDue = depositsList.currentDue;
            paymentsAdapter = new DepositPaymentsAdapter(getActivity(), depositsList.depositListTransactions);
            list.setAdapter(paymentsAdapter);
            view.findViewById(R.id.continue_deposit).setOnClickListener(this);
        }
        // Payment settings are fetched only once a profile has been supplied. Otherwise the dialog
        // reports an unknown state and closes.
        if (profile != null) {
            getPaymentSettings();
        } else {
            Toast.makeText(getActivity(), R.string.unknown_app_state, Toast.LENGTH_SHORT).show();
            dismiss();
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.continue_deposit) {
            // Both modes go through the same method, because startDepositFlow reads the checked
            // button again to pick the activity and fee.
            if (echeck.isChecked()) {
                continueDepositPayment();
            } else if (card.isChecked()) {
                continueDepositPayment();
            } else {
                Toast.makeText(getActivity(), R.string.valid_payment_mode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void continueDepositPayment() {
        ArrayList<DepositListTransactions> selectedDeposits = paymentsAdapter.getSelectedDeposits();
        // At least one deposit must be selected in the adapter before any activity starts.
        if (selectedDeposits.size() > 0) {
            startDepositFlow(selectedDeposits);
        } else {
            Toast.makeText(getActivity(), R.string.no_deposit_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDepositFlow(ArrayList<DepositListTransactions> selectedDeposits) {
        double paymentAmount = 0;
        StringBuilder depositTermIds = new StringBuilder();
        StringBuilder depositIdAmount = new StringBuilder();
        StringBuilder transactionCodeIds = new StringBuilder();

        // Builds three parallel comma-separated strings in selection order. For example, two
        // deposits with term ids 5 and 9 and dues 100.0 and 50.0 give "5,9" and "100.0,50.0", and
        // a paymentAmount of 150.0.
        for (int i = 0; i < selectedDeposits.size(); i++) {
            DepositListTransactions transactions = selectedDeposits.get(i);
            depositTermIds.append(transactions.depositTermId);
            depositIdAmount.append(transactions.due);
            transactionCodeIds.append(transactions.depositTransactionCodeId);
            paymentAmount = paymentAmount + transactions.due;

            // A comma is added only between items, so the strings never end with one.
            if (i < selectedDeposits.size() - 1) {
                depositTermIds.append(",");
                depositIdAmount.append(",");
                transactionCodeIds.append(",");
            }
        }

        // Pick the payment activity for the selected mode
        Intent intent = new Intent();
        if (echeck.isChecked()) {
            intent.setClass(requireActivity(), EcheckDepositActivity.class);
            // An eCheck uses the setting value as a flat fee, while a card uses it as a percentage
            // of paymentAmount.
            intent.putExtra("processing_fee", getCalculatedProcessing(1, paymentAmount, echeckProcessingValue));
        } else if (card.isChecked()) {
            intent.setClass(requireActivity(), CreditCardDepositActivity.class);
            intent.putExtra("processing_fee", getCalculatedProcessing(2, paymentAmount, creditProcessingValue));
        }
        intent.putExtra("payment_amount", paymentAmount);
        intent.putExtra("enable_change", enableNameChange);
        intent.putExtra("transactionCodeIds", transactionCodeIds.toString());
        intent.putExtra("depositTermIds", depositTermIds.toString());
        intent.putExtra("deposit_amount", depositIdAmount.toString());
        intent.putExtra("due_amount", currentDue);
        // The request code 2003 is matched in onActivityResult to report the outcome.
        startActivityForResult(intent, 2003);
    }

    private double getCalculatedProcessing(int type, double amount, double value) {
        double processingFee = calculateProcessingFee(type, value, amount);
        // Rounds the fee to cents. For example, a card payment of 333.33 at 2.9 gives 9.66657, and
        // round(966.657) = 967, which gives 9.67.
        return Math.round(processingFee * 100) / 100.0d;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes or other result values only dismiss the dialog without
        // calling the callback.
        if (requestCode == 2003 && resultCode == Activity.RESULT_OK) {
            YLog.d("Activity Result", "Value");
            message.paymentSuccessful();
        } else if (requestCode == 2003 && resultCode == Activity.RESULT_CANCELED) {
            message.paymentFailure();
        }
        // The dialog closes after any returned result, so a new payment reopens it from the
        // deposits screen.
        dismiss();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private double calculateProcessingFee(int type, double value, double amount) {
        // Type 1 returns the value unchanged as a flat fee. Any other type returns amount × value
        // / 100, e.g. 200 at 3 gives 6.0.
        if (type == 1) {    // ECheck
            return value;
        } else {
            return (amount * value) / 100;
        }
    }
}
