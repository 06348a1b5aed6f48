/*
 * Lists the rooms of a move-in unit, drawing each room's name with a tick mark when the room
 * counts as complete and highlighting one selected row. getView works out completion for each row
 * from the room's attributes and its own state flag. It then styles the row according to whether
 * its position equals selectedPos. setSelectedPosition and refreshList both redraw the list.
 */
package net.brilazo.yottatenant.adapters.movein;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.fragments.movein.MoveInCheckListFragment;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;

/**
 * Movein List adapter to set itemview using list
 */
public class MoveInUnitAreaListAdapter extends BaseAdapter {

    private List<MoveInRoomType> items;
    private LayoutInflater inflater;
    private MoveInCheckListFragment fragment;
    private Context mContext;
    /**
     * -1 means no row is highlighted; any position outside the list has the same effect.
     */
    private int selectedPos = -1;

    /**
     * Creates the adapter for the given rooms.
     *
     * @param context  the context used to inflate rows
     * @param roomList list of rooms
     */
    public MoveInUnitAreaListAdapter(Context context, List<MoveInRoomType> roomList, MoveInCheckListFragment fragment) {
        this.mContext = context;
        this.items = roomList;
        if (context != null) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoveInRoomType getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Completion is recomputed on every bind, so a change to a room's attributes appears on
        // the next redraw without extra bookkeeping.
        boolean areaCompleted = isAreaCompleted(getItem(position));
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.move_in_unit_area_item, parent, false);
        }
        TextView moveInAreaNameTV = row.findViewById(R.id.move_out_area_name_txt);
        MoveInRoomType roomType = getItem(position);
        final ImageView moveOutAreaCompletedTickMark = row.findViewById(R.id.mo_unit_area_complete_status);
        moveInAreaNameTV.setText(roomType.description);
        // INVISIBLE rather than GONE keeps the tick's space, so names stay aligned whether or not
        // a room is complete.
        if (areaCompleted) {
            moveOutAreaCompletedTickMark.setVisibility(View.VISIBLE);
        } else {
            moveOutAreaCompletedTickMark.setVisibility(View.INVISIBLE);
        }
        // The selected row uses the text colour as its background with white text, and the tick
        // switches to its white variant so it stays visible. The tick drawable is set only for
        // complete rooms, since the tick is hidden otherwise.
        if (selectedPos == position) {
            row.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.yotta_default_text_color));
            moveInAreaNameTV.setTextColor(ContextCompat.getColor(this.mContext, R.color.White));
            if (areaCompleted) {
                moveOutAreaCompletedTickMark.setBackgroundResource(R.drawable.tick_mark_white);
            }
        } else {
            // Unselected rows have every style reset, because convertView may have been the
            // highlighted row before.
            row.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.White));
            moveInAreaNameTV.setTextColor(ContextCompat.getColor(this.mContext, R.color.Black));
            if (areaCompleted) {
                moveOutAreaCompletedTickMark.setBackgroundResource(R.drawable.tick_mark);
            }
        }
        return row;
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    // An area is complete only when every attribute has a positive state and the area passed
    // MoveInAreaDetailsFragment's check (every problem has evidence), the state Submit needs.
    private boolean isAreaCompleted(MoveInRoomType moveInRoomType) {
        boolean isAreaDone = true;
        // Every attribute is checked with no early exit; for states 1, 2 and 0 the result is
        // false. A room with no attributes is judged by its own state flag alone.
        for (MoveInRoomTypeAttributes attributes : moveInRoomType.attributes) {
            if (attributes.state <= 0) {
                isAreaDone = false;
            }
        }
        return isAreaDone && moveInRoomType.state;
    }

    /**
     * Passing -1 clears the highlight; the list redraws at once.
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }
}
