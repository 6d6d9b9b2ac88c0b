/*
 * Coordinates the player's data layer. It fetches device registration, the localization list,
 * language strings, the favorites profile and the station list through the cache manager, parses
 * each downloaded file, and keeps the results in memory and in shared preferences. Initialization
 * is a chain started on a background thread: register, then localizations, then language strings,
 * then profile, then stations. Failures in the first three steps still move on to the next step,
 * while a failed profile or station load ends the chain with onInitializationFailed. Once
 * initialization succeeds, a main-looper Handler reloads stations every ten minutes and notifies
 * the registered update listeners.
 */
package com.fenvitor.player.library.data.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvitor.player.library.data.cache.CacheItem;
import com.fenvitor.player.library.data.cache.CacheListener;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;
import com.fenvitor.player.library.data.cache.RecordingsManager;
import com.fenvitor.player.library.data.manager.listener.ChangeLanguageListener;
import com.fenvitor.player.library.data.manager.listener.InitializationListener;
import com.fenvitor.player.library.data.manager.listener.LanguageChangeListener;
import com.fenvitor.player.library.data.manager.listener.LoadLanguageListener;
import com.fenvitor.player.library.data.manager.listener.LoadLocalizationsListener;
import com.fenvitor.player.library.data.manager.listener.LoadProfileListener;
import com.fenvitor.player.library.data.manager.listener.LoadStationsListener;
import com.fenvitor.player.library.data.manager.listener.SetStationNotificationListener;
import com.fenvitor.player.library.data.manager.listener.StationUpdateListener;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.Localizations;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.parser.ParserLocalizations;
import com.fenvitor.player.library.data.parser.ParserProfile;
import com.fenvitor.player.library.data.parser.ParserStations;
import com.fenvitor.player.library.data.parser.ParserStrings;
import com.fenvitor.player.library.data.util.DefaultStrings;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.media.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

/**
 * Singleton class of "Data Manager" component.
 * <p/>
 * Controls the data layer of the player library.
 * Parses data, caches files and deletes outdated downloads.
 */
@Singleton
public class DataManagerImpl implements DataManager {

    private static final String TAG = "DataManagerImpl";

    /**
     * Preference key for the selected quality, which is one of the values in qualities; the stored
     * default is 3.
     */
    public static final String KEY_QUALITY = "quality";
    private static final String KEY_LANGUAGE = "language";

    /**
     * Preference key holding the URL of the last splash image that is known to be in the cache, or
     * null when there is none.
     */
    private static final String KEY_LASTEST_SPLASH = "latest_splash";

    /**
     * Null until a saved value is restored, loadLocalizations picks a language, or setLanguage is
     * called.
     */
    private String selectedLanguage;
    private int selectedQuality;

    @Inject
    private AnalyticsManager analyticsManager;

    @Inject
    StatisticsManager statisticsManager;

    @Inject
    CacheManager cache;

    @Inject
    PushNotificationsManager pushNotificationsManager;

    @Inject
    DownloadManager downloadManager;

    @Inject
    Settings settings;

    @Inject
    SharedPreferences preferences;

    @Inject
    Context context;

    @Inject
    ServerApi serverApi;

    @Inject
    RecordingsManager recordingsManager;

    @Inject
    private StatisticsManager statsManager;

    private Profile profile;

    private Localizations localizations;

    /**
     * A Vector, so adds and removes from any thread lock the same list that the refresh loop
     * iterates on the main thread.
     */
    private List<StationUpdateListener> stationUpdatesListeners;

    /**
     * Keyed by station uid and wrapped in a synchronized map, so puts from cache callbacks and
     * reads through getStation use one lock.
     */
    private Map<String, StationFull> stations;

    /**
     * Quality levels 1, 2 and 3, which getQualityName maps to low, medium and high.
     */
    private List<Integer> qualities;

    private HashMap<String, String> strings;
    private HashMap<String, Language> languages;

    private String latestSplashUrl = null;
    private LanguageChangeListener languageChangeListener = null;

    private static final int WHAT_UPDATE_STATIONS = 1;

    /**
     * 10 * 60 * 1000 = 600000 ms, so the station refresh runs every ten minutes.
     */
    private static final int STATIONS_REFRESH_INTERVAL = 10 * 60 * 1000;

    private Handler handler;

