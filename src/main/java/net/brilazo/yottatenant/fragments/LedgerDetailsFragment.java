/*
 * Shows the account ledger for one period. The period id arrives in the fragment arguments written
 * by getInstance. onCreateView binds the views and starts a request, and the Retrofit callback
 * fills a list adapter and the total. The request carries the stored token as a bearer header; a
 * 401 goes to checkIfTokenExpired, and a network failure only hides the progress bar. For a lease
 * still pending its first payment, the total adds move-in prorates and the future balance to the
 * ledger's total due; otherwise it shows total due alone.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.LedgerDetailsAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.AccountLedgerResult;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.model.AccountLedger;
import net.brilazo.yottatenant.model.AccountTransaction;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LedgerDetailsFragment extends BaseFragment implements

        LedgerDetailsAdapter.ViewLedgerDetailsListener {
    protected static final String TAG = LedgerDetailsFragment.class.getSimpleName();

    /**
     * Returns a new instance of this fragment for the given ledger period.
     */
    public static Fragment getInstance(int periodId,String period) {
        Fragment fragment = new LedgerDetailsFragment();
        Bundle bundle = new Bundle();

        // Keys must match those read back in onCreateView; only period_id is read in this class,
        // while period_description is stored but not read here.
        bundle.putInt("period_id", periodId);
        bundle.putString("period_description", period);
        fragment.setArguments(bundle);

        return fragment;
    }

    private TextView totalcost;
    private TextView prorates;
    private int periodId;
    private ListView ledgerList;
    private ProgressBar accountProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View details = inflater.inflate(R.layout.ledger_details_layout, container, false);
        totalcost = (TextView) details.findViewById(R.id.total_ledger_cost);
        prorates = (TextView) details.findViewById(R.id.pro_rates_text);
        // getArguments() is used without a null check, so the fragment has to be built through
        // getInstance rather than the bare constructor.
        periodId = getArguments().getInt("period_id");
        ledgerList = (ListView) details.findViewById(R.id.ledger_details_list);
        accountProgress=(ProgressBar)details.findViewById(R.id.account_progress);
        // Runs only after every view field is bound, since the callback touches accountProgress,
        // ledgerList, prorates and totalcost.
        updateData();
        return details;
    }
    private void showProgress(){
        accountProgress.setVisibility(View.VISIBLE);
    }
    private void hideProgress(){
        accountProgress.setVisibility(View.GONE);
    }

    private void updateData() {
    getAccountLedger();
    }

    private void getAccountLedger(){
        showProgress();
        // The token stored under TOKEN is sent as 'bearer <token>'; the call runs asynchronously,
        // and Retrofit invokes the callback later on the main thread.
        APIUtils.getAPIService()
                .getLedgerForPeriod(String.format("bearer %s", PrefManager.getString(requireActivity(),
                        "TOKEN", "")),periodId)
                .enqueue(new Callback<AccountLedgerResult>() {
                    @Override
                    public void onResponse(Call<AccountLedgerResult> call, Response<AccountLedgerResult> response) {
                        hideProgress();
                        // Data is shown only when the HTTP call succeeded, a body exists and the
                        // body's own successful flag is set; any other non-401 outcome leaves the
                        // views unchanged with no message.
                        if (response.isSuccessful() && response.body() != null && response.body().successful) {
                            populateData(response.body().data);
                        } else if (response.code() == 401) {
                            checkIfTokenExpired();
                        }
                    }

                    @Override
                    public void onFailure(Call<AccountLedgerResult> call, Throwable t) {
                        hideProgress();
                    }
                });
    }

    private void populateData(AccountLedger accountLedger) {
           // The response can arrive after the fragment has left its activity, so the update is
           // skipped in that case.
           if(getActivity()!=null){
               Profile profile=getApplication().getProfile();
               LedgerDetailsAdapter adapter =new LedgerDetailsAdapter(getActivity(),accountLedger,profile.showTax);
               adapter.setViewListener(this);
               ledgerList.setAdapter(adapter);
               // leaseStatusId is held as a string in the profile and is parsed before comparing
               // it with ProfileStatusType.PENDING_INITIAL.
               int leaseStatusId=Integer.parseInt(profile.leaseStatusId);
               if(leaseStatusId==ProfileStatusType.PENDING_INITIAL) {
                   prorates.setVisibility(View.VISIBLE);
                   prorates.setText(String.format(Locale.ENGLISH,"%s %s %s",getString(R.string.including),
                           profile.moneyGramData.moveInProrates,getString(R.string.pro_rates)));
               // moveInProrates is also a string and is parsed here. Example: totalDue 500.00,
               // moveInProrates "120.50" and futureBalance 30.00 give a shown total of 650.50.
               double totalAmount=accountLedger.totalDue+Double.parseDouble(profile.moneyGramData.moveInProrates)
                       +profile.rentAccountLedgerSummary.futureBalance;
               totalcost.setText(Utils.getSpannableText(totalAmount));
               }else{
                   totalcost.setText(Utils.getSpannableText(accountLedger.totalDue));
               }


        }
    }

    @Override
    public void onOpenLedger(AccountTransaction accountTransaction) {
        // Opening a transaction only invalidates the list so that it redraws; no data is reloaded.
        ledgerList.invalidate();
    }

}
