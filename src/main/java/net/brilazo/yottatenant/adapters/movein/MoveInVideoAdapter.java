/*
 * Supplies a grid adapter over a list of strings in which every cell shows the same video icon
 * inside a CheckableLayout, next to a map of selected positions. Callers mark, unmark or clear
 * positions through the selection methods, each of which calls notifyDataSetChanged so the grid
 * redraws. isPositionChecked and the getters read that same map, which is keyed by adapter
 * position and so only matches the cells while the list order stays the same.
 */
package net.brilazo.yottatenant.adapters.movein;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.views.CheckableLayout;

public class MoveInVideoAdapter extends BaseAdapter {

    private static final String TAG = MoveInVideoAdapter.class.getSimpleName();

    /**
     * Maps adapter position to a string value; a position counts as checked only when its value is
     * non-null and non-empty.
     */
    private HashMap<Integer, String> mSelection = new HashMap<>();
    private LayoutInflater inflater;
    private Context mContext;
    private List<String> list;

    public MoveInVideoAdapter(Context context, List<String> list) {
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearSelection() {
        // Replaces the map instead of emptying it, so a map or key set handed out earlier by
        // getSelection or getCurrentCheckedPosition keeps its old entries.
        mSelection = new HashMap<Integer, String>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, String> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, String value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        String result = mSelection.get(position);
        // A key stored with an empty value, e.g. setNewSelection(3, ""), is not checked here yet
        // still appears in getCurrentCheckedPosition.
        return result != null && result.length() > 0;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // The key set is a live view of the current map: later puts and removes show through it,
        // but a later clearSelection does not.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        CheckableLayout checkableLayout;
        if (convertView == null) {
            // Inflated with attachToRoot false because the image is added to the CheckableLayout,
            // not to the grid parent.
            imageView = (ImageView) inflater.inflate(R.layout.move_out_gallery_grid_item,
                    parent, false);
            // Wrap the image in a checkable container so the cell can show its selection state
            checkableLayout = new CheckableLayout(mContext);
            checkableLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView
                            .LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            checkableLayout.addView(imageView);

        } else {
            // A recycled cell is always a CheckableLayout built in the branch above, whose first
            // child is the image.
            checkableLayout = (CheckableLayout) convertView;
            imageView = (ImageView) checkableLayout.getChildAt(0);
        }

        imageView.setImageResource(R.drawable.icn_video_enable);

        return checkableLayout;
    }
}
