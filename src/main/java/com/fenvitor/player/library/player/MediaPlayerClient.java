/*
 * Callback contract through which the player service reports headset, phone, error, progress,
 * track and status events to its listeners.
 */
package com.fenvitor.player.library.player;

public interface MediaPlayerClient {

    /**
     * Both disconnect events use 0 and the phone connect event uses 1.
     */
    int PHONE_DISCONNECTED = 0;
    int HEADSET_DISCONNECTED = 0;
    int PHONE_CONNECTED = 1;

    void onHeadsetEvent(int disconnectedOrConnected);
    void onInitializePlayerStart();
    void onErrorEvent();
    void onPhoneEvent(int disconnectedOrConnected);
    void onPlayProgress(int progress, int max);
    void onTrackInfo(TrackInfo trackInfo);
    void onStatusChange(Status status);

    public enum Status {PLAY, PAUSE, STOP, LOAD}

}