    /**
     * Guice calls injected methods after it injects fields, so context and preferences are already
     * set when this runs.
     */
    @Inject
    private void initialize() {

        // The only message handled is WHAT_UPDATE_STATIONS. It reloads stations and reschedules
        // itself on both success and failure, so once the first message is sent the refresh loop
        // keeps running.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    case WHAT_UPDATE_STATIONS:
                        loadStations(new LoadStationsListener() {
                            @Override
                            public void onLoadStationsSuccess() {
                                // Posting keeps the listener calls on the main thread, whatever
                                // thread the cache callback runs on.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (StationUpdateListener listener : stationUpdatesListeners
                                                ) {
                                            listener.stationUpdated();
                                        }
                                    }
                                });
                                // The next refresh is queued only after this one finishes, so two
                                // loads from this loop never overlap.
                                handler.sendEmptyMessageDelayed(WHAT_UPDATE_STATIONS, STATIONS_REFRESH_INTERVAL);
                            }

                            @Override
                            public void onLoadStationsFail(Exception exception) {
                                handler.sendEmptyMessageDelayed(WHAT_UPDATE_STATIONS, STATIONS_REFRESH_INTERVAL);
                            }
                        });
                        break;
                }
            }
        };

        qualities = new LinkedList<>();
        qualities.add(1);
        qualities.add(2);
        qualities.add(3);

        // With nothing saved, the default is 3, the highest quality.
        selectedQuality = preferences.getInt(KEY_QUALITY, 3);
        // Null here makes loadLocalizations choose a language from the device locale.
        selectedLanguage = preferences.getString(KEY_LANGUAGE, null);

        strings = new HashMap<>();
        stations = Collections.synchronizedMap(new HashMap<>());
        stationUpdatesListeners = new Vector<>();

        // Restores the last cached splash URL, so getLatestSplashUrl has a value before the
        // profile loads.
        latestSplashUrl = preferences.getString(KEY_LASTEST_SPLASH, null);
    }

    @Override
    public void loadProfile(final LoadProfileListener listener) {
        // The favorites URL is built from the settings UUID and the push device id, and is
        // requested with online priority.
        cache.addRequest(serverApi.getFavoritesURL(settings.getUUID(), pushNotificationsManager.getDeviceId()), null, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {
                ParserProfile parser = new ParserProfile(fileLocation, true);
                // The field is overwritten even when parsing returns null, so getProfile can
                // become null after a bad response.
                profile = parser.Parse();
                // Success requires both a profile and its station brief list. A profile without
                // briefs is reported as a failure.
                if (profile != null && profile.getStationBriefs() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadProfileSuccess(profile);
                        }
                    });
                    // The splash refresh starts only for a profile that passed the check above.
                    updateSplashUrl();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadProfileFail(new Exception("profile null"));
                        }
                    });
                }
            }

            @Override
            public void onFailed(final Exception exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadProfileFail(exception);
                    }
                });
            }
        }, CacheManager.CACHE_ONLINE_PRIORITY);
    }

    /**
     * Runs on its own thread and compares the profile's splash URL with latestSplashUrl. For
     * example, if the stored URL is A and the profile gives B, B is kept without downloading when
     * its cache file already exists. Otherwise B is downloaded to the cache item's path. If that
     * download throws, null is stored instead.
     */
    private void updateSplashUrl() {
        // Download the splash image on its own thread
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A profile with no splash URL clears both the in-memory value and the saved
                // preference.
                if (profile == null || profile.getSplashBackgroundUrl() == null || profile.getSplashBackgroundUrl().isEmpty()) {
                    latestSplashUrl = null;
                    preferences.edit().putString(KEY_LASTEST_SPLASH, null).commit();
                } else {
                    Log.d(TAG, "splashURL=" + profile.getSplashBackgroundUrl());
                    // Skipping an unchanged URL avoids downloading the same image again on every
                    // profile load.
                    if (latestSplashUrl == null || !latestSplashUrl.equals(profile.getSplashBackgroundUrl())) {
                        String newSplash = null;
                        CacheItem item = cache.createCacheItem(profile.getSplashBackgroundUrl(), null);
                        if (item != null && item.fileExists()) {
                            newSplash = profile.getSplashBackgroundUrl();
                        } else {
                            try {
                                downloadManager.downloadUrlToFile(profile.getSplashBackgroundUrl(), item.getFilePath());
                                newSplash = profile.getSplashBackgroundUrl();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed download leaves newSplash null, so the saved value is cleared
                        // until a later profile load succeeds.
                        preferences.edit().putString(KEY_LASTEST_SPLASH, newSplash).commit();
                        latestSplashUrl = newSplash;
                    }
                }
            }
        }.start();
    }

    @Override
    public String getLatestSplashUrl() {
        return latestSplashUrl;
    }

    /**
     * First step of the initialization chain: push registration, then a call to the register URL.
     * The outcome of that call does not stop the chain.
     */
    public void registerDevice(final InitializationListener listener) {
        // Push notifications
        pushNotificationsManager.register();

        // Kept in a field so that both register callbacks hand off to initializeLanguages in the
        // same way.
        loadLocalizationsListener = new LoadLocalizationsListener() {
            @Override
            public void onLoadLocalizationsSuccess(Localizations localizations) {
                Log.d(TAG, "initialize -> loadLocalizationsSuccess");
                initializeLanguages(listener);
            }

            @Override
            public void onLoadLocalizationsFail(Exception exception) {
                Log.d(TAG, "initialize -> loadLocalizationsFailed");
                initializeLanguages(listener);
            }
        };
        cache.addRequest(serverApi.getRegisterURL(pushNotificationsManager.getDeviceId()), null, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {
                // TODO register should return something to make sure it's ok
                Log.d(TAG, "androidPushId registered");
                // The response file is not read; reaching the server is enough to continue.
                loadLocalizations(loadLocalizationsListener);
            }

            @Override
            public void onFailed(Exception exception) {
                Log.d(TAG, "androidPushId register failed");
                loadLocalizations(loadLocalizationsListener);
            }
        });
    }

    /**
     * Maps the resource id to its server key through DefaultStrings and looks it up in the map
     * from the last successful loadLanguage. Returns null when the key is absent.
     */
    private String getLocalizedString(int stringId) {
        return strings.get(DefaultStrings.getStringKey(stringId));
    }

    @Override
    public String getString(int id) {
        // step1. get the user-generated strings if any
        String result = getLocalizedString(id);
        // step2. default to system strings, if any
        if (result == null) {
            result = context.getString(id);
        }
        // step 3. in case we have multilines, convert \n to next line...
        result = result.replace("\\n", "\n");
        //return value
        return result;
    }

    private LoadLocalizationsListener loadLocalizationsListener;

    private void initializeLanguages(final InitializationListener listener) {
        // Uses selectedLanguage, which loadLocalizations has set by this point when no saved
        // language existed. Both outcomes continue to the profile step.
        loadLanguage(selectedLanguage, new LoadLanguageListener() {
            @Override
            public void onLoadLanguageSuccess(HashMap<String, String> strings) {
                Log.d(TAG, "initialize -> loadLanguageSuccess");
                initializeProfile(listener);
            }

            @Override
            public void onLoadLanguageFail(Exception exception) {
                Log.d(TAG, "initialize -> loadLanguageFailed");
                initializeProfile(listener);
            }
        });
    }

    /**
     * Loads the profile, then stations. Only when both succeed does it start the refresh loop and
     * report success.
     */
    private void initializeProfile(final InitializationListener listener) {
        loadProfile(new LoadProfileListener() {
            @Override
            public void onLoadProfileSuccess(final Profile loadedProfile) {
                Log.d(TAG, "initialize -> loadProfileSuccess");
                loadStations(new LoadStationsListener() {

                    @Override
                    public void onLoadStationsSuccess() {
                        // Schedules the first refresh one interval from now and posts
                        // onInitializationSuccess to the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                handler.sendEmptyMessageDelayed(WHAT_UPDATE_STATIONS, STATIONS_REFRESH_INTERVAL);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onInitializationSuccess();
                                    }
                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onLoadStationsFail(Exception exception) {
                        // Called directly rather than posted through the handler, unlike
                        // onInitializationSuccess.
                        listener.onInitializationFailed();
                    }


                });
            }

            @Override
            public void onLoadProfileFail(Exception exception) {
                Log.d(TAG, "initialize -> loadProfileFailed");
                listener.onInitializationFailed();
            }
        });
    }

    /**
     * Merges the parsed stations into the map by uid. Stations missing from a newer list stay in
     * the map. A null or empty list is reported as a failure with a null exception. Listener
     * callbacks here are invoked directly, not posted.
     */
    private void loadStations(final LoadStationsListener listener) {
        cache.addRequest(serverApi.getStationsURL(), null, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {
                Log.d(TAG, "loadStation getdata success");
                ParserStations parser = new ParserStations(fileLocation, true);
                List<StationFull> stationsList = parser.Parse();
                if (stationsList != null && stationsList.size() > 0) {
                    // Only the first station with a non-null analytics id sets the UID. For
                    // stations A(null), B("x"), C("y"), the UID becomes "x".
                    boolean canPickupAnalytics = true;
                    for (StationFull st : stationsList) {
                        stations.put(st.getUid(), st);
                        if (canPickupAnalytics && st.getAnalyticsId() != null) {
                            analyticsManager.setAnalyticsUID(st.getAnalyticsId());
                            canPickupAnalytics = false;
                        }
                        for (Channel channel : st.getChannels()) {
                            List<Entry> entries = channel.getEntries();
                            for (Entry entry : entries) {
                                if (entry instanceof Recording) {
                                    Recording recording = (Recording) entry;
                                    // When a newer version of a recording exists, its download is
                                    // removed and it is marked unopened, so the user sees it as
                                    // new.
                                    if (recordingsManager.isUpdateAvailable(recording)) {
                                        // update
                                        recordingsManager.deleteDownload(recording);
                                        recordingsManager.markAsNotOpened(recording);
                                    }
                                }
                            }
                        }
                    }
                    listener.onLoadStationsSuccess();
                } else {
                    Log.d(TAG, "loadStation parse failed");
                    listener.onLoadStationsFail(null);
                }

            }

            @Override
            public void onFailed(Exception exception) {
                Log.d(TAG, "loadStations getdata failed", exception);
                listener.onLoadStationsFail(exception);
            }
        }, CacheManager.CACHE_ONLINE_PRIORITY);

        //let's run the stats upload every time we load stations file.
        statsManager.sendStatsToServer();

    }

    /**
     * Runs registerDevice on a new thread, so the whole chain starts off the caller's thread.
     */
    @Override
    public void initialize(final InitializationListener listener) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                 registerDevice(listener);
            }
        }.start();
    }

    /**
     * On success the parsed map replaces strings as a whole, so getString switches language at
     * once. If parsing throws, the previous strings remain.
     */
    public void loadLanguage(final String languageCode, final LoadLanguageListener listener) {
        cache.addRequest(serverApi.getStringsURL(languageCode), languageCode, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {
                ParserStrings parser = new ParserStrings(fileLocation, true);
                try {
                    strings = parser.parse();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadLanguageSuccess(strings);
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, e.getMessage(), e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadLanguageFail(e);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadLanguageFail(e);
                    }
                });
            }
        }, CacheManager.CACHE_ONLINE_PRIORITY);
    }

    @Override
    public void loadLocalizations(final LoadLocalizationsListener listener) {
        cache.addRequest(serverApi.getLocalizationURL(), null, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {
                Log.d(TAG, "loadLocalizations onSuccess");
                ParserLocalizations parser = new ParserLocalizations(fileLocation, true);
                try {
                    // Assigned before the language choice below, because setLanguage reads
                    // localizations.getLanguage.
                    localizations = parser.parse();


                    // Runs only when no language is saved. It picks the device locale's language
                    // if the server offers it, and otherwise the first offered language. For
                    // example, device "de" with offered en and fr gives en. Because setLanguage
                    // persists the choice, later launches skip this.
                    if (selectedLanguage == null) {
                        String localLanguage = Locale.getDefault().getLanguage();
                        String systemLanguage = null;
                        for (Language lang : localizations.getLanguages()) {
                            if (lang.getCode().equals(localLanguage)) {
                                systemLanguage = lang.getCode();
                            }
                        }
                        if (systemLanguage == null) {
                            setLanguage(localizations.getLanguages().get(0).getCode());
                        } else {
                            setLanguage(systemLanguage);
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadLocalizationsSuccess(localizations);
                        }
                    });
                } catch (final JSONException e) {
                    Log.w(TAG, e.getMessage(), e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadLocalizationsFail(e);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadLocalizationsFail(e);
                    }
                });
            }
        }, CacheManager.CACHE_ONLINE_PRIORITY);
    }

    /**
     * Linear search over the profile's briefs by uid. Returns null when no profile is loaded or no
     * brief matches.
     */
    @Override
    public StationBrief getStationInfo(String stationId) {
        if (profile != null && profile.getStationBriefs() != null) {
            for (StationBrief sb : profile.getStationBriefs()) {
                if (sb.getUid().equals(stationId))
                    return sb;
            }
        }

        return null;
    }

    @Override
    public void setStationNotification(final String id, final boolean newStatus, final SetStationNotificationListener listener) {
        Log.d(TAG, "setStationNotification id=" + id + " status=" + newStatus);
        cache.addRequest(serverApi.getNotificationsSettingsURL(id, newStatus), id, new CacheListener() {
            @Override
            public void onSuccess(String fileLocation) {

                ParserProfile parser = new ParserProfile(fileLocation, true);
                parser.Parse();
                // Relies on the profile being loaded and holding a brief for this id.
                StationBrief sb = profile.getStationBrief(id);
                sb.setPushNotificationsStatus(newStatus ? 1 : 0);
                profile.updateStationBrief(sb);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSetStationNotificationSuccess(newStatus ? 1 : 0);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final Exception exception) {
                getStationInfo(id);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSetStationNotificationFail(exception);
                        }
                    });
                }
            }
        }, CacheManager.CACHE_ONLINE_PRIORITY);
    }

    @Override
    public String getLanguage() {
        return selectedLanguage;
    }

    /**
     * Settings are told only when the code differs from the current one, but the change listener
     * is called every time. The comparison happens before selectedLanguage is updated. Strings are
     * not reloaded here; changeLanguage does that.
     */
    @Override
    public void setLanguage(String language) {
        if (!language.equals(this.selectedLanguage)) {
            settings.setLanguage(language);
        }
        Language lang = localizations.getLanguage(language);
        if (languageChangeListener != null) {
            languageChangeListener.onLanguageChange(lang);
        }
        selectedLanguage = language;
        preferences.edit().putString(KEY_LANGUAGE, language).commit();
    }

    @Override
    public List<Integer> getQualities() {
        return qualities;
    }

    @Override
    public void setQuality(int quality) {
        selectedQuality = quality;
        preferences.edit().putInt(KEY_QUALITY, quality).commit();
    }

    @Override
    public int getQuality() {
        return selectedQuality;
    }

    @Override
    public Localizations getLocalizations() {
        return localizations;
    }

    @Override
    public String getQualityName(int quality) {
        String name = null;
        switch (quality) {
            case 1:
                name = getString(R.string.quality_level_low);
                break;
            case 2:
                name = getString(R.string.quality_level_medium);
                break;
            case 3:
                name = getString(R.string.quality_level_high);
                break;
        }
        return name;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public StationFull getStation(String stationId) {
        return stations.get(stationId);
    }

    @Override
    public void registerForStationUpdates(StationUpdateListener listener) {
        stationUpdatesListeners.add(listener);
    }

    @Override
    public void unregisterFromStationUpdates(StationUpdateListener listener) {
        stationUpdatesListeners.remove(listener);
    }

    @Override
    public void changeLanguage(final String newLanguage, final ChangeLanguageListener listener) {
        final String oldLanguage = getLanguage();
        setLanguage(newLanguage);
        loadLanguage(newLanguage, new LoadLanguageListener() {
            @Override
            public void onLoadLanguageSuccess(HashMap<String, String> strings) {
                // Removing pending messages before sending one keeps a single refresh loop.
                // Without this, each language change would start another loop that runs every ten
                // minutes.
                handler.removeMessages(WHAT_UPDATE_STATIONS);
                handler.sendEmptyMessage(WHAT_UPDATE_STATIONS);
                listener.onChangeLanguageSuccess(newLanguage);
            }

            @Override
            public void onLoadLanguageFail(Exception exception) {
                setLanguage(oldLanguage);
                listener.onChangeLanguageFailed(selectedLanguage, exception);
            }
        });
    }

    @Override
    public void setLanguageChangeListener(LanguageChangeListener languageChangeListener) {
        this.languageChangeListener = languageChangeListener;
    }
}
