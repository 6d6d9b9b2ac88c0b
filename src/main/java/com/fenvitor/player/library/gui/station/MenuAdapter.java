/*
 * Builds the station menu rows from a list of actions. Each action becomes a MenuEntry built with
 * the injected GuiUtils, StatisticsManager and AnalyticsManager, and an action for which
 * MenuEntry.newInstance returns null is left out. Each row is filled by its MenuEntry's
 * customizeView on the station_menu_entry layout.
 */
package com.fenvitor.player.library.gui.station;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Action;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * the list adapter of the station menu: one row for each supported action
 *
 */
public class MenuAdapter extends BaseAdapter {

    @Inject
    private GuiUtils guiUtils;
    @Inject
    private StatisticsManager statisticsManager;
    @Inject
    private AnalyticsManager analyticsManager;

    private Activity activity;
    private List<MenuEntry> entries = new ArrayList<MenuEntry>();

    public MenuAdapter(Activity activity, List<Action> actions) {
        // Injection has to come before the loop, which passes the injected managers to each
        // MenuEntry.
        RoboGuice.getInjector(activity).injectMembersWithoutViews(this);
        this.activity = activity;
        for (Action action : actions) {
            MenuEntry entry = MenuEntry.newInstance(action, guiUtils, statisticsManager, analyticsManager);
            // Skipping nulls means positions count only the kept actions; for example, three
            // actions with one unsupported give two rows.
            if (entry != null) {
                entries.add(entry);
            }
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public MenuEntry getItem(int position) {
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
            view = activity.getLayoutInflater().inflate(R.layout.station_menu_entry, parent, false);
        }
        // The entry fills both new and recycled views, so customizeView has to set every part of
        // the row it uses.
        getItem(position).customizeView(activity, view);
        return view;
    }
}
