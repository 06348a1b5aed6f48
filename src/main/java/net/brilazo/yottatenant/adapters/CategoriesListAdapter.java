/*
 * Lists work order categories by description in single-line rows, and maps a category object or
 * its id back to a list position.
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

public class CategoriesListAdapter extends BaseAdapter {

    private List<WorkOrderCategories> list;

    private Context mContext;

    private LayoutInflater inflater;

    /**
     * Keeps the given list itself, so later changes to it show once the list view is told the data
     * changed.
     */
    public CategoriesListAdapter(Context context, List<WorkOrderCategories> list) {
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderCategories getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.wo_list_adapter_item, viewGroup, false);
        }

        ((TextView) view.findViewById(R.id.wo_item)).setText(getItem(i).description);

        return view;
    }

    /**
     * Matches by equals and returns -1 when the category is absent.
     */
    public int getPosition(WorkOrderCategories object){
        return list.indexOf(object);
    }

    /**
     * Scans the whole list and keeps the last index whose id matches, so with duplicate ids the
     * later entry wins; -1 when none match.
     */
    public int getPositionForId(int workOrderCategoryId){
        int position=-1;
        for(int i=0;i<list.size();i++){
            if(list.get(i).workOrderCategoryId == workOrderCategoryId){
                position = i;
            }
        }
        return position;
    }
}
