/*
 * Drives SettingsActivity under Robolectric against the AppHost server. Setup marks rfa_english as
 * last played, opens the main screen's context menu, clicks its settings button, and builds
 * SettingsActivity from the intent that click started. Each test then acts on rows found by view
 * tag. It checks the outcome in stored preferences, in requests the server receives, or in started
 * activities and dialogs. The injector, main activity, settings activity and launch intent are
 * kept from setup so a test can rebuild settings or read injected singletons.
 */
package com.fenvitor.player.library.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.main.navigation.StationSelectorActivity;
import com.fenvitor.player.library.gui.util.WebActivity;
import com.fenvitor.player.rfa.AppHost;

import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

/** The settings screen, opened from the station menu drawer's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Injector injector;
    private MainActivity main;
    private SettingsActivity settings;
    private Intent intent;

    @Before
    public void openSettings() throws Exception {
        AppHost.startServer();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        // The station id is written before launch so the main screen opens on the English station;
        // the quality and notification tests depend on that id.
        injector.getInstance(SharedPreferences.class).edit().putString("last_played_station_id", "rfa_english").commit();
        main = AppHost.launchWithStations();
        main.openContextMenu();
        main.findViewById(R.id.menu_context).findViewWithTag("settings_button").performClick();
        // The settings button starts SettingsActivity for a result, so the intent is taken from
        // the for-result queue, and the class-name check fails setup early if the button opens
        // anything else.
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Rows of the settings list fill in after the activity is built, so setup returns only
        // once the notification checkbox exists inside the list.
        AppHost.idleUntil(() -> view("settings_list").findViewById(R.id.notification_check) != null);
    }

    private View view(String tag) {
        // Searches the whole decor view, so tags on both list rows and header buttons are found.
        return settings.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void chosenQualityIsStoredAndPlayed() {
        view("quality_selector").performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.options_list);
        // Waits for all three option rows before clicking, since a click at position 0 of an empty
        // list would do nothing.
        AppHost.idleUntil(() -> options.getChildCount() == 3);
        shadowOf(options).performItemClick(0); // the lowest
        // Picking the first row stores quality 1, not 0, so the default of 0 passed to getInt
        // would only appear if nothing was saved.
        assertEquals(1, injector.getInstance(SharedPreferences.class).getInt("quality", 0));
        view("back_btn").performClick();
        assertTrue(settings.isFinishing());
        ((ViewGroup) main.findViewById(R.id.play_button)).getChildAt(0).performClick();
        // Clicks the first child of the play button group; the awaited path ending in q1 shows
        // that the saved quality chose the stream file.
        AppHost.awaitRequest("/audio/en_live_1_q1.mp3");
    }

    @Test
    public void languageRowSwitchesStationLanguageAndReportsFontChange() {
        view("language_selector").performClick(); // cfg_use_station_as_language: the station selector
        // Robolectric only records started activities, so the test builds the station selector
        // itself from the recorded intent.
        ShadowActivity.IntentForResult selector = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(StationSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        StationSelectorActivity activity = Robolectric.buildActivity(StationSelectorActivity.class, selector.intent).setup().get();
        ListView stations = activity.getWindow().getDecorView().findViewWithTag("list_stations");
        String user = injector.getInstance(Settings.class).getUUID();
        shadowOf(stations).performItemClick(1); // RFA Khmer
        // The strings request must carry the km language and this device's UUID, so choosing a
        // station refetches strings for this user.
        AppHost.awaitRequest("/v1/strings", "\"Accept-Lang\":\"km\"", user);
        AppHost.idleUntil(activity::isFinishing);
        // The title is read through DataManager before settings gets the result, so the new
        // strings are already in use when the selector finishes.
        assertEquals("ការកំណត់", injector.getInstance(DataManager.class).getString(R.string.title_settings));
        // Hands the selector's result code back to settings by hand; settings must then finish
        // with RESULT_FONT_CHANGED so the main screen learns the font changed.
        shadowOf(settings).receiveResult(selector.intent, shadowOf(activity).getResultCode(), null);
        assertEquals(MainActivity.RESULT_FONT_CHANGED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withNoStationPlayedYetTheFirstStationsNotificationShows() {
        // Removes the last played id after setup, then builds a fresh settings activity from the
        // same intent so it starts with no remembered station.
        injector.getInstance(SharedPreferences.class).edit().remove("last_played_station_id").commit();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Waits for the station_name row; with no stored id, the notification row must still name
        // RFA English.
        AppHost.idleUntil(() -> view("settings_list").findViewById(R.id.station_name) != null);
        assertEquals("RFA English", ((TextView) view("settings_list").findViewById(R.id.station_name)).getText().toString());
    }

    @Test
    public void notificationToggleReachesServer() {
        CheckBox check = view("settings_list").findViewById(R.id.notification_check);
        boolean on = check.isChecked();
        check.performClick();
        // The click flips the box, so the path ends in the new state: a box that was checked sends
        // 0, and an unchecked one sends 1.
        AppHost.awaitRequest("/v1/profile/notify/rfa_english/" + (on ? 0 : 1));
    }

    @Test
    public void aboutAndLicenceOpenInAppVersionShowsUserId() {
        view("about_selector").performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
        // The about row opens WebActivity with the configured about URL in its url extra; the
        // licence row below does the same with its own URL.
        assertEquals(settings.getString(R.string.cfg_about_url), about.getStringExtra("url"));
        view("licence_selector").performClick();
        assertEquals(settings.getString(R.string.cfg_licence_url), shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        // Building WebActivity from the about intent checks that its WebView actually loads the
        // URL it was given.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, about).setup().get();
        assertEquals(about.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.pool_webview)).getLastLoadedUrl());
        // The server path is the URL with the AppHost.BASE prefix cut off, so this holds only
        // while cfg_about_url starts with BASE.
        assertNotNull("the stand-in serves the about page", AppHost.get(about.getStringExtra("url").substring(AppHost.BASE.length())));

        assertEquals("1.0", ((TextView) view("version").findViewById(R.id.value)).getText().toString());
        // A long click on the version row opens a dialog whose message is the UUID from Settings,
        // the same id the language test expects in requests.
        view("version").performLongClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(injector.getInstance(Settings.class).getUUID(), message.getText().toString());
    }
}
