/*
 * A RelativeLayout acting as a station player panel whose height the user drags or flings between
 * a minimum and a maximum; every height change becomes a fraction from 0 to 1 that is pushed to
 * each registered PlayerItem and to the background blur. setStation works out the stream list
 * height and creates, once, a MediaPlayerHandler whose callbacks drive the play, quality and info
 * views and the station fragment's stream status. initialize runs from a global layout listener
 * once streamsSize and the parent height are positive. It builds the child controls from geometry
 * computed by the injected itemsPosition and ends by calling stationFragment.onLoadFinished. So
 * setStation and setStationFragment are expected to have run before the first layout pass that
 * succeeds.
 */
package com.fenvitor.player.library.gui.station.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.model.Stream;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.main.settings.OptionEntry;
import com.fenvitor.player.library.gui.station.BackgroundView;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.fenvitor.player.library.gui.util.Actions;
import com.fenvitor.player.library.player.MediaPlayerClient;
import com.fenvitor.player.library.player.MediaPlayerHandler;
import com.fenvitor.player.library.player.TrackInfo;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import roboguice.RoboGuice;

public class ResizablePlayer extends RelativeLayout {
    /**
     * Holds every open and closed coordinate plus minHeight, maxHeight, closeHeight and header;
     * filled by calculateDimensions before any control is built.
     */
    @Inject
    private ResizablePlayerItemsPosition itemsPosition;
    @Inject
    private DataManager dataManager;
    @Inject
    private ConnectivityManager connectivityManager;
    @Inject
    private AnalyticsManager analyticsManager;
    @Inject
    private StatisticsManager statisticsManager;
    @Inject
    private Settings settings;
    /**
     * Also added to items by setStationFragment, so it receives the same percent updates as the
     * controls.
     */
    private StationFragment stationFragment;
    private BackgroundView backgroundView;
    private PlayButton playButton;
    private QualityButton qualityButton;
    private GestureDetectorCompat mDetector;
    private InfoView infoView;
    private CallButton callButton;
    private ShareButton shareButton;
    /**
     * Chosen by initialize: when true the panel starts at minHeight instead of its current or
     * maximum height.
     */
    private boolean animateOpenOnInit;
    /**
     * Pixel height of the stream list from setStation; while it is zero, initialize keeps waiting.
     */
    private int streamsSize;
    private StationFull station;
    /**
     * Vertical distance in pixels a drag must pass before it starts resizing.
     */
    private int threshold;
    /**
     * setStation appends the station name here, so log lines carry the station.
     */
    private String TAG = ResizablePlayer.class.getSimpleName();
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Guards initialize so the children are built at most once, however often layout runs.
     */
    private boolean initialized = false;
    /**
     * Every entry gets update(percent) on each height change: gradients, buttons, info view, share
     * and call buttons, the station fragment and anything passed to addViewForUpdate.
     */
    private List<PlayerItem> items = new LinkedList<PlayerItem>();
    /**
     * Filled in onInit from the current stream's variants and cleared on reset and stop; its size
     * decides quality button visibility and how an index maps to a statistics level.
     */
    private List<OptionEntry> availableStreamQualities = new LinkedList<OptionEntry>();
    private MediaPlayerHandler mediaPlayerHandler;
    /**
     * Set once a drag passes threshold, so later small moves in the same gesture still resize.
     */
    private boolean moving = false;
    /**
     * 0 at minHeight, 1 at maxHeight; getPlayerType reads it to label statistics.
     */
    private float percent;
    private static final int INVALID_POINTER_ID = -1;

    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;

    public ResizablePlayer(Context context) {
        super(context);
        // All three constructors go through init, so injection and the layout listener are set up
        // however the view is inflated.
        init(context);
    }

    public ResizablePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResizablePlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setBackgroundView(BackgroundView backgroundView) {
        this.backgroundView = backgroundView;
        // Reapplies the current layout height so the new background gets a blur alpha matching the
        // present percent; layout params must already exist.
        setHeight(getLayoutParams().height);
    }

