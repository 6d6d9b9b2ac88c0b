/*
 * Hosts a pager of station pages built from the profile's station list, and keeps the menu
 * fragment, the activity's current station and the smart player in step with the selected page. On
 * the first view creation it links the smart player back to this fragment, picks the starting page
 * and installs the adapter. The starting page is the profile's default station if it is listed,
 * else the stored last-played station, else the first station with channels. While the user
 * swipes, it shifts the backgrounds of the current and following pages. On selection it may run a
 * one-shot open-player animation requested through setShowAnimationOnNextStation.
 */
package com.fenvitor.player.library.gui.main;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.gui.BaseFragment;
import com.fenvitor.player.library.gui.CustomViewPager;
import com.fenvitor.player.library.gui.main.miniplayer.SmartPlayer;
import com.fenvitor.player.library.gui.station.MenuFragment;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * This fragment will have in it a ViewPager for displaying the content; pages will be stations
 */
public class ContentFragment extends BaseFragment {

    protected final String TAG = this.getClass().getSimpleName();

    @Inject
    private SharedPreferences sharedPreferences;

    @InjectView(tag = "smart_player")
    private SmartPlayer mSmartPlayer;

    @Inject
    private DataManager dataManager;

    @InjectView(tag = "view_pager_stations")
    private CustomViewPager vpStations;

    //pager adapter for station pages
    private StationsPagerAdapter adapterStations;

    //current menu fragment
    private Fragment menuFragment;

    //marker showing that an animation must be shown when the next station is shown
    private boolean showAnimationOnNextStation = false;

    //marker so that the view is set up only once
    private boolean init = false;


