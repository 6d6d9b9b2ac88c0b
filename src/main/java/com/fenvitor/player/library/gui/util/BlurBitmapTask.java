package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.npi.blureffect.Blur;

import roboguice.util.RoboAsyncTask;

/**
 * Background task returning a blurred, half-size copy of the drawable's bitmap; the original
 * bitmap is not modified.
 */
public class BlurBitmapTask extends RoboAsyncTask<Bitmap> {

    private static final String TAG = BlurBitmapTask.class.getSimpleName();
    private BitmapDrawable original;

    /**
     * Constructor for this class.
     *
     * @param context the activity from where was called
     */
    public BlurBitmapTask(Context context, BitmapDrawable original) {
        super(context);
        this.original = original;
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap blurredBitmap;

        long startTime = System.currentTimeMillis();

        Bitmap input = original.getBitmap();
        // scale down by half to have more blur
        Bitmap scaledInput = Bitmap.createScaledBitmap(input, input.getWidth()/2, input.getHeight()/2, true);

        // The radius applies to the half-size image, so the blur looks about twice as wide when
        // shown at full size.
        blurredBitmap = Blur.fastblur(context, scaledInput, 4);

        //Log blur time
        Log.d(TAG, "blurTime=" + (System.currentTimeMillis()-startTime));

        return blurredBitmap;
    }

}
