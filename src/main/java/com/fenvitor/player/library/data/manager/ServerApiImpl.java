/*
 * Builds server endpoint URLs by appending the public static path constants, and sometimes ids or
 * flags, to a base URL read from a string resource when Guice calls initialize. Every builder
 * relies on initialize having run first.
 */
package com.fenvitor.player.library.data.manager;

import android.content.Context;
import android.util.Log;

import com.fenvitor.player.media.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Construction of server API URLs.
 */
@Singleton
public class ServerApiImpl implements ServerApi {
    private static final String TAG = ServerApiImpl.class.getSimpleName();

    private String baseURL;

    /**
     * Injected initializer.
     *
     * @param context
     */
    @Inject
    public void initialize(Context context) {
        //load server base url from config (xml)
        baseURL = context.getString(R.string.cfg_server_baseurl);
    }

    private String getBaseURL() {
        return baseURL;
    }

    @Override
    public String getLocalizationURL() {
        return (getBaseURL() + szLocalization);
    }

    @Override
    public String getStringsURL(String sLanguage) {
        return (getBaseURL() + szStrings);
    }

    @Override
    public String getFavoritesURL(String deviceId, String uuid) {
        Log.d(TAG, "profile.php: " + getBaseURL() + szProfile);
        return (getBaseURL() + szProfile);
    }

    @Override
    public String getRegisterURL(String pushId) {
        // The push id goes straight after the register path, giving base +
        // "v1/profile/register/androidPushId/" + id.
        return (getBaseURL() + szRegister + pushId);
    }

    @Override
    public String getNotificationsSettingsURL(String stationId, boolean status) {
        // The status becomes 1 or 0, so stationId "42" with true yields base +
        // "v1/profile/notify/42/1".
        String sURL = szProfile + "notify/" + stationId + "/" + (status ? 1 : 0);
        return (getBaseURL() + sURL);
    }

    @Override
    public String getStationsURL() {
        return (getBaseURL() + szGetStation);
    }

    @Override
    public String getStatsURL() {
        return (getBaseURL() + szStats);
    }

    @Override
    public String getIRURL(String stationId) {
        return (getBaseURL() + sziReport + stationId);
    }

    /**
     * Returns a fixed address that does not depend on baseURL.
     */
    public String getBackgroundBaseURL() {
        return "http://stream.dev.example/assets/stationbackground/";
    }

    /**
     * These paths are public and non-final, so reassigning one changes every URL built from it
     * afterwards. The paths that take a trailing id end with a slash.
     */
    public static String szLocalization = "v1/localization";
    public static String szStrings = "v1/strings";

    public static String szGetStation = "v1/station/";
    public static String szProfile = "v1/profile/";
    public static String szSearch = "search.php";
    public static String szDirectory = "directory.php";
    public static String szRegister = "v1/profile/register/androidPushId/"; //{androidPushId}
    public static String szLogin = "login_user.php";
    public static String szLogout = "logout_user.php";
    public static String szStats = "v1/stats";
    public static String sziReport = "v1/picture/";

}
