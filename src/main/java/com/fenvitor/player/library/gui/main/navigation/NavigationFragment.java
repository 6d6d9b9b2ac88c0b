/*
 * A station menu fragment that lists the profile's stations and forwards choices to an
 * IStationSelectorListener. setupView resolves each brief in the profile to its full record,
 * builds the adapter and header, and runs again on every station update from the data manager; the
 * fragment registers for updates in onViewCreated and unregisters in onDestroyView. A tapped row
 * becomes a brief uid passed to the listener, and the close button sends null. setActiveStation
 * marks a row, or it saves the id until the profile is available. customizeNavigationMenu locks
 * the drawer when there is only one station and otherwise routes selections to the activity.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.StationUpdateListener;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class NavigationFragment extends INavigationFragment implements ListView.OnItemClickListener, StationUpdateListener {

    private static final String TAG = NavigationFragment.class.getSimpleName();
    @InjectView(tag = "list_stations")
    protected ListView lvStations;
    @InjectView(tag = "btn_close")
    protected View buttonClose;

    @Inject
    protected DataManager dataManager;

    protected NavigationAdapter navigationAdapter;
    protected TextView headerText;
    protected IStationSelectorListener selectorListener;
    /**
     * Saved by setActiveStation when no profile is available yet, then applied at the end of
     * setupView.
     */
    protected String defaultStationId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_navigation_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
        dataManager.registerForStationUpdates(this);
    }

    private void setupView() {
        // get all stations fulls from profile
        Profile profile = dataManager.getProfile();
        // Entries keep the order of the profile's briefs, so adapter position n corresponds to
        // brief n; onItemClick and setActiveStation depend on that order.
        List<StationBrief> stationBriefs = profile.getStationBriefs();
        List<StationFull> entries = new ArrayList<>();
        for (StationBrief station : stationBriefs) {
            StationFull stationFull = dataManager.getStation(station.getUid());
            entries.add(stationFull);
        }

        int count = 0;
        // Waits at most 20 × 50 ms = 1 s for the fragment to be attached, blocking the calling
        // thread; an interrupt is only logged and the loop continues.
        while (getActivity() == null && count < 20) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
            count++;
        }

        // If the fragment is still detached after the wait, the list is left unbuilt.
        if (isAdded()) {
            navigationAdapter = getNavigationAdapter(getActivity(), entries);
            // The header is added before setAdapter, which older ListView versions require for
            // header views.
            setListHeader();
            lvStations.setAdapter(navigationAdapter);
            lvStations.setHeaderDividersEnabled(false);
            lvStations.setOnItemClickListener(this);

            if (defaultStationId != null) {
                setActiveStation(defaultStationId);
            }

            initButtonClose();
        }
    }

    protected NavigationAdapter getNavigationAdapter(Context context, List<StationFull> entries) {
        return new NavigationAdapter(context, entries);
    }

    protected void initButtonClose() {
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null is the signal for closing without a choice; selectorListener must already
                // be set through setSelectorListener or customizeNavigationMenu.
                selectorListener.switchCurrentStation(null);
            }
        });
    }

    protected void setListHeader() {
        // setupView runs again on each station update, so the old header is removed first to keep
        // the list from collecting one header per rebuild.
        if (headerText != null) {
            lvStations.removeHeaderView(headerText);
        }
        // The header is not selectable, but it still takes list position 0.
        lvStations.addHeaderView(createMenuHeader(), null, false);
    }

    protected View createMenuHeader() {
        headerText = new TextView(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.menu_header_height));
        headerText.setLayoutParams(params);
        headerText.setText(dataManager.getString(R.string.title_select_stations));
        headerText.setGravity(Gravity.CENTER);
        headerText.setBackgroundColor(getResources().getColor(R.color.menu_header_background));
        headerText.setTextColor(getResources().getColor(R.color.menu_text_color));
        // The dimension is applied as raw pixels, matching the pixel unit passed to setTextSize.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_text_size));

        return headerText;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (headerText != null) {
            // Reads the title string again on resume, so it reflects any change since the header
            // was built.
            headerText.setText(dataManager.getString(R.string.title_select_stations));
        }
    }

    @Override
    public void setActiveStation(String stationId) {
        if (dataManager != null && dataManager.getProfile() != null) {
            // Finds the index of the matching brief; with briefs [A, B, C], "B" gives 1, while an
            // unknown id gives 3, past the last row, so no row is marked.
            int i = 0;
            for (StationBrief stationBrief : dataManager.getProfile().getStationBriefs()) {
                if (stationBrief.getUid().equals(stationId)) {
                    break;
                }
                i++;
            }

            // Set on the static field even before an adapter exists, so the next adapter built
            // shows the mark.
            NavigationAdapter.activeStation = i;

            if (navigationAdapter != null) {
                navigationAdapter.setActiveStation(i);
                lvStations.destroyDrawingCache();
                // Redraws the visible rows so the active-station icon moves without rebuilding the
                // adapter.
                lvStations.invalidateViews();
            }

        } else {
            defaultStationId = stationId;
        }
    }

    @Override
    public void customizeNavigationMenu(MainActivity activity) {
        // With a single station the drawer stays locked closed and no listener is attached,
        // because there is nothing to choose.
        if (dataManager.getProfile().getStationBriefs().size() == 1) {
            //we have only one station , disable drawer
            activity.getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        } else {
            setSelectorListener(activity);
        }
    }

    /**
     * Sets the listener where the selection should be routed
     *
     * @param selectorListener
     */
    public void setSelectorListener(IStationSelectorListener selectorListener) {
        this.selectorListener = selectorListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int listPosition, long l) {

        // look for specified station and relay it to listener
        String stationId = dataManager.getProfile().getStationBriefs().get(listPosition - 1).getUid();
        selectorListener.switchCurrentStation(stationId);
    }

    @Override
    public void stationUpdated() {
        // Rebuilds the whole list, including adapter and header, from the current profile.
        setupView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated, so updates stop once the view is gone.
        dataManager.unregisterFromStationUpdates(this);
    }
}
