/*
 * Dialog that lists verified e-check transactions with an optional message and returns the one the
 * user picks. The caller sets the transactions, the message and the SelectAccountListener before
 * showing it. onCreateView binds the list to a ValidateEcheckAdapter, which reports the picked row
 * to userAccount. userAccount forwards that row to the listener and closes the dialog.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.ValidateEcheckAdapter;
import net.brilazo.yottatenant.model.VerifiedTransactions;

public class ValidateEchecksFragment extends DialogFragment implements ValidateEcheckAdapter.UserAccountSelectionListerner {

    public interface SelectAccountListener {
        void verifiedPayment(VerifiedTransactions verifiedTransaction);
    }

    /**
     * Held only in a field, so it must be set before a row is picked, because userAccount calls it
     * directly.
     */
    private SelectAccountListener selectAccountListener;
    private List<VerifiedTransactions> transactions;
    private ListView transactionList;
    private String message;

    public void setSelectAccountListener(SelectAccountListener selectAccountListener) {
        this.selectAccountListener = selectAccountListener;
    }

    public static ValidateEchecksFragment newInstance() {
        return new ValidateEchecksFragment();
    }

    public void setRecentTrasactions(List<VerifiedTransactions> transactions, String verificationResult) {
        this.transactions = transactions;
        this.message = verificationResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.validate_echeck_layout, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // A null message hides the text view, so only the list shows.
        if (message != null) {
            ((TextView) view.findViewById(R.id.verification_message)).setText(message);
        } else {
            view.findViewById(R.id.verification_message).setVisibility(View.GONE);
        }

        ValidateEcheckAdapter validateEcheckAdapter = new ValidateEcheckAdapter(getActivity(), transactions);
        validateEcheckAdapter.setAccountSelectionListener(this);
        transactionList = view.findViewById(R.id.transactionList);
        transactionList.setAdapter(validateEcheckAdapter);
        return view;
    }

    @Override
    public void userAccount(VerifiedTransactions transaction) {
        selectAccountListener.verifiedPayment(transaction);
        dismiss();
    }
}
