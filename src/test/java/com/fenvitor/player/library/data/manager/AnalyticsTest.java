/*
 * Checks that each dependency module's analytics manager records the app's events, and that the
 * player's statistics reach the server. launch starts the local server, saves the last station and
 * a stream quality, and can install a module before the activity starts. It then waits until the
 * splash has gone. Each test drives the UI and reads what was recorded: Tealium's tracked events,
 * Adobe's log lines, the Google tracker's hits, or the requests the server received.
 */
package com.fenvitor.player.library.data.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.configuration.BaseModule;
import com.fenvitor.player.library.configuration.VOAModule;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.main.SettingsActivity;
import com.fenvitor.player.rfa.AppHost;
import com.google.inject.Module;
import com.tealium.library.Tealium;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roboguice.RoboGuice;

/** Analytics under each module (RFAModule: Tealium, VOAModule: Adobe, BaseModule: Google) and the statistics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Starts the app with the stream quality setting (1..3) saved, under the given module (null: the app's own). */
    private static MainActivity launch(Module module, int quality) throws Exception {
        // Started before the launch because the app fetches its data from the server as it starts.
        AppHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are saved before the activity reads them;
        // the tests expect quality 1 to be reported as "Low" and 2 as "Medium".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_played_station_id", "rfa_english").putInt("quality", quality).commit();
        if (module != null) {
            // The base injector is built before the activity exists, so the activity is injected
            // with this module. With null, the application's own injector is used, which the first
            // test expects to send to Tealium.
            RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app), module);
        }
        MainActivity activity = AppHost.launchWithStations();
        // Waiting until the splash is gone means the stations are shown and the play button
        // exists.
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The click goes to the first child of the play_button group, not to the group itself.
     */
    private static void play(MainActivity activity) {
        View page = activity.getContentFragment().getCurrentStationFragment().getView();
        ((ViewGroup) page.findViewById(R.id.play_button)).getChildAt(0).performClick();
    }

    @Test
    public void underRfaOpeningSettingsSendsTealiumItsViewWithTheStreamQuality() throws Exception {
        MainActivity activity = launch(null, 1);
        // The settings button is found by its tag, since it is not looked up by id here.
        activity.getWindow().getDecorView().findViewWithTag("settings_button").performClick();
        // Robolectric only records started activities, so the settings intent is taken here and
        // its activity is built by hand below.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Counting before the screen opens lets skip(tracked) look only at events sent by the
        // settings screen.
        int tracked = Tealium.getTrackedEvents().size();
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        assertTrue(Tealium.getTrackedEvents().stream().skip(tracked).anyMatch(e ->
                "view".equals(e.get("event_type")) && "Settings Page".equals(e.get("screen_title"))));
        // The quality goes into Tealium's global custom data, so it travels with every event
        // rather than only with this one.
        assertEquals("Low", Tealium.getGlobalCustomData().getString("StreamQuality", null));
    }

    /** Adobe's library keeps its hits to itself; with the app's debug logging on, it logs each hit it queues. */
    @Test
    public void underVoaAPlayIsTrackedByAdobeWithTheStreamQuality() throws Exception {
        // Quality 2 is expected to be reported as "Medium".
        MainActivity activity = launch(new VOAModule(), 2);
        play(activity);
        // Polls the log until the play hit has been queued, since it is not logged at the moment
        // of the click.
        AppHost.idleUntil(() -> ShadowLog.getLogsForTag("ADBMobile").stream()
                .anyMatch(log -> log.msg.contains("Request Queued") && log.msg.contains("&action=PLAY_LIVE&")));
        // The '&' on both sides makes each check match a whole parameter, not a prefix of a longer
        // value.
        assertTrue(ShadowLog.getLogsForTag("ADBMobile").stream().anyMatch(log ->
                log.msg.contains("&action=PLAY_LIVE&") && log.msg.contains("&StreamQuality=Medium&")));
    }

    @Test
    public void underBaseAViewedStationReachesTheGoogleTracker() throws Exception {
        MainActivity activity = launch(new BaseModule(), 3);
        // Under BaseModule the injector is expected to give a GoogleAnalyticsManager; under any
        // other module this cast fails.
        GoogleAnalyticsManager google = (GoogleAnalyticsManager) RoboGuice.getInjector(activity).getInstance(AnalyticsManager.class);
        // "&t" is the hit type and "&cd" the screen name in the hit's parameters.
        assertTrue(google.getTracker().getHits().stream().anyMatch(hit ->
                "screenview".equals(hit.get("&t")) && "Station - RFA English".equals(hit.get("&cd"))));
    }

    /** The player's events are kept in a file, then sent to v1/stats when the stations are next refreshed (every 10 minutes). */
    @Test
    public void theStatisticsOfAPlayReachTheServer() throws Exception {
        MainActivity activity = launch(null, 3);
        play(activity);
        File kept = new File(activity.getFilesDir(), "statistics.txt");
        // The event file is polled until it holds the live stream's id, which shows the play was
        // recorded before the upload is forced.
        AppHost.idleUntil(() -> read(kept).contains("\"en_live_1\""));
        String user = RoboGuice.getInjector(activity).getInstance(Settings.class).getUUID();
        // Advancing the main looper's clock by ten minutes lets the stations refresh run, which
        // sends the kept events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        AppHost.idleUntil(() -> playSent(AppHost.received(), user));
    }

    /** Whether the requests hold a v1/stats post from this user with the play of the live stream. */
    private static boolean playSent(String requests, String user) {
        try {
            // The server's record is a JSON array of requests, each with a path and a body.
            JSONArray received = new JSONArray(requests);
            for (int i = 0; i < received.length(); i++) {
                JSONObject request = received.getJSONObject(i);
                // Requests to any other path are skipped.
                if (!request.getString("path").equals("/v1/stats")) continue;
                // The stats body is JSON in a string, so it is parsed a second time.
                JSONObject stats = new JSONObject(request.getString("body"));
                JSONArray events = stats.getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    JSONObject e = events.getJSONObject(j);
                    // A match needs this user and a player "play" event whose param2 is the live
                    // stream's id.
                    if (stats.getString("userId").equals(user) && e.getString("type").equals("player")
                            && e.getString("name").equals("play") && e.getString("param2").equals("en_live_1")) return true;
                }
            }
            return false;
        } catch (JSONException e) {
            // Malformed JSON fails the test, rather than letting the poll go on.
            throw new AssertionError(e);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file reads as "", so the poll in the test just tries again.
            return "";
        }
    }
}
