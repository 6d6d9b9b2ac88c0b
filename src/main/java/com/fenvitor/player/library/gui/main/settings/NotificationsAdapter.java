/*
 * Backs the settings list of stations, one row per StationBrief with its name and a
 * push-notification checkbox. Toggling the box asks DataManager to change that station's
 * notification state. On success the returned status is stored on the station and an analytics
 * event is sent. On failure the list is redrawn, so the box shows the station's stored state
 * again. The injected fields are filled in the constructor, since this adapter is created with
 * new.
 */
package com.fenvitor.player.library.gui.main.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.SetStationNotificationListener;
import com.fenvitor.player.library.data.model.StationBrief;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

/**
 * the settings list of stations, each with its push notifications toggle
 *
 */
public class NotificationsAdapter extends BaseAdapter {

    @Inject
    private LayoutInflater inflater;
    @Inject
    private DataManager dataManager;
    @Inject
    private AnalyticsManager analyticsManager;

    private List<StationBrief> stations;

    public NotificationsAdapter(Context context, List<StationBrief> stations) {
        // Fills the @Inject fields; it must happen before any getView, which uses inflater and
        // dataManager.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.stations = stations;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public StationBrief getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.settings_notification_entry, parent, false);
        }
        final StationBrief station = getItem(position);
        ((TextView) view.findViewById(R.id.station_name)).setText(station.getName());

        CheckBox check = (CheckBox) view.findViewById(R.id.notification_check);
        // Clearing the listener before setChecked keeps a recycled row's old listener from firing
        // for another station. Otherwise it would send a request just because the stored state was
        // drawn.
        check.setOnCheckedChangeListener(null);
        // Read on every bind, so a redraw shows whatever setPushNotificationsStatus last stored.
        check.setChecked(station.isPushNotificationsActive());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The box already shows the new state while this request runs; only the failure
                // callback's redraw puts it back.
                dataManager.setStationNotification(station.getUid(), isChecked, new SetStationNotificationListener() {

                    @Override
                    public void onSetStationNotificationSuccess(int status) {
                        station.setPushNotificationsStatus(status);
                        analyticsManager.eventChangeNotification(station);
                    }

                    @Override
                    public void onSetStationNotificationFail(Exception exception) {
                        // show the status kept
                        notifyDataSetChanged();
                    }
                });
            }
        });
        return view;
    }
}
