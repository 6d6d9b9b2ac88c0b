/*
 * Builds the screen for one station: it loads the station by id from DataManager, fills the title
 * and an expandable channel list whose clicks start playback through the ResizablePlayer, and
 * rebuilds the same views whenever DataManager reports a station update. Pressing the share button
 * fans four share icons out in a circle around it. Dragging the button onto an icon, or tapping an
 * icon, shares and closes the menu; a still tap, the back key or a touch on the dimmed layer also
 * closes it. The player reports its open fraction through update, and setBackgroundOffset shifts
 * the background and turns share handling on only at offset zero. onViewCreated sets up the
 * metrics, layout parameters, pager and adapter that the other methods read.
 */
package com.fenvitor.player.library.gui.station;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.bluetooth.BluetoothAudioConnection;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.StationUpdateListener;
import com.fenvitor.player.library.data.model.Action;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.BaseFragment;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.station.player.GradientView;
import com.fenvitor.player.library.gui.station.player.PlayerItem;
import com.fenvitor.player.library.gui.station.player.ResizablePlayer;
import com.fenvitor.player.library.gui.station.player.ShareButton;
import com.fenvitor.player.library.gui.util.BitmapCacheEntry;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.gui.util.LoadStationBackgroundListener;
import com.fenvitor.player.library.gui.util.SmartExpandableListView;
import com.fenvitor.player.library.player.MediaPlayerClient;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

/**
 * Serves as the station update listener, the background load callback, the back key listener while
 * the share menu is open, and the PlayerItem that receives the player's open fraction.
 */
public class StationFragment extends BaseFragment implements StationUpdateListener, LoadStationBackgroundListener, MainActivity.OnBackKeyListener, PlayerItem {
    /**
     * Argument key for whether the player plays its opening animation on first load; it is also
     * read again in onLoadFinished.
     */
    public static final String KEY_SHOW_ANIMATION = "showAnimation";
    private static final String KEY_ID = "id";
    /**
     * Milliseconds used for every share animation, and also as the delay of the runnables that run
     * after the icon animations end.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Holds the four share icons in a fixed order so they can be shown, hidden and placed in
     * loops.
     */
    protected final List<View> shareButtons = new LinkedList<>();
    @InjectView(tag = "container_layout")
    private RelativeLayout containerLayout;
    @InjectView(tag = "background")
    private BackgroundView background;
    @InjectView(tag = "station_name_title")
    private TextView tvName;
    @InjectView(tag = "player")
    private ResizablePlayer player;
    @InjectView(tag = "share_container")
    private RelativeLayout shareLayout;
    @InjectView(tag = "share_btn")
    private ShareButton shareBtn;
    @InjectView(tag = "list_streams")
    private SmartExpandableListView lvChannels;
    @InjectView(tag = "share_facebook")
    private View shareFacebook;
    @InjectView(tag = "share_google")
    private View shareGoogle;
    @InjectView(tag = "share_twitter")
    private View shareTwitter;
    @InjectView(tag = "share_other")
    private View shareOther;
    @InjectView(tag = "bluetooth_button")
    private ImageButton btBluetooth;
    @InjectView(tag = "social_notifications_badge")
    private TextView socialNotificationsCount;
    @InjectView(tag = "image_button_stations")
    private View btStations;
    @InjectView(tag = "image_button_menu")
    private View btMenu;
    protected RelativeLayout.LayoutParams shareBtnParams;
    protected StationFull stationFull;
    protected DisplayMetrics metrics;
    /**
     * True from openShareDialog until closeShareMenu; it decides whether shareLayout consumes
     * touches and whether a still tap closes the menu.
     */
    protected boolean openedShareMenu = false;
    /**
     * Set by computeIconsAngle: true when the circle radius is smaller than the share button's top
     * margin.
     */
    protected boolean fitTop;
    /**
     * Set by computeIconsAngle: true when the share button's left margin is smaller than the
     * circle radius, which picks the first angle set.
     */
    protected boolean showLeft;
    @Inject
    private AnalyticsManager analyticsManager;
    @Inject
    private DataManager dataManager;
    @Inject
    private BluetoothAudioConnection bluetoothAudioConnection;
    @Inject
    private Context context;
    @Inject
    private SharedPreferences preferences;
    @Inject
    private WindowManager windowManager;
    @Inject
    private GuiUtils guiUtils;
    private ExpandableChannelsAdapter channelsAdapter;
    private ViewPager vpStations;
    protected Drawable shareMenuBackground;
    /**
     * Distance in pixels from the share button's margins to each icon; it is negative when the
     * button sits further right than the screen width divided by 2.5.
     */
    protected int circleRadius;
    /**
     * Last known drag point, in raw screen coordinates during touch events and in shareLayout
     * coordinates during drag events.
     */
    protected int shareDragX;
    protected int shareDragY;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the share button, compared against on move
     * and release to tell a tap from a drag.
     */
    protected int shareOrigX;
    protected int shareOrigY;
    /**
     * Set only when a press opens the menu, so the 300 ms check on release measures time since the
     * menu opened.
     */
    protected long shareOrigTime;
    /**
     * Runs on the thread that created the fragment; it delays the end-of-animation runnables.
     */
    private Handler handler = new Handler();
    /**
     * Updated by update: false at fraction 0, true at fraction 1, unchanged in between; it is
     * passed along with every share request.
     */
    private boolean playerOpen = true;
    /**
     * Set in onDestroy so late player updates stop touching the title.
     */
    private boolean destroyed = false;
    private boolean showAnimation = false;
    private boolean loaded = false;
    private View rootView = null;
    /**
     * Set once the station is found in onViewCreated, so a recreated view reuses rootView and
     * skips the whole setup.
     */
    private boolean init = false;
    private Entry lastAnalyticsEntry = null;
    /**
     * Cache entry handed over by the background load; onDestroy returns it to GuiUtils.
     */
    private BitmapCacheEntry bitmapCacheEntry = null;
    /**
     * Holds negative pi, so every angle built from it is negated: pi / 2.0 is -π/2, which points
     * straight up because top margins grow downward.
     */
    protected double pi = -Math.PI;
    /**
     * Zero unless the circle does not fit above the button; then computeIconsAngle sets it to -pi
     * / 4.0, that is +π/4, turning the fan 45 degrees clockwise.
     */
    protected double angleOffset = 0;
    protected double fbAngle;
    protected double goAngle;
    protected double twAngle;
    protected double othAngle;
    /**
     * Margins of the share button when the menu opens; they act as the circle centre and as the
     * point where icons start and end.
     */
    protected int startLeft;
    protected int startTop;
    protected int fbTop;
    protected int fbLeft;
    protected int goTop;
    protected int goLeft;
    protected int twTop;
    protected int twLeft;
    protected int othTop;
    protected int othLeft;
    /**
     * Start times in milliseconds, used only to log how long the station and its background took
     * to load.
     */
    private long timeStartLoadStation;
    private long timeStartLoadBackground;
    /**
     * True while the icon animations run; it is cleared by a runnable posted ANIMATION_DURATION
     * after they start, and share actions are ignored while it is set.
     */
    private boolean inAnimation = false;

