/*
 * Runs the app's main screen: a splash, a content fragment, left navigation and right context
 * menus, interstitial ads, hardware volume keys and push-message dialogs. onCreate shows the
 * splash and calls initialize, which copies the bundled cache on first run and initializes the
 * DataManager. After that, setupViews builds the content and navigation fragments on the UI
 * thread. When the first station fragment reports in, onFirstStationLoaded hides the splash and
 * initViewsAfterSplash chooses the station selector, the navigation menu or the player animation,
 * then clears the first-run flag. The cfg_use_drawers resource switches menus between DrawerLayout
 * drawers and back-stack fragment swaps in R.id.content.
 */
package com.fenvitor.player.library.gui.main;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.configuration.AppConfig;
import com.fenvitor.player.library.data.cache.CacheLoader;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.manager.listener.InitializationListener;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.BaseActivity;
import com.fenvitor.player.library.gui.MessageDialog;
import com.fenvitor.player.library.gui.PushNotificationDialog;
import com.fenvitor.player.library.gui.main.navigation.INavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.IStationSelectorListener;
import com.fenvitor.player.library.gui.main.navigation.StationSelectorActivity;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.fenvitor.player.library.gui.station.player.PlayButton;
import com.fenvitor.player.library.gui.util.Actions;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.player.MediaPlayerHandler;
import com.fenvitor.player.library.player.MediaPlayerNotificationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.inject.Inject;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

public class MainActivity extends BaseActivity implements IStationSelectorListener {
    /**
     * Request code to be used when invoking the Settings Activity
     */
    public static final int RC_SETTINGS = 1;
    /**
     * Result code that makes onActivityResult restart this activity with its current intent; the
     * log there ties it to a language change.
     */
    public static final int RESULT_FONT_CHANGED = 1001;

    /**
     * Request code to be used when invoking the select Station Activity
     */
    public static final int RC_SELECT_STATION = 2;

    /**
     * Request code to be used when scanning for photos
     *
     * @see {@link android.app.Activity#startActivityForResult(android.content.Intent, int)}
     */
    public static final int RC_IREPORT_PHOTO = 3;
    /**
     * Request code to be used when selecting the language of the application
     */
    public static final int RC_SET_LANGUAGE = 4;
    /**
     * Request code to be used when requesting permission to record audio
     */
    public static final int RC_RECORD_AUDIO = 5;

    /**
     * Looked up by tag when the views are injected; setupViews may widen both drawer frames to the
     * full display width.
     */
    @InjectView(tag = "menu")
    protected FrameLayout drawerMenu;
    @InjectView(tag = "menu_context")
    protected FrameLayout drawerContext;
    @InjectView(tag = "drawer_layout")
    protected DrawerLayout drawerLayout;

    @Inject
    protected SharedPreferences sharedPreferences;

    @Inject
    protected DataManager dataManager;

    @Inject
    private AnalyticsManager analyticsManager;
    @Inject
    private StatisticsManager statisticsManager;
    @Inject
    private CacheLoader cacheLoader;
    @Inject
    private Settings settings;
    @Inject
    private GuiUtils guiUtils;
    @Inject
    private AppConfig appConfig;
    @Inject
    private AudioManager audioManager;
    @Inject
    private MediaPlayerNotificationManager mediaPlayerNotificationManager;
    /**
     * Created at the end of initialize; onResume, onDestroy, onActivityResult, the share methods
     * and getMediaPlayerHandler all dereference it.
     */
    private MainActivityShareUtil shareUtil;
    /**
     * When non-null, onBackPressed hands the whole back press to this listener and skips the ad
     * and default handling.
     */
    private OnBackKeyListener backKeyListener;

    /**
     * Null until setupContent runs, which is why switchCurrentStation and the drawer-closed
     * callback check it.
     */
    private ContentFragment contentFragment;
    /**
     * Assigned in setupNavigationMenu; setCurrentStation and openNavigationMenu use it without a
     * null check.
     */
    private INavigationFragment navigationFragment;
    /**
     * Set only through setMenuFragment; openContextMenu swaps it into the content area when
     * drawers are off.
     */
    private Fragment menuFragment;
    private RoboFragment splashFragment;
    private Fragment contextFragment;

