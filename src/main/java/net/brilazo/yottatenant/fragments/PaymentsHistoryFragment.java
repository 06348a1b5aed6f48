/*
 * Shows the signed-in user's payment history in a list. Creating the view binds three views, then
 * requests the history from the API with a bearer token read from preferences. The asynchronous
 * callback hides the progress bar and either binds the records to a new adapter or shows the
 * no-data text. The views must be bound before the request, because the callback uses them.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.PaymentHistoryAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.PaymentHistoryResult;
import net.brilazo.yottatenant.model.PaymentHistory;
import net.brilazo.yottatenant.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsHistoryFragment extends BaseFragment implements PaymentHistoryAdapter.ViewPaymentDetails {

    private PaymentHistoryAdapter adapter;
    private ListView paymentsHistory;
    private ProgressBar paymentsProgress;
    private TextView noData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_payment_history, container, false);
        setHasOptionsMenu(true);
        getSupportActionBar().setTitle(R.string.payments_history);
        paymentsProgress = (ProgressBar) view.findViewById(R.id.payments_progress);
        paymentsHistory = (ListView) view.findViewById(R.id.history_list);
        noData = (TextView) view.findViewById(R.id.no_data_past);

        // Runs after the view lookups, because the request path and its callback use noData,
        // paymentsProgress and paymentsHistory.
        updateData();

        return view;
    }

    private void updateData(){
        getPaymentsHistory();
    }

    private void getPaymentsHistory(){
        getUserPayments();
    }

    private void getUserPayments(){
        // Hides the no-data text before each request so an earlier empty or failed result does not
        // show while loading.
        noData.setVisibility(View.GONE);
        showProgress(true);
        String token = PrefManager.getString(requireActivity(), "TOKEN", "");
        // The Authorization value is "bearer " followed by the stored token.
        APIUtils.getAPIService().getPaymentsHistory(String.format("bearer %s", token)).enqueue(new Callback<PaymentHistoryResult>() {
            @Override
            public void onResponse(Call<PaymentHistoryResult> call, Response<PaymentHistoryResult> response) {
                showProgress(false);
                // Needs both a success status and a non-null body; anything else falls to the
                // error branch, which also shows a toast.
                if(response.isSuccessful() && response.body() != null){
                    List<PaymentHistory> dataVal = response.body().dataVal;
                    // A null or empty list is shown as no data without a toast, unlike an error.
                    if(dataVal != null && dataVal.size() > 0){
                        adapter = new PaymentHistoryAdapter(getActivity(), dataVal);
                        // The adapter calls back into onViewDetails below.
                        adapter.setOnViewPaymentsListener(PaymentsHistoryFragment.this);
                        paymentsHistory.setAdapter(adapter);
                    }else{
                        noData.setVisibility(View.VISIBLE);
                        paymentsHistory.setVisibility(View.GONE);
                    }
                }else{
                    noData.setVisibility(View.VISIBLE);
                    paymentsHistory.setVisibility(View.GONE);
                    shortToast(R.string.error);
                }
            }

            @Override
            public void onFailure(Call<PaymentHistoryResult> call, Throwable e) {
                // Network or conversion failures get the same display as an unsuccessful response.
                showProgress(false);
                noData.setVisibility(View.VISIBLE);
                paymentsHistory.setVisibility(View.GONE);
                shortToast(R.string.error);

            }
        });
    }

    @Override
    public void onViewDetails() {
        // Only redraws the existing list; no new request is made.
        paymentsHistory.invalidate();
    }

    /**
     * Switches between VISIBLE and GONE, so the hidden bar takes no layout space.
     */
    private void showProgress(boolean show){
        if(show){
            paymentsProgress.setVisibility(View.VISIBLE);
        }else{
            paymentsProgress.setVisibility(View.GONE);
        }
    }
}
