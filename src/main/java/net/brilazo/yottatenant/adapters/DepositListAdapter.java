/*
 * Binds deposit list entries to collapsible rows showing the description plus amount, paid and due
 * figures, each formatted to two decimals after a dollar sign. Expansion is held in each entry's
 * shouldExpand flag; a click closes the previously clicked entry if open, opens the clicked one
 * unless it is that same entry, informs the listener and redraws all rows. setViewListener must be
 * called before rows are clicked.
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
import net.brilazo.yottatenant.model.DepositList;
import net.brilazo.yottatenant.model.DepositListTransactions;

public class DepositListAdapter extends BaseAdapter {

    private List<DepositListTransactions> list;

    private Context mContext;

    private LayoutInflater inflater;

    private DepositsListListener listener;

    /**
     * Entry clicked last, compared by depositId on the next click to tell a repeat click from a
     * new row.
     */
    private DepositListTransactions previous;

    private DecimalFormat decimalFormat;

    public DepositListAdapter(Context context, DepositList depositList) {
        this.mContext = context;
        decimalFormat = new DecimalFormat("#.00");
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter reads the deposit list's own collection, not a copy.
        this.list = depositList.depositListTransactions;
    }

    public void setViewListener(DepositsListListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DepositListTransactions getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.deposit_list_item_updated, viewGroup, false);
        }
        final DepositListTransactions item = getItem(i);

        TextView descriptionView = view.findViewById(R.id.deposit_description);
        TextView amountView = view.findViewById(R.id.deposit_amount);
        TextView paidView = view.findViewById(R.id.deposit_paid);
        TextView totalDueView = view.findViewById(R.id.deposit_total_due);

        descriptionView.setText(item.depositDescription);
        // E.g. a depositAmount of 500 shows the amount label followed by " : $500.00".
        amountView.setText(String.format("%s : $%s", mContext.getString(R.string.amount), decimalFormat.format(item.depositAmount)));
        paidView.setText(String.format("%s : $%s", mContext.getString(R.string.paid), decimalFormat.format(item.paid)));
        totalDueView.setText(String.format("%s : $%s", mContext.getString(R.string.due), decimalFormat.format(item.due)));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With previous open, it closes, and the clicked entry flips only when its
                // depositId differs, so a second click on an open entry leaves it closed. With
                // previous null or closed, only the clicked entry flips.
                if (previous != null && previous.shouldExpand) {
                    previous.shouldExpand = !previous.shouldExpand;

                    if (previous.depositId != item.depositId) {
                        item.shouldExpand = !item.shouldExpand;
                    }

                } else {
                    item.shouldExpand = !item.shouldExpand;
                }
                previous = item;
                // Listener first, then the refresh that rebinds each row from its flag.
                listener.updateList();
                notifyDataSetChanged();
            }
        });

        // Visual state is set in both branches because convertView reuse would otherwise keep
        // stale backgrounds and icons.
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

    public interface DepositsListListener {
        void updateList();
    }
}