    /**
     * Replaced in setCurrentStation whenever a station's ad unit differs, carrying the current
     * AdListener over to the new instance.
     */
    private InterstitialAd interstitial;
    /**
     * Starts at construction time, so no interstitial can show until AD_TIMEOUT has passed since
     * the activity was created.
     */
    private long lastAdTime = System.currentTimeMillis();
    /**
     * 5*60*1000 = 300000 ms, compared against the time since lastAdTime in showInterstitialAd.
     */
    private long AD_TIMEOUT = 5*60*1000; // minimum 5 minutes between ads
    /**
     * Filled by addVolumeChangeListener and notified after every volume key event handled in
     * dispatchKeyEvent.
     */
    private ArrayList<PlayButton.VolumeChangeListener> volumeListeners = new ArrayList<PlayButton.VolumeChangeListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the framework from restoring earlier
        // fragments; the splash and content fragments are created afresh below.
        super.onCreate(null);
        // The layout must be set first, because showSplash needs the R.id.splash container and
        // initialize uses the injected drawerLayout.
        setContentView(R.layout.main_activity);
        showSplash();
        initialize();

        // Shows a push message the app was launched with; onNewIntent covers messages that arrive
        // while the activity exists.
        if(getIntent() != null) {
            handlePushIntent(getIntent());
        }

