// Stand-in for Tealium: an analytics service; keeps every tracked event (its data and type) and its global custom data in the app's SharedPreferences.
package com.tealium.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tealium {

    public enum LogLevel {
        VERBOSE
    }

    private static final List<Map<String, String>> trackedEvents = new CopyOnWriteArrayList<Map<String, String>>();
    private static Config config;

    public static void initialize(Config config) {
        Tealium.config = config;
    }

    public static SharedPreferences getGlobalCustomData() {
        return config.application.getSharedPreferences("tealium", Context.MODE_PRIVATE);
    }

    public static void track(Object control, Map<String, String> data, String eventType) {
        Map<String, String> event = new HashMap<String, String>(data);
        event.put("event_type", eventType);
        // The event is only kept in memory here; the real library sends it to Tealium's servers.
        trackedEvents.add(event);
    }

    public static List<Map<String, String>> getTrackedEvents() {
        return trackedEvents;
    }

    public static final class Config {

        private final Application application;

        private Config(Application application) {
            this.application = application;
        }

        public static Config create(Application application, String accountName, String profileName, String environmentName) {
            return new Config(application);
        }

        public Config setLibraryLogLevel(LogLevel logLevel) {
            return this;
        }
    }
}
