package com.fenvitor.player.library.gui.util;

import android.graphics.Bitmap;

public interface LoadStationBackgroundListener {

    public void onLoadStationBackgroundSuccess(BitmapCacheEntry cacheEntry, Bitmap bluredCache);

    public void onLoadStationBackgroundFailed(Exception e);
}
