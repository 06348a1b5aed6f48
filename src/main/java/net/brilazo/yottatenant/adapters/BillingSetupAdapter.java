/*
 * Binds billing setup transactions to collapsible list rows showing description, amount and start
 * and end dates, with a details section visible only while the row's transaction is flagged to
 * expand. A row click runs an accordion-style toggle through the shared previous field, tells the
 * registered listener, and refreshes the list so getView redraws every row from those flags.
 * setViewListener must be called before any row is clicked, since the click handler calls the
 * listener directly.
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
import net.brilazo.yottatenant.model.BillingSetup;
import net.brilazo.yottatenant.model.BillingSetupTransactions;
import net.brilazo.yottatenant.utils.Utils;

public class BillingSetupAdapter extends BaseAdapter {


    private List<BillingSetupTransactions> list;

    private Context mContext;

    private LayoutInflater inflater;

    private BillingSetupDetailsListener listener;

    /**
     * Transaction clicked last; its expand flag decides whether the next click first closes it.
     */
    private BillingSetupTransactions previous;

    private DecimalFormat decimalFormat;

    public void setViewListener(BillingSetupDetailsListener listener) {
        this.listener = listener;
    }

    public BillingSetupAdapter(Context context, BillingSetup billingSetup) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Holds the setup's own transaction list, so expand flags changed here stay on those model
        // objects.
        this.list = billingSetup.transactions;

        decimalFormat = new DecimalFormat("#.00");

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BillingSetupTransactions getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.billing_list_item_updated, viewGroup, false);
        }
        final BillingSetupTransactions item = getItem(i);

        ((TextView) view.findViewById(R.id.biling_setup_desc)).setText(item.description);
        ((TextView) view.findViewById(R.id.billing_amount)).setText(Utils.getSpannableText(item.billingAmount));
        ((TextView) view.findViewById(R.id.start_date)).setText(String.format("%s %s", mContext.getString(R.string.start_date), Utils.getDateFromTicks(item.startDate, true)));
        ((TextView) view.findViewById(R.id.end_date)).setText(String.format("%s %s", mContext.getString(R.string.end_date), Utils.getDateFromTicks(item.endDate, true)));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the last clicked row is open, close it, and open the clicked row only when
                // its description differs, ignoring case; e.g. A open, click B: A closes and B
                // opens; click A while open: A closes and stays closed. Two rows with equal
                // descriptions count as the same row here.
                if (previous != null && previous.shouldExpand) {
                    previous.shouldExpand = !previous.shouldExpand;

                    if (!previous.description.equalsIgnoreCase(item.description)) {
                        item.shouldExpand = !item.shouldExpand;
                    }

                } else {
                    item.shouldExpand = !item.shouldExpand;
                }

                previous = item;
                listener.openBillingDetails(item);
                notifyDataSetChanged();
            }
        });

        // Drawn from the flag alone in both branches, since a recycled view may still show another
        // row's expanded state.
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

    public interface BillingSetupDetailsListener {
        void openBillingDetails(BillingSetupTransactions transaction);
    }
}
