/*
 * Supplies a two-page swipe pager for account information: position 0 builds a deposits page and
 * position 1 a billing setup page, each titled by the string at the same index of the mode array
 * given to the constructor. Because every page reports POSITION_NONE, a data-set change makes the
 * pager discard and rebuild its pages rather than keep old fragments.
 */
package net.brilazo.yottatenant.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottatenant.fragments.BillingSetupFragment;
import net.brilazo.yottatenant.fragments.DepositsFragment;

public class AccountInfoViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page titles by position, so the array order must match the page order in getItem.
     */
    final ArrayList<String> modes;

    public AccountInfoViewPagerAdapter(FragmentManager fm, String[] accountInfoModes) {
        super(fm);
        this.modes = new ArrayList<>(Arrays.asList(accountInfoModes));
    }

    @Override
    public Fragment getItem(int i) {
        Fragment page = new Fragment(); //Just for a holder here.
        switch (i) {
            case 0: {
                page = new DepositsFragment();
                break;
            }
            case 1: {
                page = new BillingSetupFragment();
                break;
            }
        }
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
