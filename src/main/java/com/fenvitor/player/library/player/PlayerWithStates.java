/*
 * Contract for a player that reports its lifecycle as MPStates; MediaPlayerService configures it
 * with setStream, prepares it with prepareAsync and reacts to each setState call.
 */
package com.fenvitor.player.library.player;

/**
 * Playback state interface for player components
 */
public interface PlayerWithStates {

    public boolean isCreated();

    public boolean isPrepared();

    public boolean isStarted();

    public boolean isPlaying();

    public boolean isPaused();

    public boolean isStopped();

    public MPStates getState();

    /**
     * MediaPlayerService overrides this to observe every transition.
     */
    public void setState(MPStates newState, String stationId, String streamId, String urlId, int progress);

    public void prepareAsync() throws IllegalStateException;

    public void start();

    public void pause();

    public void stop();

    public void setStream(String url, int duration, String stationId, String mediaId, String streamId, String streamType);

    /**
     * The service passes a percent of the recording length.
     */
    public void seekToPercent(int progress);

    public TrackInfo getCurrentTrackInfo();

    /**
     * The service treats the value as milliseconds.
     */
    public int getCurrentPosition();
}
