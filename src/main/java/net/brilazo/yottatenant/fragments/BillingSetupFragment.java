/*
 * Shows billing setup and future charges as two lists plus their totals, loaded each time the view
 * is created. getBillingSetup sends one authorized request through Retrofit. Its callback fills
 * each list only when that list has transactions, hides the future list when it is empty, and
 * writes both sums. A 401 response goes to BaseFragment's token check, and other failures go to an
 * error toast. The fragment is the row listener for both adapters, and a row tap only invalidates
 * the matching list.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.BillingSetupAdapter;
import net.brilazo.yottatenant.adapters.FutureBalanceAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BillingSetupResult;
import net.brilazo.yottatenant.model.BillingSetup;
import net.brilazo.yottatenant.model.BillingSetupTransactions;
import net.brilazo.yottatenant.model.FutureCharges;
import net.brilazo.yottatenant.model.FutureChargesTransaction;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingSetupFragment extends BaseFragment implements BillingSetupAdapter.BillingSetupDetailsListener, FutureBalanceAdapter.FutureSetupDetailsListener {

    private ListView billingSetuList;
    private ListView futureBalanceList;
    private ProgressBar billingProgress;
    private TextView futureCharges;
    private TextView monthlyCharges;

    public BillingSetupFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActionBar actionBar = getSupportActionBar();
        View view = inflater.inflate(R.layout.billing_setup_layout, container, false);
        actionBar.setTitle(R.string.billing_setup);
        billingSetuList = (ListView) view.findViewById(R.id.billing_setup_list);
        futureBalanceList = (ListView) view.findViewById(R.id.future_charges_list);
        billingProgress = (ProgressBar) view.findViewById(R.id.billing_progress);
        monthlyCharges = (TextView) view.findViewById(R.id.monthly_charges);
        futureCharges = (TextView) view.findViewById(R.id.future_charges);
        updateData();
        return view;
    }

    private void showProgress() {
        billingProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        billingProgress.setVisibility(View.GONE);
    }

    private void updateData() {
        getBillingSetup();
    }

    private void getBillingSetup() {
        // When offline, no request is sent and the spinner is never shown; only a toast appears.
        if (Utils.isConnectedToNetwork(requireActivity())) {
            showProgress();
            // The stored TOKEN preference is sent in the form bearer <token>; for example, a
            // stored abc gives "bearer abc".
            Call<BillingSetupResult> billingSetupCall = APIUtils.getAPIService().getBillingSetupDetails(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")));
            billingSetupCall.enqueue(new Callback<BillingSetupResult>() {
                @Override
                public void onResponse(Call<BillingSetupResult> call, Response<BillingSetupResult> response) {
                    // The spinner is hidden first so it stops for every response, including
                    // errors.
                    hideProgress();
                    // The attachment checks stop requireActivity and the adapters from being used
                    // after the fragment has gone. A successful response with a null body falls
                    // through to the 401 check and then to the error toast.
                    if (getActivity() != null && isAdded() && response.isSuccessful() && null != response.body()) {
                        BillingSetupResult result = response.body();
                        BillingSetup billingData = result.data;
                        FutureCharges futureData = result.FutureChargesdata;
                        // With no billing transactions, the list keeps any earlier adapter and
                        // stays visible, unlike the future list.
                        if (billingData != null && billingData.transactions != null && billingData.transactions.size() > 0) {
                            BillingSetupAdapter adapter = new BillingSetupAdapter(requireActivity(), billingData);
                            adapter.setViewListener(BillingSetupFragment.this);
                            billingSetuList.setAdapter(adapter);
                        }
                        if (futureData != null && futureData.FutureChargestransactions != null && futureData.FutureChargestransactions.size() > 0) {

                            FutureBalanceAdapter futureAdapter = new FutureBalanceAdapter(requireActivity(), futureData);
                            futureAdapter.setViewListener(BillingSetupFragment.this);
                            futureBalanceList.setAdapter(futureAdapter);

                        } else {
                            // INVISIBLE rather than GONE, so the empty list still takes up its
                            // layout space.
                            futureBalanceList.setVisibility(View.INVISIBLE);

                        }

                        // Both totals are written even when both lists are empty.
                        futureCharges.setText(Utils.getSpannableText(result.sumFutureCharges));
                        monthlyCharges.setText(Utils.getSpannableText(result.sumMonthlyCharges));

                    } else if (response.code() == 401) {
                        // Also reached when the fragment is detached; checkIfTokenExpired itself
                        // does nothing without an activity.
                        checkIfTokenExpired();
                    } else {
                        shortToast(R.string.error);
                    }

                }

                @Override
                public void onFailure(Call<BillingSetupResult> call, Throwable t) {
                    // Transport and conversion failures end here, with no retry.
                    hideProgress();
                    shortToast(R.string.error);
                }
            });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    @Override
    public void openBillingDetails(BillingSetupTransactions transaction) {
        // A billing row tap only asks the list to redraw; no details screen is opened.
        billingSetuList.invalidate();
    }

    @Override
    public void openFutureDetails(FutureChargesTransaction transaction) {
        // A future-charge row tap likewise only triggers a redraw of that list.
        futureBalanceList.invalidate();
    }
}
