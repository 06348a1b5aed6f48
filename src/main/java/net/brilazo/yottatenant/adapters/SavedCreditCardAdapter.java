/*
 * Lists saved credit cards, one row each with the masked number and the expiry as month/year, and
 * routes taps on a row's update and delete buttons to a ChangeCreditCardListener. The adapter
 * itself is the click listener for both buttons: getView tags each button with its row position,
 * and onClick reads the tag back and picks the action by the button's view id. getPositionForId
 * maps a card id to its row index.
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
import net.brilazo.yottatenant.model.CreditCard;

public class SavedCreditCardAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<CreditCard> list;
    private ChangeCreditCardListener changeListener;

    public interface ChangeCreditCardListener {
        void updateCreditCard(CreditCard creditCard);

        void deleteCreditCard(CreditCard creditCard);
    }

    public SavedCreditCardAdapter(Context context, List<CreditCard> list) {
        mContext = context;
        this.list = list;
    }

    public void setChangeListener(ChangeCreditCardListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CreditCard getItem(int position) {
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

        CreditCard creditCard = getItem(position);
        TextView cardNumber = view.findViewById(R.id.card_number);
        cardNumber.setText(creditCard.maskedNumber);

        TextView cardDate = view.findViewById(R.id.card_date);
        // Month and year are printed as stored, joined by a slash, with no padding added.
        cardDate.setText(String.format("%s/%s", creditCard.expirationMonth, creditCard.expirationYear));

        view.findViewById(R.id.update_card).setOnClickListener(this);
        // The tag is reset on every bind, so a recycled button points at the row it now shows.
        view.findViewById(R.id.update_card).setTag(position);

        view.findViewById(R.id.delete_card).setOnClickListener(this);
        view.findViewById(R.id.delete_card).setTag(position);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag must be the Integer set in getView; a view without one fails here.
        int position = (Integer) v.getTag();
        if (v.getId() == R.id.update_card) {
            // changeListener is used with no null check, so setChangeListener must be called
            // before a button can be tapped.
            changeListener.updateCreditCard(getItem(position));
        } else if (v.getId() == R.id.delete_card) {
            changeListener.deleteCreditCard(getItem(position));
        }
    }

    /**
     * Returns the first match or -1; index is bumped before the test, so the first card is 0.
     */
    public int getPositionForId(int userCreditCardId) {
        int index = -1;
        for ( CreditCard card : list) {
            ++index;
            if ( card.userCreditCardAccountId == userCreditCardId) {
                return index;
            }
        }
        return -1;
    }
}
