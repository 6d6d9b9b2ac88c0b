/*
 * Extends InfoView with a separator and a circular SeekArc that shadows the parent's SeekBar
 * field: bare progressBar here means the arc, and super.progressBar means the parent's bar.
 * Playback positions arrive in milliseconds and both bars are driven in whole seconds. Arc drags
 * are turned into percentages and handed to the SeekBar listener with the parent bar as the
 * source. Recordings show name, duration, elapsed time and separator; other entries show the
 * station name, with the entry name in the live label.
 */
package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.rfa.R;
import com.google.inject.Inject;
import com.triggertrap.seekarc.SeekArc;

public class InfoViewVOA extends InfoView {

    private View separator;
    private SeekArc progressBar;
    private String TAG = InfoViewVOA.class.getSimpleName();

    @Inject
    public InfoViewVOA(Context context) {
        super(context);
    }

    @Override
    public void init(int topOpen, int leftOpen, int widthOpenStream, int heightOpen, int topClose,
            int leftClose, int widthClose, int heightClose, int widthOpenNoStream) {

        // Both lookups must come before super.init, which calls the overridden reset() and so
        // touches the separator.
        separator = findViewById(R.id.separator);
        progressBar = (SeekArc) findViewById(R.id.seek_arc);

        super.init(topOpen, leftOpen, widthOpenStream, heightOpen, topClose, leftClose, widthClose,
                heightClose, widthOpenNoStream);

        messageOpen = dataManager.getString(R.string.message_select_stream);
    }

    @Override
    public void setTexts() {
        // The parent call sets the live label and messages first. This override then puts the
        // entry name in the live label once an entry exists, and shows the closed message whatever
        // the percent.
        super.setTexts();
        Log.d(TAG, "set texts");
        if (entry != null) {
            streamLive.setText(entry.getName());
        }

        // get message open/close texts & set ui text if required
        messageOpen = dataManager.getString(R.string.message_select_stream);
        // Both messages are the same text, so either end of the animation shows it.
        messageClose = dataManager.getString(R.string.message_select_stream);

        // set default message
        message.setText(messageClose);

        // setup waiting string
        loadingView.setText(dataManager.getString(R.string.loading));
    }

    @Override
    public void setProgress(int position, int max) {
        if (entry instanceof Recording) {
            streamTime.setText(timeUtils.formatTime(position / 1000));

            // first progress bar
            super.progressBar.setMax(max / 1000);
            // Seconds, not percent as in InfoView: position 90000 of max 180000 gives max 180 and
            // progress 90 on both bars.
            super.progressBar.setProgress(position / 1000);

            // second progress bar
            progressBar.setMax(max / 1000);
            progressBar.setProgress(position / 1000);
        } else {
            // Entries that are not recordings show a full arc.
            progressBar.setMax(100);
            progressBar.setProgress(100);
        }
    }

    @Override
    public void reset() {
        super.reset();
        separator.setVisibility(View.GONE);
    }

    @Override
    protected void setStateOnPlay() {
        loadingView.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        streamName.setVisibility(View.VISIBLE);
        // Recordings show elapsed and total time with the separator instead of the parent's bar;
        // other entries show only the live label, which holds the entry name.
        if (entry instanceof Recording) {
            streamLength.setVisibility(View.VISIBLE);
            streamTime.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            streamLive.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setStateOnPause() {
        // Same visibility as on play; unlike InfoView, the elapsed time text is kept.
        loadingView.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        streamName.setVisibility(View.VISIBLE);
        if (entry instanceof Recording) {
            streamLength.setVisibility(View.VISIBLE);
            streamTime.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            streamLive.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        progressBar.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                if (listener != null) {
                    // Arc seconds become a floored percentage: 45 of max 180 gives 25. That value
                    // is written into the parent bar before the listener hears that the drag
                    // ended.
                    int procProgress =
                            (int) (Math.floor(seekArc.getProgress() * 100.0f / progressBar.getMax()));
                    InfoViewVOA.super.progressBar.setProgress(procProgress);
                    listener.onStopTrackingTouch(InfoViewVOA.super.progressBar);
                }
            }

            // The start of an arc drag is not passed on.
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (listener != null) {
                    int procProgress =
                            (int) (Math.floor(progress * 100.0f / progressBar.getMax()));
                    // Forwards the percentage with the parent bar as the source, without changing
                    // that bar's progress.
                    listener.onProgressChanged(InfoViewVOA.super.progressBar, procProgress,
                            fromUser);
                }
            }
        });
    }

    /**
     * Disable the second progress bar
     * @param disable true/false if second progress bar should/should not be disabled
     */
    @Override
    public void disableSeekbar(final boolean disable) {
        super.disableSeekbar(disable);
        progressBar.setTouchDisable(disable);
    }

    /**
     * Unlike InfoView.setEntry, this leaves the open width and layout unchanged.
     */
    @Override
    public void setEntry(Entry entry) {
        // set entry name
        this.entry = entry;
        // if it's a recording, display duration
        if (entry instanceof Recording) {
            streamName.setText(entry.getName());
            Recording rec = (Recording) entry;
            streamLength.setText(timeUtils.formatTime(rec.getDuration()));
            separator.setVisibility(View.VISIBLE);
        } else { // set the station name
            // For streams, the title is the station's full name.
            streamName.setText(entry.getChannel().getStationFull().getName());
            streamLive.setText(entry.getName());
            separator.setVisibility(View.GONE);
        }

        streamName.setSelected(true);

    }
}