        // Created with no ad unit id, so loadNewAdd requests nothing until setCurrentStation
        // assigns one; after each closed ad a fresh one is requested so the next is ready.
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadNewAdd();
            }
        });
    }

    /**
     * Logs the splash view, then places the splash fragment from AppConfig into R.id.splash;
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void showSplash() {
        statisticsManager.writeViewEvent("splash");
        analyticsManager.viewSplash();
        splashFragment = appConfig.getSplashFragment();
        getFragmentManager().beginTransaction().replace(R.id.splash, splashFragment).commitAllowingStateLoss();
    }

    /**
     * Initialization steps which can be done before the views are inflated
     */
    private void initialize() {
        Log.d(TAG, "initialize");
        // On success the profile-based GUI setup runs on a worker thread, and setupViews is posted
        // back to the UI thread because it performs fragment transactions.
        final InitializationListener initializationListener = new InitializationListener() {
            @Override
            public void onInitializationSuccess() {
                Log.d(TAG, "onInitializationSuccess");

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        guiUtils.initialize(dataManager.getProfile());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupViews();
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void onInitializationFailed() {
                // The error dialog is shown only while the activity is alive; if showing it
                // throws, the activity finishes instead of staying without content.
                if (!isDestroyed() && !isFinishing()) {
                    Log.d(TAG, "onInitializationFailed");
                    MessageDialog newFragment = MessageDialog.newInstance(R.string.error_no_content);
                    try {
                        newFragment.show(getFragmentManager(), "dialog");
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getLocalizedMessage());
                        finish();
                    }
                }
            }
        };

        // The first-run flag reads true when absent; on first run the bundled cache is copied
        // before the DataManager is initialized in the copy callback. Later runs build the views
        // directly when a profile is already loaded, skipping guiUtils.initialize, and otherwise
        // initialize the DataManager.
        if (sharedPreferences.getBoolean(KEY_FIRST_RUN, true)) {
            cacheLoader.loadApplicationCache(new CacheLoader.CacheLoadListener() {
                @Override
                public void onCacheCopyComplete() {
                    dataManager.initialize(initializationListener);
                }
            });
        } else {
            if (dataManager.getProfile() != null) {
                setupViews();
            } else {
                dataManager.initialize(initializationListener);
            }
        }

		// Registered whether or not initialization succeeds; it records drawer views and finishes
		// the first-run animation.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
                Log.d(TAG, "onDrawerOpened");
				// R.id.menu is the left, navigation drawer.
				if (drawerView.getId() == R.id.menu) {

                    statisticsManager.writeViewEvent("left_menu");
                    analyticsManager.viewStations();

                }

                // R.id.menu_context is the right drawer; nothing is recorded until a station has
                // been set.
                if(drawerView.getId() == R.id.menu_context) {
                    // remember how many actions of the station the user has seen
                    if (getCurrentStation() != null) {
                        Log.d("NOTIFICATIONS_MA", getCurrentStation());

                        // Stores the station's current action count under the station id as the
                        // number of actions the user has seen; getStation must return a station
                        // for this id.
                        sharedPreferences.edit().putInt(getCurrentStation(), dataManager.getStation(getCurrentStation()).getActions().size()).commit();

                        statisticsManager.writeViewEvent("right_menu");
                        analyticsManager.viewSocial();
                    }
                }

			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				Log.d(TAG, "onDrawerClosed");
                // A content fragment flagged in initViewsAfterSplash plays the stored first
                // fragment's open-player animation once, on the first drawer close, and then drops
                // the fragment reference.
                if(contentFragment != null) {

                    if(contentFragment.isShowAnimationOnNextStation()) {
                        contentFragment.setShowAnimationOnNextStation(false);
                        firstFragment.showOpenPlayerAnimation();
                        firstFragment = null;
                    }

                    // TODO: fix this. Verify drawer type and call this only for left menu
                    if(contentFragment.getCurrentStationFragment() != null) {
                        contentFragment.getCurrentStationFragment().updateSocialNotificationsCount();
                    }
                }
			}
		});

        checkForUpdates();
        // Built last in initialize; the share helper receives the same managers the activity uses.
        shareUtil = new MainActivityShareUtil(this, statisticsManager, analyticsManager, dataManager);
	}

    @Override
    protected void onResume() {
        super.onResume();
        shareUtil.onResume();
        checkForCrashes();
    }

    protected void setupViews() {
        Log.d(TAG, "setupViews");
        // Can run from a posted Runnable after the activity has started finishing, hence the
        // guard.
        if (!isFinishing() && !isDestroyed()) {
            // Full-screen mode gives both drawers the display width in pixels; on a
            // 1080-pixel-wide display each drawer becomes 1080 wide.
            if (getResources().getBoolean(R.bool.cfg_show_drawer_full_screen)) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                drawerMenu.getLayoutParams().width = size.x;
                drawerContext.getLayoutParams().width = size.x;
            }

            setupDrawer();
        } else {
            Log.d(TAG, "isFinishing or isDestroyed");
        }
    }

    /**
     * Setup all the required components for the navigation drawer
     */
    private void setupDrawer() {
        //close the navigation drawers
        if (!getResources().getBoolean(R.bool.cfg_use_drawers)) {
            // With drawers off, they are locked closed so a swipe cannot open them; menus appear
            // through fragment swaps instead.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The content fragment is placed before the navigation fragment is created.
        setupContent();
        setupNavigationMenu();
    }

    private void setupNavigationMenu() {
        if (!isFinishing() && !isDestroyed()) {
            navigationFragment = appConfig.getNavigationFragment();
            // In drawer mode the navigation fragment is put in the left drawer; otherwise it is
            // only kept for openNavigationMenu to swap into R.id.content.
            if(getResources().getBoolean(R.bool.cfg_use_drawers))
                getFragmentManager().beginTransaction().replace(R.id.menu, navigationFragment).commitAllowingStateLoss();
        }
    }

    private void setupContent() {
        if (!isFinishing() && !isDestroyed()) {
            contentFragment = new ContentFragment();
            getFragmentManager().beginTransaction().replace(R.id.content, contentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Switches the displayed station.
     *
     * @param stationId the station id to be displayed
     */
     @Override
    public void switchCurrentStation(String stationId) {
         // Closes the drawers first, then updates the content fragment and the activity state; a
         // null id or a missing content fragment leaves the station unchanged.
         if (!isFinishing() && !isDestroyed()) {
             if (getResources().getBoolean(R.bool.cfg_use_drawers)) {
                 closeDrawers();
             }
             if (stationId != null && contentFragment != null) {
                 contentFragment.setCurrentStation(stationId);
                 setCurrentStation(stationId);
             }
         }
    }

    public void setCurrentStation(final String id) {
        // The id is stored before lookup; an id the DataManager does not know finishes the
        // activity.
        if (isFinishing() || isDestroyed() || dataManager == null) { return; }
        m_stationId = id;

        final StationFull stationFull = dataManager.getStation(id);
        if(stationFull == null) {
            finish();
            return;
        }

        // A new ad code needs a new InterstitialAd; the copied listener keeps the reload-on-close
        // or finish-on-close behaviour.
        if(stationFull.getAdInterstitialCode() != null && !stationFull.getAdInterstitialCode().equals(interstitial.getAdUnitId())) {
            AdListener adListener = interstitial.getAdListener();
            interstitial = new InterstitialAd(MainActivity.this); // an ad unit id is set once: another code takes a new interstitial
            interstitial.setAdListener(adListener);
            interstitial.setAdUnitId(stationFull.getAdInterstitialCode());
        }
        // A new ad is requested on every station change, for whichever unit id is now current.
        loadNewAdd();

        Log.d("TAG", "setCurrentStation id=" + id + " id:" + stationFull.getId() + " name:" + stationFull.getName() + " uid:" + stationFull.getUid());
        shareUtil.setCurrentStation(stationFull);
        statisticsManager.writeViewEventStation(stationFull.getId());
        analyticsManager.viewStation(stationFull.getName());
        // Needs the navigation fragment, so setupNavigationMenu must have run before a station is
        // set.
        navigationFragment.setActiveStation(id);

        if (stationFull.isShowAdOnSelectStation()) {
            // Subject to showInterstitialAd's checks: the ad must be loaded and AD_TIMEOUT must
            // have passed.
            showInterstitialAd();
        }
    }

    private void loadNewAdd() {
        // Skips the request while no ad unit id is set, as after onCreate before any station has
        // been set.
        if(interstitial.getAdUnitId() != null){
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Displays the Navigation Drawer
     */
    public void openNavigationMenu() {
        Log.d(TAG, "openNavigationMenu");
        // Drawer mode slides the left drawer in; otherwise the navigation fragment replaces the
        // content and is pushed on the back stack, so back or closeDrawers returns to the content.
        if (getResources().getBoolean(R.bool.cfg_use_drawers)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_enter_animation, R.animator.fragment_exit_animation,
                            R.animator.fragment_pop_enter_animation, R.animator.fragment_pop_exit_animation)
                    .replace(R.id.content, navigationFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }


    public void openContextMenu() {
        // Same two modes as openNavigationMenu, using the menuFragment from setMenuFragment on the
        // right side.
        if (getResources().getBoolean(R.bool.cfg_use_drawers)) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        } else {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_enter_animation, R.animator.fragment_exit_animation,
                            R.animator.fragment_pop_enter_animation, R.animator.fragment_pop_exit_animation)
                    .replace(R.id.content, menuFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Closes both the Navigation Drawer and the Context Menu Drawer
     */
    public void closeDrawers() {
        // Uses the deferred popBackStack when drawers are off.
        closeDrawers(false);
    }

    /**
     * Closes both the Navigation Drawer and the Context Menu Drawer
     */
    public void closeDrawers(boolean immediately) {
        // The immediately flag matters only without drawers: popBackStackImmediate pops
        // synchronously, popBackStack queues the pop.
        if (getResources().getBoolean(R.bool.cfg_use_drawers)) {
            drawerLayout.closeDrawers();
        } else {
            if(immediately) {
                getFragmentManager().popBackStackImmediate();
            } else {
                getFragmentManager().popBackStack();
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dataManager.getStation(sharedPreferences.getString("last_played_station_id", null));
        // Settings, station selection and language screens all return to the last played station
        // from preferences; a null id is ignored by switchCurrentStation. Other request codes,
        // such as the photo one, go to the share helper.
        switch (requestCode) {
            case RC_SETTINGS:
            case RC_SELECT_STATION:
            case RC_SET_LANGUAGE:
                if (getResources().getBoolean(R.bool.cfg_use_drawers)) {
                    closeDrawers(true);
                }
                switchCurrentStation(sharedPreferences.getString("last_played_station_id", null));
                if (resultCode == RESULT_FONT_CHANGED) {
                    Log.d(TAG, "restart activity due to language change");
                    // Restarts with the same intent so the new language or font takes effect in
                    // freshly inflated views.
                    Intent in = getIntent();
                    finish();
                    startActivity(in);
                }
                break;
            default:
                shareUtil.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void shareOnGoogle(boolean showImage) {
        shareUtil.shareOnGoogle(showImage);
    }

    public void shareOnFacebook(boolean showImage) {
        shareUtil.shareOnFacebook(showImage);
    }

    /**
     * Open the Twitter page of the given user
     */
    public void openTwitterPage(String pageName) {
        // The page name is inserted into the Twitter intent URL exactly as given.
        Actions.invokeSystemBrowser(this, String.format("https://twitter.com/intent/user?screen_name=%s", pageName));
    }

    public void shareOnTwitter(boolean showImage) {
        shareUtil.shareOnTwitter(showImage);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // Volume keys are handled here on the music stream, one step at a time, with flags 0 so no
        // system volume panel appears. Both press and release are consumed, but only the press
        // changes the volume; at volume 7 a press sets 8 and the release changes nothing.
        // Listeners are notified on both.
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(action == KeyEvent.ACTION_DOWN){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0 );
                    onVolumeUp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(action == KeyEvent.ACTION_DOWN){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0 );
                    onVolumeDown();
                }
                break;
            default:
                // Other keys go to normal dispatch and skip the volume listener notification.
                return super.dispatchKeyEvent(event);
        }
        notifyVolumeListeners();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Order: a custom listener takes over first; with no current station, default back
        // handling runs; a station wanting a close ad shows one and finishes when it closes, or
        // finishes at once if none is shown; otherwise default back handling runs. Exceptions from
        // the default handling are swallowed.
        if (backKeyListener != null) {
            backKeyListener.onBackPressed();
        } else {

            final StationFull stationFull = dataManager.getStation(m_stationId);

            if(stationFull == null) {
                try {
                    super.onBackPressed();
                } catch (Exception ignored) {

                }
            } else if (stationFull.isShowAdOnCloseApp()) {
                if (showInterstitialAd()){
                    if(interstitial != null) {
                        // Replaces the reload-on-close listener so closing this ad finishes the
                        // activity.
                        interstitial.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                finish();
                            }
                        });
                    }
                } else {
                    finish();
                }
            } else {
                try {
                    super.onBackPressed();
                } catch (Exception ignored) {

                }
            }

        }
    }

    /**
     * Every call adds an entry; the same listener added twice is notified twice.
     */
    public void addVolumeChangeListener(PlayButton.VolumeChangeListener listener){
        this.volumeListeners.add(listener);
    }

    private void notifyVolumeListeners(){
        for(PlayButton.VolumeChangeListener listener: volumeListeners) {
            listener.onVolumeChange();
        }
    }

    public ContentFragment getContentFragment() {
        return contentFragment;
    }
    public INavigationFragment getNavigationFragment() {
        return navigationFragment;
    }

    public void setOnBackKeyListener(OnBackKeyListener listener){
        this.backKeyListener = listener;
    }


    public void shareOnOther(boolean showImage){
        shareUtil.shareOnOther(showImage);
    }

    private void checkForCrashes() {
        Log.d(TAG, "hockeyID=" + getString(R.string.cfg_hockeyapp_id));
        // Registers crash reporting on each resume with the HockeyApp id from resources, and
        // uploads crash reports without asking the user.
        CrashManager.register(this, getString(R.string.cfg_hockeyapp_id), new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    private void checkForUpdates() {
        // Called once from initialize; the update check runs only when the config flag is set.
        if (getResources().getBoolean(R.bool.cfg_hockeyapp_check_updates)) {
            UpdateManager.register(this, getString(R.string.cfg_hockeyapp_id));
        }
    }

    private Handler handler = new Handler();
    private StationFragment firstFragment = null;
    /**
     * The splash delay applies only while the splash is still visible; otherwise hideSplash is
     * just posted to the next message-loop pass. The fragment is kept for the drawer-closed
     * animation.
     */
    public void onFirstStationLoaded(final StationFragment fragment) {
        Log.d(TAG, "onFirstStationLoaded");
        long delay = 0;
        if (findViewById(R.id.splash).getVisibility() == View.VISIBLE) {
            delay = getResources().getInteger(R.integer.cfg_splash_delay);
        }
        firstFragment = fragment;

        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSplash(fragment);
                }
            }, delay);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideSplash(fragment);
                }
            });
        }
    }

    /**
     * Removes the splash fragment and hides its container, then continues the startup; skipped if
     * the activity is going away.
     */
    private void hideSplash(StationFragment fragment) {
        if (!isDestroyed() && !isFinishing()) {
            getFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            findViewById(R.id.splash).setVisibility(View.GONE);
            initViewsAfterSplash(fragment);
        }
    }

    protected void initViewsAfterSplash(StationFragment fragment) {
        Log.d(TAG, "initViewsAfterSplash");
        // In station-as-language mode with no last played station, the selector opens for a result
        // and onActivityResult switches to the chosen station; the first-run flag stays set in
        // that case.
        if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            if (sharedPreferences.getString("last_played_station_id", null) == null) {
                startActivityForResult(new Intent(this, StationSelectorActivity.class), RC_SELECT_STATION);
            } else {
                // The station name is reported as the language.
                analyticsManager.setLanguage(fragment.getStationFull().getName());
                if (sharedPreferences.getBoolean(KEY_FIRST_RUN, true)) {
                    // With two or more stations, the first run opens the navigation menu and
                    // defers the player animation to the drawer-closed callback; with one station
                    // nothing opens here.
                    if (dataManager.getProfile().getStationBriefs().size() > 1) {
                        contentFragment.setShowAnimationOnNextStation(true);
                        openNavigationMenu();
                    }
                    sharedPreferences.edit().putBoolean(KEY_FIRST_RUN, false).commit();
                }
            }
        } else {
            if (sharedPreferences.getBoolean(KEY_FIRST_RUN, true)) {
                // Same first-run rule as above, except a single station plays the open-player
                // animation right away; later runs always play it.
                if (dataManager.getProfile().getStationBriefs().size() > 1) {
                    contentFragment.setShowAnimationOnNextStation(true);
                    openNavigationMenu();
                } else {
                    fragment.showOpenPlayerAnimation();
                }
                sharedPreferences.edit().putBoolean(KEY_FIRST_RUN, false).commit();
            } else {
                fragment.showOpenPlayerAnimation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the share helper can release what it holds.
        shareUtil.onDestroy();
        Log.d(TAG, "MAIN_DESTROY");
    }

    /**
     * Intent extra whose string value handlePushIntent shows in a dialog.
     */
    public static final String KEY_PUSH_MESSAGE = "push_message";
    /**
     * Preference flag read as true when absent and set to false once initViewsAfterSplash has
     * handled the first run.
     */
    public static final String KEY_FIRST_RUN = "first_run";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");
        handlePushIntent(intent);
    }

    private void handlePushIntent(Intent intent) {
        Log.d(TAG, "handlePushIntent");
        // Intents without the push extra are ignored; the message is shown as given in a
        // PushNotificationDialog tagged dialog_push.
        if (intent.hasExtra(KEY_PUSH_MESSAGE)) {

            String message = intent.getStringExtra(KEY_PUSH_MESSAGE);
            Log.d(TAG, "message=" + message);
            PushNotificationDialog newFragment = PushNotificationDialog.newInstance(message);
            newFragment.show(getFragmentManager(), "dialog_push");


        }
    }
    public DrawerLayout getDrawer() {
        return drawerLayout;
    }

    /**
     * Returns the id last passed to setCurrentStation, or null before any station was set.
     */
    public String getCurrentStation() {
        return m_stationId;
    }

    public MediaPlayerHandler getMediaPlayerHandler() {
        return shareUtil.getMediaPlayerHandler();
    }

    /**
     * In drawer mode the fragment goes into the right drawer at once; otherwise it is only kept
     * for openContextMenu.
     */
    public void setMenuFragment(Fragment menuFragment) {
        this.menuFragment = menuFragment;
        if(getResources().getBoolean(R.bool.cfg_use_drawers))
            getFragmentManager().beginTransaction().replace(R.id.menu_context, menuFragment).commitAllowingStateLoss();
    }

    public void setContextFragment(Fragment contextFragment) {
        this.contextFragment = contextFragment;
    }

    private String m_stationId;

    /**
     * Returns true only when an ad is actually shown. With lastAdTime 0, at 250000 ms the 250000 >
     * 300000 check fails and nothing shows; at 300001 the ad shows and lastAdTime resets to the
     * current time.
     */
    public boolean  showInterstitialAd() {
        boolean ret = false;

        if (interstitial.isLoaded() && System.currentTimeMillis() - lastAdTime > AD_TIMEOUT) {
            interstitial.show();
            lastAdTime = System.currentTimeMillis();
            ret = true;
        }

        return ret;
    }

    /**
     * Callback used when clicking the back key
     */
    public static interface OnBackKeyListener {
        void onBackPressed();
    }

}
