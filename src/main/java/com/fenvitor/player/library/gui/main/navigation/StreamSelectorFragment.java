/*
 * Shows in the drawer every entry of every channel of one station and plays the one tapped.
 * setActiveStation rebuilds the shared entries list from DataManager's station and refreshes the
 * adapter. customizeNavigationMenu calls it with MainActivity's current station once the view
 * exists. A tap goes to the current StationFragment's media player handler and then closes the
 * drawers. updateStreamStatus records the playing entry, so the row whose id matches it shows the
 * active icon.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * VOA's left drawer: the entries of the current station's channels; a tap plays one.
 */
public class StreamSelectorFragment extends INavigationFragment implements AdapterView.OnItemClickListener {

    @InjectView(tag = "list_streams")
    private ListView lvStreams;

    @Inject
    private DataManager dataManager;

    private Entry playingEntry;
    /**
     * A flat list in channel order, then entry order, that the adapter reads. It is cleared and
     * refilled in place, so the adapter always holds the same list object.
     */
    private final List<Entry> entries = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Entry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflated only when there is no recycled row to reuse. Below, both the name and
                // the icon are set on every bind, so a recycled row shows no state left from
                // another entry.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_navigation_entry, parent, false);
            }
            Entry entry = getItem(position);
            ((TextView) view.findViewById(R.id.text_name)).setText(entry.getName());
            // Matching by id rather than by object lets an entry from a reloaded station still
            // show as playing.
            boolean playing = playingEntry != null && playingEntry.getId().equals(entry.getId());
            view.findViewById(R.id.active_station_icon).setVisibility(playing ? View.VISIBLE : View.GONE);
            return view;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stream_selector_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super chain injects lvStreams and runs customizeNavigationMenu, which fills entries
        // before the adapter is attached below.
        super.onViewCreated(view, savedInstanceState);
        lvStreams.setAdapter(adapter);
        lvStreams.setOnItemClickListener(this);
    }

    @Override
    public void customizeNavigationMenu(MainActivity activity) {
        setActiveStation(activity.getCurrentStation());
    }

    @Override
    public void setActiveStation(String stationId) {
        entries.clear();
        // A null dataManager or an unknown station id both leave the list empty.
        StationFull station = dataManager == null ? null : dataManager.getStation(stationId);
        if (station != null) {
            for (Channel channel : station.getChannels()) {
                entries.addAll(channel.getEntries());
            }
        }
        // Runs even when the list was emptied, so the drawer never keeps rows of the previous
        // station.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        StationFragment stationFragment = activity.getContentFragment().getCurrentStationFragment();
        // The position indexes entries directly, which holds because the adapter draws from that
        // same list.
        stationFragment.getPlayer().getMediaPlayerHandler().play(stationFragment.getStationFull(), entries.get(position));
        activity.closeDrawers();
    }

    public void updateStreamStatus(Entry entry) {
        // Passing null removes the active icon from every row.
        playingEntry = entry;
        adapter.notifyDataSetChanged();
    }
}
