/*
 * Lists the user's saved credit cards and lets each one be edited or deleted. getCreditCardsList
 * fetches the cards and binds them to a SavedCreditCardAdapter, which reports taps back through
 * updateCreditCard and deleteCreditCard. Editing opens an UpdateCardFragment with this fragment as
 * its listener. That dialog answers with updateModifiedCard, which sends the changed card, or with
 * failedCardUpdate, which only shows a message. Deleting goes through a yes/no dialog to
 * deleteSelectedCard. The update and delete paths share the selectedCard and pd fields, and both
 * reload the whole list on success.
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
import net.brilazo.yottatenant.adapters.SavedCreditCardAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.GetCreditCardResult;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedCardsFragment extends BaseFragment implements SavedCreditCardAdapter.ChangeCreditCardListener, UpdateCardFragment.UpdateCardDetailsListener {

    private ListView cardsList;
    private ProgressBar progressBar;
    private TextView noData;
    private SavedCreditCardAdapter cardsListAdapter;
    /**
     * Card being updated or deleted. deleteCreditCard or updateModifiedCard sets it, and the
     * request that follows reads it, so a later tap replaces it.
     */
    private CreditCard selectedCard;
    /**
     * Progress dialog for whichever update or delete request is running; each request builds a new
     * one and cancels it in its callback.
     */
    private ProgressDialog pd;

    public SavedCardsFragment() {
        // Required empty public constructor
    }

    public static SavedCardsFragment newInstance() {
        return new SavedCardsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cards_layout, container, false);
        cardsList = view.findViewById(R.id.cards_list);
        progressBar = view.findViewById(R.id.cards_progress);
        noData = view.findViewById(R.id.no_data_view);

        // The fetch starts only after the list, progress bar and empty view are found, because its
        // callback toggles all three.
        getCreditCardsList();

        return view;
    }

    /**
     * Sends a bearer header built from the stored TOKEN preference. A non-empty card list shows
     * the list; an empty or missing list, a fragment no longer attached, or a failed call shows
     * noData; a 401 shows noData and then calls checkIfTokenExpired. Any other unsuccessful code
     * only hides the progress bar, leaving list and noData hidden as showProgress(true) set them.
     */
    public void getCreditCardsList() {
        showProgress(true);
        APIUtils.getAPIService().getSavedCards(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")))
                .enqueue(new Callback<GetCreditCardResult>() {
                    @Override
                    public void onResponse(@NonNull Call<GetCreditCardResult> call, @NonNull Response<GetCreditCardResult> response) {
                        showProgress(false);
                        if (response.isSuccessful() && response.body() != null) {
                            GetCreditCardResult getCreditCardResult = response.body();
                            if (getActivity() != null && getCreditCardResult.data != null) {
                                List<CreditCard> cards = getCreditCardResult.data.data;

                                if (cards != null && cards.size() > 0) {
                                    // A new adapter per load means each reload after an update or
                                    // delete replaces every row with the server's current data.
                                    cardsListAdapter = new SavedCreditCardAdapter(getActivity(), cards);
                                    // This fragment receives the adapter's edit and delete taps.
                                    cardsListAdapter.setChangeListener(SavedCardsFragment.this);
                                    cardsList.setAdapter(cardsListAdapter);
                                    cardsList.setVisibility(View.VISIBLE);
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
                    public void onFailure(@NonNull Call<GetCreditCardResult> call, @NonNull Throwable t) {
                        showProgress(false);
                        noData.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Turning progress on hides both the list and the empty view; turning it off hides only the
     * bar, so each callback path must show the list or noData itself.
     */
    private void showProgress(boolean showProgress) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            cardsList.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateCreditCard(CreditCard selectedCard) {
        // The dialog receives the card and this fragment before it is shown, because it holds both
        // only in fields and reads the card in onCreateView.
        UpdateCardFragment updateCardFragment = UpdateCardFragment.newInstance();
        updateCardFragment.setUpdateEssentials(this, selectedCard);
        // Shown through the platform FragmentManager, which matches the platform DialogFragment
        // that UpdateCardFragment extends.
        updateCardFragment.show(requireActivity().getFragmentManager(),"UpdateCards");
    }

    @Override
    public void deleteCreditCard(CreditCard selectedCard) {
        // The card is stored first because the yes button in the confirmation dialog reaches it
        // later, through deleteSelectedCard.
        this.selectedCard = selectedCard;
        showDeleteCardDialog();
    }

    @Override
    public void updateModifiedCard(CreditCard selectedCard) {
        if (Utils.isConnectedToNetwork(requireActivity())) {
            this.selectedCard = selectedCard;
            // status is set to false on the object passed in, before it goes to the server.
            this.selectedCard.status = false;
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Updating Card");
            pd.show();
            APIUtils.getAPIService()
                    .updateSelectedCard(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")), this.selectedCard)
                    .enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            // A screen already left, with its dialog, has no list to reload.
                            if (!isAdded()) return;
                            pd.cancel();
                            if (response.isSuccessful() && response.body() != null) {
                                // A successful update reloads the list so that the rows show the
                                // server's copy of the card.
                                getCreditCardsList();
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

    @Override
    public void failedCardUpdate(String message) {
        shortToast(message);
    }

    /**
     * Yes calls deleteSelectedCard with the card that deleteCreditCard stored; No only closes the
     * dialog.
     */
    private void showDeleteCardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);

        builder.setMessage("Do you wish to delete the selected account");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedCard();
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
     * Connectivity is checked first. The progress dialog is cancelled on every response and
     * failure path; a response after the screen was left is dropped, as in updateModifiedCard.
     */
    private void deleteSelectedCard() {
        if (Utils.isConnectedToNetwork(requireActivity())) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Deleting Account");
            pd.show();
            APIUtils.getAPIService()
                    .deleteSelectedCard(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")), selectedCard)
                    .enqueue(new Callback<BaseResult>() {
                        @Override
                        public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                            // A screen already left, with its dialog, has no list to reload.
                            if (!isAdded()) return;
                            pd.cancel();
                            if (response.isSuccessful() && response.body() != null) {
                                // Success refetches the full list, so the removed card disappears
                                // once the server's list arrives.
                                getCreditCardsList();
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
