/*
 * A compound view that shows either a banner ad or a compact player bar for the station that is
 * playing. The anonymous MediaPlayerHandler's callbacks drive the switch: init, play and pause
 * call showPlayer with a pause or play icon, while reset and stop fall back to showAds.
 * setStationBrief records the selected station and loads its full record, whose flags decide
 * whether play, pause or stream end also open an interstitial on the hosting MainActivity. The
 * player bar only appears while the playing station differs from the selected one. Tapping the bar
 * passes the playing station's uid to the content fragment set through setContentFragment.
 */
package com.fenvitor.player.library.gui.main.miniplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.main.ContentFragment;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.player.MediaPlayerHandler;
import com.fenvitor.player.library.player.TrackInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;

import roboguice.RoboGuice;

public class SmartPlayer extends RelativeLayout {

    private static final String TAG = SmartPlayer.class.getSimpleName();

    private View mPlayerVIew;
    private ImageView mControllerImage;
    private MediaPlayerHandler mMediaPlayerHandler;
    /**
     * Held weakly so this view does not keep the fragment alive; get() returns null once the
     * fragment has been collected.
     */
    private WeakReference<ContentFragment> fragmentRef;
    private AdView adView;

    @Inject
    private LayoutInflater mInflater;

    @Inject
    private DataManager dataManager;
    @Inject
    private StatisticsManager statisticsManager;

    //this is the station that is currently selected.
    private StationBrief stationBrief;
    /**
     * Full record of the selected station, fetched in setStationBrief; its ad flags are read in
     * the play, pause and stop callbacks, and it stays null until a station is selected.
     */
    private StationFull stationFull;

    /**
     * All three standard view constructors end in init, so a view inflated from XML and one built
     * in code are set up the same way.
     */
    public SmartPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SmartPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmartPlayer(Context context) {
        super(context);
        init(context);
    }

    public void setContentFragment(ContentFragment fragment) {
        fragmentRef = new WeakReference<ContentFragment>(fragment);
    }

