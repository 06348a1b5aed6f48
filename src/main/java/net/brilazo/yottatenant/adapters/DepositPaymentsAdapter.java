/*
 * Lists deposits that still have an amount due, each with its due figure and a checkbox that
 * records its selection. Checkbox changes write isDepositSelected on the shown entries, and
 * getSelectedDeposits collects the ticked ones in list order.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.DepositListTransactions;

public class DepositPaymentsAdapter extends BaseAdapter {

    private Context mContext;

    private List<DepositListTransactions> list;

    public DepositPaymentsAdapter(Context context, List<DepositListTransactions> list) {
        this.mContext = context;
        removeZeroTransactions(list);
    }

    /**
     * Builds a new list holding only entries with due above zero, so zero or negative dues never
     * appear and positions refer to the filtered list; the entries are the caller's objects, so
     * selection flags set here are seen through them too.
     */
    private void removeZeroTransactions(List<DepositListTransactions> list) {
        this.list = new ArrayList<>();
        for (DepositListTransactions item : list) {
            if (item.due >0)
            this.list.add(item);
        }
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
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (view == null) {
            view = inflater.inflate(R.layout.deposits_payment_adapter_item, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.deposit_description)).setText(getItem(i).depositDescription);
        ((TextView) view.findViewById(R.id.deposit_due)).setText(String.format(Locale.ENGLISH, "Due : %.2f", getItem(i).due));
        CheckBox checkBox = view.findViewById(R.id.deposit_selection);
        // The listener reads the position from the tag when it fires, so a recycled checkbox
        // updates the item it is currently bound to, and shows that item's own choice.
        checkBox.setTag(i);
        // setTag must come before setChecked: on a recycled view the previous listener is still
        // attached and fires on setChecked, and with the tag already updated it only writes this
        // item's own value back.
        checkBox.setChecked(getItem(i).isDepositSelected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    int pos = (int) compoundButton.getTag();
                    list.get(pos).isDepositSelected = true;
                } else {
                    int pos = (int) compoundButton.getTag();
                    list.get(pos).isDepositSelected = false;
                }
            }
        });

        return view;
    }

    /**
     * Returns a fresh list of the ticked entries in display order; empty when none are ticked.
     */
    public ArrayList<DepositListTransactions> getSelectedDeposits() {

        ArrayList<DepositListTransactions> selectedDeposits = new ArrayList<>();
        for (DepositListTransactions item : list) {
            if (item.isDepositSelected) {
                selectedDeposits.add(item);
            }
        }
        return selectedDeposits;
    }
}
