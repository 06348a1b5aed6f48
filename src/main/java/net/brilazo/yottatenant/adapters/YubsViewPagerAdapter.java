/*
 * Builds one page per period, creating each page's fragment from that period's year and
 * description and using the description as the tab title. The page count follows the size of the
 * period list, which is held by reference, so later changes to that list change the pages.
 */
package net.brilazo.yottatenant.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.brilazo.yottatenant.fragments.YubsDetailsFragment;
import net.brilazo.yottatenant.model.YubsPeriod;

public class YubsViewPagerAdapter extends FragmentPagerAdapter {

    final List<YubsPeriod> periods;

    public YubsViewPagerAdapter(FragmentManager fm, List<YubsPeriod> periods) {
        super(fm);
        this.periods = periods;
    }

    @Override
    public Fragment getItem(int position) {

        return YubsDetailsFragment.getInstance(periods.get(position).year,periods.get(position).description);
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
