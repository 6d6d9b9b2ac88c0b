package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.gui.station.ScrollTextView;
import com.fenvitor.player.library.gui.util.TimeUtils;
import com.fenvitor.player.library.player.MediaPlayerClient;
import com.fenvitor.player.library.player.TrackInfo;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Player info area holding the stream name, time, progress and hint messages, moved and resized
 * with the panel. Its open width depends on whether a stream is selected.
 */
public class InfoView extends RelativeLayout implements PlayerItem {
    private static final String TAG = InfoView.class.getSimpleName();

    /**
     * ui elements
     */
    private float holdPercent = 0;
    protected TextView message;
    protected String messageOpen;
    protected String messageClose;

    protected SeekBar progressBar;
    protected ScrollTextView streamName;
    protected TextView streamLength;
    protected TextView streamLive;
    protected TextView streamTime;
    protected TextView loadingView;
    @Inject
    private LayoutInflater inflater;

    /**
     * Data manager instance
     */
    @Inject
    protected DataManager dataManager;
    @Inject
    protected TimeUtils timeUtils;

    /**
     * Dimensions of the items in the open stage
     */
    private int topOpen, leftOpen, heightOpen, widthOpen, widthOpenStream, widthOpenNoStream;

    /**
     * Dimensions of the items in the closed stage
     */
    private int topClose, leftClose, heightClose, widthClose;

    /**
     * flag for detecting informing user in open/close state
     */
    private boolean errorFlag = true;
    protected Entry entry;

    /**
     * Class constructor 
     * @param context current activity
     */
    @Inject
    public InfoView(Context context) {
        super(context);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        // Only inflates the layout. init must be called before any other method, since the child
        // views are looked up there.
        inflater.inflate(R.layout.player_info_zone, this);
    }

    /**
     * Sets up initial values for the time info field
     * @param topOpen Top offset of the view in the open stage
     * @param leftOpen Left offset of the view in the open stage
     * @param widthOpenStream Width of the view in the open stage with stream
     * @param heightOpen Height of the view in the open stage
     * @param topClose Top offset of the view in the closed stage
     * @param leftClose Left offset of the view in the closed stage
     * @param widthClose Width of the view in the closed stage
     * @param heightClose Height of the view in the closed stage
     * @param widthOpenNoStream Width of the view in the open stage (without stream)
     */
    public void init(
                     int topOpen,
                     int leftOpen,
                     int widthOpenStream,
                     int heightOpen,
                     int topClose,
                     int leftClose,
                     int widthClose,
                     int heightClose,
                     int widthOpenNoStream) {
        // extract ui items
        progressBar = (SeekBar) findViewById(R.id.progress);
        // All lookups must come before reset(), which touches every one of these views.
        streamName = (ScrollTextView) findViewById(R.id.text_name);
        streamLength = (TextView) findViewById(R.id.text_length);
        streamLive = (TextView) findViewById(R.id.text_live);
        streamTime = (TextView) findViewById(R.id.text_time);
        loadingView = (TextView) findViewById(R.id.text_load);
        message = (TextView) findViewById(R.id.text_message);

        // reset ui
        reset();
        // save in variables
        this.topOpen = topOpen;
        this.leftOpen = leftOpen;
        this.heightOpen = heightOpen;
        this.topClose = topClose;
        this.leftClose = leftClose;
        this.widthOpenStream = widthOpenStream;
        this.heightClose = heightClose;
        this.widthClose = widthClose;
        // reset() above ran while widthOpenNoStream was still unset, so widthOpen is assigned
        // again below.
        this.widthOpenNoStream = widthOpenNoStream;
        // start with the open width used when no stream is selected
        widthOpen = this.widthOpenNoStream;

        // update texts/messages
        setTexts();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressBar.setOnSeekBarChangeListener(listener);
    }

    @Override
    public void update(float percent) {
        // update layout params
        int left = (int) (leftClose + (leftOpen - leftClose) * percent);
        int top = (int) (topClose + (topOpen - topClose) * percent);
        // Open width is widthOpenStream once an entry is set, and widthOpenNoStream after reset or
        // an error. Example: widthClose 200, widthOpen 600 and percent 0.5 give 400.
        int width = (int) (widthClose + (widthOpen - widthClose) * percent);
        int height = (int) (heightClose + (heightOpen - heightClose) * percent);
        
        // Requires a RelativeLayout parent, as for the buttons.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.height = height;
        params.width = width;

        // save for new text setup
        holdPercent = percent;
        
        // update message texts on window resize
        if (errorFlag) {
            // Messages switch only at the exact ends, 0 and 1; in between the last text stays.
            // With errorFlag false, an error text is kept at both ends.
            if (percent == 1) {
                message.setText(messageOpen);
            } else if (percent == 0) {
                message.setText(messageClose);
            }
        }        
    }

