/*
 * Holds a loaded profile: the list of station summaries, a default station uid and an optional
 * splash background URL. It also offers lookups by station uid.
 */
package com.fenvitor.player.library.data.model;

import java.util.List;

public class Profile {

    private List<StationBrief> stationBriefs;
    private String defaultStationUid;
    private String splashBackgroundUrl = null;

    public List<StationBrief> getStationBriefs() {
        return stationBriefs;
    }
    public void setStationBriefs(List<StationBrief> stationBriefs) {
        this.stationBriefs = stationBriefs;
    }

    public String getSplashBackgroundUrl() {
        return splashBackgroundUrl;
    }

    public void setSplashBackgroundUrl(String splashBackgroundUrl) {
        this.splashBackgroundUrl = splashBackgroundUrl;
    }

    public void setDefaultStationUid(String defaultStationUid) {
        this.defaultStationUid = defaultStationUid;
    }

    public String getDefaultStationUid() {
        return defaultStationUid;
    }

    /**
     * Scans the whole list without stopping, so with duplicate uids the last match is the one
     * updated. Only push status and ad code are copied onto it, and an unknown uid changes
     * nothing. The station list must already be set.
     */
    public void updateStationBrief(StationBrief stationBrief) {
           StationBrief changedStation=null;
        for (StationBrief profileStationBrief : this.stationBriefs) {
            if(profileStationBrief.getUid().equals(stationBrief.getUid())) {
                changedStation=profileStationBrief;
            }
        }
        if(changedStation!=null) {
            changedStation.setPushNotificationsStatus(stationBrief.getPushNotificationsStatus());
            changedStation.setAdCode(stationBrief.getAdCode());
        }

    }

    /**
     * Returns the first station whose uid equals the argument, or null when none does. Every
     * listed station must have a non-null uid.
     */
    public StationBrief getStationBrief(String stationUid) {
        for (StationBrief stationBrief : this.stationBriefs) {
            if(stationBrief.getUid().equals(stationUid)) {
                return stationBrief;
            }
        }
        return null;
    }
}
