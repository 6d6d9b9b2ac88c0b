/*
 * Summary record of a station: uid and id, name, logo, background image URL, ad code, and an
 * integer push-notification status.
 */
package com.fenvitor.player.library.data.model;

public class StationBrief {

    private String uid;

    private String id;

    /**
     * An integer rather than a boolean; isPushNotificationsActive decides how it is read.
     * Profile.updateStationBrief copies it between instances.
     */
    private int pushNotificationsStatus;

    private String adCode;

    private String name;

    private String logo;

    private String backgroundImageUrl;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPushNotificationsStatus() {
        return pushNotificationsStatus;
    }

    public void setPushNotificationsStatus(int pushNotificationsStatus) {
        this.pushNotificationsStatus = pushNotificationsStatus;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
    public void setAdCode(String adCodeUid) {
        this.adCode = adCodeUid;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    /**
     * Only status 1 counts as active, so 0 or 2 return false. TealiumAnalyticsManager reports the
     * result as "On" or "Off".
     */
    public boolean isPushNotificationsActive() {
        return pushNotificationsStatus==1 ;
    }
}