    /**
     * Reloads every label string, so it can be called again to refresh them. The message follows
     * the last stage passed to update.
     */
    public void setTexts() {
        // live label
        streamLive.setText("- " + dataManager.getString(R.string.stream_type_live) + " -");

        // get message open/close texts & set ui text if required
        messageOpen = dataManager.getString(R.string.message_scroll_to_select);
        messageClose = dataManager.getString(R.string.message_select_stream);

        // show text depending on animation stage
        if (holdPercent == 1) {
            message.setText(messageOpen);
        } else if (holdPercent == 0) {
            message.setText(messageClose);
        }

        //  setup waiting string
        loadingView.setText(dataManager.getString(R.string.loading));
    }

    public void setProgress(int position, int max) {
        if (entry instanceof Recording) {
            // Recording progress is a percentage of max. Example: position 30000 and max 120000
            // give 25, and the time label shows formatTime(30) / formatTime(120).
            progressBar.setProgress(Math.round(position * 100f / max));
            streamLength.setText(timeUtils.formatTime(position / 1000) + " / "
                                 + timeUtils.formatTime(max / 1000));
        } else {
            // Live streams have no length, so only the elapsed time is shown.
            streamTime.setText(timeUtils.formatTime(position / 1000));
        }
    }

    public void setEntry(Entry entry) {
        // set entry name
        this.entry = entry;
        // entry must be non-null here.
        streamName.setText(entry.getName());
        streamName.setSelected(true);
        // if it's a recording, display duration
        if (entry instanceof Recording) {
            Recording rec = (Recording) entry;
            streamLength.setText(timeUtils.formatTime(rec.getDuration()));
        }

        // set stream available width
        widthOpen = widthOpenStream;
        // Reapplies the layout at the last percent, so the stream width takes effect at once.
        update(holdPercent);
    }

    /**
     * Some streams transmit additional info (title + artist). If we have this info, show it
     * as the stream name.
     * @param trackInfo track info received from the stream
     */
    public void setTrackInfo(TrackInfo trackInfo) {
        String name = "";
        // Title and artist each get a trailing space. Example: title "A" and artist "B" give "A B
        // ". If both are null or empty, the name is left unchanged.
        if (trackInfo.getTitle() != null && trackInfo.getTitle().length() > 0) {
            name += trackInfo.getTitle() + " ";
        }
        if (trackInfo.getArtist() != null && trackInfo.getArtist().length() > 0) {
            name += trackInfo.getArtist() + " ";
        }
        // Skipping equal text leaves the view untouched when the same track info comes in again.
        if (name.length() > 0 && !streamName.getText().toString().equals(name)) {
            Log.d(TAG, "update name");
            streamName.setText(name);
        }
    }

    /**
     * Back to the idle look: only the message is visible. The open width falls back to the
     * no-stream width but only applies at the next update.
     */
    public void reset() {
        progressBar.setVisibility(View.GONE);
        streamName.setVisibility(View.GONE);
        streamLength.setVisibility(View.GONE);
        streamLive.setVisibility(View.GONE);
        streamTime.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);

        // set stream available width
        widthOpen = widthOpenNoStream;
    }

    public void setState(MediaPlayerClient.Status state) {
        // Any new state ends error mode, so stage messages may again replace an error text.
        errorFlag = true;
        setTexts();
        switch (state) {
            case LOAD:
                streamName.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                streamLength.setVisibility(View.GONE);
                streamLive.setVisibility(View.GONE);
                streamTime.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
                // Clears the elapsed time of a previous stream while loading.
                streamTime.setText("");
                break;
            case STOP:
                reset();
                break;
            case PAUSE:
                // Pause and play are separate methods so subclasses can show their own views for
                // each.
                setStateOnPause();
                break;
            case PLAY:
                setStateOnPlay();
                break;
            default:
                break;
        }
    }

    protected void setStateOnPause() {
        streamTime.setText("");
        loadingView.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        streamName.setVisibility(View.VISIBLE);
        if (entry instanceof Recording) {
            progressBar.setVisibility(View.VISIBLE);
            streamLength.setVisibility(View.VISIBLE);
        } else {
            streamTime.setVisibility(View.VISIBLE);
            streamLive.setVisibility(View.VISIBLE);
        }
    }

    protected void setStateOnPlay() {
        loadingView.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        streamName.setVisibility(View.VISIBLE);
        if (entry instanceof Recording) {
            progressBar.setVisibility(View.VISIBLE);
            streamLength.setVisibility(View.VISIBLE);
        } else {
            streamTime.setVisibility(View.VISIBLE);
            streamLive.setVisibility(View.VISIBLE);
        }
    }

    public void setErrorMessage(String message) {
        this.message.setText(message);

        // reset ui
        widthOpen = widthOpenNoStream;
        // errorFlag false stops update from overwriting the error with stage messages until
        // setState is called again.
        errorFlag = false;
        update(holdPercent);
    }

    public void disableSeekbar(final boolean disable) {
        progressBar.setEnabled(!disable);
        progressBar.setClickable(!disable);
    }    

}
