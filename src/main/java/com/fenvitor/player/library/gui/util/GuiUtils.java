/*
 * Loads and caches images for the player screens, reads the music stream volume, applies a bundled
 * font and keeps visited flags for actions in shared preferences. Station backgrounds are looked
 * up in backgroundsCache by URL. Each one gets a half-size blurred copy, made once and kept in
 * bluredCache, either on demand in loadStationBackground or for a whole profile in
 * initialize(Profile). Other images arrive from cacheManager as files, are decoded, kept in a
 * memory-only BitmapLruCache and handed back through handler.
 */
package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.fenvitor.player.library.data.cache.CacheListener;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.npi.blureffect.Blur;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.util.RoboAsyncTask;

import uk.co.senab.bitmapcache.BitmapLruCache;

@Singleton
public class GuiUtils {
    private static final String TAG = GuiUtils.class.getSimpleName();

    @Inject
    private Context context;
    @Inject
    private SharedPreferences preferences;
    @Inject
    private CacheManager cacheManager;
    @Inject
    private DownloadManager downloadManager;
    /**
     * Station background entries, looked up by background image URL; built in initialize() from
     * the injected managers.
     */
    private BitmapCache backgroundsCache;
    /**
     * In-memory cache for images from loadBitmapFromUrl, keyed by their URL.
     */
    private BitmapLruCache bitmapCache;

    /**
     * Blurred background per background URL; synchronized because the async task in
     * loadStationBackground writes it off the main thread while callbacks read it.
     */
    private Map<String, Bitmap> bluredCache;

    /**
     * Created without a Looper, so it posts to the thread that constructs this singleton, and
     * loadBitmapFromUrl delivers its results there.
     */
    private Handler handler = new Handler();

    private static final String KEY_BITMAP_STATION = "station_";

    // prefix for the visited-action preference keys
    private static final String KEY_ACTION = "action_";
    private static final String KEY_BITMAP_BLUR = "blur_";

    /**
     * Guice calls injected methods after field injection, so context and the managers are set
     * here; every other method needs the caches built here.
     */
    @Inject
    private void initialize() {
        BitmapLruCache.Builder bitmapCacheBuilder = new BitmapLruCache.Builder(context);
        bitmapCacheBuilder.setMemoryCacheEnabled(true);
        // The memory limit is derived from the heap size, and with the disk layer off, entries
        // live only in memory.
        bitmapCacheBuilder.setMemoryCacheMaxSizeUsingHeapSize();
        bitmapCacheBuilder.setDiskCacheEnabled(false);
        bitmapCache = bitmapCacheBuilder.build();

        backgroundsCache = new BitmapCache(context, cacheManager, downloadManager, 6);
        bluredCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }

    /**
     * Load the station background
     *
     * @param stationBrief
     * @param listener
     */
    public void loadStationBackground(final StationBrief stationBrief, final LoadStationBackgroundListener listener) {
        Log.d(TAG, "loadStationBackground " + stationBrief.getName());

        long startTimeLoad = System.currentTimeMillis();

        // On a miss, the lookup and blur run in call() of a RoboAsyncTask, and the listener hears
        // from onSuccess or onException. On a hit, the listener is called at once on the caller's
        // thread with whatever blurred bitmap the map holds, or null if none was made.
        if (!backgroundsCache.hasBitmap(stationBrief.getBackgroundImageUrl())) {
            new RoboAsyncTask<BitmapCacheEntry>(context) {
                @Override
                public BitmapCacheEntry call() throws Exception {
                    long startTimeCall = System.currentTimeMillis();

                    long startTime = System.currentTimeMillis();
                    // When this is null, no blur is made and onSuccess passes a null entry.
                    BitmapCacheEntry cacheEntry = backgroundsCache.getBitmap(stationBrief.getBackgroundImageUrl());

                    Log.d(TAG, "loadOriginal (" + stationBrief.getName() + ") t=" + (System.currentTimeMillis() - startTime));

                    if (cacheEntry != null) {
                        startTime = System.currentTimeMillis();
                        if (!bluredCache.containsKey(stationBrief.getBackgroundImageUrl())) {
                            // Halving both sides quarters the pixel count before Blur.fastblur
                            // runs, e.g. 1080x1920 becomes 540x960, and integer division drops odd
                            // remainders.
                            Bitmap scaled = Bitmap.createScaledBitmap(cacheEntry.bitmap, cacheEntry.bitmap.getWidth() / 2, cacheEntry.bitmap.getHeight() / 2, true);

                            Log.d(TAG, "loadScaled (" + stationBrief.getName() + ") t=" + (System.currentTimeMillis() - startTime));

                            startTime = System.currentTimeMillis();
                            Bitmap blured = Blur.fastblur(context, scaled, 4);
                            Log.d(TAG, "createBlur (" + stationBrief.getName() + ") t=" + (System.currentTimeMillis() - startTime));
                            bluredCache.put(stationBrief.getBackgroundImageUrl(), blured);
                        }
                        Log.d(TAG, "call (" + stationBrief.getName() + ") t=" + (System.currentTimeMillis() - startTimeCall));
                    }

                    return cacheEntry;
                }

                @Override
                protected void onSuccess(BitmapCacheEntry cacheEntry) throws Exception {
                    Log.d(TAG, "loadStationBackground " + stationBrief.getName() + " time=" + (System.currentTimeMillis() - startTimeLoad));
                    // The blur is read back from the map, since call() returns only the entry.
                    listener.onLoadStationBackgroundSuccess(cacheEntry, bluredCache.get(stationBrief.getBackgroundImageUrl()));
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    listener.onLoadStationBackgroundFailed(e);
                }
            }.execute();
        } else {
            Log.d(TAG, "loadStationBackground " + stationBrief.getName() + " time=" + (System.currentTimeMillis() - startTimeLoad));
            listener.onLoadStationBackgroundSuccess(backgroundsCache.getBitmap(stationBrief.getBackgroundImageUrl()), bluredCache.get(stationBrief.getBackgroundImageUrl()));
        }
    }

