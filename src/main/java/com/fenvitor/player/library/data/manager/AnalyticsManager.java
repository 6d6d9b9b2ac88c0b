/*
 * Declares the analytics hooks the app calls for screen views and user events, plus setters for
 * the analytics uid and the language. Each implementation decides which hooks send anything;
 * AdobeAnalyticsManager leaves several of them empty.
 */
package com.fenvitor.player.library.data.manager;

import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;

public interface AnalyticsManager {

    public static final String SHARE_TWITTER    = "twitter";
    public static final String SHARE_FACEBOOK   = "facebook";
    public static final String SHARE_GOOGLE     = "google+";
    public static final String SHARE_OTHER      = "other";

    void setAnalyticsUID(final String uid);
    void viewSplash();
    void viewStations();
    void viewStation(final String id);
    void viewSettings();
    void viewSocial();

    void eventPlayer(final StationFull station, final Entry entry, final Long playingPosition);
    void eventErrorStream(StationFull station, Entry entry);

    void eventPlayButton(Entry entry);
    void eventPauseButton(Entry entry);
    void eventCallToListen(final String station, final String phone);
    void eventShare(final String window, final String type, final Entry entry);
    void eventDownload(final String window, final String entry);
    void eventSocial(final LinkAction entry);

    void viewPlayer(final Entry entry);
    void viewStreams();
    void viewLicense();
    void viewAbout();
    void eventChangeNotification(final StationBrief station);
    /**
     * Takes a numeric quality level; AdobeAnalyticsManager maps 1 to Low, 2 to Medium and any
     * other value to High.
     */
    void eventChageQuality(final int max);
    void eventChangeLanguage(final String lang);
    void eventSelectStream(final Entry entry);
    void setLanguage(String newLanguage);

}
