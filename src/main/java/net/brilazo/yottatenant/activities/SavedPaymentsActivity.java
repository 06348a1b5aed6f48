/*
 * Fills a two-page ViewPager with cards at position 0 and bank accounts at position 1, then binds
 * a SlidingTabLayout to it. The tabs take their labels from getPageTitle and share one indicator
 * color.
 */
package net.brilazo.yottatenant.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.fragments.SavedAccountsFragment;
import net.brilazo.yottatenant.fragments.SavedCardsFragment;
import net.brilazo.yottatenant.views.SlidingTabLayout;

/**
 * Saved cards and saved bank accounts as two tabbed pages.
 */
public class SavedPaymentsActivity extends AppCompactBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle("Saved Payments");
        ViewPager viewPager = findViewById(R.id.saved_payments_view_pager);
        // FragmentPagerAdapter keeps each page fragment it creates in the fragment manager, so
        // getItem runs once per position and both pages are reused while swiping.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the accounts page. getCount of 2 limits
                // positions to 0 and 1.
                return position == 0 ? SavedCardsFragment.newInstance() : SavedAccountsFragment.newInstance();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Cards" : "Bank Accounts";
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        SlidingTabLayout tabs = findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same indicator color, whatever its position.
                return getResources().getColor(R.color.title_color);
            }
        });
        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finishing it still falls through to super, unlike the screens that return true
            // here.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_saved_payments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
