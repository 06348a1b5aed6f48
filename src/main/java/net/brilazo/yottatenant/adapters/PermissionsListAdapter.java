/*
 * Adapts a list of work order permissions to a dropdown, showing each entry's description in a
 * single text row. It also maps a permission id back to its list position so a stored selection
 * can be restored.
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
import net.brilazo.yottatenant.model.WorkOrderCategories;
import net.brilazo.yottatenant.model.WorkOrderPermissions;

public class PermissionsListAdapter extends BaseAdapter {
    private List<WorkOrderPermissions> list;
    private Context mContext;
    /**
     * Fetched once in the constructor and reused for every row inflate.
     */
    private LayoutInflater inflater;

    public PermissionsListAdapter(Context context, List<WorkOrderPermissions> list) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderPermissions getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is; only its text is replaced below.
        if (view == null) {
            view = inflater.inflate(R.layout.wo_list_adapter_item, parent, false);
        }

        TextView dropdownItem = view.findViewById(R.id.wo_item);
        dropdownItem.setText(getItem(position).description);

        return view;
    }

    public int getPosition(WorkOrderCategories category) {
        return list.indexOf(category);
    }

    /**
     * Returns -1 when no entry has the id. The loop has no early exit, so with duplicate ids the
     * last matching position wins: for ids [3, 5, 3] and id 3 it returns 2.
     */
    public int getPositionForId(int workOrderPermissionId) {
        int position = -1;
        for ( int j = 0; j < list.size(); j++) {
            if ( list.get(j).workOrderPermissionId == workOrderPermissionId) {
                position = j;
            }
        }
        return position;
    }
}
