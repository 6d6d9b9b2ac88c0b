/*
 * Sends app screen views and user actions to the Tealium analytics library. It maps app model
 * objects to fixed event names and attribute strings. Guice creates one instance and calls
 * configure after construction, which starts Tealium and seeds the global "StreamQuality" value;
 * every tracking method below assumes that has already run. Screen methods send a map holding
 * "screen_title" under the "view" kind, and action methods send a map holding "link_id" under the
 * "link" kind. The private helpers turn integer and boolean model values into the text labels both
 * kinds of event carry.
 */
package com.fenvitor.player.library.data.manager;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.rfa.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tealium.library.Tealium;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class TealiumAnalyticsManager implements AnalyticsManager {
    private static final String TAG = TealiumAnalyticsManager.class.getSimpleName();

    /**
     * Method injection: Guice calls this once after construction and passes the Application and
     * SharedPreferences bindings. A missing "quality" preference defaults to 3, which
     * getQualityValue turns into "High".
     */
    @Inject
    private void configure(Application application, SharedPreferences settings) {
        String target = application.getString(R.string.cfg_tealium_target);
        Log.d(TAG, "configure with target=" + target);
        // Tealium must be initialised before getGlobalCustomData or track are used, so this call
        // has to stay ahead of the next statement. The target name comes from a build string
        // resource.
        Tealium.initialize(Tealium.Config.create(application, "bbg", "an-app-droid", target)
                .setLibraryLogLevel(Tealium.LogLevel.VERBOSE));
        // commit writes synchronously, so the quality label is in place before configure returns.
        Tealium.getGlobalCustomData().edit()
                .putString("StreamQuality", getQualityValue(settings.getInt("quality", 3))).commit();

    }

    @Override
    public void setAnalyticsUID(String analyticsTag) {

    }

    @Override
    public void viewStation(String stationPermalink) {

    }


    @Override
    public void viewSplash() {

    }


    @Override
    public void viewSettings() {
        // Each call builds a fresh map, so no attributes carry over from one event to the next.
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("screen_title", "Settings Page");
        Tealium.track(null, eventMap, "view");
    }

    @Override
    public void viewSocial() {

    }

    @Override
    public void viewStations() {

    }

    @Override
    public void eventPlayer(StationFull station, Entry entry, Long currentTime) {

    }


    @Override
    public void eventErrorStream(StationFull station, Entry entry) {

    }

    @Override
    public void eventSocial(LinkAction action) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "CLICK_SM_LINK");
        // getSocialName switches on the action type, which is set only by LinkAction's
        // three-argument parsing constructor.
        eventMap.put("SMDestination", getSocialName(action));
        Tealium.track(null, eventMap, "link");

    }

    /**
     * Scheme-specific types get a fixed label. The default branch, which covers WEB, classifies by
     * URL text, so a WEB link whose URL contains "youtube" yields "Youtube". A URL matching none
     * of the host checks yields "Web".
     */
    private String getSocialName(LinkAction action) {
        String actionString;
        switch (action.getType()) {
            case DIAL:
                actionString = "Dial";
                break;
            case SIP:
                actionString = "Sip";
                break;
            case MAILTO:
                actionString = "Mail";
                break;
            case SHARE:
                actionString = "Share";
                break;
            case TWITTER:
                actionString = "Twitter";
                break;
            case IREPORT:
                actionString = "IReport";
                break;
            case RSS:
                actionString = "Feed";
                break;
            case POLL:
                actionString = "Poll";
                break;
            default: {
                String url = action.getUrl();
                // The checks run in order, so a URL containing both "facebook" and "twitter" is
                // labelled Facebook.
                if (url.contains("facebook")) {
                    actionString = "Facebook";
                } else if (url.contains("twitter")) {
                    actionString = "Twitter";
                } else if (url.contains("youtube")) {
                    actionString = "Youtube";
                } else if (url.contains("plus.google")) {
                    actionString = "Google+";
                } else {
                    actionString = "Web";
                }
                break;
            }
        }
        return actionString;
    }

    @Override
    public void eventCallToListen(String stationUID, String phone) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "CLICK_DIAL");
        Tealium.track(null, eventMap, "link");
    }

    @Override
    public void eventShare(String mode, String stationUID, Entry currentEntry) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "SHARE");
        // A null entry still sends the SHARE event, only without a MediaName.
        if (currentEntry != null) {
            eventMap.put("MediaName", currentEntry.getName());
        }
        Tealium.track(null, eventMap, "link");
    }

    @Override
    public void eventDownload(String stationUID, String phone) {

    }

    @Override
    public void viewAbout() {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("screen_title", "About App");
        Tealium.track(null, eventMap, "view");
    }

    @Override
    public void viewLicense() {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("screen_title", "License Page");
        Tealium.track(null, eventMap, "view");
    }

    @Override
    public void viewPlayer(Entry entry) {
        Map<String, String> eventMap = new HashMap<String, String>();
        // A live value of 1 means live; any other value, such as 0, is reported as the on-demand
        // page.
        if (entry.getLive() == 1) {
            eventMap.put("screen_title", "Live Player Page");
        } else {
            eventMap.put("screen_title", "On Demand Player Page");
        }
        Tealium.track(null, eventMap, "view");
    }

    @Override
    public void viewStreams() {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("screen_title", "Select Content Page");
        Tealium.track(null, eventMap, "view");
    }

    @Override
    public void eventChangeNotification(StationBrief stationBrief) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "SELECT_NOTIFICATION");
        // Push status 1 is reported as "On"; any other status becomes "Off".
        eventMap.put("Notification", getBooleanValue(stationBrief.isPushNotificationsActive()));
        Tealium.track(null, eventMap, "link");
    }

    @Override
    public void eventChageQuality(int quality) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "SELECT_QUALITY");
        eventMap.put("StreamQuality", getQualityValue(quality));
        Tealium.track(null, eventMap, "link");
        // Keeps the global "StreamQuality" value in step with the new choice. It is the same key
        // that configure seeded from preferences at startup.
        Tealium.getGlobalCustomData().edit().putString("StreamQuality", getQualityValue(quality)).commit();
    }

    @Override
    public void eventChangeLanguage(String langUID) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "SELECT_LANGUAGE");
        eventMap.put("Language", langUID);
        Tealium.track(null, eventMap, "link");
        // The event is tracked first, and only then is the global Language value replaced.
        setLanguage(langUID);
    }

    private String getBooleanValue(boolean bol) {
        String booleanStr = "Off";
        if (bol) {
            booleanStr = "On";
        }
        return booleanStr;
    }

    /**
     * 1 maps to Low and 2 to Medium. Every other value, including the default 3 and out-of-range
     * numbers such as 0 or 7, maps to High.
     */
    private String getQualityValue(int value) {
        String qualityStr = "High";
        if (value == 1) {
            qualityStr = "Low";
        } else if (value == 2) {
            qualityStr = "Medium";
        }
        return qualityStr;
    }

    /**
     * Uses the same live test as viewPlayer: only 1 counts as live, and everything else is
     * "ondemand".
     */
    private String getMediaType(int isLive) {
        String mediaType;
        if (isLive == 1) {
            mediaType = "live";
        } else {
            mediaType = "ondemand";
        }
        return mediaType;
    }



    @Override
    public void eventPauseButton(Entry entry) {
        Map<String, String> eventMap = new HashMap<String, String>();
        // Live and on-demand pauses get different link ids, and MediaType repeats the distinction
        // as text.
        if (entry.getLive() == 1) {
            eventMap.put("link_id", "PLAY_LIVE_PAUSE");
        } else {
            eventMap.put("link_id", "PLAY_OD_PAUSE");
        }
        eventMap.put("MediaType", getMediaType(entry.getLive()));
        eventMap.put("MediaName", entry.getName());
        Tealium.track(null, eventMap, "link");
    }

    @Override
    public void eventPlayButton(Entry entry) {
        Map<String, String> eventMap = new HashMap<String, String>();
        if (entry.getLive() == 1) {
            eventMap.put("link_id", "PLAY_LIVE");
        } else {
            eventMap.put("link_id", "PLAY_OD");
        }
        eventMap.put("MediaType", getMediaType(entry.getLive()));
        eventMap.put("MediaName", entry.getName());
        Tealium.track(null, eventMap, "link");
    }

    @Override
    public void setLanguage(String languageuid) {

        // Stored in Tealium's global custom data rather than in a per-event map, and written
        // synchronously by commit.
        Tealium.getGlobalCustomData().edit().putString("Language",languageuid).commit();


    }

    @Override
    public void eventSelectStream(Entry entry) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("link_id", "SELECT_CONTENT");
        eventMap.put("MediaType", getMediaType(entry.getLive()));
        eventMap.put("MediaName", entry.getName());
        Tealium.track(null, eventMap, "link");
    }
}
