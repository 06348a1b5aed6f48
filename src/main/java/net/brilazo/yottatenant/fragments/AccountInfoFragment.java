/*
 * Builds a tabbed screen. onCreateView inflates the layout and fills a ViewPager through an
 * adapter, which gets the child fragment manager and the account_info_screens titles. It then
 * binds a SlidingTabLayout to that pager so the strip follows it. The fragment registers itself as
 * the pager's page-change listener, but all three callbacks are empty, so swiping does nothing
 * extra here.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.AccountInfoViewPagerAdapter;
import net.brilazo.yottatenant.views.SlidingTabLayout;

public class AccountInfoFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private AccountInfoViewPagerAdapter adapter;
    private SlidingTabLayout tabs;

    public AccountInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.account_info_layout, container, false);
        final String[] tabTitles = getActivity().getResources().getStringArray(R.array.account_info_screens);
        mViewPager = (ViewPager) view.findViewById(R.id.accounts_view_pager);
        adapter = new AccountInfoViewPagerAdapter(getChildFragmentManager(), tabTitles);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);
        tabs = (SlidingTabLayout) view.findViewById(R.id.accounts_pager_strip);
        tabs.setDistributeEvenly(true);
        // Position is ignored, so every tab's indicator uses the same primary color.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.yotta_primary_color);
            }
        });
        tabs.setViewPager(mViewPager);
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the host has no action bar, and then the title
        // is left unchanged.
        if (actionBar != null) {
            actionBar.setTitle(R.string.account_info);
        }
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