    private void init(Context context) {
        // Injection runs first because threshold lookup aside, every injected manager and
        // itemsPosition are used by later callbacks.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        threshold = context.getResources().getDimensionPixelSize(R.dimen.scroll_threshold);
        // The listener stays registered; initialize returns at once after its first success and
        // otherwise retries on each layout pass until the stream size and parent height are known.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initialize();
            }
        });
        // The fling listener gets the density-scaled minimum fling velocity so its own check
        // matches the platform's scale.
        mDetector = new GestureDetectorCompat(context, new MyGestureListener(ViewConfiguration.get(context).getScaledMinimumFlingVelocity()));
    }

    private int getDim(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public void prepareForInitialization(int streamsSize, boolean animateOpenOnInit) {
        // Only the animation flag is kept; streamsSize is logged here but not stored.
        Log.d(TAG, "prepareForInitialization " + streamsSize + " " + animateOpenOnInit);
        this.animateOpenOnInit = animateOpenOnInit;
    }

    public void setAnimateOpenOnInit(boolean animateOpenOnInit) {
        this.animateOpenOnInit = animateOpenOnInit;
    }

    public void setStation(StationFull station, boolean animateOpenOnInit) {
        // The name is appended on every call.
        TAG += "(" + station.getName() + ")";
        this.station = station;
        this.animateOpenOnInit = animateOpenOnInit;
        // calculate streams size
        int streamCount = 0;
        // Each entry counts as one row; a channel with more than one entry adds one extra row.
        for (Channel channel : station.getChannels()) {
            streamCount += channel.getEntries().size();
            if (channel.getEntries().size() > 1)
                streamCount++; // add vertical dividers
        }
        // Dividers only sit between rows, so one divider is subtracted: with 4 rows, stream_height
        // 48 and divider 1, (48 + 1) * 4 - 1 = 195 pixels.
        this.streamsSize = (getResources().getDimensionPixelSize(R.dimen.stream_height) +
                getResources().getDimensionPixelSize(R.dimen.stream_divider_height)) * streamCount
                - getResources().getDimensionPixelSize(R.dimen.stream_divider_height);

        // The handler is created once; later calls update station and streamsSize but keep the
        // first handler and its station uid.
        if (station == null || mediaPlayerHandler != null)
            return;

        // Overrides forward player events to the views; each view is checked for null because
        // events can arrive before initialize builds them.
        mediaPlayerHandler = new MediaPlayerHandler(getContext(), station.getUid()) {
            // auto send update to seekbar
            @Override
            public void onUpdatePlayProgress(int progress, int duration) {
                // The base handler runs first, then the seek bar shows the new position.
                super.onUpdatePlayProgress(progress, duration);

                if (infoView != null) {
                    infoView.setProgress(progress, duration);
                }
            }

            @Override
            public void onUpdateTrackInfo(TrackInfo track) {
                if (infoView != null) {
                    infoView.setTrackInfo(track);
                }
            }

            @Override
            public void onReset() {
                // Clearing qualities and setting STOP only happen once the info view exists; the
                // fragment is told that no stream is active.
                Log.d(TAG, "onReset " + ResizablePlayer.this.station.getName());
                if (infoView != null) {
                    infoView.reset();
                    availableStreamQualities.clear();
                    ResizablePlayer.this.setState(MediaPlayerClient.Status.STOP);
                }
                if (stationFragment != null) {
                    stationFragment.updateStreamStatus(null);
                }
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // The fragment gets the playing stream and the seek bar is enabled only while
                // playing.
                ResizablePlayer.this.setState(MediaPlayerClient.Status.PLAY);
                if (stationFragment != null) {
                    Log.d(TAG, "onPlay:" + getStream());
                    stationFragment.updateStreamStatus(getStream());
                }
                if (infoView != null) {
                    infoView.disableSeekbar(false);
                }
            }

            @Override
            public void onPause() {
                // Pausing keeps the stream reported to the fragment but disables seeking.
                super.onPause();
                ResizablePlayer.this.setState(MediaPlayerClient.Status.PAUSE);
                if (stationFragment != null) {
                    stationFragment.updateStreamStatus(getStream());
                }
                if (infoView != null) {
                    infoView.disableSeekbar(true);
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                // Clearing the list before setState makes the quality button see a count of zero.
                availableStreamQualities.clear();
                ResizablePlayer.this.setState(MediaPlayerClient.Status.STOP);
                if (stationFragment != null) {
                    stationFragment.updateStreamStatus(null);
                }
                if (infoView != null) {
                    infoView.disableSeekbar(true);
                }
            }

            @Override
            public void onInit() {
                if (infoView != null) {
                    infoView.setEntry(getStream());
                }

                if (availableStreamQualities != null) {
                    availableStreamQualities.clear();
                }

                // Each variant of the current stream becomes one quality option, keeping the
                // handler's order, so a button index matches the index given to changeQuality.
                for (Stream stream : getStream().getStreams()) {
                    OptionEntry entry = new OptionEntry(stream.getName(), stream.getQuality());
                    Log.d(TAG, "onInit: " + stream.getName());
                    availableStreamQualities.add(entry);
                }
                // Called after the list is rebuilt so the quality button receives the new count
                // and the handler's current index.
                ResizablePlayer.this.setState(MediaPlayerClient.Status.LOAD);

                if (qualityButton != null) {
                    // A single variant leaves nothing to choose, so the button is shown only for
                    // two or more.
                    if (availableStreamQualities.size() > 1) {
                        qualityButton.setVisibility(VISIBLE);
                    } else {
                        qualityButton.setVisibility(GONE);
                    }
                }

                if (stationFragment != null) {
                    stationFragment.updateStreamStatus(getStream());
                }
                if (infoView != null) {
                    infoView.disableSeekbar(true);
                }
            }


            @Override
            public void onError() {
                // A message is shown only when this handler controls playback; one of four strings
                // is chosen by network state and whether the station has a phone number, e.g.
                // network up and a phone present gives error_play_stream_dial.
                super.onError();
                if (isInControl()) {
                    if (hasNetworkConnection()) {
                        if (ResizablePlayer.this.station.hasPhone()) {
                            if (infoView != null) {
                                infoView.setErrorMessage(dataManager.getString(R.string.error_play_stream_dial));
                            }
                        } else {
                            if (infoView != null) {
                                infoView.setErrorMessage(dataManager.getString(R.string.error_play_stream_no_dial));
                            }
                        }
                    } else if (infoView != null) {
                        if (ResizablePlayer.this.station.hasPhone()) {
                            infoView.setErrorMessage(dataManager.getString(R.string.reachability_down_dial));
                        } else {
                            infoView.setErrorMessage(dataManager.getString(R.string.reachability_down_no_dial));
                        }
                    }
                }
            }
        };
    }

    public void calculateDimensions() {
        View parent = (View) getParent();
        // Needs the view attached to a parent and a station set; the phone flag decides whether
        // space is laid out for the call button.
        itemsPosition.calculatePositions(getResources(), parent.getHeight(), parent.getWidth(), streamsSize, getHeight(), getWidth(), station.hasPhone());
    }

    public void initialize() {
        if (initialized) return;
        View parent = (View) getParent();
        int parentHeight = parent.getHeight();
        // streamsSize stays zero until setStation runs and parent height is zero before the first
        // real layout, so both are needed for valid geometry.
        if (streamsSize > 0 && parentHeight > 0) {
            Log.d(TAG, "initialize " + station.getName());
            initialized = true;

            calculateDimensions();

            // Gradients are optional by configuration; they are added first so the controls added
            // after them draw on top.
            if (getResources().getBoolean(R.bool.cfg_show_gradient_in_player)) {

                GradientView bottomGradient = new GradientView(getContext(), R.drawable.player_bottom_gradient, true, false);
                addView(bottomGradient);
                items.add(bottomGradient);

                RelativeLayout.LayoutParams lp = (LayoutParams) bottomGradient.getLayoutParams();
                // The bottom gradient covers the open controls area plus an extra margin and is
                // pinned to the bottom edge.
                lp.height = itemsPosition.openHeight + getDim(R.dimen.player_bottom_gradient_supraheight);
                lp.addRule(ALIGN_PARENT_BOTTOM);

                GradientView topGradient = new GradientView(getContext(), R.drawable.player_top_gradient, true, false);
                addView(topGradient);
                items.add(topGradient);

                lp = (LayoutParams) topGradient.getLayoutParams();
                // The top gradient spans the station title height plus its own extra margin.
                lp.height = getDim(R.dimen.station_title_height) + getDim(R.dimen.player_top_gradient_supraheight);
            }

            // Each control receives both its open and its closed position and size, and
            // update(percent) from setHeight moves it between them.
            playButton = new PlayButton(getContext(),
                    itemsPosition.pbOpenTop, itemsPosition.pbOpenLeft, itemsPosition.pbOpenSize,
                    itemsPosition.pbCloseTop, itemsPosition.pbCloseLeft, itemsPosition.pbCloseSize
            );

            playButton.setId(R.id.play_button);

            // When this handler controls playback, playing pauses, paused resumes and any other
            // state starts fresh; without control it always starts fresh. Statistics are labelled
            // SMALL or BIG from the current percent.
            playButton.setOnPlayClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayerHandler.isInControl()) {
                        if (mediaPlayerHandler.isPlaying()) {
                            mediaPlayerHandler.pause();
                            statisticsManager.writeActionEventPause(getPlayerType());
                            analyticsManager.eventPauseButton(mediaPlayerHandler.getStream());
                        } else if (mediaPlayerHandler.getStatus() == MediaPlayerClient.Status.PAUSE) {
                            mediaPlayerHandler.resume();
                            analyticsManager.eventPlayButton(mediaPlayerHandler.getStream());
                            statisticsManager.writeActionEventPlay(getPlayerType());
                        } else {
                            // A fresh start always plays the first entry of the first channel, so
                            // the station needs at least one channel with one entry.
                            mediaPlayerHandler.play(station, station.getChannels().get(0).getEntries().get(0));
                            analyticsManager.eventPlayButton(mediaPlayerHandler.getStream());
                            statisticsManager.writeActionEventPlay(getPlayerType());
                        }
                    } else {
                        mediaPlayerHandler.play(station, station.getChannels().get(0).getEntries().get(0));
                        statisticsManager.writeActionEventPlay(getPlayerType());
                        analyticsManager.eventPlayButton(mediaPlayerHandler.getStream());
                    }

                }
            });

            addView(playButton);
            items.add(playButton);

            qualityButton = new QualityButton(getContext(),
                    itemsPosition.qbOpenTop, itemsPosition.qbOpenLeft, itemsPosition.qbOpenSize,
                    itemsPosition.qbCloseTop, itemsPosition.qbCloseLeft, itemsPosition.qbCloseSize
            );

            qualityButton.setId(R.id.quality_button);
            // Hidden until onInit finds more than one quality.
            qualityButton.setVisibility(GONE);

            qualityButton.setClickListener(new QualityButton.QualityClickListener() {
                @Override
                public void onQualityChange(int qualityIndex) {
                    int quality;
                    // Maps the button index to a statistics level: with two qualities index 0
                    // gives 1 and index 1 gives 3; otherwise index 2 of three gives 3. The handler
                    // still receives the raw index.
                    if (availableStreamQualities.size() == 2) {
                        // in case we have only 2 qualities, overwrite it to Low (1) or High (3)
                        if (qualityIndex == 0) quality = 1;
                        else quality = 3;
                    } else {
                        quality = qualityIndex + 1;
                    }
                    statisticsManager.writeActionEventQuality(quality, "stream");
                    mediaPlayerHandler.changeQuality(qualityIndex);
                }
            });
            addView(qualityButton);
            items.add(qualityButton);

            // The info view comes from the injector rather than a constructor, so its own
            // dependencies are injected.
            infoView = RoboGuice.getInjector(getContext()).getInstance(InfoView.class);
            infoView.init(
                    itemsPosition.izOpenTop, itemsPosition.izOpenLeft, itemsPosition.izOpenWidth, itemsPosition.izOpenHeight,
                    itemsPosition.izCloseTop, itemsPosition.izCloseLeft, itemsPosition.izCloseWidth, itemsPosition.izCloseHeight,
                    itemsPosition.izOpenWidth + itemsPosition.qbOpenSize + getDim(R.dimen.player_call_buton_open_right_margin));

            infoView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        Log.d("SEEK_TRACK", "progress");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.d("SEEK_TRACK", "start:" + seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.d("SEEK_TRACK", "stop:" + seekBar.getProgress());
                    // Seeking happens only when the user lets go, so dragging the thumb does not
                    // restart playback at each step.
                    mediaPlayerHandler.seekToProgress(seekBar.getProgress());
                }
            });

            addView(infoView);
            items.add(infoView);

            // The share button is supplied through setShareButton and is not added as a child
            // here, only sized and registered for percent updates.
            if (shareButton != null) {
                shareButton.initialize(itemsPosition.sbOpenTop, itemsPosition.sbOpenLeft, itemsPosition.sbOpenSize,
                        itemsPosition.sbCloseTop, itemsPosition.sbCloseLeft, itemsPosition.sbCloseSize,
                        itemsPosition.sbShareOpenSize, itemsPosition.sbShareCloseSize, itemsPosition.closeable);
                items.add(shareButton);
            }

            // A call button exists only for stations with a phone number, matching the space
            // reserved by calculateDimensions.
            if (station.hasPhone()) {
                callButton = new CallButton(getContext(),
                        itemsPosition.cbOpenTop, itemsPosition.cbOpenLeft, itemsPosition.cbOpenSize,
                        itemsPosition.cbCloseTop, itemsPosition.cbCloseLeft, itemsPosition.cbCloseSize,
                        station.getPhone());

                addView(callButton);
                items.add(callButton);
            }
            if (callButton != null) {
                callButton.setCallClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is recorded before any dialog, so it counts whether or not the
                        // user goes on to dial.
                        statisticsManager.writeActionEventCallToListen(station.getUid());

                        analyticsManager.eventCallToListen(station.getName(), station.getPhone());

                        // After the user accepts the warning once, the stored flag sends every
                        // later tap straight to the dialer.
                        if (settings.getDisclaimerChecked()) {
                            Actions.OpenPhoneDialer(getContext(), station.getPhone());
                        } else {
                            final ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.call_2_listen_warning);

                            Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
                            Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

                            okBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // open phone dialer
                                    Actions.OpenPhoneDialer(getContext(), station.getPhone());
                                    // Stored only on accept; cancel leaves the flag unset so the
                                    // warning shows again next time.
                                    settings.setDisclaimerChecked(true);

                                    statisticsManager.writeActionEventCallToListenAccept(station.getUid());
                                    dialog.dismiss();
                                }
                            });

                            cancelBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    statisticsManager.writeActionEventCallToListenCancel(station.getUid());
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }

                    }
                });
            }

            // Starting at minHeight leaves the panel closed; otherwise a height already given by
            // layout is kept, and with none the panel opens fully.
            if (animateOpenOnInit) {
                setHeight(itemsPosition.minHeight);
            } else {
                if (getHeight() > 0) {
                    setHeight(getHeight());
                } else {
                    setHeight(itemsPosition.maxHeight);
                }
            }

            // Called without a null check, so setStationFragment must have run before
            // initialization succeeds.
            stationFragment.onLoadFinished();
        }
    }

    /**
     * Scales finger travel so the distance needed to open matches the closeable range: with
     * closeHeight 200, header 100 and minHeight 150, a 30 px drag gives round(300 * 30 / 150) = 60
     * px, then the height is clamped to minHeight through maxHeight.
     */
    private void modifyHeight(float deltaHeight) {
        // control closeable ratio by using as base the range where is possible to scroll for an open, not for all the opens
        int realHeightDelta = Math.round((itemsPosition.closeHeight + itemsPosition.header) * deltaHeight / itemsPosition.minHeight);
        int newHeight = getLayoutParams().height + realHeightDelta;
        if (newHeight > itemsPosition.maxHeight) {
            newHeight = itemsPosition.maxHeight;
        } else if (newHeight < itemsPosition.minHeight) {
            newHeight = itemsPosition.minHeight;
        }
        setHeight(newHeight);
    }

    private StatisticsManager.PlayerType getPlayerType() {
        // Only a fully closed panel counts as SMALL; any height above minHeight counts as BIG.
        return percent == 0 ? StatisticsManager.PlayerType.SMALL : StatisticsManager.PlayerType.BIG;
    }

    /**
     * Writes the layout height directly and recomputes percent: with min 150, max 650 and height
     * 400, percent = 250 / 500 = 0.5 and the blur alpha is round(127.5) = 128.
     */
    private void setHeight(int newHeight) {
        getLayoutParams().height = newHeight;
        // When both bounds are equal the division would be by zero, so the panel is treated as
        // fully open.
        if (itemsPosition.maxHeight != itemsPosition.minHeight) {
            percent = (float) (newHeight - itemsPosition.minHeight) / (itemsPosition.maxHeight - itemsPosition.minHeight);
        } else {
            percent = 1.0f;
        }
        for (PlayerItem item : items) {
            item.update(percent);
        }
        if (backgroundView != null) {
            // Without a station or channels the blur is turned off whatever the height.
            if (station == null || station.getChannels().size() == 0) {
                backgroundView.setBlurAlpha(0);
            } else {
                backgroundView.setBlurAlpha(Math.round(255 * (1 - percent)));
            }
        }

        // Changing the params field alone does not lay the view out again, so a new pass is
        // requested.
        requestLayout();
    }

    /**
     * The gesture detector sees every event first; when it reports a fling, the manual drag and
     * snap logic is skipped for that event, so the fling's open or close wins over the midpoint
     * snap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;

        // Let the GestureDetector interpret this event
        if (!mDetector.onTouchEvent(ev)) {

            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x1 = MotionEventCompat.getX(ev, pointerIndex);
                    final float y1 = MotionEventCompat.getY(ev, pointerIndex);

                    // Remember where we started (for dragging)
                    mLastTouchX = x1;
                    mLastTouchY = y1;

                    moving = false;

                    // Save the ID of this pointer (for dragging)
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                    if (pointerIndex != -1) {
                        final float x1 = MotionEventCompat.getX(ev, pointerIndex);
                        final float y1 = MotionEventCompat.getY(ev, pointerIndex);

                        final float dy = y1 - mLastTouchY;

                        // Before the threshold is passed the last touch point is not updated, so
                        // dy grows from the down point; after that every move resizes by the step
                        // since the last one.
                        if (moving || Math.abs(dy) > threshold) {
                            moving = true;

                            // A downward move gives a positive dy and makes the panel taller, the
                            // same direction as a downward fling opening it.
                            modifyHeight(dy);

                            mLastTouchX = x1;
                            mLastTouchY = y1;
                        }
                    } else {
                        result = false;
                    }
                    break;

                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    // Releasing or cancelling snaps to whichever end is nearer, so the panel never
                    // rests halfway.
                    animateToFinalPosition();
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    animateToFinalPosition();
                    break;
                }
            }
        }
        return result;
    }

    public void animateToFinalPosition() {
        // The snap point is the midpoint: with min 150 and max 650 it is 400, so 400 opens and 399
        // closes.
        int height = itemsPosition.minHeight + (itemsPosition.maxHeight - itemsPosition.minHeight) / 2;
        int value = getLayoutParams().height;
        if (value >= height) {
            animateOpen();
        } else {
            animateClose();
        }
    }

    public void animateOpen() {
        Log.d(TAG, "animateOpen");
        animateTo(itemsPosition.maxHeight);
    }

    public void animateClose() {
        Log.d(TAG, "animateClose");
        animateTo(itemsPosition.minHeight);
    }

    private void animateTo(int toHeight) {
        // Runs from the current height for 250 ms, calling setHeight on each frame so controls and
        // blur follow the animation.
        ValueAnimator anim = ValueAnimator.ofInt(getLayoutParams().height, toHeight);
        anim.setDuration(250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                setHeight(value);
            }
        });
        anim.start();
    }

    public void animateCloseToOpen() {
        Log.d(TAG, "animateCloseToOpen");
        // Jumps to closed first so heightFrom reads minHeight, then after a 500 ms delay grows to
        // fully open over 500 ms.
        setHeight(itemsPosition.minHeight);
        final int heightFrom = getLayoutParams().height;
        final int heightTo = itemsPosition.maxHeight;
        ValueAnimator anim = ValueAnimator.ofInt(heightFrom, heightTo);
        anim.setStartDelay(500);
        anim.setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                setHeight(value);
            }
        });
        anim.start();
    }

    public void setTexts() {
        if (infoView != null) {
            infoView.setTexts();
        }
    }

    /**
     * Reads the handler's current quality index, so it relies on the handler existing; each
     * control is updated only if initialize has built it.
     */
    private void setState(MediaPlayerClient.Status status) {
        int qualityIndex = mediaPlayerHandler.getQuality();
        Log.d(TAG, "setState " + status + " " + qualityIndex + "/" + availableStreamQualities.size());
        if (playButton != null)
            playButton.setState(status);
        if (infoView != null)
            infoView.setState(status);
        if (qualityButton != null)
            qualityButton.setState(status, availableStreamQualities.size(), qualityIndex);
    }

    public MediaPlayerHandler getMediaPlayerHandler() {
        return mediaPlayerHandler;
    }

    private void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void setShareButton(ShareButton shareButton) {
        this.shareButton = shareButton;
    }

    public void setStationFragment(StationFragment stationFragment) {
        this.stationFragment = stationFragment;
        // Each call adds another entry, so the fragment gets percent updates alongside the
        // controls.
        items.add(stationFragment);
    }

    /**
     * Handles vertical flings only: a downward fling opens and an upward one closes; horizontal
     * speed is ignored.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int minVelocity;

        public MyGestureListener(int minVelocity) {
            this.minVelocity = minVelocity;
            Log.d(TAG, "minVelocity=" + minVelocity);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            Log.d(TAG, "onFling: " + velocityY);
            // The detector calls onFling once either axis is fast enough, so the vertical speed is
            // checked again here.
            if (Math.abs(velocityY) > minVelocity) {
                if (velocityY > 0) {
                    animateOpen();
                } else {
                    animateClose();
                }
            }
            // Returning true in every case consumes the release event, so onTouchEvent's midpoint
            // snap is skipped for any fling the detector reports.
            return true;
        }
    }

    public boolean hasNetworkConnection() {
        // A missing active network counts as no connection; connecting counts as connected.
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void addViewForUpdate(PlayerItem item) {
        // Registers an outside item for percent updates only; it is not added as a child view.
        items.add(item);
    }
}
