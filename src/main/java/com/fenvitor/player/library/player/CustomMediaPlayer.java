/*
 * Abstract base for players that holds the current stream's description and one lifecycle state,
 * and leaves the playback itself to subclasses. setStream stores the stream fields, bumps a
 * counter and clears the start time. setState only records the new state. Every is* query compares
 * that single field, and isPlaying also counts the loading states as playing.
 */
package com.fenvitor.player.library.player;

import android.util.Log;

public abstract class CustomMediaPlayer implements PlayerWithStates {

    protected String mUrl = null;
    /**
     * Stays -1 until the first setStream call supplies a length.
     */
    protected int mLength = -1;
    /**
     * Goes up by one on each setStream call, so it is 1 after the first stream and 2 after the
     * second.
     */
    protected int mIndex = 0;
    protected String mStationId;
    protected String mStreamId;
    protected String mUrlId;
    protected String mType;
    protected MPStates mState = MPStates.CREATED;
    protected long startTime = 0;
    /**
     * getTag runs while this base class is being constructed, before any subclass field is
     * assigned, so a subclass field read there still holds its default value.
     */
    protected final String TAG = getTag();

    @Override
    public void setStream(final String url, final int length, final String stationId, final String streamId, final String urlId, final String type) {
        Log.d(TAG, "setEntry " + url + " " + length + " " + stationId + " " + streamId + " " + urlId);
        mIndex++;
        mUrl = url;
        mLength = length;
        mStationId = stationId;
        mStreamId = streamId;
        mUrlId = urlId;
        mType = type;
        // Each new stream starts with no recorded start time.
        startTime = 0;
    }

    @Override
    public MPStates getState() {
        return mState;
    }

    @Override
    public void setState(final MPStates state, final String stationId, final String streamId, final String urlId, final int doneTime) {
        Log.d(TAG, "setState " + state);
        // The station, stream, url ids and doneTime are ignored here. Only the state is kept.
        mState = state;
    }

    @Override
    public boolean isCreated() {
        return mState == MPStates.CREATED;
    }

    @Override
    public boolean isStopped() {
        return mState == MPStates.STOPPED;
    }

    @Override
    public boolean isStarted() {
        return mState == MPStates.STARTED;
    }

    @Override
    public boolean isPaused() {
        return mState == MPStates.PAUSED;
    }

    @Override
    public boolean isPrepared() {
        return mState == MPStates.PREPARED;
    }

    @Override
    public boolean isPlaying() {
        // True while loading (PREPARING, PREPARED) as well as STARTED. CREATED, PAUSED, STOPPED,
        // ERROR and END all give false.
        return (mState == MPStates.STARTED || mState == MPStates.PREPARING || mState == MPStates.PREPARED);
    }

    //obliged
    protected abstract String getTag();

    @Override
    public abstract void stop() throws IllegalStateException;

    @Override
    public abstract void start() throws IllegalStateException;

    @Override
    public abstract void pause() throws IllegalStateException;

    @Override
    public abstract int getCurrentPosition();

    @Override
    public abstract TrackInfo getCurrentTrackInfo();

    @Override
    public abstract void seekToPercent(final int percent) throws IllegalStateException;

    @Override
    public abstract void prepareAsync() throws IllegalStateException;
}
