/*
 * Shows each unit as a row with its DBA name, unit number, description and applicant name. Views
 * are recycled: a row is inflated only when no convert view is given, then its four labels are
 * overwritten.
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
import net.brilazo.yottatenant.model.UserUnits;

/**
 * One row per unit, in list order, so a row position indexes the caller's list.
 */
public class UnitsListAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserUnits> list;

    public UnitsListAdapter(Context context, List<UserUnits> list) {
        mContext = context;
        // Kept by reference, not copied, so click handlers can use the same position on the
        // caller's list.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public UserUnits getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.units_list_item, parent, false);
        }
        // All four labels are set every time, so a recycled row never shows another unit's text.
        UserUnits unit = getItem(position);
        ((TextView) view.findViewById(R.id.unit_dba_name)).setText(unit.dbaName);
        ((TextView) view.findViewById(R.id.unit_number)).setText(unit.unitNumber);
        ((TextView) view.findViewById(R.id.unit_description)).setText(unit.unitDescription);
        ((TextView) view.findViewById(R.id.unit_applicant_name)).setText(unit.applicantName);
        return view;
    }
}