    public static StationFragment newInstance(Context ctx, String stationId, boolean showAnimation) {
        StationFragment frag = RoboGuice.getInjector(ctx).getInstance(StationFragment.class);

        Bundle args = new Bundle();
        args.putString(KEY_ID, stationId);
        args.putBoolean(KEY_SHOW_ANIMATION, showAnimation);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!init) {
            rootView = inflater.inflate(R.layout.station_fragment, container, false);
            TAG += "(" + getArguments().getString(KEY_ID) + ")";
            showAnimation = getArguments().getBoolean(KEY_SHOW_ANIMATION);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup runs once; a repeated onViewCreated for the reused rootView leaves everything as
        // it is.
        if (init) {
            return;
        }

        // A missing station returns before init is set, so the next onViewCreated tries the lookup
        // again.
        stationFull = dataManager.getStation(getArguments().getString(KEY_ID));
        if (stationFull == null) {
            // sanity - something went very wrong :(
            return;
        }

        init = true;

        // A hardware layer keeps the whole station view in one texture, which is cheaper to draw
        // while it moves.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        destroyed = false;
        timeStartLoadStation = System.currentTimeMillis();

        player.setStationFragment(this);

        metrics = context.getResources().getDisplayMetrics();

        timeStartLoadBackground = System.currentTimeMillis();
        // The result arrives in onLoadStationBackgroundSuccess or onLoadStationBackgroundFailed;
        // the start time is taken first so the logged duration covers the whole load.
        guiUtils.loadStationBackground(dataManager.getStationInfo(getArguments().getString(KEY_ID)), this);


        // With a single station the stations button is hidden unless the configuration asks to
        // keep it; with more than one it opens the navigation menu.
        if (dataManager.getProfile().getStationBriefs().size() == 1) {
            if (!getResources().getBoolean(R.bool.cfg_show_icon_with_single_station)) {
                btStations.setVisibility(View.GONE);
            }
        } else {
            btStations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openNavigationMenu();
                }
            });
        }

        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openContextMenu();
                // Opening the menu hides the badge; updateSocialNotificationsCount shows it again
                // on the next station load if unvisited highlights remain.
                socialNotificationsCount.setVisibility(View.GONE);
            }
        });

        btBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: with A2DP available it disconnects and shows the inactive
                // icon, otherwise it connects and shows the active icon; onResume and the callback
                // keep the icon in step afterwards.
                if (bluetoothAudioConnection.isA2DPAvailable()) {
                    bluetoothAudioConnection.disconnect();
                    btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_inactive));
                } else {
                    bluetoothAudioConnection.connect();
                    btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_active));
                }

                Log.d(BluetoothAudioConnection.class.getSimpleName(), ":" + bluetoothAudioConnection.isA2DPAvailable());
            }
        });

        // The share button's own layout parameters are kept, so changes to its margins move the
        // button directly.
        shareBtnParams = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();

        int sbCloseSize = getResources().getDimensionPixelSize(R.dimen.player_share_button_close_size);
        // Places the share button one close size and one right margin in from the right edge, for
        // example a width of 1080 with a margin of 16 and a size of 48 gives a left margin of
        // 1016.
        int sbCloseLeft = getView().getWidth() - getResources().getDimensionPixelSize(R.dimen.player_share_button_close_right_margin) - sbCloseSize;
        shareBtnParams.leftMargin = sbCloseLeft;

        // The injected context is cast to MainActivity; the pager is needed to block its swipes
        // while the share menu is open.
        vpStations = ((MainActivity) context).getContentFragment().getStationsViewPager();

        shareMenuBackground = new ColorDrawable(getResources().getColor(R.color.share_dialog_bg));
        // The dim layer starts fully clear; animateIcons fades it between 0 and 255 as the menu
        // opens and closes.
        shareMenuBackground.setAlpha(0);
        shareLayout.setBackgroundDrawable(shareMenuBackground);

        shareButtons.add(shareFacebook);
        shareButtons.add(shareGoogle);
        shareButtons.add(shareTwitter);
        shareButtons.add(shareOther);
        // The icons stay hidden until openShareDialog shows them, so they cannot be tapped while
        // the menu is closed.
        for (View v : shareButtons) {
            v.setVisibility(View.INVISIBLE);
        }

        setupTouchEvents();

        player.setShareButton(shareBtn);
        // Reuses the update path for the first fill; channelsAdapter is still null here, so that
        // call takes its first-time branch.
        onLoadStationSuccess(stationFull);

        // From here on, every station change reaches stationUpdated until onDestroy unregisters.
        dataManager.registerForStationUpdates(this);

        if (getResources().getBoolean(R.bool.cfg_show_gradient_in_player)) {
            GradientView closeGradient = new GradientView(getActivity(), R.drawable.player_close_background, true, true);
            // Index 1 puts the gradient just above the first child of the container; the two
            // parent rules stretch it over the full height, and the player then updates it as it
            // resizes.
            containerLayout.addView(closeGradient, 1);

            RelativeLayout.LayoutParams extParams = (RelativeLayout.LayoutParams) closeGradient.getLayoutParams();
            extParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            extParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            player.addViewForUpdate(closeGradient);
        }

        // Pulling past the top of the channel list reopens the player; overscroll at the bottom
        // does nothing.
        lvChannels.setOnDetectOverScrollListener(new SmartExpandableListView.OnDetectOverScrollListener() {
            @Override
            public void onOverScrollTop() {
                player.animateOpen();
            }

            @Override
            public void onOverScrollBottom() {

            }
        });

    }

    /**
     * Called first from onViewCreated and again for every station update; the first call builds
     * the adapter and listeners, later calls only swap in new channels and resize the player.
     */
    public void onLoadStationSuccess(final StationFull stationFull) {
        Log.d(TAG, "timeLoadStation=" + (System.currentTimeMillis() - timeStartLoadStation));

        this.stationFull = stationFull;
        tvName.setText(Html.fromHtml(stationFull.getDisplayName()));

        // The click listener is attached only when a name URL exists, and the link opens only when
        // it starts with "http", which also matches https addresses.
        if (stationFull.getNameUrl() != null) {
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String url = stationFull.getNameUrl();

                    if (url.startsWith("http")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });
        }

        // A station with no channels hides the player and the list and reports the load as
        // finished at once; this is the only place in this class that calls onLoadFinished.
        if (stationFull.getChannels().size() == 0) {
            player.setVisibility(View.GONE);
            lvChannels.setVisibility(View.GONE);
            onLoadFinished();
        } else {
            if ((stationFull.getChannels() != null) && (getActivity() != null)) {
                if (channelsAdapter == null) {
                    // first time
                    channelsAdapter = new ExpandableChannelsAdapter(getActivity(), stationFull.getChannels()) {
                        @Override
                        public void onGroupExpanded(int groupPosition) {
                            super.onGroupExpanded(groupPosition);
                            lvChannels.setSelectedGroup(groupPosition);
                        }
                    };

                    lvChannels.setAdapter(channelsAdapter);
                    lvChannels.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                            // A channel with more than one entry toggles its group; a channel with
                            // one entry plays that entry directly, so every channel here must hold
                            // at least one entry. Returning true stops the list from also running
                            // its own expand.
                            if (stationFull.getChannels().get(groupPosition).getEntries().size() > 1) {
                                if (lvChannels.isGroupExpanded(groupPosition)) {
                                    lvChannels.collapseGroup(groupPosition);
                                } else {
                                    lvChannels.expandGroup(groupPosition, true);
                                }
                            } else {
                                Entry entry = stationFull.getChannels().get(groupPosition).getEntries().get(0);
                                player.getMediaPlayerHandler().play(stationFull, entry);
                            }

                            return true;
                        }
                    });

                    lvChannels.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // Group and child positions index straight into the station's channel
                            // list, so the adapter must keep the same order.
                            Entry entry = stationFull.getChannels().get(groupPosition).getEntries().get(childPosition);
                            player.getMediaPlayerHandler().play(stationFull, entry);

                            return true;
                        }
                    });

                    // The first load honours the requested opening animation; reloads later pass
                    // false.
                    player.setStation(stationFull, showAnimation);

                    lvChannels.setSelectedGroup(0);
                } else {
                    channelsAdapter.setChannels(stationFull.getChannels(), getActivity());
                    // the rebuilt rows show again what the player holds
                    updateStreamStatus(player.getMediaPlayerHandler().getStatus() == MediaPlayerClient.Status.STOP ? null : player.getMediaPlayerHandler().getStream());
                    channelsAdapter.notifyDataSetChanged();

                    player.setStation(stationFull, false);
                    // After the channel count changes, the player recomputes its sizes and then
                    // animates to its resting position.
                    player.calculateDimensions();
                    player.animateToFinalPosition();
                }
            }
        }

        updateSocialNotificationsCount();
    }

    /**
     * Marks as active every row whose uid equals the playing entry's id, and clears all others. A
     * null argument clears every row. The adapter must already exist.
     */
    public void updateStreamStatus(Entry currentlyPlaying) {

        Log.d(TAG, "updateStreamsStatus count=" + channelsAdapter.getGroupCount());

        try {
            // Keeps the entry in lastAnalyticsEntry when none is stored or the id differs; with a
            // null argument and a stored entry, getId() throws and the catch keeps the stored
            // entry.
            if (lastAnalyticsEntry == null || !lastAnalyticsEntry.getId().equals(currentlyPlaying.getId()))
                lastAnalyticsEntry = currentlyPlaying;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (currentlyPlaying != null) {
            Log.d(TAG, "updateStreamsStatus current=" + currentlyPlaying.getName());
        }

        int groupCount = channelsAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            ListEntry liveEntry = channelsAdapter.getGroup(i);
            liveEntry.setActiveStream(false);

            if (currentlyPlaying != null && liveEntry.getUid().equals(currentlyPlaying.getId())) {
                Log.d(TAG, "updateStreamsStatus live entry found");
                liveEntry.setActiveStream(true);
            }

            // Children are checked only for groups whose channel is a Channel, so those streams
            // can be marked inside an expanded group.
            if (liveEntry.getChannel() instanceof Channel) {
                int childCount = channelsAdapter.getChildrenCount(i);
                for (int j = 0; j < childCount; j++) {
                    ListEntry childEntry = channelsAdapter.getChild(i, j);
                    childEntry.setActiveStream(false);

                    if (currentlyPlaying != null && childEntry.getUid().equals(currentlyPlaying.getId())) {
                        Log.d(TAG, "updateStreamsStatus playing child found");
                        childEntry.setActiveStream(true);
                    }
                }
            }
        }

        // One notify after the loop redraws every changed row at once.
        channelsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadStationBackgroundSuccess(BitmapCacheEntry cacheEntry, Bitmap blurredDrawable) {
        Log.d(TAG, "timeLoadBackground=" + (System.currentTimeMillis() - timeStartLoadBackground));

        // The entry is kept even when its bitmap is null, so onDestroy still returns it; the
        // background and the player get bitmaps only when one exists.
        this.bitmapCacheEntry = cacheEntry;
        if (this.bitmapCacheEntry.bitmap != null) {
            background.setBitmaps(cacheEntry.bitmap, blurredDrawable);
            player.setBackgroundView(background);
        }
    }

    /**
     * On failure the background view stays as it is.
     */
    @Override
    public void onLoadStationBackgroundFailed(Exception e) {

    }

    public void showOpenPlayerAnimation() {
        player.animateCloseToOpen();
    }

    /**
     * Save the initial position for the top buttons
     */
    private void setInitialPositions() {
        startTop = shareBtnParams.topMargin;
        startLeft = shareBtnParams.leftMargin;

        shareDragY = startTop;
        shareDragX = startLeft;

        for (View v : shareButtons) {
            RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            vParams.topMargin = startTop;
            vParams.leftMargin = startLeft;
        }
    }

    /**
     * Gets the four angles for the four share buttons
     */
    protected void computeIconsAngle() {
        circleRadius = (int) (metrics.widthPixels / 2.5) - startLeft;

        // if there's no way to open the circle, rotate the
        // angle a little bit
        showLeft = (startLeft < circleRadius);
        fitTop = (circleRadius < startTop);
        if (!fitTop) {
            // Because pi is negative, this offset is +π/4: first angle -π/4, then 0, π/4 and π/2,
            // which puts the last icon straight below the centre.
            angleOffset = -pi / 4.0;
        }

        // With a positive radius and no offset, the icons sit at -π/2 (straight above), -π/4, 0
        // (right) and π/4 (below right).
        if (showLeft) {
            fbAngle = (pi / 2.0) + angleOffset;
            goAngle = (pi / 4.0) + angleOffset;
            twAngle = angleOffset;
            othAngle = -(pi / 4.0) + angleOffset;
        } else {
            // These four angles, 0, -π/6, -π/3 and -π/2, are 30 degrees apart, one step less than
            // the 45 degrees used above.
            fbAngle = 0;
            goAngle = pi / 6.0;
            twAngle = pi / 3.0;
            othAngle = pi / 2.0;
        }
    }

    /**
     * Using the close button as the center point,
     * the four 'small' buttons may be set in a circle
     */
    protected void computeIconPositions() {
        // Each icon sits at centre plus (cos, sin) times the radius; for example an angle of -π/2
        // with radius 400 gives top = startTop - 400 and left = startLeft.
        computeIconsAngle();

        fbTop = (int) (Math.sin(fbAngle) * circleRadius) + startTop;
        fbLeft = (int) (Math.cos(fbAngle) * circleRadius) + startLeft;

        goTop = (int) (Math.sin(goAngle) * circleRadius) + startTop;
        goLeft = (int) (Math.cos(goAngle) * circleRadius) + startLeft;

        twTop = (int) (Math.sin(twAngle) * circleRadius) + startTop;
        twLeft = (int) (Math.cos(twAngle) * circleRadius) + startLeft;

        othTop = (int) (Math.sin(othAngle) * circleRadius) + startTop;
        othLeft = (int) (Math.cos(othAngle) * circleRadius) + startLeft;
    }

    /**
     * Animate the 4 'small' buttons when opening / closing
     *
     * @param reverseAnimations true for closing
     */
    private void animateIcons(final boolean reverseAnimations) {
        // Set here and cleared ANIMATION_DURATION later; the share actions check it, so a share
        // triggered mid-animation is dropped.
        inAnimation = true;

        final RelativeLayout.LayoutParams fbParams = (RelativeLayout.LayoutParams) shareFacebook.getLayoutParams();
        final RelativeLayout.LayoutParams goParams = (RelativeLayout.LayoutParams) shareGoogle.getLayoutParams();
        final RelativeLayout.LayoutParams twParams = (RelativeLayout.LayoutParams) shareTwitter.getLayoutParams();
        final RelativeLayout.LayoutParams othParams = (RelativeLayout.LayoutParams) shareOther.getLayoutParams();

        // Every animation starts from the icon's current margins, so reversing in mid-flight
        // carries on from where the icon is. When closing, every target is the button's position.
        PropertyValuesHolder fbTopHolder = PropertyValuesHolder.ofInt("topMargin", fbParams.topMargin, reverseAnimations ? startTop : fbTop);
        PropertyValuesHolder fbLeftHolder = PropertyValuesHolder.ofInt("leftMargin", fbParams.leftMargin, reverseAnimations ? startLeft : fbLeft);
        PropertyValuesHolder goTopHolder = PropertyValuesHolder.ofInt("topMargin", goParams.topMargin, reverseAnimations ? startTop : goTop);
        PropertyValuesHolder goLeftHolder = PropertyValuesHolder.ofInt("leftMargin", goParams.leftMargin, reverseAnimations ? startLeft : goLeft);
        PropertyValuesHolder twTopHolder = PropertyValuesHolder.ofInt("topMargin", twParams.topMargin, reverseAnimations ? startTop : twTop);
        PropertyValuesHolder twLeftHolder = PropertyValuesHolder.ofInt("leftMargin", twParams.leftMargin, reverseAnimations ? startLeft : twLeft);
        PropertyValuesHolder othTopHolder = PropertyValuesHolder.ofInt("topMargin", othParams.topMargin, reverseAnimations ? startTop : othTop);
        PropertyValuesHolder othLeftHolder = PropertyValuesHolder.ofInt("leftMargin", othParams.leftMargin, reverseAnimations ? startLeft : othLeft);

        final ValueAnimator fbAnimator = ValueAnimator.ofPropertyValuesHolder(fbTopHolder, fbLeftHolder);
        fbAnimator.setDuration(ANIMATION_DURATION);
        fbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue("topMargin");
                int leftMargin = (Integer) animation.getAnimatedValue("leftMargin");
                fbParams.topMargin = topMargin;
                fbParams.leftMargin = leftMargin;
            }
        });

        final ValueAnimator goAnimator = ValueAnimator.ofPropertyValuesHolder(goTopHolder, goLeftHolder);
        goAnimator.setDuration(ANIMATION_DURATION);
        goAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue("topMargin");
                int leftMargin = (Integer) animation.getAnimatedValue("leftMargin");
                goParams.topMargin = topMargin;
                goParams.leftMargin = leftMargin;
            }
        });

        final ValueAnimator twAnimator = ValueAnimator.ofPropertyValuesHolder(twTopHolder, twLeftHolder);
        twAnimator.setDuration(ANIMATION_DURATION);
        twAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue("topMargin");
                int leftMargin = (Integer) animation.getAnimatedValue("leftMargin");
                twParams.topMargin = topMargin;
                twParams.leftMargin = leftMargin;
            }
        });

        final ValueAnimator othAnimator = ValueAnimator.ofPropertyValuesHolder(othTopHolder, othLeftHolder);
        othAnimator.setDuration(ANIMATION_DURATION);
        othAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue("topMargin");
                int leftMargin = (Integer) animation.getAnimatedValue("leftMargin");
                othParams.topMargin = topMargin;
                othParams.leftMargin = leftMargin;
                // This is the only icon listener that requests a layout; the other three only
                // write their margins.
                shareOther.requestLayout();
            }
        });

        // Opening fades the dim layer from 0 to 255; closing fades it from 255 to 0.
        final ValueAnimator bgAnimator = ValueAnimator.ofInt(reverseAnimations ? 255 : 0, reverseAnimations ? 0 : 255);
        bgAnimator.setDuration(ANIMATION_DURATION);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (Integer) animation.getAnimatedValue();
                shareMenuBackground.setAlpha(alpha);
            }
        });

        fbAnimator.start();
        goAnimator.start();
        twAnimator.start();
        othAnimator.start();
        bgAnimator.start();

        // After a close, once the animation is over, the icons are hidden and the share button is
        // shown again and un-pressed, which undoes the hiding done when a drag started.
        if (reverseAnimations) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (View v : shareButtons) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    shareBtn.setVisibility(View.VISIBLE);
                    shareBtn.setPressed(false);
                }
            }, ANIMATION_DURATION);
        }

        // Posted with the same delay as the animation, so share actions are accepted again about
        // when the icons stop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inAnimation = false;
            }
        }, ANIMATION_DURATION);
    }

    /**
     * Moves the share button back from the drop point to its start margins by setting X and Y
     * directly rather than margins, and un-presses it once it is within 5 px of its start height.
     */
    private void animateShareBtnRelease(int endTop, int endLeft) {
        Log.d(TAG, "animateShareBtnRelease " + endTop + " " + endLeft);
        PropertyValuesHolder topHolder = PropertyValuesHolder.ofInt("topMargin", endTop, startTop);
        PropertyValuesHolder leftHolder = PropertyValuesHolder.ofInt("leftMargin", endLeft, startLeft);
        ValueAnimator shareAnimator = ValueAnimator.ofPropertyValuesHolder(topHolder, leftHolder);
        shareAnimator.setDuration(ANIMATION_DURATION);
        shareAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue("topMargin");
                int leftMargin = (Integer) animation.getAnimatedValue("leftMargin");
                shareBtn.setX(leftMargin);
                shareBtn.setY(topMargin);
                shareGoogle.requestLayout();

                if (Math.abs(topMargin - startTop) < 5) {
                    shareBtn.setPressed(false);
                }
            }
        });

        shareAnimator.start();
    }

    private void openShareDialog() {
        // Repeated presses while the menu is open do nothing, so the layout is not recomputed
        // under moving icons.
        if (openedShareMenu) {
            return;
        }

        ((MainActivity) context).setOnBackKeyListener(this);
        // Back presses now reach onBackPressed until closeShareMenu clears the listener again.
        setInitialPositions();
        openedShareMenu = true;
        for (View v : shareButtons) {
            v.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();
        startTop = p.topMargin;
        startLeft = p.leftMargin;

        shareDragY = startTop;
        shareDragX = startLeft;

        // The positions are computed from the margins just read, before the icons fan out to them.
        computeIconPositions();
        animateIcons(false);
    }

    public void closeShareMenu() {
        // Runs the closing animation even if the menu is already closed, and clears the back key
        // listener so back presses go to the activity again.
        animateIcons(true);
        openedShareMenu = false;
        ((MainActivity) context).setOnBackKeyListener(null);
    }

    /**
     * Removes every share click, touch, key and drag listener. Returns at once if the views were
     * never injected.
     */
    private void disableTouchEvents() {
        if (shareFacebook == null)
            return;

        shareFacebook.setOnClickListener(null);
        shareGoogle.setOnClickListener(null);
        shareTwitter.setOnClickListener(null);
        shareOther.setOnClickListener(null);
        shareBtn.setOnTouchListener(null);
        if (getView() != null) {
            getView().setOnKeyListener(null);
        }
        shareLayout.setOnTouchListener(null);

        shareLayout.setOnDragListener(null);
        shareFacebook.setOnDragListener(null);
        shareGoogle.setOnDragListener(null);
        shareTwitter.setOnDragListener(null);
        shareOther.setOnDragListener(null);
    }

    /**
     * Sets new share listeners each time; setBackgroundOffset calls it again whenever the offset
     * returns to zero.
     */
    private void setupTouchEvents() {
        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
            }
        });

        shareGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnGoogle();
            }
        });

        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnTwitter();
            }
        });

        shareOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnOther();
            }
        });

        shareBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used so the values stay comparable while the button
                        // itself moves.
                        shareOrigX = (int) event.getRawX();
                        shareOrigY = (int) event.getRawY();
                        shareDragX = shareOrigX;
                        shareDragY = shareOrigY;
                        shareBtn.setPressed(true);

                        // A press while the menu is closed opens it and stamps shareOrigTime; a
                        // press while it is open only records the start point.
                        if (!openedShareMenu) {
                            openShareDialog();
                            shareOrigTime = System.currentTimeMillis();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        shareDragX = (int) event.getRawX();
                        shareDragY = (int) event.getRawY();
                        shareBtn.setPressed(false);

                        // a tap without dragging on the share button while the menu is open closes it
                        long delta = (System.currentTimeMillis() - shareOrigTime);
                        // Example: the press that opens the menu at 0 ms and lifts at 150 ms
                        // leaves it open, while a later still tap at 2000 ms closes it.
                        if (openedShareMenu && delta > 300) {
                            if ((Math.abs(shareDragX - shareOrigX) < 5) && (Math.abs(shareDragY - shareOrigY) < 5)) {
                                closeShareMenu();
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        shareDragX = (int) event.getRawX();
                        shareDragY = (int) event.getRawY();

                        // if there's enough drag, start dragging the button
                        if ((Math.abs(shareDragX - shareOrigX) > 5) || (Math.abs(shareDragY - shareOrigY) > 5)) {
                            ClipData data = ClipData.newPlainText("", "");
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

                            v.startDrag(data, shadowBuilder, v, 0);
                            v.setVisibility(View.INVISIBLE);
                        }

                        break;
                }

                return true;
            }
        });

        if (getView() != null) {
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    Log.d("KEY", keyCode + "");

                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        closeShareMenu();

                        handled = true;
                    }

                    return handled;
                }
            });
        }

        shareLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Lifting a finger anywhere on the dim layer closes the menu.
                    case MotionEvent.ACTION_UP:
                        closeShareMenu();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While the menu is open, moves stop the station pager from taking over
                        // the gesture; a cancel allows it again.
                        if (openedShareMenu) {
                            vpStations.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        vpStations.requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Touches are consumed only while the menu is open, so with it closed they pass to
                // the views beneath.
                return openedShareMenu;
            }
        });

        shareLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    // Whether the drag leaves this layer, drops or ends, the dragged button is
                    // animated from the last drag point back home and shown again; the half-size
                    // offsets turn the pointer position into the button's top left.
                    case DragEvent.ACTION_DRAG_EXITED:
                    case DragEvent.ACTION_DROP:
                    case DragEvent.ACTION_DRAG_ENDED:
                        handled = true;
                        View vButton = (View) event.getLocalState();
                        if (vButton != null) {
                            animateShareBtnRelease(shareDragY - (vButton.getHeight() / 2), shareDragX - (vButton.getWidth() / 2));
                            vButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // These coordinates are relative to shareLayout and are read when the drag
                        // finishes.
                        shareDragX = (int) event.getX();
                        shareDragY = (int) event.getY();
                        break;
                }

                return handled;
            }
        });

        shareFacebook.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning true for every action, including the drag start, keeps this icon
                // receiving the drag so it can get the drop.
                boolean handled = true;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        Log.d("DROP", "BUTTON");
                        shareOnFacebook();
                        // close animation will call setVisibility.
                        if (!inAnimation) {
                            View vButton = (View) event.getLocalState();
                            vButton.setVisibility(View.VISIBLE);
                        } else {
                            handled = false;
                        }
                        break;
                }

                return handled;
            }
        });

        shareGoogle.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Same pattern as the first icon: accept every drag event, share on drop, and
                // leave showing the button to the close runnable when the share has started an
                // animation.
                boolean handled = true;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        Log.d("DROP", "BUTTON");
                        shareOnGoogle();
                        if (!inAnimation) {
                            View vButton = (View) event.getLocalState();
                            vButton.setVisibility(View.VISIBLE);
                        } else {
                            handled = false;
                        }
                        break;
                }

                return handled;
            }
        });

        shareTwitter.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Same drop handling as the other icons, sharing through shareOnTwitter.
                boolean handled = true;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        Log.d("DROP", "BUTTON");
                        shareOnTwitter();
                        if (!inAnimation) {
                            View vButton = (View) event.getLocalState();
                            vButton.setVisibility(View.VISIBLE);
                        } else {
                            handled = false;
                        }
                        break;
                }

                return handled;
            }
        });

        shareOther.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Same drop handling as the other icons, sharing through shareOnOther.
                boolean handled = true;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        Log.d("DROP", "BUTTON");
                        shareOnOther();
                        if (!inAnimation) {
                            View vButton = (View) event.getLocalState();
                            vButton.setVisibility(View.VISIBLE);
                        } else {
                            handled = false;
                        }
                        break;
                }

                return handled;

            }
        });
    }

    /**
     * Ignored while the icons are still moving; otherwise it closes the menu and asks MainActivity
     * to share, passing whether the player is open.
     */
    private void shareOnFacebook() {
        if (!inAnimation) {
            closeShareMenu();
            ((MainActivity) context).shareOnFacebook(playerOpen);
        }
    }

    private void shareOnGoogle() {
        if (!inAnimation) {
            closeShareMenu();
            ((MainActivity) context).shareOnGoogle(playerOpen);
            // Logs the share text after handing the share to the activity.
            Log.d("SHARE", dataManager.getString(R.string.share_google_message));
        }
    }

    private void shareOnTwitter() {
        if (!inAnimation) {
            closeShareMenu();
            ((MainActivity) context).shareOnTwitter(playerOpen);
            Log.d("SHARE", dataManager.getString(R.string.share_twitter_message));
        }
    }

    private void shareOnOther() {
        if (!inAnimation) {
            closeShareMenu();
            ((MainActivity) context).shareOnOther(playerOpen);
        }
    }

    private void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The background moves by half the offset, for example 300 gives 150. Share handling is
     * attached only at offset 0, so the share button cannot be used while the station is shifted.
     */
    public void setBackgroundOffset(int offset) {
        if (background != null) {
            background.setOffset(offset / 2);
        }

        if (offset == 0) {
            setupTouchEvents();
        } else {
            disableTouchEvents();
        }

    }

    @Override
    public void onBackPressed() {
        // Reached only while the share menu has registered this fragment as back key listener.
        if (openedShareMenu) {
            closeShareMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy fragment");
        destroyed = true;

        // The player's media service is unbound only if the player and its handler exist.
        if (player != null && player.getMediaPlayerHandler() != null) {
            player.getMediaPlayerHandler().unBindService();
        }

        dataManager.unregisterFromStationUpdates(this);

        // The bitmap entry is given back to GuiUtils once; clearing the field keeps a second
        // destroy from returning it again.
        if (bitmapCacheEntry != null) {
            guiUtils.addBitmap(bitmapCacheEntry);
            bitmapCacheEntry = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void stationUpdated() {
        // Looks the station up again by id and sends it through the same path as the first load;
        // since the adapter now exists, that path only refreshes the list and player.
        onLoadStationSuccess(dataManager.getStation(getArguments().getString(KEY_ID)));
    }

    public void onLoadFinished() {
        Log.d(TAG, "onLoadFinished");
        // Only a fragment created with the opening animation tells MainActivity it was the first
        // station loaded.
        if (getArguments().getBoolean(KEY_SHOW_ANIMATION)) {
            ((MainActivity) getActivity()).onFirstStationLoaded(this);
        }

        loaded = true;
    }

    public ResizablePlayer getPlayer() {
        return player;
    }

    private void setTexts() {
        player.setTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTexts();

        // The icon shows whether A2DP is available now; the button is shown only when the
        // connection reports it is available.
        if (bluetoothAudioConnection.isA2DPAvailable()) {
            btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_active));
        } else {
            btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_inactive));
        }

        btBluetooth.setVisibility(bluetoothAudioConnection.isAvailable() ? View.VISIBLE : View.GONE);
        bluetoothAudioConnection.addCallback(new BluetoothAudioConnection.BTCallback() {
            @Override
            public void onConnectionStateChange(boolean a2dpAvailable) {
                // Callbacks can arrive after the fragment is detached; the isAdded check keeps
                // them from touching its views or resources then.
                if (isAdded()) {
                    btBluetooth.setVisibility(a2dpAvailable ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onStreamingStateChange(boolean usingA2DP) {
                if (isAdded()) {
                    if (usingA2DP) {
                        btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_active));
                    } else {
                        btBluetooth.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_inactive));
                    }
                }
            }
        });
    }

    /**
     * Receives the player's open fraction from 0 (closed) to 1 (open); the two ends set playerOpen
     * and fractions in between leave it unchanged.
     */
    @Override
    public void update(float percent) {
        if (!destroyed) {
            if (percent == 0f) {
                playerOpen = false;
            } else if (percent == 1f) {
                playerOpen = true;
            }

            // The title's right padding shrinks as the player opens; for example a close size of
            // 48 px at fraction 0.25 gives 36 px, and at fraction 1 it is 0.
            int rightPadding = (int) (getResources().getDimensionPixelSize(R.dimen.player_share_button_close_size) * (1.0f - percent));

            tvName.setPadding(tvName.getPaddingLeft(), 0, rightPadding, 0);
        }
    }

    /**
     * Also passes the flag to the player once it exists, so it knows whether to animate open on
     * init.
     */
    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;

        if (player != null) {
            player.setAnimateOpenOnInit(showAnimation);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Counts highlighted actions not yet visited for this station and shows the count on the
     * badge, or hides the badge at zero. Each action is cast to LinkAction, so the list must hold
     * only LinkAction items.
     */
    public void updateSocialNotificationsCount() {
        if (stationFull != null) {
            int socialNotifications = 0;
            for (Action a : stationFull.getActions()) {
                LinkAction linkAction = (LinkAction) a;
                if (linkAction.isHighlight()) {
                    if (!guiUtils.isActionVisited(stationFull.getUid(), linkAction.getHighlight(), linkAction.getUrl())) {
                        socialNotifications++;
                    }
                }
            }

            Log.d(TAG, "updateSocialNotificationsCount " + socialNotifications);
            if (socialNotifications > 0) {
                socialNotificationsCount.setText(Integer.toString(socialNotifications));
                socialNotificationsCount.setVisibility(View.VISIBLE);
            } else {
                socialNotificationsCount.setVisibility(View.GONE);
            }
        }
    }

    public StationFull getStationFull() {
        return stationFull;
    }

}