    private void init(Context context) {
        // Must run before the inflate below, because mInflater, dataManager and statisticsManager
        // are null until injection fills them.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        mInflater.inflate(R.layout.smart_player, this);
        mPlayerVIew = findViewById(R.id.view_player);
        mControllerImage = (ImageView) findViewById(R.id.image_control);
        mControllerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the handler's current state, so the same button pauses a playing
                // stream and resumes a paused one, logging the matching mini-player event.
                if (mMediaPlayerHandler.isPlaying()) {
                    mMediaPlayerHandler.pause();
                    statisticsManager.writeActionEventPause(StatisticsManager.PlayerType.MINI);
                } else {
                    mMediaPlayerHandler.resume();
                    statisticsManager.writeActionEventPlay(StatisticsManager.PlayerType.MINI);
                }
            }
        });

        mMediaPlayerHandler = new MediaPlayerHandler(context, null) {
            @Override
            public void onUpdatePlayProgress(int progress, int length) {

            }

            @Override
            public void onUpdateTrackInfo(TrackInfo track) {

            }

            // A reset leaves nothing to show in the bar, so the view reverts to the banner.
            @Override
            public void onReset() {
                showAds();
            }

            public void onInit() {
                super.onInit();
                // Shows the pause icon because a stream is starting, so the next tap pauses it;
                // showPlayer may still choose the banner.
                showPlayer(R.drawable.pause_mini, getStation(), getStream());
            }

            public void onPlay() {
                super.onPlay();
                showPlayer(R.drawable.pause_mini, getStation(), getStream());

                // The cast needs this view's context to be MainActivity; any other host makes it
                // throw when the flag is on.
                if (stationFull != null && stationFull.isShowAdOnPlay()) {
                    ((MainActivity) SmartPlayer.this.getContext()).showInterstitialAd();
                }
            }

            public void onPause() {
                super.onPause();
                showPlayer(R.drawable.play_mini, getStation(), getStream());
                if (stationFull != null && stationFull.isShowAdOnPause()) {
                    ((MainActivity) SmartPlayer.this.getContext()).showInterstitialAd();
                }
            }

            public void onStop() {
                super.onStop();
                // Stop reverts to the banner before the optional interstitial for the end of the
                // stream.
                showAds();

                if (stationFull != null && stationFull.isShowAdOnStreamEnd()) {
                    ((MainActivity) SmartPlayer.this.getContext()).showInterstitialAd();
                }
            }
        };

        // At construction stationBrief is still null, so this call only creates and shows an empty
        // banner; it loads an ad only after a station is selected.
        showAds();

        mPlayerVIew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs setContentFragment to have been called and the handler to have a station;
                // without either this click throws.
                fragmentRef.get().setCurrentStation(mMediaPlayerHandler.getStation().getUid());
            }
        });
    }

    private void showAds() {
        // && binds tighter than ||, so a new banner is made when none exists, or when a station is
        // selected, the banner already has a unit id, and that id differs from the station's ad
        // code. For example, a banner on code A with a station on code B is replaced, but the same
        // code A keeps the current banner.
        if (adView == null || stationBrief != null && adView.getAdUnitId() != null && !stationBrief.getAdCode().equals(adView.getAdUnitId())) {
            removeView(adView); // an ad unit id is set once: another code takes a new banner
            adView = new AdView(getContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            SmartPlayer.this.addView(adView);
        }

        if (stationBrief != null) {
            // A fresh banner has no unit id, so it always loads here; a banner that already has
            // the station's code skips the reload and is only made visible.
            if (!stationBrief.getAdCode().equals(adView.getAdUnitId())) {
                Log.d(TAG, "load add");
                adView.setAdUnitId(stationBrief.getAdCode());
                // Marks the emulator and a fixed list of device ids as test devices, so those
                // devices get test ads.
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("4F6840EEFD09DF0A6C565E7662935840")
                        .addTestDevice("15C25499F861237342B6FDAEA8849E4E")
                        .addTestDevice("7FA4B8D6036311BD1DED74C3730C23BF")
                        .addTestDevice("0915D154C2FB1E9AB2C1ACF1C42F6910")
                        .addTestDevice("7EE356D894D178F5C10DD8A89B251B4F")
                        .addTestDevice("D1431C1C3DCD8414F40AC4B4D71BB422")
                        .addTestDevice("A5A981F064002FE60EEDDF4174EF6C5D")
                        .addTestDevice("4B4C59168E5FDA1A7431FFDD22438390")
                        .addTestDevice("45223789FA62E02AE835BCD46D536E9D")
                        .addTestDevice("0FD172248A2122BC3D233588CD700771")
                        .addTestDevice("20B40DA05B9D7DE2F65E989D59C2125C")
                        .addTestDevice("4F6840EEFD09DF0A6C565E7662935840")
                        .addTestDevice("EA80F035BB755A05B49A3E181517D5D3")
                        .addTestDevice("C199D1F7FE486A5C3FB11950A79EE5CF")
                        .addTestDevice("A4DD431B9EE728391F0670DCF6ED58CF")
                        .addTestDevice("8FF791C0F43C925C7DF43A11EEABE4A9")
                        .addTestDevice("A24A5C9E6F1A6AA929CE5BF07CA6F904")
                        .build();


                // A failed load is only logged; the banner is still shown below.
                try {
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }
        }

        // Every path through this method ends with the banner visible and the player bar hidden.
        adView.setVisibility(VISIBLE);
        mPlayerVIew.setVisibility(GONE);
    }

    private void showPlayer(int imageResource, StationFull station, Entry entry) {
        // Falls back to the banner when nothing is playing, when no station is selected, when the
        // playing station is the selected one, or when the cfg_show_smart_player flag is off. For
        // example, selecting station X while X plays shows the banner, and selecting Y while X
        // plays shows the bar.
        if (station == null || stationBrief == null || stationBrief.getUid().equals(station.getUid())
                || !getResources().getBoolean(R.bool.cfg_show_smart_player)){
            showAds();
            return;
        }

        adView.setVisibility(GONE);
        mPlayerVIew.setVisibility(VISIBLE);

        ImageView controlImage = (ImageView) mPlayerVIew.findViewById(R.id.image_control);
        controlImage.setImageResource(imageResource);

        TextView textName = (TextView) mPlayerVIew.findViewById(R.id.text_name);
        // Builds the label as "<station name>: <entry name>"; entry must be non-null whenever
        // station is.
        textName.setText(station.getName() + ": " + entry.getName());
    }

    public void setStationBrief(StationBrief stationBrief) {
        // Selecting the station already selected returns early, so the full record is not fetched
        // again and the display is left as it is; the argument must not be null.
        if (this.stationBrief != null && this.stationBrief.getUid().equals(stationBrief.getUid())) {
            return;
        }

        this.stationBrief = stationBrief;
        this.stationFull = dataManager.getStation(stationBrief.getUid());

        // When a different station is playing, the handler's current status is passed back to
        // onStatusChange instead of calling showAds; otherwise the banner is shown for the new
        // station's ad code.
        if (mMediaPlayerHandler.getStation() != null && !stationBrief.getUid().equals(mMediaPlayerHandler.getStation().getUid())) {
            mMediaPlayerHandler.onStatusChange(mMediaPlayerHandler.getStatus());
        } else {
            showAds();
        }
    }

}
