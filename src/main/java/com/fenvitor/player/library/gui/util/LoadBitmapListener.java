/*
 * Callbacks for loadBitmapFromUrl: the decoded drawable, or the failure cause.
 */
package com.fenvitor.player.library.gui.util;

import android.graphics.drawable.BitmapDrawable;

public interface LoadBitmapListener {
    public void onLoadBitmapSuccess(BitmapDrawable bitmapDrawable);

    public void onLoadBitmapFailed(Exception e);
}
