/*
 * A list adapter that gives one row per full station record, showing its name plus an icon on the
 * active row. The active position is a static field, so every instance marks the same row and the
 * mark outlives the adapter that set it.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.model.StationFull;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

public class NavigationAdapter extends BaseAdapter {

    /**
     * -1 marks no row; NavigationFragment also writes this directly.
     */
    public static int activeStation = -1;
    @Inject
    protected LayoutInflater inflater;
    protected List<StationFull> entries;

    public NavigationAdapter(Context context, List<StationFull> entryList) {
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        entries = entryList;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public StationFull getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids change whenever the list is rebuilt in a new
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Reuses a recycled row when the list offers one, so both name and icon visibility are set
        // on every call to overwrite the old row's state.
        if (view == null) {
            view = inflater.inflate(R.layout.main_navigation_entry, parent, false);
        }

        TextView tvName = (TextView) view.findViewById(R.id.text_name);
        tvName.setText(getItem(position).getName());

        View activeIcon = view.findViewById(R.id.active_station_icon);
        if (position == activeStation)
            activeIcon.setVisibility(View.VISIBLE);
        else
            activeIcon.setVisibility(View.GONE);

        return view;
    }

    public void setActiveStation(int activeStation) {
        // Writes the static field, so the change reaches every adapter instance, not just this
        // one.
        NavigationAdapter.activeStation = activeStation;
    }
}
