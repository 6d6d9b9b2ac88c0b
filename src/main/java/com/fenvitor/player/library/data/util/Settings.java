/*
 * Stores the app's persistent settings in the injected SharedPreferences: an install UUID, the
 * chosen language code, whether the disclaimer was checked, and a Twitter token and secret. Each
 * setter writes with commit, so the value is stored before the setter returns. The getters return
 * null, or false for the disclaimer, until a value is set.
 */
package com.fenvitor.player.library.data.util;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.UUID;

@Singleton
public class Settings {

    private static final String KEY_UUID = "uuid";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_DISCLAIMER_CHECKED = "disclaimer_checked";
    private static final String KEY_TWITTER_TOKEN = "twitter_token";
    private static final String KEY_TWITTER_SECRET = "twitter_secret";

    @Inject
    private SharedPreferences preferences;

    /**
     * Makes and saves a random UUID on the first call and returns the stored one after that. It is
     * synchronized so two threads making the first call cannot each create and store a different
     * id.
     */
    public synchronized String getUUID() {
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, unlike apply, so the id is stored by the time it is
            // returned.
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, null);
    }

    public void setLanguage(String language) {
        preferences.edit().putString(KEY_LANGUAGE, language).commit();
    }

    public boolean getDisclaimerChecked() {
        return preferences.getBoolean(KEY_DISCLAIMER_CHECKED, false);
    }

    public void setDisclaimerChecked(boolean checked) {
        preferences.edit().putBoolean(KEY_DISCLAIMER_CHECKED, checked).commit();
    }

    public String getTwitterToken() {
        return preferences.getString(KEY_TWITTER_TOKEN, null);
    }

    public void setTwitterToken(String token) {
        preferences.edit().putString(KEY_TWITTER_TOKEN, token).commit();
    }

    public String getTwitterSecret() {
        return preferences.getString(KEY_TWITTER_SECRET, null);
    }

    public void setTwitterSecret(String secret) {
        preferences.edit().putString(KEY_TWITTER_SECRET, secret).commit();
    }
}
