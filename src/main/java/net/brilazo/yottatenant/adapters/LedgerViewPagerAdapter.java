package net.brilazo.yottatenant.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.brilazo.yottatenant.fragments.LedgerDetailsFragment;
import net.brilazo.yottatenant.model.LedgerPeriod;

/**
 * One page per ledger period; the description is also the tab title.
 */
public class LedgerViewPagerAdapter extends FragmentPagerAdapter {

    final List<LedgerPeriod> modes;

    public LedgerViewPagerAdapter(FragmentManager fm, List<LedgerPeriod> periods) {
        super(fm);
        modes = periods;
    }

    @Override
    public Fragment getItem(int position) {
        return LedgerDetailsFragment.getInstance(modes.get(position).periodId, modes.get(position).description);
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position).description;
    }
}
