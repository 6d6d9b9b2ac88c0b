/*
 * Checks three of the station page's share buttons, all against one message text; rfa_english is
 * set as last played so that the message names RFA English. Each test opens the share menu through
 * share(tag), which sends a raw touch to share_btn, advances the main looper by one second, clicks
 * the tagged button and idles again. The results are checked on the started chooser intent, on
 * SimpleFacebook's published feed and the toast, and for Google+ on Tealium's tracked events and
 * the statistics.txt file.
 */
package com.fenvitor.player.library.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenvitor.player.library.R;
import com.fenvitor.player.rfa.AppHost;
import com.sromku.simple.fb.SimpleFacebook;
import com.tealium.library.Tealium;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** Sharing from the station page's share menu (share_btn, then one of its four buttons). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String MESSAGE = "I am listening to RFA English on the RFA app.";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        AppHost.startServer();
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SharedPreferences.class)
                .edit().putString("last_played_station_id", "rfa_english").commit();
        activity = AppHost.launchWithStations();
        // Waiting for the splash to hide gives the station pages time to load before share() looks
        // up the current station fragment.
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
    }

    /** Touches the station page's share button, lets its menu open, and clicks one of the menu's buttons. */
    private void share(String tag) {
        View page = activity.getContentFragment().getCurrentStationFragment().getView();
        View shareBtn = page.findViewWithTag("share_btn");
        long now = SystemClock.uptimeMillis();
        // A down and up pair is dispatched instead of performClick, so the button's touch handling
        // runs; both events share one timestamp.
        shareBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shareBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // idleFor advances the looper clock by one second, running anything the menu posted with a
        // delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherAppsGetTheChooserWithTheShareMessage() {
        share("share_other");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent sits inside the chooser as EXTRA_INTENT, so the action and
        // message are checked there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MESSAGE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookPublishesTheFeedAndToastsSuccess() {
        share("share_facebook");
        assertEquals(MESSAGE, SimpleFacebook.getInstance(activity).getPublishedFeed().getBundle().getString("message"));
        assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlusShareIsCountedWhenItsActivityReturns() throws Exception {
        share("share_google");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // Uses startsWith rather than equals, so extra text may follow the message in the Google+
        // intent.
        assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(MESSAGE));
        // Counts the events tracked so far, so the check below searches only events added after
        // the result comes back.
        int tracked = Tealium.getTrackedEvents().size();
        // Feeds RESULT_OK back by hand; this return is what the SHARE event and the statistics
        // entry are expected to follow.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertTrue(Tealium.getTrackedEvents().stream().skip(tracked).anyMatch(e -> "SHARE".equals(e.get("link_id"))));
        File stats = new File(activity.getFilesDir(), "statistics.txt");
        // The file is written later, so the check retries until it exists and names google+; read
        // returns an empty string on any error, which just keeps the wait going.
        AppHost.idleUntil(() -> stats.exists() && read(stats).contains("\"google+\""));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
