/*
 * Supplies three work-order media tabs (image, video and audio fragments), with tab titles taken
 * from the array given to the constructor.
 */
package net.brilazo.yottatenant.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottatenant.fragments.MediaBaseFragment;
import net.brilazo.yottatenant.fragments.WorkOrderAudioFrament;
import net.brilazo.yottatenant.fragments.WorkOrderImageFrament;
import net.brilazo.yottatenant.fragments.WorkOrderVideoFrament;

public class WorkOrderMediaViewPagerAdapter extends FragmentPagerAdapter {

    final ArrayList<String> modes;

    public WorkOrderMediaViewPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        // titles needs at least three entries, because getPageTitle indexes it by page position up
        // to 2.
        modes = new ArrayList<>(Arrays.asList(titles));
    }

    @Override
    public MediaBaseFragment getItem(int position) {

        switch (position) {
            case 0:
                return new WorkOrderImageFrament();
            case 1:
                return new WorkOrderVideoFrament();
            case 2:
                return new WorkOrderAudioFrament();
            default:
                // Not reached while getCount returns 3; any other position falls back to the image
                // page.
                return new WorkOrderImageFrament();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return modes.get(position);
    }

    @Override
    public int getCount() {

        return 3;
    }
}
