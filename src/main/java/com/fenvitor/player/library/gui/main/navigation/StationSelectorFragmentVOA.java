/*
 * A NavigationFragment variant that lists stations as language choices with font-aware rows. Its
 * header is the bar_title view in the fragment's own layout rather than a list header, so list
 * positions map directly to briefs. The close button is shown only once a station id has been
 * stored. After forwarding a selection, it pauses and resets its own media player handler.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.player.MediaPlayerHandler;
import com.fenvitor.player.library.player.TrackInfo;
import com.fenvitor.player.rfa.R;
import com.google.inject.Inject;

import java.util.List;

public class StationSelectorFragmentVOA extends NavigationFragment {

    private MediaPlayerHandler mMediaPlayerHandler;
    @Inject
    private SharedPreferences preferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is created once per fragment instance and kept when the view is recreated.
        if (mMediaPlayerHandler == null) {
            mMediaPlayerHandler = new MediaPlayerHandler(getActivity(), null) {
                @Override
                public void onUpdatePlayProgress(int progress, int duration) {
                }

                @Override
                public void onUpdateTrackInfo(TrackInfo track) {
                }

                @Override
                public void onReset() {
                }

                public void onInit() {
                    super.onInit();
                }

                public void onPlay() {
                    super.onPlay();
                }

                public void onPause() {
                    super.onPause();
                }

                public void onStop() {
                    super.onStop();
                }
            };
        }
    }

    @Override
    protected void setListHeader() {
        // No header view is added to the list, unlike in the parent class, which is why
        // onItemClick does not subtract one.
        createMenuHeader();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int listPosition, long l) {
        // Position 0 is the first station, because this list has no header row.
        String uid = dataManager.getProfile().getStationBriefs().get(listPosition).getUid();
        selectorListener.switchCurrentStation(uid);

        if (mMediaPlayerHandler != null) {
            // Pauses and resets playback after the listener has been told, which may already be
            // finishing the activity.
            mMediaPlayerHandler.pause();
            mMediaPlayerHandler.onReset();
        }
    }

    @Override
    protected View createMenuHeader() {
        // Needs the fragment's view to exist; setupView calls this during onViewCreated, so
        // getView is non-null then.
        headerText = (TextView) getView().findViewById(R.id.bar_title);
        headerText.setText(dataManager.getString(R.string.title_change_language));
        return headerText;
    }

    @Override
    protected void initButtonClose() {
        String lastPlayedStationId = preferences.getString("last_played_station_id", null);
        // With no stored station the close button is hidden, so on first use a station must be
        // chosen before the screen can close.
        if (lastPlayedStationId == null) {
            buttonClose.setVisibility(View.GONE);
        } else {
            super.initButtonClose();
        }
    }

    @Override
    protected NavigationAdapter getNavigationAdapter(Context context, List<StationFull> entries) {
        // Rows use NavigationAdapterVOA, so station names take their language's font.
        return new NavigationAdapterVOA(context, entries);
    }
}
