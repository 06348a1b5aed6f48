/*
 * Lists the user's saved bank accounts fetched from the API and lets each one be deleted after a
 * confirmation. onCreateView finds the three views and starts getAccountsList, whose callback
 * fills a new SavedAccountsAdapter. The adapter calls back deleteAccount, which remembers the
 * account and opens a yes/no dialog. Choosing yes runs deleteSelectedAccount, which sends the
 * delete request behind a progress dialog and, on success, reloads the whole list through
 * getAccountsList. The deleteAccount field is the only hand-off between the tap and the request,
 * so it always holds the account tapped last.
 */
package net.brilazo.yottatenant.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.SavedAccountsAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.GetBankAccountsResult;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedAccountsFragment extends BaseFragment implements SavedAccountsAdapter.DeleteSavedAccountListener {

    private ListView accountsList;
    private ProgressBar progressBar;
    private TextView noData;
    private SavedAccountsAdapter accountsListAdapter;
    /**
     * Account picked in the adapter and held until the user confirms; deleteSelectedAccount sends
     * this object as the request body.
     */
    private BankAccount deleteAccount;
    /**
     * Progress dialog for the running delete request, built anew for each request and cancelled by
     * that request's callback.
     */
    private ProgressDialog pd;

    public SavedAccountsFragment() {
        // Required empty public constructor
    }

    public static SavedAccountsFragment newInstance() {
        return new SavedAccountsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_accounts_layout, container, false);
        accountsList = view.findViewById(R.id.accounts_list);
        progressBar = view.findViewById(R.id.accounts_progress);
        noData = view.findViewById(R.id.no_data_view);

        // The fetch starts only after the list, progress bar and empty view are found, because its
        // callback toggles all three; each new inflation of the view fetches again.
        getAccountsList();

        return view;
    }

    /**
     * Sends a bearer header built from the stored TOKEN preference, then picks what to show. A
     * non-empty list shows the list; an empty or missing list, a fragment no longer attached, or a
     * failed call shows noData; a 401 shows noData and then calls checkIfTokenExpired. Any other
     * unsuccessful code only hides the progress bar, so list and noData stay hidden as
     * showProgress(true) left them.
     */
    public void getAccountsList() {
        showProgress(true);
        APIUtils.getAPIService().getSavedBankAccounts(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")))
                .enqueue(new Callback<GetBankAccountsResult>() {
                    @Override
                    public void onResponse(@NonNull Call<GetBankAccountsResult> call, @NonNull Response<GetBankAccountsResult> response) {
                        showProgress(false);
                        if (response.isSuccessful() && response.body() != null) {
                            GetBankAccountsResult getBankAccountsResult = response.body();
                            if (getActivity() != null && getBankAccountsResult.data != null) {
                                List<BankAccount> accounts = getBankAccountsResult.data.data;

                                if (accounts != null && accounts.size() > 0) {
                                    // A fresh adapter is built on every load, so a reload after a
                                    // delete replaces all rows rather than editing the old ones.
                                    accountsListAdapter = new SavedAccountsAdapter(getActivity(), accounts);
                                    // Registers this fragment so that a row's delete action
                                    // reaches deleteAccount.
                                    accountsListAdapter.setDeleteListener(SavedAccountsFragment.this);
                                    accountsList.setAdapter(accountsListAdapter);
                                    accountsList.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.VISIBLE);
                                }

                            } else {
                                noData.setVisibility(View.VISIBLE);
                            }

                        } else if (response.code() == 401){
                            noData.setVisibility(View.VISIBLE);
                            checkIfTokenExpired();
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<GetBankAccountsResult> call, @NonNull Throwable t) {
                        showProgress(false);
                        noData.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Turning progress on hides both the list and the empty view so that a reload never shows
     * stale rows; turning it off hides only the bar and leaves the caller to show whichever of the
     * two applies.
     */
    private void showProgress(boolean showProgress) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            accountsList.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void deleteAccount(BankAccount deleteAccount) {
        this.deleteAccount = deleteAccount;
        showDeleteAccountDialog();
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);

        builder.setMessage("Do you wish to delete the selected account");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request starts before the confirmation closes, and its own progress dialog
                // then takes over.
                deleteSelectedAccount();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Connectivity is checked before any dialog or request is started. The progress dialog is
     * cancelled on every response and failure path; a response after the screen was left is
     * dropped.
     */
    private void deleteSelectedAccount() {
        if (Utils.isConnectedToNetwork(requireActivity())) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Deleting Account");
            pd.show();
            APIUtils.getAPIService()
                    .deleteSelectedAccount(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")), deleteAccount)
                    .enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            // A screen already left, with its dialog, has no list to reload.
                            if (!isAdded()) return;
                            pd.cancel();
                            if (response.isSuccessful() && response.body() != null) {
                                // Success triggers a full refetch, so the deleted row disappears
                                // only when the server's list comes back.
                                getAccountsList();
                            } else {
                                shortToast(R.string.error);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResult> call, Throwable t) {
                            pd.cancel();
                            shortToast(R.string.error);
                        }
                    });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }
}
