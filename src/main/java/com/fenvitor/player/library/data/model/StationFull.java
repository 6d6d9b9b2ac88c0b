/*
 * Full station record that extends the summary with a description, ad settings, phone, Twitter
 * handle, channels, actions, languages, an analytics id and naming fields. It keeps its own ad
 * code and background image fields, which shadow the parent's. Its overridden accessors route
 * every call through these fields, so the parent's copies stay unset when the values are set
 * through a StationFull. The five ad flags start as false until their setters change them.
 */
package com.fenvitor.player.library.data.model;

import java.util.List;

public class StationFull extends StationBrief {
    private String description;

    /**
     * Shadows StationBrief.adCode. When Profile.updateStationBrief is handed a StationFull, it
     * reads this field through the overridden getAdCode.
     */
    private String adCode;

    private String adInterstitialCode ;
    /**
     * All five ad triggers are plain booleans that default to false when the object is created.
     */
    private boolean showAdOnStreamEnd;
    private boolean showAdOnPause;
    private boolean showAdOnPlay;
    private boolean showAdOnCloseApp;
    private boolean showAdOnSelectStation;

    private String phone;

    private String twitterHandler;

    private List<Channel> channels;

    private List<Action> actions;

    /**
     * Shadows StationBrief.backgroundImageUrl and is reached only through the two overrides below.
     */
    private String backgroundImageUrl;

    private String analyticsId;

    private List<Language> languages;

    private String displayName;

    private String nameUrl;

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    @Override
    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    @Override
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void setAdCode(String adUid) {
        this.adCode = adUid;
    }

    @Override
    public String getAdCode() {
        return adCode;
    }

    public String getAdInterstitialCode() {
        return adInterstitialCode;
    }

    public void setAdInterstitialCode(String adInterstitialCode) {
        this.adInterstitialCode = adInterstitialCode;
    }

    public boolean isShowAdOnStreamEnd() {
        return showAdOnStreamEnd;
    }

    public void setShowAdOnStreamEnd(boolean showAdOnStreamEnd) {
        this.showAdOnStreamEnd = showAdOnStreamEnd;
    }

    public boolean isShowAdOnPause() {
        return showAdOnPause;
    }

    public void setShowAdOnPause(boolean showAdOnPause) {
        this.showAdOnPause = showAdOnPause;
    }

    public boolean isShowAdOnPlay() {
        return showAdOnPlay;
    }

    public void setShowAdOnPlay(boolean showAdOnPlay) {
        this.showAdOnPlay = showAdOnPlay;
    }

    public boolean isShowAdOnCloseApp() {
        return showAdOnCloseApp;
    }

    public void setShowAdOnCloseApp(boolean showAdOnCloseApp) {
        this.showAdOnCloseApp = showAdOnCloseApp;
    }

    public boolean isShowAdOnSelectStation() {
        return showAdOnSelectStation;
    }

    public void setShowAdOnSelectStation(boolean showAdOnSelectStation) {
        this.showAdOnSelectStation = showAdOnSelectStation;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
    /**
     * Treats both null and the literal text "null" as no phone, so "null" returns false while
     * "5551234" returns true.
     */
    public boolean hasPhone() {
        return !(getPhone()==null || getPhone().equals("null"));
    }

    public String getTwitterHandler() {
        return twitterHandler;
    }

    public void setTwitterHandler(String twitterHandler) {
        this.twitterHandler = twitterHandler;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;

    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }
    public void setAnalyticsId(String aId) {
        analyticsId = aId;
    }
    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getNameUrl() {
        return nameUrl;
    }

    public void setNameUrl(String nameUrl) {
        this.nameUrl = nameUrl;
    }
}
