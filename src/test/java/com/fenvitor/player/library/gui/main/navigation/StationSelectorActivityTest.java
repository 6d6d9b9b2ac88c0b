/*
 * Checks first-run station choice. With no last played station set, the main screen starts
 * StationSelectorActivity for a result; picking the second row finishes the selector. Passing the
 * selector's result back makes the main screen finish and start a fresh MainActivity. That new
 * instance must open on rfa_khmer with its stream list loaded and show Khmer text, so the choice
 * also switched the app's strings.
 */
package com.fenvitor.player.library.gui.main.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationSelectorActivityTest {

    @Test
    public void choosingStationLanguageRestartsMainScreenInIt() throws Exception {
        AppHost.startServer();
        MainActivity main = AppHost.launchWithStations();
        AppHost.idleUntil(() -> main.findViewById(R.id.splash).getVisibility() == View.GONE);
        // no station chosen yet: the main screen asks for one
        Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
        StationSelectorActivity selector = Robolectric.buildActivity(StationSelectorActivity.class, select).setup().get();
        AppHost.idleUntil(() -> selector.getWindow().getDecorView().findViewWithTag("list_stations") != null);
        ListView stations = selector.getWindow().getDecorView().findViewWithTag("list_stations");
        // Waits for both station rows, since getChildAt(1) would return null before the rows are
        // laid out.
        AppHost.idleUntil(() -> stations.getChildCount() == 2);
        stations.performItemClick(stations.getChildAt(1), 1, 1); // RFA Khmer
        AppHost.idleUntil(selector::isFinishing);

        shadowOf(main).receiveResult(select, shadowOf(selector).getResultCode(), null);
        assertTrue(main.isFinishing());
        // Robolectric only records the restart intent, so the new MainActivity is built from it by
        // hand.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idleUntil(() -> restarted.getCurrentStation() != null
                && restarted.findViewById(R.id.menu).findViewWithTag("list_streams") != null);
        assertEquals("rfa_khmer", restarted.getCurrentStation());
        // The dump of the whole decor view is searched as one string, so the Khmer text may sit in
        // any view.
        String screen = AppHost.dump(restarted.getWindow().getDecorView(), "");
        assertTrue(screen.contains("ជ្រើសរើសកម្មវិធី")); // "Select a program" in the Khmer strings
    }
}
