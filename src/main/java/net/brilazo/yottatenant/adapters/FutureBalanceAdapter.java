/*
 * Shows the scheduled future charges as a list of rows that open and close on click, with at most
 * one row open at a time. Each row shows a description, an amount with larger dollars and
 * superscript cents, and a UTC date. The open or closed state lives in each transaction's
 * shouldExpand flag, not in the views. A click changes the flags, tells the listener, and redraws
 * the whole list. getView then sets each row's background, detail panel and arrow from its flag.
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

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.FutureCharges;
import net.brilazo.yottatenant.model.FutureChargesTransaction;
import net.brilazo.yottatenant.utils.Utils;

/**
 * Future charge rows expand on click to show the scheduled date, like BillingSetupAdapter: at most
 * one row is expanded.
 */
public class FutureBalanceAdapter extends BaseAdapter {

    private List<FutureChargesTransaction> list;

    private Context mContext;

    private LayoutInflater inflater;

    private FutureSetupDetailsListener listener;

    /**
     * The last clicked transaction. It is null until the first click and is only used to find the
     * one row that may still be open.
     */
    private FutureChargesTransaction previous;

    /**
     * Must be called before any row can be clicked, because onClick calls the listener without a
     * null check.
     */
    public void setViewListener(FutureSetupDetailsListener listener) {
        this.listener = listener;
    }

    public FutureBalanceAdapter(Context context, FutureCharges futureCharges) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Holds the same list object, not a copy, so later changes to it show after
        // notifyDataSetChanged.
        this.list = futureCharges.FutureChargestransactions;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FutureChargesTransaction getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.future_balance_list_item, viewGroup, false);
        }
        final FutureChargesTransaction item = getItem(i);

        ((TextView) view.findViewById(R.id.future_charge_desc)).setText(item.description);
        ((TextView) view.findViewById(R.id.future_charge_amount)).setText(Utils.getSpannableText(item.amount));
        ((TextView) view.findViewById(R.id.future_charge_date)).setText(String.format("%s : %s", mContext.getString(R.string.date), Utils.getDateFromTicks(item.scheduledTDate, true)));

        // A new listener is bound on every getView and captures this position's item, so a
        // recycled view never acts for the item it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapse the open row first; clicking the open row again only collapses it.
                if (previous != null && previous.shouldExpand) {
                    previous.shouldExpand = false;
                    if (previous != item) {
                        item.shouldExpand = true;
                    }
                } else {
                    item.shouldExpand = !item.shouldExpand;
                }
                // Example: A is open and B is clicked, so A closes, B opens and previous becomes
                // B. Clicking B again closes it. Clicking C next toggles C open through the else
                // branch, because previous is no longer expanded.
                previous = item;
                listener.openFutureDetails(item);
                notifyDataSetChanged();
            }
        });

        // Both branches set the background, panel and arrow, because a recycled view may still
        // carry the other state.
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

    public interface FutureSetupDetailsListener {
        void openFutureDetails(FutureChargesTransaction transaction);
    }
}
