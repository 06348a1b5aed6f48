/*
 * Shows deposit ledger transactions as collapsible rows with description, amounts in and out,
 * document number and applied date; the details section shows only for rows whose transaction is
 * flagged to expand. A click toggles flags through the shared previous field so opening one row
 * closes the last opened one, then calls the listener and refreshes every row. The listener must
 * be set through setViewListener before the first click.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.DepositLedger;
import net.brilazo.yottatenant.model.DepositLedgerTransaction;
import net.brilazo.yottatenant.utils.Utils;

public class DepositLedgerAdapter extends BaseAdapter {

    private List<DepositLedgerTransaction> list;

    private Context mContext;

    private LayoutInflater inflater;

    private DepositsLedgerListener listener;

    /**
     * Transaction clicked last; it is the only other row the next click may close.
     */
    private DepositLedgerTransaction previous;

    private DecimalFormat decimalFormat;

    public DepositLedgerAdapter(Context context, DepositLedger depositLedger) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the ledger's own transaction list, so expand flags set here stay on the model
        // objects.
        this.list = depositLedger.transactions;

        // Two fixed decimals for amounts shown after a dollar sign, e.g. 250 formats as 250.00.
        decimalFormat = new DecimalFormat("#.00");
    }

    public void setViewListener(DepositsLedgerListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DepositLedgerTransaction getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.deposit_ledger_item_updated, viewGroup, false);
        }
        final DepositLedgerTransaction item = getItem(i);

        ((TextView) view.findViewById(R.id.deposit_description)).setText(item.description);
        ((TextView) view.findViewById(R.id.deposit_in)).setText(String.format("%s $%s", mContext.getString(R.string.deposit_in), decimalFormat.format(item.depositIn)));
        ((TextView) view.findViewById(R.id.deposit_out)).setText(String.format("%s $%s", mContext.getString(R.string.deposit_out), decimalFormat.format(item.depositOut)));
        ((TextView) view.findViewById(R.id.deposit_doc)).setText(String.format("%s %s", mContext.getString(R.string.doc_no), item.documentNumber));
        ((TextView) view.findViewById(R.id.deposit_date)).setText(String.format("%s : %s", mContext.getString(R.string.date), Utils.getDateFromTicks(item.dateApplied, true)));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the last clicked row is open, close it, and open the clicked row only when
                // its transactionId differs; clicking an open row therefore just closes it, e.g. A
                // open, click B: A closes and B opens; click B again: B closes.
                if (previous != null && previous.shouldExpand) {
                    previous.shouldExpand = !previous.shouldExpand;

                    if (previous.transactionId != item.transactionId) {
                        item.shouldExpand = !item.shouldExpand;
                    }

                } else {
                    item.shouldExpand = !item.shouldExpand;
                }
                previous = item;
                // The listener is told before the refresh; notifyDataSetChanged makes the list
                // call getView again, which reads the new flags.
                listener.updateLedger();
                notifyDataSetChanged();
            }
        });

        // Every bind resets background, details visibility and arrow icon, since a recycled row
        // may carry another transaction's look.
        if (item.shouldExpand) {
            view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.item_background));
            view.findViewById(R.id.transaction_details).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.acc_details)).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_list_down));
        } else {
            view.setBackground(ContextCompat.getDrawable(mContext, R.drawable.item_background_closed));
            view.findViewById(R.id.transaction_details).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.acc_details)).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_list_view_arrow));
        }

        return view;

    }

    public interface DepositsLedgerListener {
        void updateLedger();
    }


}