    //the fragment view, inflated only once and reused
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated once and the same instance is returned on later calls, so the pager
        // configured in setupView stays attached to it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_content_fragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The init flag keeps setupView to a single run per fragment instance, matching the reused
        // rootView, so the adapter and listener are not rebuilt on repeated view creation.
        if (!init) {
            mSmartPlayer.setContentFragment(this);

            setupView();

            init = true;
        }
    }


    public void setCurrentStation(String stationUid) {
        if (adapterStations != null) {
            // The adapter maps the uid to a pager position, and the pager scrolls there smoothly.
            int index = adapterStations.getPositionForStation(stationUid);
            vpStations.setCurrentItem(index, true);
            Log.d(TAG, "current station" + stationUid + " " + index);
        }
    }

    /**
     * Set the adapter for the view pager, and arrange the first fragment = last played station id
     * <p/>
     * If last played station id is null, then choose the first station that has channels
     */
    private void setupView() {

        final Profile profile = dataManager.getProfile();

        //set the first station to be the smart player station, for instance
        if (profile.getStationBriefs().size() > 0) {
            mSmartPlayer.setStationBrief(profile.getStationBriefs().get(0));
        }

        vpStations.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                StationFragment fragment = (StationFragment) vpStations.getAdapter()
                        .instantiateItem(vpStations, position);

                StationFragment secondFragment = null;
                // The last station has no following page, so secondFragment stays null there and
                // only the current background moves.
                if (position < profile.getStationBriefs().size() - 1) {
                    secondFragment = (StationFragment) vpStations.getAdapter()
                            .instantiateItem(vpStations, position + 1);
                }



                // offset the backgrounds of the current and the next page

                fragment.setBackgroundOffset(positionOffsetPixels);


                if (secondFragment != null && getView() != null) {
                    // With a 1080px-wide view and positionOffsetPixels of 300, the current
                    // background shifts by 300 and the next by -(1080-300) = -780. Both
                    // backgrounds move by the same amount as the scroll advances.
                    secondFragment.setBackgroundOffset(-(getView().getWidth() - positionOffsetPixels));
                }
            }

            @Override
            public void onPageSelected(int index) {
                Log.d(TAG, "onPageSelected " + index);

                //set the menu fragment
                MainActivity activity = (MainActivity) getActivity();

                menuFragment = MenuFragment.newInstance(profile.getStationBriefs().get(index).getUid());
                activity.setMenuFragment(menuFragment);
                activity.setCurrentStation(profile.getStationBriefs().get(index).getUid());

                mSmartPlayer.setStationBrief(profile.getStationBriefs().get(index));

                //notify the selected station for an animation
                final StationFragment fragment = (StationFragment) vpStations.getAdapter()
                        .instantiateItem(vpStations, index);

                // The flag is cleared before acting, so one request animates only the next
                // selected station. A page that is not loaded yet gets the request through its
                // arguments bundle and setShowAnimation instead of animating at once.
                if (showAnimationOnNextStation) {

                    Log.d(TAG, "i have to show animation");
                    showAnimationOnNextStation = false;

                    if (fragment.isLoaded()) {
                        Log.d(TAG, "fragment is loaded");

                        fragment.showOpenPlayerAnimation();
                    } else {
                        Log.d(TAG, "fragment is not loaded - yet");

                        fragment.getArguments().putBoolean("showAnimation", true);
                        fragment.setShowAnimation(true);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });



        String lastPlayedStationId = sharedPreferences.getString("last_played_station_id", null);


        // A default station uid that matches a listed station overrides the stored last-played id.
        for (StationBrief station : profile.getStationBriefs()) {
            if (station.getUid().equals(profile.getDefaultStationUid())) {
                lastPlayedStationId = profile.getDefaultStationUid();
                break;
            }
        }

        int lastIndex = 0;
        int index = 0;

        // With no id, the first station whose channel list is non-empty is chosen. If none has
        // channels, lastIndex stays 0 and the id stays null.
        if (lastPlayedStationId == null) {
            for (StationBrief station : profile.getStationBriefs()) {
                if (dataManager.getStation(station.getUid()).getChannels().size() > 0) {
                    lastIndex = index;
                    lastPlayedStationId = station.getUid();
                    break;
                }
                index++;
            }
        } else {
            // If the stored id is not in the list, lastIndex stays 0. There is no break, so a uid
            // listed twice resolves to its last position.
            for (StationBrief station : profile.getStationBriefs()) {
                if (station.getUid().equals(lastPlayedStationId)) {
                    lastIndex = index;
                }
                index++;
            }
        }

        List<StationBrief> stations = profile.getStationBriefs();

        // lastIndex is handed to the adapter as the starting page, the same index used just below
        // for the menu and the current station.
        adapterStations = new StationsPagerAdapter(getActivity(), getFragmentManager(), stations, lastIndex);
        adapterStations.setParentFragment(this);

        vpStations.setOffscreenPageLimit(getResources().getInteger(R.integer.cfg_content_viewpager_offscreen_page_limit));
        vpStations.setAdapter(adapterStations);

        menuFragment = MenuFragment.newInstance(stations.get(lastIndex).getUid());
        MainActivity activity = (MainActivity) getActivity();
        activity.setMenuFragment(menuFragment);
        // The initial menu fragment and current station are set directly here for the starting
        // station, mirroring what onPageSelected does on later page changes.
        activity.switchCurrentStation(stations.get(lastIndex).getUid());

        Log.d(TAG, "last_station id:" + lastPlayedStationId);
        Log.d(TAG, "last_station fragment: " + lastPlayedStationId);
    }


    public ViewPager getStationsViewPager() {
        return this.vpStations;
    }


    public void setShowAnimationOnNextStation(boolean show) {
        this.showAnimationOnNextStation = show;
    }

    public boolean isShowAnimationOnNextStation() {
        return this.showAnimationOnNextStation;
    }

    /**
     * Looks up the page fragment at the pager's current position through the adapter, as the
     * scroll and selection callbacks do.
     */
    public StationFragment getCurrentStationFragment() {

        StationFragment fragment = (StationFragment) vpStations.getAdapter()
                .instantiateItem(vpStations, vpStations.getCurrentItem());

        return fragment;
    }

}
