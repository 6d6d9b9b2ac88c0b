/*
 * Taps station menu drawer links by name through AppHost.tapMenuLink and checks what each one
 * does. Web, phone, mail and Twitter links start system intents; the news feed and internet call
 * links open dialog fragments found by tag; the flash poll link starts FlashPollActivity. Setup
 * marks rfa_english as last played so the drawer shows the English station's links. The
 * preferences object is kept because the poll test reads a flag stored under the poll URL.
 */
package com.fenvitor.player.library.gui.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.FlashPollActivity;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.WebActivity;
import com.fenvitor.player.rfa.AppHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The links of the station menu drawer (one of each scheme in the stand-in's station data). */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {
    private MainActivity main;
    private SharedPreferences preferences;

    @Before
    public void openMenu() throws Exception {
        AppHost.startServer();
        preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SharedPreferences.class);
        preferences.edit().putString("last_played_station_id", "rfa_english").commit();
        main = AppHost.launchWithStations();
    }

    private View tap(String name) {
        // Returns the tapped view, but the tests here ignore it and read the started intent or
        // dialog instead.
        return AppHost.tapMenuLink(main, name);
    }

    private Intent started(String name) {
        tap(name);
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own tap.
        return shadowOf(main).getNextStartedActivity();
    }

    private DialogFragment dialog(String tag) {
        // The dialog fragment is added in a later transaction, so the lookup waits until its tag
        // is present.
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void systemLinksStartTheirApps() {
        Intent web = started("Website");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(AppHost.BASE + "page/rfa-english", web.getDataString());
        Intent dial = started("Call the newsroom");
        // The phone link uses ACTION_CALL, not the ACTION_DIAL that the station page's call button
        // starts.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+12025550110", dial.getDataString());
        Intent mail = started("E-mail us");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:english@rfa.example", mail.getDataString());
        Intent twitter = started("Twitter");
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/intent/user?screen_name=RFA_English", twitter.getDataString());
    }

    @Test
    public void feedLinkListsTheFeedItems() {
        tap("News feed");
        View view = dialog("rssDialog").getView();
        ListView items = view.findViewById(R.id.articles_list);
        // Waits for three rows; the third one has no link and is clicked below.
        AppHost.idleUntil(() -> items.getChildCount() == 3);
        assertEquals("RFA News", ((TextView) view.findViewById(R.id.rss_header)).getText().toString());
        assertEquals("Floods hit the Mekong delta", ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("New bridge opens in Phnom Penh", ((TextView) items.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Position 1 is the second item, whose link must open in WebActivity through the url
        // extra.
        shadowOf(items).performItemClick(1);
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(AppHost.BASE + "page/news-2", item.getStringExtra("url"));
        shadowOf(items).performItemClick(2); // an item without a link
        // A null here means the linkless item started nothing; it also shows the earlier click
        // started only one activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sipLinkShowsTheCallAndEndsIt() {
        tap("Call over the Internet");
        View view = dialog("sipDialog").getView();
        TextView status = view.findViewById(R.id.connection_status);
        // The connected text and a timer reading 00:01 must both show before ending, so the call
        // is live when end is pressed.
        AppHost.idleUntil(() -> status.getText().toString().equals(main.getString(R.string.sip_connected)));
        AppHost.idleUntil(() -> ((TextView) view.findViewById(R.id.connection_time)).getText().toString().equals("00:01"));
        view.findViewById(R.id.end_call_btn).performClick();
        AppHost.idleUntil(() -> status.getText().toString().equals(main.getString(R.string.sip_ended)));
        // After the ended text shows, the dialog removes itself, so the tag lookup must come back
        // null.
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("sipDialog") == null);
    }

    @Test
    public void pollLinkOpensThePollUntilExitPoll() throws Exception {
        tap("Flash poll");
        Intent intent = shadowOf(main).getNextStartedActivity();
        String url = AppHost.BASE + "flash?poll=daily";
        assertEquals(url, intent.getStringExtra("poll_url"));
        FlashPollActivity poll = Robolectric.buildActivity(FlashPollActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) poll.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Opening the poll stores true in preferences under the poll URL itself.
        assertTrue(preferences.getBoolean(url, false));
        // the page's close link, as the WebView hands it over when tapped
        Matcher close = Pattern.compile("id=\"exit_poll\" href=\"([^\"]+)\"").matcher(AppHost.get("flash"));
        // The close link's href is read from the served flash page and made into a full URL with
        // BASE below.
        assertTrue(close.find());
        // A true return means the activity handles the exit link itself rather than loading it,
        // and the poll then finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppHost.BASE + close.group(1)));
        assertTrue(poll.isFinishing());
    }
}
