/*
 * Follows a Twitter share through TwitterActivity. The share menu is opened on the English station
 * page as in the share tests, and its Twitter button starts TwitterActivity for a result. The
 * activity's WebView loads an OAuth authenticate URL on the AppHost server. The test reads the
 * link on that page and hands it to the WebViewClient, after which the bottom panel shows. The
 * follow and tweet clicks are checked in the requests the server reports, and the activity's
 * result, fed back to the main screen, must produce the Shared toast.
 */
package com.fenvitor.player.library.gui.station.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.rfa.AppHost;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

    /** Without a Twitter app, the share opens TwitterActivity: OAuth sign-in in its WebView, then follow and tweet. */
    @Test
    public void signsInFollowsAndTweetsAgainstTheTwitterStandIn() throws Exception {
        AppHost.startServer();
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SharedPreferences.class)
                .edit().putString("last_played_station_id", "rfa_english").commit();
        MainActivity main = AppHost.launchWithStations();
        AppHost.idleUntil(() -> main.findViewById(R.id.splash).getVisibility() == View.GONE);
        View page = main.getContentFragment().getCurrentStationFragment().getView();
        View shareBtn = page.findViewWithTag("share_btn");
        long now = SystemClock.uptimeMillis();
        shareBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shareBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // One second of looper time lets the share menu open before its Twitter button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewWithTag("share_twitter").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, started.intent).setup().get();
        View root = twitter.getWindow().getDecorView();
        WebView web = root.findViewWithTag("tw_webview");
        // The sign-in URL is loaded after the activity starts, so the test first waits for any
        // loaded URL.
        AppHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String signIn = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows what was actually loaded.
        assertTrue(signIn, signIn.startsWith(AppHost.BASE + "twitter/oauth/authenticate?oauth_token="));
        // the user taps "Authorize app" on the sign-in page: the WebView is sent to the app's callback URL
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(AppHost.get(signIn.substring(AppHost.BASE.length())));
        // The sign-in page is fetched by its path after BASE, and its first href is taken as the
        // link the user would tap.
        assertTrue(link.find());
        // The return value is ignored; what counts is that the activity reacts to the callback URL
        // by showing the bottom panel.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        AppHost.idleUntil(() -> root.findViewWithTag("bottom_panel").getVisibility() == View.VISIBLE);

        // The result is dropped here; the tweet check below calls received() again after the
        // follow and tweet requests.
        AppHost.received();
        root.findViewWithTag("follow_btn").performClick();
        // The follow request must name @RFA as its screen_name.
        AppHost.idleUntil(() -> AppHost.get("received").contains("\"screen_name\":\"@RFA\""));
        root.findViewWithTag("send_tweet").performClick();
        AppHost.idleUntil(twitter::isFinishing);
        // The tweet status puts the station's handle RFA_English after the station name, unlike
        // the plain share message in the share tests.
        assertTrue(AppHost.received().contains(
                "\"status\":\"I am listening to RFA English RFA_English on the RFA app.\""));

        // TwitterActivity's result code is passed back by hand, and the main screen must then show
        // the Shared toast.
        shadowOf(main).receiveResult(started.intent, shadowOf(twitter).getResultCode(), null);
        assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
    }
}
