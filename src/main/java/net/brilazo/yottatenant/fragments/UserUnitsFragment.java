/*
 * Shows a framework dialog listing the units from the first stored token details. Tapping a row
 * passes that unit to the listener and dismisses the dialog.
 */
package net.brilazo.yottatenant.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.UnitsListAdapter;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.model.UserUnits;

/**
 * Dialog listing the units of the stored login. A tap hands the unit to the listener and closes
 * the dialog.
 */
public class UserUnitsFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private UnitSelectedListener unitSelectedListener;
    private List<UserUnits> units;

    public interface UnitSelectedListener {
        void selectUnit(UserUnits unit);
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public UserUnitsFragment() {}

    public static UserUnitsFragment newInstance() {
        return new UserUnitsFragment();
    }

    public void setUnitSelectedListener(UnitSelectedListener unitSelectedListener) {
        this.unitSelectedListener = unitSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog window gets content, and
        // onCreateView runs before that happens.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.fragment_user_units, container, false);
        ListView unitsList = view.findViewById(R.id.user_units_list);
        // The caller has checked that a login is stored.
        units = new ProfileController(getActivity()).getTokenDetails().get(0).portalUserUnits;
        unitsList.setAdapter(new UnitsListAdapter(getActivity(), units));
        unitsList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions index units directly, because UnitsListAdapter keeps the list's order. The
        // listener must be set before a tap.
        unitSelectedListener.selectUnit(units.get(position));
        dismiss();
    }
}
