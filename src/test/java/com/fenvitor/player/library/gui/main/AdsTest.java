/*
 * Tests the ads with Robolectric shadows of InterstitialAd and AdView. The shadows record the ad
 * unit of each loadAd, and count each isLoaded while answering false, so no ad ever appears. start
 * clears these static records, launches on rfa_english and waits for the splash to go. The tests
 * then check when the interstitial is asked about, where the banner is placed, and which units a
 * station switch requests.
 */
package com.fenvitor.player.library.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitor.player.library.R;
import com.fenvitor.player.rfa.AppHost;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Ads through the ad service stand-in, which never loads an ad: the requests (loadAd) are observed, and for an
 * interstitial, whether the app asks if one is ready to show (isLoaded), which it does on the events that the
 * station's flags name (rfa_english: showadonpause and showadoncloseapp, not showadonplay).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.ShadowInterstitialAd.class, AdsTest.ShadowAdView.class})
public class AdsTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The records are static, so they are cleared before each test to keep counts from earlier
        // tests out.
        ShadowInterstitialAd.requested.clear();
        ShadowInterstitialAd.triedToShow = 0;
        ShadowAdView.requested.clear();
        AppHost.startServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_played_station_id", "rfa_english").commit();
        activity = AppHost.launchWithStations();
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
    }

    private void tapPlay() {
        View page = activity.getContentFragment().getCurrentStationFragment().getView();
        ((ViewGroup) page.findViewById(R.id.play_button)).getChildAt(0).performClick();
    }

    @Test
    public void anInterstitialIsRequestedAndTriedOnTheEventsTheStationsFlagsName() {
        // The interstitial is requested at launch with the current station's unit.
        assertTrue(ShadowInterstitialAd.requested.contains("ca-app-pub-0000000000000000/2000000001"));
        tapPlay();
        AppHost.idleUntil(() -> activity.getMediaPlayerHandler().isPlaying());
        // Playing does not ask for the interstitial, which fits rfa_english leaving showadonplay
        // off.
        assertEquals(0, ShadowInterstitialAd.triedToShow);
        tapPlay();
        AppHost.idleUntil(() -> !activity.getMediaPlayerHandler().isPlaying());
        // The second tap pauses, which asks once.
        assertEquals(1, ShadowInterstitialAd.triedToShow);
        activity.onBackPressed();
        // Back asks again for closing the app, and the activity still finishes, since nothing was
        // loaded.
        assertEquals(2, ShadowInterstitialAd.triedToShow);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBannerIsPlacedAndRequestedWhenNoOtherStationPlays() {
        // The smart player is found by its tag. The banner is whichever child is an AdView; if
        // there is none, banner stays null and the next line fails the test.
        ViewGroup smartPlayer = activity.getWindow().getDecorView().findViewWithTag("smart_player");
        AdView banner = null;
        for (int i = 0; i < smartPlayer.getChildCount(); i++) {
            if (smartPlayer.getChildAt(i) instanceof AdView) banner = (AdView) smartPlayer.getChildAt(i);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The player view is hidden, so the banner has the place while no other station plays.
        assertEquals(View.GONE, smartPlayer.findViewById(R.id.view_player).getVisibility());
        assertEquals("ca-app-pub-0000000000000000/1000000001", banner.getAdUnitId());
        assertTrue(ShadowAdView.requested.contains("ca-app-pub-0000000000000000/1000000001"));
    }

    @Test
    public void anotherStationsAdCodesTakeANewBannerAndInterstitial() {
        // Switching to a station with other ad codes must request that station's banner and
        // interstitial units.
        activity.switchCurrentStation("rfa_khmer");
        AppHost.idleUntil(() -> "rfa_khmer".equals(activity.getCurrentStation()));
        assertTrue(ShadowAdView.requested.contains("ca-app-pub-0000000000000000/1000000002"));
        assertTrue(ShadowInterstitialAd.requested.contains("ca-app-pub-0000000000000000/2000000002"));
    }

    /** Keeps the ad unit of each interstitial requested and counts the app's asking whether one is ready to show. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        static final List<String> requested = new ArrayList<>();
        static int triedToShow;
        @RealObject
        private InterstitialAd real;

        @Implementation
        protected void loadAd(AdRequest request) {
            // The real object gives the unit id set on the ad being loaded.
            requested.add(real.getAdUnitId());
        }

        @Implementation
        protected boolean isLoaded() {
            // Every question counts, since the app asks isLoaded before it would show an
            // interstitial.
            triedToShow++;
            // Always answering false keeps any interstitial from being shown.
            return false;
        }
    }

    /** Keeps the ad unit of each banner requested. */
    @Implements(AdView.class)
    public static class ShadowAdView extends ShadowViewGroup {
        static final List<String> requested = new ArrayList<>();
        @RealObject
        private AdView real;

        @Implementation
        protected void loadAd(AdRequest request) {
            // Records the banner's unit in the same way as the interstitial shadow.
            requested.add(real.getAdUnitId());
        }
    }
}
