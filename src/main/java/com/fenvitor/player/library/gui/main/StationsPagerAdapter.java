/*
 * Supplies one StationFragment per station in the given list to a view pager, through
 * FragmentStatePagerAdapter, which calls getItem when a page is needed. The page at firstIndex is
 * created with its animation flag on. Each fragment gets the fragment set through
 * setParentFragment, so that setter must be called before pages are created to reach them.
 */
package com.fenvitor.player.library.gui.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.gui.station.StationFragment;

import java.util.List;

/**
 * Pager adapter which presents data from a station list using the view pager.
 */
public class StationsPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;

    /**
     * Initial selected position
     */
    private int firstIndex = 0;

    /**
     * Station list presented
     */
    private List<StationBrief> stations;
    private Fragment parentFragment = null;

    public StationsPagerAdapter(Context context, FragmentManager fm, List<StationBrief> stations, int firstIndex) {
        super(fm);
        this.stations = stations;
        this.firstIndex = firstIndex;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        boolean showAnimation = false;
        // With firstIndex 2, only page 2 animates; pages 0, 1 and 3 are created with showAnimation
        // false.
        if (firstIndex == position) {
            showAnimation = true;
        }
        StationFragment instance = StationFragment.newInstance(context, stations.get(position).getUid(), showAnimation);
        instance.setContainerFragment(getParentFragment());
        return instance;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    /**
     * Linear search by uid. It returns 0 both for the first station and for an unknown id.
     */
    public int getPositionForStation(String stationId) {
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getUid().equals(stationId)) {
                return i;
            }
        }
        return 0;
    }

    public Fragment getParentFragment() {
        return parentFragment;
    }

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }
}
