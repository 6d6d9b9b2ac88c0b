/*
 * Tests the mini player across stations. It plays the English live entry from the station page's
 * stream list, pages to the next station, and expects the mini player bar to show and name the
 * English stream. The bar's control pauses and resumes the shared media service, and tapping the
 * bar pages back to the English station, after which the bar hides. Each change is awaited through
 * idleUntil on AppHost.service, the pager or the bar.
 */
package com.fenvitor.player.library.gui.main.miniplayer;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.player.MediaPlayerClient.Status;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mini player shows the station that plays while another one is shown, and a tap goes back to it. */
@RunWith(RobolectricTestRunner.class)
public class SmartPlayerTest {

    @Test
    public void miniPlayerShowsTheOtherPlayingStationAndJumpsToIt() throws Exception {
        AppHost.startServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_played_station_id", "rfa_english").commit();
        MainActivity activity = AppHost.launchWithStations();
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        ExpandableListView list = activity.getContentFragment().getCurrentStationFragment()
                .getView().findViewWithTag("list_streams");
        // Position 0 of the expandable list is the English live entry, and playback must reach
        // PLAY before paging away so the mini player has something to show.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppHost.idleUntil(() -> AppHost.service.getStatus() == Status.PLAY);

        ViewPager pager = activity.getContentFragment().getStationsViewPager();
        // Paging changes the current station, so rfa_khmer is expected below while the English
        // stream keeps playing.
        pager.setCurrentItem(1); // on to the Khmer station
        SmartPlayer mini = activity.getWindow().getDecorView().findViewWithTag("smart_player");
        View bar = mini.findViewById(R.id.view_player);
        AppHost.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("rfa_khmer", activity.getCurrentStation());
        // The label joins the station name and the entry name with a colon and a space.
        assertEquals("RFA English: RFA English Live", ((TextView) mini.findViewById(R.id.text_name)).getText().toString());

        // its control pauses the live stream and plays it again, though this player never started it
        View control = mini.findViewById(R.id.image_control);
        control.performClick();
        AppHost.idleUntil(() -> AppHost.service.getStatus() == Status.PAUSE);
        long end = System.currentTimeMillis() + 600; // OpenMediaPlayer ignores a prepare within 500 ms of the one before
        // Waits on the real clock via System.currentTimeMillis, giving 100 ms of margin over the
        // 500 ms window noted above.
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        control.performClick();
        AppHost.idleUntil(() -> AppHost.service.getStatus() == Status.PLAY);

        bar.performClick();
        // The bar hides once the shown station is the playing one again, so all three conditions
        // are awaited together.
        AppHost.idleUntil(() -> pager.getCurrentItem() == 0 && "rfa_english".equals(activity.getCurrentStation())
                && bar.getVisibility() == View.GONE);
    }
}
