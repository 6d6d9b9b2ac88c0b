/*
 * Registers the device with Google Cloud Messaging using the project number from resources and
 * saves the returned registration id in SharedPreferences, where getDeviceId reads it back.
 */
package com.fenvitor.player.library.data.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenvitor.player.media.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

/**
 * Push notification manager.
 */
@Singleton
public class PushNotificationsManager {

    private static final String TAG = PushNotificationsManager.class.getSimpleName();

    private static final String KEY_DEVICE_ID = "device_id";

    @Inject
    private Context context;

    @Inject
    private SharedPreferences preferences;

    /**
     * Register the application to receive push notifications on current phone.
     * Must be run in a background thread.
     */
    public void register() {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String projectNumber = context.getString(R.string.cfg_gcm_projectnumber);
        String deviceId = "";
        try {
            // gcm.register blocks on the network, hence the background-thread rule. On IOException
            // nothing is stored, and any id saved earlier stays in place.
            deviceId = gcm.register(projectNumber);
            Log.d(TAG, "deviceId=" + deviceId);
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        } catch (IOException e) {
            Log.w(TAG, "could not register for push notifications", e);
        }
    }

    public String getDeviceId() {
        // Returns "not-available" until a registration has succeeded.
        return preferences.getString(KEY_DEVICE_ID, "not-available");
    }
}
