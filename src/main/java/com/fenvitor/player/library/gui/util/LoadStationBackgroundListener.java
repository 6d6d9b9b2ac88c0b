/*
 * Callbacks for loadStationBackground: the cache entry with its blurred copy, or the failure.
 */
package com.fenvitor.player.library.gui.util;

import android.graphics.Bitmap;

public interface LoadStationBackgroundListener {

    public void onLoadStationBackgroundSuccess(BitmapCacheEntry cacheEntry, Bitmap blurredBitmap);

    public void onLoadStationBackgroundFailed(Exception e);
}