    /**
     * Multiplying before dividing keeps integer precision: volume 7 of a maximum 15 gives 700 / 15
     * = 46, where 7 / 15 * 100 would give 0.
     */
    public static int getMediaVolumePercent(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return 100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void loadBitmapFromUrl(final String url, final LoadBitmapListener listener) {
        // On a hit, the listener is called directly on the calling thread without going through
        // handler.
        if (bitmapCache.contains(url)) {
            listener.onLoadBitmapSuccess(bitmapCache.get(url));
        } else {
            // On a miss, cacheManager fetches the URL and reports a local file path, which is
            // decoded in this callback.
            cacheManager.addRequest(url, null, new CacheListener() {
                @Override
                public void onSuccess(String result) {
                    Bitmap bitmap = BitmapFactory.decodeFile(result);
                    // decodeFile returns null for data it cannot decode, so that case goes through
                    // onFailed and reaches the listener through handler too.
                    if (bitmap == null) { // not an image
                        onFailed(new Exception("cannot decode " + url));
                        return;
                    }
                    final BitmapDrawable bitmapDrawable = bitmapCache.put(url, bitmap);
                    // Posting puts the listener call on the handler's thread, whatever thread the
                    // cache callback came on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadBitmapSuccess(bitmapDrawable);
                        }
                    });
                }

                @Override
                public void onFailed(final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadBitmapFailed(e);
                        }
                    });
                }
            });
        }
    }

    public void setFont(TextView textView, StationFull stationFull) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "jomalhari.ttf");

        textView.setTypeface(tf);
    }

    /**
     * Runs synchronously on the caller's thread. It blurs each profile background not yet in
     * bluredCache, then hands the entry back to backgroundsCache.
     */
    public void initialize(Profile profile) {
        long startTime = System.currentTimeMillis();
        for (StationBrief stationBrief : profile.getStationBriefs()) {
            if (!bluredCache.containsKey(stationBrief.getBackgroundImageUrl())) {
                BitmapCacheEntry cacheEntry = backgroundsCache.getBitmap(stationBrief.getBackgroundImageUrl());
                if (cacheEntry.bitmap != null) {
                    Bitmap scaled = Bitmap.createScaledBitmap(cacheEntry.bitmap, cacheEntry.bitmap.getWidth() / 2, cacheEntry.bitmap.getHeight() / 2, true);
                    Bitmap blured = Blur.fastblur(context, scaled, 4);
                    bluredCache.put(stationBrief.getBackgroundImageUrl(), blured);
                    backgroundsCache.addBitmap(cacheEntry);
                }
            }
        }
        Log.d(TAG, "initialize time=" + (System.currentTimeMillis() - startTime));
    }

    public void addBitmap(BitmapCacheEntry cacheEntry) {
        backgroundsCache.addBitmap(cacheEntry);
    }

    /**
     * The key is the prefix plus the three strings joined with no separator, e.g. "s1", "h", "u"
     * give "action_s1hu"; an unset key reads as false.
     */
    public boolean isActionVisited(String station, String highlight, String url) {
        return preferences.getBoolean(KEY_ACTION + station + highlight + url, false);
    }

    public void setActionVisited(String station, String highlight, String url) {
        // commit() writes synchronously on the calling thread.
        preferences.edit().putBoolean(KEY_ACTION + station + highlight + url, true).commit();
    }
}
