package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.model.renewal.LeaseTerm;

/**
 * Spinner of lease terms in list order, shown by description.
 */
public class LeaseTermAdapter extends ArrayAdapter<LeaseTerm> {

    public LeaseTermAdapter(Context context, List<LeaseTerm> terms) {
        super(context, android.R.layout.simple_spinner_dropdown_item, terms);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, view, parent);
        text.setText(getItem(position).description);
        return text;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getView(position, view, parent);
    }

    /**
     * Returns the position of the first term with this id, or -1 when none match.
     */
    public int getPositionForId(int termId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).leaseTermId == termId) {
                return i;
            }
        }
        return -1;
    }
}
