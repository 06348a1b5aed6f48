/*
 * Shows the tenant's deposit summary and deposit ledger, loads both from the API, and opens the
 * deposit payment dialog. onCreateView finds the views and calls updateData, which starts two
 * independent requests when the device is online. Each request fills its own ListView and hides
 * its own progress bar when it finishes. The list response also fills the due totals and, when
 * something is currently due, shows the pay button and stores the deposits as JSON. When the
 * payment dialog reports success through PaymentMessage, both lists are reloaded.
 */
package net.brilazo.yottatenant.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.DepositLedgerAdapter;
import net.brilazo.yottatenant.adapters.DepositListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.DepositLedgerResult;
import net.brilazo.yottatenant.api.result.DepositListResult;
import net.brilazo.yottatenant.interfaces.PaymentMessage;
import net.brilazo.yottatenant.model.DepositLedger;
import net.brilazo.yottatenant.model.DepositList;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click handler for the pay button, as the payment dialog's result callback, and as
 * the view listener for both list adapters.
 */
public class DepositsFragment extends BaseFragment implements View.OnClickListener, PaymentMessage,
        DepositListAdapter.DepositsListListener, DepositLedgerAdapter.DepositsLedgerListener {

    private Context mContext;
    private Profile profile;
    private TextView depositTotalDue, depositCurrentDue, ledgerBalance, depositPayment;
    private ListView depositList, ledgerList;
    /**
     * Holds the deposit list as JSON for DepositsPaymentFragment.newInstance. It is written only
     * when a successful list response has currentDue above zero, which is also the only case that
     * shows the pay button.
     */
    private String depositsList;
    private ProgressBar depositListProgress, depositLedgerProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.deposits_layout, container, false);
        mContext = getActivity();
        profile = getApplication().getProfile();
        getSupportActionBar().setTitle(R.string.deposits);
        depositListProgress = (ProgressBar) myView.findViewById(R.id.deposit_list_progress);
        depositLedgerProgress = (ProgressBar) myView.findViewById(R.id.deposit_ledger_progress);
        depositTotalDue = (TextView) myView.findViewById(R.id.deposit_list_totaldue);
        depositCurrentDue = (TextView) myView.findViewById(R.id.deposit_curr_balance);
        ledgerBalance = (TextView) myView.findViewById(R.id.deposit_ledger_balance);
        depositList = (ListView) myView.findViewById(R.id.deposit_list);
        ledgerList = (ListView) myView.findViewById(R.id.deposit_ledger_list);
        depositPayment = (TextView) myView.findViewById(R.id.deposit_payment);
        // Starts loading as soon as the view exists, so both progress bars and lists must already
        // be assigned above this call.
        updateData();
        return myView;
    }

    private void updateData() {
        getLegderAndListData();
    }

    private void getLegderAndListData() {
        // Without a connection no request starts, so both spinners are hidden here rather than in
        // a callback.
        if (Utils.isConnectedToNetwork(requireActivity())) {
            getDepositList();
            getDepositLedger();
        } else {
            shortToast(R.string.no_internet_connection_error);
            depositListProgress.setVisibility(View.GONE);
            depositLedgerProgress.setVisibility(View.GONE);
        }
    }

    private void getDepositList() {
        depositListProgress.setVisibility(View.VISIBLE);
        // Clears the previous adapter so old rows are not shown while a reload, such as the one
        // after a payment, is in flight.
        depositList.setAdapter(null);
        // Uses an empty token when none is stored, so the request is still sent and the server's
        // answer decides the outcome.
        String token = PrefManager.getString(requireActivity(), "TOKEN", "");
        // The Authorization value is sent as "bearer " plus the token, e.g. "bearer abc".
        APIUtils.getAPIService().getDepositsList(String.format("bearer %s", token))
                .enqueue(new Callback<DepositListResult>() {
                    @Override
                    public void onResponse(Call<DepositListResult> call, Response<DepositListResult> response) {
                        // Hides the spinner before the isAdded check, so it is hidden whatever the
                        // response is.
                        depositListProgress.setVisibility(View.GONE);
                        // Updates views only while the fragment is attached and the body was
                        // parsed. A response with successful set to false leaves the screen empty.
                        if (isAdded() && response.isSuccessful() && response.body() != null) {
                            DepositListResult listResult = response.body();
                            if (listResult.successful) {
                                DepositList deposits = listResult.data;
                                depositTotalDue.setText(Utils.getSpannableText(deposits.totalDue));
                                depositCurrentDue.setText(Utils.getSpannableText(deposits.currentDue));
                                DepositListAdapter adapter = new DepositListAdapter(mContext, deposits);
                                adapter.setViewListener(DepositsFragment.this);
                                depositList.setAdapter(adapter);
                                // The pay button is shown only when an amount is currently due.
                                // For example, currentDue 0 hides it, and 150.0 shows it and saves
                                // the JSON.
                                if (deposits.currentDue > 0) {
                                    depositPayment.setVisibility(View.VISIBLE);
                                    depositPayment.setOnClickListener(DepositsFragment.this);
                                    depositsList = new Gson().toJson(deposits);
                                } else {
                                    depositPayment.setVisibility(View.GONE);
                                }
                            }
                        } else if (response.code() == 401) {
                            checkIfTokenExpired();
                        }
                    }

                    @Override
                    public void onFailure(Call<DepositListResult> call, Throwable t) {
                        depositListProgress.setVisibility(View.GONE);
                    }
                });
    }

    private void getDepositLedger() {
        depositLedgerProgress.setVisibility(View.VISIBLE);
        ledgerList.setAdapter(null);
        String token = PrefManager.getString(requireActivity(), "TOKEN", "");
        APIUtils.getAPIService().getDepositsLedger(String.format("bearer %s", token))
                .enqueue(new Callback<DepositLedgerResult>() {
                    @Override
                    public void onResponse(Call<DepositLedgerResult> call, Response<DepositLedgerResult> response) {
                        depositLedgerProgress.setVisibility(View.GONE);
                        // The ledger response fills only the balance text and list, and changes
                        // nothing on the pay button.
                        if (isAdded()) {
                            if (response.isSuccessful() && response.body() != null) {
                                DepositLedgerResult ledgerResult = response.body();
                                if (ledgerResult.successful) {
                                    DepositLedger deposits = ledgerResult.data;
                                    ledgerBalance.setText(Utils.getSpannableText(deposits.ledgerBalance));
                                    DepositLedgerAdapter adapter = new DepositLedgerAdapter(mContext, deposits);
                                    adapter.setViewListener(DepositsFragment.this);
                                    ledgerList.setAdapter(adapter);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DepositLedgerResult> call, Throwable t) {
                        depositLedgerProgress.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.deposit_payment) {
            startDepositPayment();
        }
    }

    private void startDepositPayment() {
        if (getActivity() != null) {
            // Payment is refused when the profile allows neither card nor eCheck deposits online.
            if (!profile.allowDepositCreditCardOnline
                    && !profile.allowDepositECheckOnline) {
                shortToast(getString(R.string.online_payment_dissabled));
            } else {
                DepositsPaymentFragment depositsPaymentFragment = DepositsPaymentFragment.newInstance(depositsList);
                // setUpPayments must run before show. The dialog's onCreateView needs the profile
                // and dismisses itself with a toast when it is null.
                depositsPaymentFragment.setUpPayments(this, profile);
                depositsPaymentFragment.show(requireActivity().getSupportFragmentManager(), "Deposit Payments");
            }
        }
    }

    @Override
    public void paymentSuccessful() {
        updateData();
    }

    @Override
    public void paymentFailure() {
        YLog.d("Payment Closed", "No Payment");
    }

    @Override
    public void updateList() {
        // Only redraws the existing list view. It does not fetch data.
        depositList.invalidate();
    }

    @Override
    public void updateLedger() {
        ledgerList.invalidate();
    }
}
