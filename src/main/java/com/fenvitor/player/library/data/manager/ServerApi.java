package com.fenvitor.player.library.data.manager;

/**
 * API to the server where the application connects to get complex station details.
 */
public interface ServerApi {

    /**
     * Return URL to the server where we can get localization data.
     *
     * @return url
     */
    public String getLocalizationURL();

    /**
     * get URL to the server where we can get the language strings (titles, etc)
     *
     * @return url
     */
    public String getStringsURL(String sLanguage);

    /**
     * Return URL to the server where we can get the favorites for current user.
     *
     * @param deviceId
     * @param uuid
     * @return url
     */
    public String getFavoritesURL(String deviceId, String uuid);

    /**
     * URL used to register for push notification (the push notification id is passed as parameter).
     *
     * @param pushId
     * @return url
     */
    public String getRegisterURL(String pushId);

    /**
     * Return the URL to send the notification settings for current user for specified station like.
     *
     * @param stationId
     * @param value
     * @return url
     */
    public String getNotificationsSettingsURL(String stationId, boolean value);

    /**
     * Return URL to the server where we can get all stations.
     *
     * @return url
     */
    public String getStationsURL();

    /**
     * Return URL to the server where we can send statistics.
     *
     * @return url
     */
    public String getStatsURL();


    /**
     * url for iReport plugin
     *
     * @return url
     */
    public String getIRURL(String stationId);
}
