/*
 * Shows account ledger transactions as rows that open and close on click. At most one row is open,
 * tracked by each transaction's shouldExpand flag. A click resets the flags, notifies the listener
 * and redraws the list. getView fills every label, then applies the flag to the background, detail
 * panel and arrow. The showTax flag, fixed at construction, decides whether the tax row takes up
 * any space.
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
import net.brilazo.yottatenant.model.AccountLedger;
import net.brilazo.yottatenant.model.AccountTransaction;

/**
 * Ledger rows expand on click to show charge, credit, tax (when showTax) and document number;
 * at most one row stays expanded.
 */
public class LedgerDetailsAdapter extends BaseAdapter {

    private List<AccountTransaction> list;

    private Context mContext;

    private LayoutInflater inflater;

    private ViewLedgerDetailsListener listener;

    /**
     * The most recently clicked transaction. It is null before the first click.
     */
    private AccountTransaction previous;

    private DecimalFormat decimalFormat;

    private boolean showTax;

    public LedgerDetailsAdapter(Context context, AccountLedger accountLedger, boolean showTax) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = accountLedger.transactions;
        this.showTax = showTax;
        // "#.00" always gives two decimals but no forced integer digit. For example, 1234.567
        // becomes "1234.57", 5 becomes "5.00", and 0.5 becomes ".50".
        decimalFormat = new DecimalFormat("#.00");
    }

    /**
     * The click handler calls this listener without checking, so it must be set before any row is
     * clicked.
     */
    public void setViewListener(ViewLedgerDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public AccountTransaction getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_ledger, viewGroup, false);
        }
        final AccountTransaction item = getItem(i);

        ((TextView) view.findViewById(R.id.ledger_description)).setText(item.description);
        ((TextView) view.findViewById(R.id.ledger_balance)).setText(String.format("%s : $%s", mContext.getString(R.string.balance), decimalFormat.format(item.balance)));
        ((TextView) view.findViewById(R.id.ledger_date)).setText(String.format("%s : %s", mContext.getString(R.string.date), item.period));
        ((TextView) view.findViewById(R.id.ledger_charge)).setText(String.format("%s $%s", mContext.getString(R.string.charge), decimalFormat.format(item.charge)));
        ((TextView) view.findViewById(R.id.ledger_credit)).setText(String.format("%s $%s", mContext.getString(R.string.credit), decimalFormat.format(item.credit)));
        ((TextView) view.findViewById(R.id.ledger_tax)).setText(String.format(" $%s", decimalFormat.format(item.taxAmount)));
        // The tax text is filled either way. When showTax is false the row is removed from the
        // layout rather than left blank.
        view.findViewById(R.id.ledger_tax_row).setVisibility(showTax ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.ledger_doc)).setText(String.format("%s %s", mContext.getString(R.string.doc_no), item.documentNumber));

        // Rebound on each getView so a recycled view acts on the item it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the open row collapses it; clicking another row moves the expansion.
                if (previous != null && previous.shouldExpand) {
                    previous.shouldExpand = false;
                    if (previous != item) {
                        item.shouldExpand = true;
                    }
                } else {
                    item.shouldExpand = !item.shouldExpand;
                }
                // Example: B is open and D is clicked, so B closes, D opens and previous becomes
                // D. A second click on D closes it and leaves nothing open.
                previous = item;
                listener.onOpenLedger(item);
                notifyDataSetChanged();
            }
        });

        // Both branches set all three attributes, because recycled rows keep whatever the previous
        // item set.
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

    public interface ViewLedgerDetailsListener {
        void onOpenLedger(AccountTransaction accountTransaction);
    }
}
