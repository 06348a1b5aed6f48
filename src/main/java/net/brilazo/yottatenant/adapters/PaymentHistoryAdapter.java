/*
 * Binds a list of payment history records to list rows and lets one row at a time expand to show
 * its details. getView fills each row's text fields from a PaymentHistory, sets a click handler,
 * and shows or hides the details block from the record's showDetails flag. The click handler flips
 * flags on the records themselves, remembers the last tapped record in previousHistory, tells the
 * ViewPaymentDetails listener, and calls notifyDataSetChanged so the visible rows are rebound from
 * the new flags. Expansion state therefore lives in the model objects, not in the views.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.PaymentHistory;
import net.brilazo.yottatenant.utils.Utils;

public class PaymentHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<PaymentHistory> list;
    /**
     * Last record tapped; used to collapse that record when another row is tapped.
     */
    private PaymentHistory previousHistory;
    private ViewPaymentDetails details;

    public PaymentHistoryAdapter(Context context, List<PaymentHistory> list) {
        mContext = context;
        this.list = list;
    }

    public void setOnViewPaymentsListener(ViewPaymentDetails details) {
        this.details = details;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PaymentHistory getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (view == null) {
            view = inflater.inflate(R.layout.payment_history_item, parent, false);
        }

        final PaymentHistory history = getItem(position);
        TextView accountDetails = view.findViewById(R.id.account_desc);
        accountDetails.setText(history.TransactionType);

        TextView transactionType = view.findViewById(R.id.transaction_type);
        transactionType.setText(history.CardNumber);

        TextView accountAmount = view.findViewById(R.id.acc_amount);
        accountAmount.setText(Utils.getSpannableText(history.TransactionAmount));

        TextView paymentAmount = view.findViewById(R.id.transaction_amount);
        // Locale.ENGLISH fixes the decimal point, so an amount of 12.5 renders as "$12.50"
        // whatever the device locale.
        paymentAmount.setText(String.format(Locale.ENGLISH, "%s: $%.2f", mContext.getString(R.string.payment_amount), history.PaymentAmount));

        TextView transactionDate = view.findViewById(R.id.transaction_date);
        transactionDate.setText(String.format(Locale.ENGLISH, "%s: %s", mContext.getString(R.string.date), history.TransactionDate));

        TextView processingFee = view.findViewById(R.id.processing_fee);
        processingFee.setText(String.format(Locale.ENGLISH, "%s $%.2f", mContext.getString(R.string.procession_fee), history.ProcessingFee));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps at most one row open through taps. With A expanded and B tapped, A closes
                // and B toggles open. Tapping A again while it is open closes it and leaves it
                // closed, since the ids match.
                if (previousHistory != null && previousHistory.showDetails) {
                    previousHistory.showDetails = !previousHistory.showDetails;
                    if (previousHistory.TransactionId != history.TransactionId) {
                        history.showDetails = !history.showDetails;
                    }
                } else {
                    history.showDetails = !history.showDetails;
                }

                previousHistory = history;
                // Called with no null check, so a listener must be set through
                // setOnViewPaymentsListener before any row can be tapped.
                details.onViewDetails();
                notifyDataSetChanged();
            }
        });

        // Both branches are needed because row views are recycled; a view last used for an
        // expanded row would otherwise keep its details visible.
        if (history.showDetails) {
            view.findViewById(R.id.transaction_details).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.transaction_details).setVisibility(View.GONE);
        }

        return view;
    }

    public interface ViewPaymentDetails {
        void onViewDetails();
    }
}
