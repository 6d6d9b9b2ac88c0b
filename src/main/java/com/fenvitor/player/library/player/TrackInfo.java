/*
 * Holds track metadata strings that the player returns from getCurrentTrackInfo and that the
 * service forwards to clients on each 500 ms progress tick.
 */
package com.fenvitor.player.library.player;

/**
 * Player track information
 */
public class TrackInfo {

    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mDate;
    private String mTrack;

    /**
     * Values are stored as given, nulls included.
     */
    public TrackInfo(String title, String artist, String album, String date, String track) {
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mDate = date;
        mTrack = track;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDate() {
        return mDate;
    }

    public String getTrack() {
        return mTrack;
    }
}
