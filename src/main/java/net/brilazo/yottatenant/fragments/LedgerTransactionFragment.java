package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.AccountTransaction;

/**
 * Dialog showing one transaction. setTransaction must be called before the view is created. The
 * transaction is held only in a field, not in the arguments, so a dialog the system recreates
 * without it closes.
 */
public class LedgerTransactionFragment extends DialogFragment {

    private AccountTransaction transaction;

    public static LedgerTransactionFragment newInstance() {
        return new LedgerTransactionFragment();
    }

    public LedgerTransactionFragment() {

    }

    public void setTransaction(AccountTransaction transaction) {
        this.transaction = transaction;
    }

    private DecimalFormat decimalFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (transaction == null) {
            // dismiss drops the dialog, which onActivityCreated would otherwise still fill.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        View view=inflater.inflate(R.layout.transaction_popup,container,false);
        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.dialog);
        // "#.00" always prints two decimals but drops a leading zero: 0.5 gives ".50" and 1234.5
        // gives "1234.50". The "$" comes from the format strings below.
        decimalFormat=new DecimalFormat("#.00");
        ((TextView)view.findViewById(R.id.description)).setText(transaction.description);
        ((TextView)view.findViewById(R.id.date)).setText(String.format("%s : %s",getString(R.string.date),transaction.period));
        ((TextView)view.findViewById(R.id.charge))
                .setText(String.format("%s $%s",getString(R.string.charge),decimalFormat.format(transaction.charge)));
        ((TextView)view.findViewById(R.id.credit))
                .setText(String.format("%s $%s",getString(R.string.credit),decimalFormat.format(transaction.credit)));
        ((TextView)view.findViewById(R.id.balance))
                .setText(String.format("%s : $%s",getString(R.string.balance),decimalFormat.format(transaction.balance)));
        return view;
    }
}
