package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

/**
 * Background view for VoA flavour
 */
public class BackgroundViewVOA extends BackgroundView {

    public BackgroundViewVOA(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackgroundViewVOA(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundViewVOA(Context context) {
        super(context);
    }

    /**
     * VoA flavour shows only the background image, set as the view background,
     * so nothing is drawn here
     * @param canvas
     */
    @Override
    protected void drawBitmaps(Canvas canvas) {

    }

    @Override
    public void setBitmaps(Bitmap background, Bitmap blur) {
        // The bitmap is shown as the view background, stretched to the view bounds. The super call
        // still keeps the size and offset fields in step, although drawBitmaps draws nothing here.
        setBackgroundDrawable(new BitmapDrawable(background));
        super.setBitmaps(background, blur);
    }
}
