/*
 * Supplies the three media tabs of a move-in area (image gallery, video and audio) and gives each
 * one the same arguments: the area-unit attribute id, the area id and the preview flag passed to
 * the constructor. Tab titles come from the array passed in, indexed by page position.
 */
package net.brilazo.yottatenant.adapters.movein;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.fragments.movein.ImageGalleryFragment;
import net.brilazo.yottatenant.fragments.movein.MoveInAudioFragment;
import net.brilazo.yottatenant.fragments.movein.MoveInVideoFragment;

public class MoveInMediaViewPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<String> modes;
    private String attributeId;
    private boolean isInPreview;
    private String areaId;

    public MoveInMediaViewPagerAdapter(FragmentManager fm, String[] titles, String moveOutAreaUnitAttributeId, String moveOutAreaId,
                                       boolean isPreview) {
        super(fm);
        modes = new ArrayList<>(Arrays.asList(titles));
        attributeId = moveOutAreaUnitAttributeId;
        isInPreview = isPreview;
        areaId = moveOutAreaId;
    }

    @Override
    public BaseFragment getItem(int position) {
        // Stays a bare BaseFragment without arguments only for positions outside 0 to 2, which
        // getCount excludes.
        BaseFragment fragment = new BaseFragment();
        // A new Bundle is built on every call, so no two fragments share an argument object; all
        // three pages receive the same three keys.
        Bundle attributeIdBundle = new Bundle();
        attributeIdBundle.putString("moveOutAreaUnitAttributeId", attributeId);
        attributeIdBundle.putString("moveOutAreaUnitId", areaId);
        attributeIdBundle.putBoolean("IS_IN_PREVIEW_MODE", isInPreview);
        switch (position) {
            case 0:
                fragment = new ImageGalleryFragment();
                fragment.setArguments(attributeIdBundle);
                break;
            case 1:
                fragment = new MoveInVideoFragment();
                fragment.setArguments(attributeIdBundle);
                break;
            case 2:
                fragment = new MoveInAudioFragment();
                fragment.setArguments(attributeIdBundle);
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }

    @Override
    public int getCount() {
        // Fixed at three, so the titles array must hold at least three entries.
        return 3;
    }
}
