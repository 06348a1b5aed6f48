/*
 * Feeds a dropdown of states, showing each state's name while keeping the State objects so callers
 * can convert between list positions and state ids. The ArrayAdapter is built with no items of its
 * own, so getCount, getItem and getView all read from the State list instead.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.State;

public class StateListAdapter extends ArrayAdapter<String> {
    private List<State> list;
    private Context mContext;

    public StateListAdapter(Context context, List<State> list) {
        // getView does not use this layout; it inflates state_list_item.
        super(context, android.R.layout.simple_dropdown_item_1line);
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        // The items the dropdown sees are state names, not State objects.
        return list.get(position).state;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.state_list_item, parent, false);
        }

        TextView dropDownItem = view.findViewById(R.id.state_description);
        dropDownItem.setText(getItem(position));
        return view;
    }

    /**
     * Relies on State equality; returns -1 when the state is absent.
     */
    public int getPosition(State state) {
        return list.indexOf(state);
    }

    /**
     * Returns the first match or -1; index is bumped before the test, so the first state is 0.
     */
    public int getPositionForId(int stateId) {
        int index = -1;
        for ( State state : list)  {
            ++index;
            if ( state.stateId == stateId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Inverse of getPositionForId: position 0 gives the first state's id.
     */
    public int getStateId(int position) {
        return list.get(position).stateId;
    }
}
