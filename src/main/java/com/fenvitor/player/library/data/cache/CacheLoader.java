/*
 * Seeds the download cache from files bundled in the app's assets, so cached copies exist before
 * any network fetch. Each step asks ServerApiImpl for the URL that the cache keys on, opens the
 * matching asset and hands both to CacheManager.copyCacheItem, which writes only when no cached
 * file exists yet. The localization and profile assets are also parsed here to find which strings
 * and background assets to copy.
 */
package com.fenvitor.player.library.data.cache;

import android.content.Context;
import android.util.Log;

import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.ServerApiImpl;
import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.Localizations;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.parser.ParserLocalizations;
import com.fenvitor.player.library.data.parser.ParserProfile;
import com.fenvitor.player.library.data.util.Settings;

import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CacheLoader {
    private static final String TAG = "CacheLoader";
    @Inject
    private CacheManager cacheManager;
    @Inject
    private DataManager dataManager;
    @Inject
    private ServerApiImpl serverApi;
    @Inject
    private Settings settings;
    @Inject
    private Context context;

    public interface CacheLoadListener {
        void onCacheCopyComplete();
    }

    @Inject
    public CacheLoader(Context context){
        this.context = context;
    }

    /**
     * Runs every copy synchronously on the calling thread. Each step catches and prints its own
     * exceptions, so one failure does not stop the rest, and the listener is called once at the
     * end even if some or all copies failed.
     */
    public void loadApplicationCache(CacheLoadListener listener) {

        Log.d(TAG, "loading application cache");

        long time = System.currentTimeMillis();

        // first copy localization
        this.copyLocalizations();

        // then copy profile
        this.copyProfile();

        // then copy strings for each available language
        this.copyStrings();

        // then copy station
        this.copyStation();
        // then backgrounds
        copyStationBackgrounds();

        long difftime = System.currentTimeMillis() - time;
        Log.d(TAG, "Load time: " + (difftime / 1000.0));

        // callback
        listener.onCacheCopyComplete();
    }

    private void copyLocalizations() {
        try {
            String localUrl = serverApi.getLocalizationURL();
            cacheManager.copyCacheItem(localUrl, null, context.getAssets().open("localization"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyProfile() {
        try {
            // The profile asset is stored under the key of the URL built with two null arguments,
            // so only a later lookup of that same URL finds the seeded file.
            String profileUrl = serverApi.getFavoritesURL(null, null);
            cacheManager.copyCacheItem(profileUrl, null, context.getAssets().open("profile"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStrings() {
        Scanner scanner;
        try {
            // The \\A delimiter makes next() return the whole asset as one string, which is parsed
            // to list the bundled languages; an empty asset makes next() throw, and the outer
            // catch absorbs it.
            scanner = new Scanner(context.getAssets().open("localization")).useDelimiter("\\A");
            ParserLocalizations parser = new ParserLocalizations(scanner.next(), false);
            scanner.close();
            Localizations localizations = parser.parse();
            for (Language language : localizations.getLanguages()) {
                // The inner try keeps one missing strings/<code> asset from skipping the remaining
                // languages; the language code is also the cache extra, so each language gets its
                // own key.
                try {
                    String stringsUrl = serverApi.getStringsURL(language.getCode());
                    cacheManager.copyCacheItem(stringsUrl, language.getCode(), context.getAssets().open("strings/" + language.getCode()));
                    Log.d(TAG, "copied strings-" + language.getCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStationBackgrounds() {
        Profile profile;
        Scanner scanner;
        try {
            scanner = new Scanner(context.getAssets().open("profile")).useDelimiter("\\A");
            final ParserProfile parser = new ParserProfile(scanner.next(), false);
            scanner.close();
            profile = parser.Parse();
            // Each file name under background/ is compared with the station UIDs from the bundled
            // profile, and a station's image URL is seeded only when an asset named exactly by its
            // UID exists. For example, background/abc is copied for the station whose UID is abc.
            final String[] backgroundFiles = context.getAssets().list("background");
            if (backgroundFiles.length > 0) {
                for (String file: backgroundFiles) {
                    for (StationBrief station: profile.getStationBriefs()) {
                        if (station.getUid().equals(file)) {
                            cacheManager.copyCacheItem(station.getBackgroundImageUrl(), null, context.getAssets().open("background/" + file));
                            Log.d(TAG, "copied background " + file);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStation() {
        try {
            String stationsUrl = serverApi.getStationsURL();
            cacheManager.copyCacheItem(stationsUrl, null, context.getAssets().open("station"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
