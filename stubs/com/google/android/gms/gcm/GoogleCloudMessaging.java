// Stand-in for Google Cloud Messaging: a push service; hands out a registration id made once for this install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String registrationId = preferences.getString("registration_id", null);
        if (registrationId == null) {
            // The real register() fetches the id from the GCM servers; here the id is a random
            // UUID made on the device.
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString("registration_id", registrationId).commit();
        }
        return registrationId;
    }
}
