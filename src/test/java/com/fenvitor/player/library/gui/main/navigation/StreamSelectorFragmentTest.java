/*
 * Checks the stream list in the main screen's menu. With no last played station set, the list
 * still shows the English station's entries. Clicking the second row starts that recording in the
 * media service and marks its row active.
 */
package com.fenvitor.player.library.gui.main.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.player.MediaPlayerService;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamSelectorFragmentTest {

    @Test
    public void listsCurrentStationEntriesAndPlaysTheChosenOne() throws Exception {
        AppHost.startServer();
        MainActivity activity = AppHost.launchWithStations();
        ListView streams = activity.findViewById(R.id.menu).findViewWithTag("list_streams");
        AppHost.idleUntil(() -> streams.getChildCount() == 4); // the English station's live entry and its three recordings
        View row = streams.getChildAt(1);
        assertEquals("Asia Today", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        // Row 1 is the first recording after the live entry, and its id en_rec_1 is checked on the
        // service below.
        streams.performItemClick(row, 1, 1);
        MediaPlayerService service = AppHost.service;
        // Waits on the service's player itself, requiring both that a player exists and that
        // isPlaying is true.
        AppHost.idleUntil(() -> service.getMediaPlayer() != null && service.getMediaPlayer().isPlaying());
        assertEquals("en_rec_1", service.getEntry().getId());
        // The active icon on row 1 is awaited separately, since it may appear only after playback
        // has started.
        AppHost.idleUntil(() -> streams.getChildAt(1).findViewById(R.id.active_station_icon).getVisibility() == View.VISIBLE);
    }
}
