/*
 * Lists saved bank accounts, one row each with the masked number and the bank name plus routing
 * number. Taps on a row's delete button go to a DeleteSavedAccountListener. It reuses the saved
 * card row layout and hides the card update button, since accounts offer only deletion.
 * getPositionForId maps an account id to its row index.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.BankAccount;

public class SavedAccountsAdapter extends BaseAdapter {

    private Context mContext;
    private List<BankAccount> list;

    /**
     * Optional; while it is unset, delete taps do nothing.
     */
    private DeleteSavedAccountListener deleteListener;
    public interface DeleteSavedAccountListener {
        void deleteAccount(BankAccount account);
    }

    public SavedAccountsAdapter(Context context, List<BankAccount> list) {
        mContext = context;
        this.list = list;
    }

    public void setDeleteListener(DeleteSavedAccountListener deleteListener) {
        this.deleteListener = deleteListener;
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.saved_cards_item, parent, false);
        }

        // Final so the click handler below captures this row's account; rebinding a recycled view
        // replaces the handler with one for the new account.
        final BankAccount account = getItem(position);
        TextView cardNumber = view.findViewById(R.id.card_number);
        cardNumber.setText(account.maskedNumber);

        TextView cardDate = view.findViewById(R.id.card_date);
        cardDate.setText(String.format("%s %s", account.bankName, account.routingNumber));

        // INVISIBLE rather than GONE keeps the button's space in the shared card row layout.
        view.findViewById(R.id.update_card).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.delete_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( deleteListener != null) {
                    deleteListener.deleteAccount(account);
                }
            }
        });

        return view;
    }

    /**
     * Returns the first matching index or -1. index starts at -1 and is bumped before the test, so
     * the first element is checked as 0.
     */
    public int getPositionForId(int userBankAccountId) {
        int index = -1;
        for ( BankAccount account : list) {
            ++index;
            if ( account.userBankAccountId == userBankAccountId) {
                return index;
            }
        }
        return -1;
    }
}
