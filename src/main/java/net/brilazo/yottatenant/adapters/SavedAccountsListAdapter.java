/*
 * Feeds a spinner of saved bank accounts, each labelled by its masked number. BaseAdapter's
 * dropdown view defaults to getView, so the open list shows the same label.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.model.BankAccount;

/**
 * Spinner of saved accounts by masked number, in list order (position 0 is the
 * getBlankAccount() entry).
 */
public class SavedAccountsListAdapter extends BaseAdapter {

    private Context mContext;
    private List<BankAccount> list;

    public SavedAccountsListAdapter(Context context, List<BankAccount> list) {
        mContext = context;
        // Held by reference, so a position always indexes the caller's own list.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BankAccount getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The framework layout's root is a TextView, which is why the whole view is cast to
            // one.
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) view).setText(getItem(position).maskedNumber);
        return view;
    }
}
