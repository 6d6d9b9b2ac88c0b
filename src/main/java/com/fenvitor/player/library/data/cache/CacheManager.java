/*
 * Singleton front for the file cache rooted at the app's files directory. addRequest resolves a
 * URL on a new background thread by building a CacheItem and reporting its path or error to a
 * CacheListener. copyCacheItem seeds an item from a stream, and clear deletes the files in the
 * root. All of these rely on mRootDirectory, which initialize() sets during injection.
 */
package com.fenvitor.player.library.data.cache;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

@Singleton
public class CacheManager {
    private static final String TAG = "CacheManager";
	
	private BlockingQueue<CacheItem> cacheItems;

    @Inject private Context context; // android context
    @Inject private DownloadManager downloadManager; // download manager

    // cache root directory
    private File mRootDirectory = null;

    @Inject
	private void initialize(){
        Log.e(TAG, "initialize() call");
		mRootDirectory = context.getFilesDir();
        if (!mRootDirectory.exists() && !mRootDirectory.mkdirs()) {
            Log.e(TAG, "Error creating local folders");
        }
    }

    public File getCacheRoot() {
        return mRootDirectory;
    }

    /**
     * Each call starts its own thread with no deduplication, and the listener runs on that
     * background thread, so UI work in onSuccess or onFailed has to be moved to the main thread.
     */
    public void addRequest(final String url, final String extra, final CacheListener listener, final int priority) {
	 	new Thread() {
        	public void run() {
        		super.run();
        		
        		CacheItem cache = createCacheItem(url, extra, priority, DEFAULT_TIMEOUT);
        		try {
        			String file = cache.get();
        			
        			listener.onSuccess(file);
        		} catch ( Exception e) {
        			listener.onFailed(e);
        		}
        	}
        }.start();
	}
	
	public void addRequest(String url, String extra, CacheListener listener) {
		this.addRequest(url, extra, listener, CACHE_NORMAL);
	}

      public void clear() {
		File[] files = this.mRootDirectory.listFiles();
		if(files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

	/**
	 * DEFAULT_TIMEOUT is in milliseconds, which is ten minutes; the priority values select
	 * CacheItem.get branches, where CACHE_OFFLINE_PRIORITY is handled like CACHE_NORMAL.
	 */
	public static final int DEFAULT_TIMEOUT = 600000, CACHE_NORMAL=0, CACHE_OFFLINE_PRIORITY=1, CACHE_ONLINE_PRIORITY=2, CACHE_OFFLINE_ANYWAY_PRIORITY=3;

    public CacheItem createCacheItem(String url, String extra, int priority, int timeout){
        return new CacheItem(url, extra, getCacheRoot().getAbsolutePath(), downloadManager, priority, timeout);
    }

    public CacheItem createCacheItem(String url, String extra){
        return new CacheItem(url, extra, getCacheRoot().getAbsolutePath(), downloadManager);
    }

    // Copies a cache item from the given stream (e.g. an asset)
    public void copyCacheItem(String url, String extra, InputStream file) {
    Log.d(TAG, "copy url from cache: " + url);
    CacheItem item = createCacheItem(url, extra);
    if (item != null) {
        item.copy(file);
    }
}

}
