/*
 * Feeds a spinner of renewal months, labelled by each month's monthYear text. It can also find the
 * position of a given month and year.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.brilazo.yottatenant.model.renewal.MonthDetails;

/**
 * Spinner of the renewal calendar's months, shown by monthYear.
 */
public class LeaseCalenderMonthAdapter extends ArrayAdapter<MonthDetails> {

    public LeaseCalenderMonthAdapter(Context context, ArrayList<MonthDetails> months) {
        super(context, android.R.layout.simple_spinner_dropdown_item, months);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The dropdown layout's root is a TextView, so the cast holds. The text set by the
        // superclass is then replaced by monthYear.
        TextView text = (TextView) super.getView(position, view, parent);
        text.setText(getItem(position).monthYear);
        return text;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // The dropdown list reuses the closed spinner's view, so both show the same label.
        return getView(position, view, parent);
    }

    /**
     * month is 1-based, as in MonthDetails.month. Returns -1 when no month matches.
     */
    public int getSelectedDatePosition(int month, int year) {
        // A linear scan in which the first match wins.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).month == month && getItem(i).year == year) {
                return i;
            }
        }
        return -1;
    }
}
