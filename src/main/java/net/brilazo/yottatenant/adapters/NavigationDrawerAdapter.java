/*
 * Lists the navigation drawer options and highlights the selected row. The list starts as every
 * NavigationDrawerOptions value in order. hideUnwantedItems rebuilds it from the profile, dropping
 * YUBS when the profile has no access to it. setSelection marks a row by its position in the
 * current list, and both calls trigger a redraw.
 */
package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.model.Profile;

/**
 * Drawer rows, one per NavigationDrawerOption in declaration order. The selected row is
 * highlighted.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    private Context mContext;
    private List<NavigationDrawerOptions> list;
    /**
     * Defaults to 0, so the first row is highlighted until setSelection is called.
     */
    private int selectedPosition;

    public NavigationDrawerAdapter(Context context) {
        mContext = context;
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // remove.
        list = new ArrayList<>(Arrays.asList(NavigationDrawerOptions.values()));
    }

    public void setSelection(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Only YUBS can be hidden; it comes after Dashboard, Profile and Payments, so their positions
     * stay fixed.
     */
    public void hideUnwantedItems(Profile profile) {
        // Rebuilt from all values on each call, so a profile that regains access gets YUBS back
        // and a repeat call never removes more.
        list = new ArrayList<>(Arrays.asList(NavigationDrawerOptions.values()));
        if (!profile.accessYUBS) {
            list.remove(NavigationDrawerOptions.YUBS);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NavigationDrawerOptions getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.navigation_drawer_item, parent, false);
        }
        NavigationDrawerOptions option = getItem(position);
        ((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageResource(option.getResourceId());
        ((TextView) view.findViewById(R.id.drawer_item_label)).setText(option.getStringId());
        // Both cases set a color, so a recycled row never keeps an old highlight.
        view.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(mContext, R.color.light_gray) : Color.TRANSPARENT);
        return view;
    }
}
