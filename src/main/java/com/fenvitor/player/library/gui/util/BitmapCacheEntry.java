/*
 * Pairs a URL with its decoded bitmap; BitmapCache pools and reuses these.
 */
package com.fenvitor.player.library.gui.util;

import android.graphics.Bitmap;

public class BitmapCacheEntry {
    public String url;
    public Bitmap bitmap;
}
