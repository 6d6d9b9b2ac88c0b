/*
 * Keeps a pool of URL-to-bitmap entries and decodes images from a file cache, downloading them
 * first when needed. If the URL is pooled, getBitmap returns that entry. Otherwise it takes the
 * oldest pooled entry, or a new one, and decodes the URL's file into it, reusing the old bitmap's
 * memory where the decoder allows. Entries handed out are removed from the pool and come back
 * through addBitmap, while hasBitmap marks a pooled entry as recently used. List access happens
 * under the object's lock; downloading and decoding run outside it.
 */
package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.cache.CacheItem;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;

import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class BitmapCache {

    private static final String TAG = BitmapCache.class.getSimpleName();

	/**
	 * Pool order: the front holds the least recently used entry and the back the most recent,
	 * since addBitmap and updateEntry both append.
	 */
	private LinkedList<BitmapCacheEntry> bitmaps;

    private DownloadManager downloadManager;

    private CacheManager cacheManager;

    private int size;

    private Context context;

	public BitmapCache(Context context, CacheManager cacheManager, DownloadManager downloadManager, int size) {
            this.context = context;
            this.cacheManager = cacheManager;
            this.downloadManager = downloadManager;
            this.bitmaps = new LinkedList<>();
            this.size = size;
	}

	/**
	 * Moving the entry to the back keeps it away from the front, where getBitmap takes entries to
	 * reuse.
	 */
	private synchronized void updateEntry(BitmapCacheEntry entry) {
		bitmaps.remove(entry);
		bitmaps.addLast(entry);
	}

	public BitmapCacheEntry getBitmap(String url) {
		BitmapCacheEntry bitmapCacheEntry;
        Log.d(TAG, "getBitmap "+url);
		boolean newlyAdded = false;
        // Lookup and removal share one lock, so two threads cannot take the same entry.
        synchronized(this) {
            bitmapCacheEntry = getBitmapCacheEntry(url);
            if(bitmapCacheEntry != null) {
                //update
                bitmaps.remove(bitmapCacheEntry);
            } else {
                //reuse the first pooled entry, or create one if none is available
                if(bitmaps.size() == 0) {
                    Log.d(TAG, "createNewBitmapCacheEntry "+url);
                    bitmapCacheEntry = new BitmapCacheEntry();
                } else {
                    // Takes the front entry, the least recently used, and overwrites its URL; its
                    // old bitmap becomes the buffer for the new image.
                    bitmapCacheEntry = bitmaps.getFirst();
                    bitmaps.remove(bitmapCacheEntry);
                }
                newlyAdded = true;
                bitmapCacheEntry.url = url;
            }
        }
        // Decoding runs outside the lock so slow I/O does not block other callers. The entry is
        // already out of the list, so no other thread can reach it. An entry found by URL keeps
        // its bitmap and is not decoded again.
        if(newlyAdded) {
            bitmapCacheEntry.bitmap = decodeBitmap(url, bitmapCacheEntry.bitmap);
        }
		return bitmapCacheEntry;
	}

    /**
     * Returns null when the cache item is not a valid file or the download fails. Otherwise it
     * returns the decoded image, or the placeholder resource if decoding fails.
     */
    private Bitmap decodeBitmap(String url, Bitmap reusedBitmap) {
        Bitmap bitmap = null;
        long start = System.currentTimeMillis();
        CacheItem cacheItem = cacheManager.createCacheItem(url, null);
        if(!cacheItem.isValidFile()) {
            return null;
        }

        // BitmapFactory.decodeFile needs a filename, not an Uri
        String path = cacheItem.getFilePath();

        // Download & Save it
        if(!cacheItem.fileExists()) {
            try {
                // download to path
                Log.d(TAG, "downloadBitmap "+url);
                downloadManager.downloadUrlToFile(url, path);

                // if dpi is less than 320, scale the image down from xhdpi to the device density.
                if (context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    // Example: on a 240 dpi screen the file is treated as 320 dpi, so a 600x600
                    // image is decoded at 450x450 and written back to the same path; later loads
                    // read the already scaled file.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
                    opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    opts.inScaled = true;
                    Bitmap d = BitmapFactory.decodeFile(path, opts);
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        // PNG is lossless, so the quality value of 90 has no effect on the output.
                        d.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // decode the image from file to initialise or update original one

        // 1. from existing bitmap, decode and reuse it
        if (reusedBitmap != null)
            bitmap = decodeBitmapFromFile(path, reusedBitmap);
            // 2. no bitmap present in the cache, or the image does not fit in it: create it and then load the image in it.
        if (bitmap == null)
            bitmap = decodeBitmapFromFile(path);

        // delete cache entry when saving failed, but the image is
        // downloaded
        if (bitmap == null) {
            // Removing the file makes the next request download it again instead of failing on the
            // same file.
            cacheItem.deleteFile();

            // Replace with the placeholder image
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_bg);
        }
        long decodeTime = System.currentTimeMillis() - start;
        Log.d(TAG, "decodeBitmap url="+url+" in "+decodeTime+"ms");

        return bitmap;
    }

    /**
     * Allocates a bitmap of the file's exact size and decodes into it; for a 450x450 image the
     * ARGB_8888 buffer takes 450 x 450 x 4 = 810000 bytes.
     */
    private Bitmap decodeBitmapFromFile(String path) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // This pass reads only the width and height, without decoding any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            Log.d("decodeBitmapFromFile", "outWidth: "
                    + options.outWidth
                    + " outHeight: " + options.outHeight);

            // A non-positive size means the file is not a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;

        } catch (Exception ex) {
            Log.e(TAG, "decodeBitmapFromFile exception:" + ex.getMessage());
            return null;
        }

        // allocate buffer
        Bitmap initDecodeBitmap = Bitmap.createBitmap(
                options.outWidth, options.outHeight,
                Bitmap.Config.ARGB_8888);

        // decode bitmap using buffer
        bitmap = decodeBitmapFromFile(path, initDecodeBitmap);

        return bitmap;

    }

    private Bitmap decodeBitmapFromFile(String path, Bitmap reusedBitmap) {

        Log.d(TAG, "decodeBitmapFromFile call.");
        long creationTime = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder to write into the given bitmap; a null result makes decodeBitmap fall
        // back to a fresh allocation.
        options.inBitmap = reusedBitmap;
        // A mutable result is needed so this bitmap can serve later as an inBitmap target.
        options.inMutable = true;
        // A sample size of 1 decodes at full resolution.
        options.inSampleSize = 1;
        Bitmap output = BitmapFactory.decodeFile(path, options);

        if (output != null) {
            Log.d(TAG, "Bitmap ok:" + output.getWidth() + "x" + output.getHeight() + " " + output+" in "+(System.currentTimeMillis() - creationTime)+"ms");
        } else {
            Log.d(TAG, "Bitmap failed to decode.");
        }

        return output;
    }
	
	/**
	 * A linear scan that returns the first entry whose URL equals the given one, or null. Every
	 * pooled entry needs a non-null url, since equals is called on it.
	 */
	private synchronized BitmapCacheEntry getBitmapCacheEntry(String url) {
		BitmapCacheEntry bitmapCacheEntry = null;
		for (Iterator<BitmapCacheEntry> iter = bitmaps.iterator(); iter.hasNext();) {
			BitmapCacheEntry bce = iter.next();
			if (bce.url.equals(url)) {
				bitmapCacheEntry = bce;
				break;
			}
		}
		return bitmapCacheEntry;
	}

    //this step will update the bitmap entry in the cache
    public boolean hasBitmap(String url) {
        // Only pooled entries count, so an entry currently handed out by getBitmap is not found. A
        // hit moves that entry to the back of the pool.
        BitmapCacheEntry bitmapCacheEntry;
        synchronized(this) {
            bitmapCacheEntry = getBitmapCacheEntry(url);
            if(bitmapCacheEntry != null) {
                updateEntry(bitmapCacheEntry);
                return true;
            }
        }
        return false;
    }

    public void addBitmap(BitmapCacheEntry bitmapCacheEntry) {
        synchronized(this) {
            Log.d(TAG, "restoreBitmapCacheEntry "+bitmapCacheEntry.url);
            // Appends to the back, so a returned entry is the last to be reused.
            bitmaps.add(bitmapCacheEntry);
            Log.d(TAG, "size after restoreBitmapCacheEntry "+bitmaps.size());
        }
    }
}
