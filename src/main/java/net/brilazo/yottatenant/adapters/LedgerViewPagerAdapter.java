/*
 * Gives a ledger pager one page per period, each a LedgerDetailsFragment made from the period's id
 * and description. The description also serves as the tab title.
 */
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

    /**
     * Held by reference, so the page count and titles follow that list.
     */
    final List<LedgerPeriod> periods;

    public LedgerViewPagerAdapter(FragmentManager fm, List<LedgerPeriod> periods) {
        super(fm);
        this.periods = periods;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is already in the
        // FragmentManager, so each page is built once per manager.
        return LedgerDetailsFragment.getInstance(periods.get(position).periodId, periods.get(position).description);
    }

    @Override
    public int getCount() {
        return periods.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return periods.get(position).description;
    }
}
