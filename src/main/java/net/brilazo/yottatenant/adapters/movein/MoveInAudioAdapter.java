/*
 * Shows a grid of audio entries in which every cell displays the same voice icon inside a
 * CheckableLayout, and keeps a position-keyed map of selected entries. The string list drives only
 * the count and getItem; its values are never drawn. Each selection method redraws the grid after
 * its change. A position counts as checked only when its stored string is non-empty.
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

public class MoveInAudioAdapter extends BaseAdapter {

    private static final String TAG = MoveInAudioAdapter.class.getSimpleName();
    private List<String> list;
    private LayoutInflater inflater;
    private Context mContext;
    private HashMap<Integer, String> mSelection = new HashMap<>();

    public MoveInAudioAdapter(Context context, List<String> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int i) {
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void clearSelection() {
        mSelection = new HashMap<>();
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
        String item = mSelection.get(position);
        return item != null && item.length() > 0;
    }

    /**
     * Returns the map's key view, which follows later put and remove calls but not clearSelection,
     * because that swaps in a new map.
     */
    public Set<Integer> getCurrentCheckedPosition() {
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
        // A new cell wraps the inflated ImageView in a CheckableLayout. A recycled convertView is
        // cast back on the assumption that it is such a wrapper with the image as child 0.
        if (convertView == null) {
            imageView = (ImageView) inflater.inflate(R.layout.move_out_gallery_grid_item, parent, false);
            checkableLayout = new CheckableLayout(mContext);
            checkableLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            checkableLayout.addView(imageView);
        } else {
            checkableLayout = (CheckableLayout) convertView;
            imageView = (ImageView) checkableLayout.getChildAt(0);
        }
        imageView.setImageResource(R.drawable.icn_voice_enable);
        return checkableLayout;
    }

}
