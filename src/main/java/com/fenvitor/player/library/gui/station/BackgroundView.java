package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * View that draws a background bitmap with an optional blurred overlay
 * on a hardware layer.
 */
public class BackgroundView extends View {

    private static final String TAG = BackgroundView.class.getSimpleName();

    protected int width;
    protected int height;
    protected int topOffset;
    protected Rect drawingRect; // plot here
    protected Paint blurPaint; // blur drawing paint
    protected Bitmap backDrawable, blurDrawable; // images

    public BackgroundView(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BackgroundView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundView(final Context context) {
        super(context);
        init();
    }

    protected void init() {

        // The blur overlay is composited over the background on this hardware layer, as the class
        // description says.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // blur layer paint
        blurPaint = new Paint();
        blurPaint.setAntiAlias(true);
        blurPaint.setDither(true);

        // empty rect, sized once the bitmaps and view size are known
        drawingRect = new Rect(0, 0, 0, 0);
    }


    /**
     * Public method to set the background and blur bitmaps
     */
    public void setBitmaps(Bitmap background, Bitmap blur) {
        this.backDrawable = background;
        this.blurDrawable = blur;

        // Scale to the view width and keep the bitmap's aspect ratio. For example, width 1080 and
        // a 800x600 bitmap give height 810. The background must be non-null with a non-zero width.
        height = width * background.getHeight() / background.getWidth();
        // This centers the image vertically. It goes negative when the scaled image is taller than
        // the view, which crops top and bottom equally.
        topOffset = (getHeight() - height) / 2;
        // Horizontally the rect spans offset..offset+width, so setOffset can slide the image
        // without rescaling it.
        drawingRect.set(offset, topOffset, width + offset, topOffset + height);

        invalidate();
        Log.d(TAG, "setBitmaps topOffset="+topOffset);
    }

    /**
     * Paint alpha runs from 0 to 255. At 0 the blur bitmap is not drawn at all.
     */
    public void setBlurAlpha(int alpha) {
        blurPaint.setAlpha(alpha);
        invalidate();
    }

    private int offset;
    /**
     * This shifts the image sideways by offset pixels. For example, -100 moves it 100 px left and
     * keeps its width.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        drawingRect.set(offset, topOffset, width + offset, topOffset + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBitmaps(canvas);
    }

    protected void drawBitmaps(Canvas canvas) {
        if (backDrawable != null) {
            // draw bg only if is different from null
            canvas.drawBitmap(backDrawable, null, drawingRect, null);

            // draw blur only when we have alpha, save GPU a bit
            if (blurPaint.getAlpha() > 0) {
                // The blur bitmap is drawn into the same rect as the background. It must be set
                // whenever the alpha is above 0.
                canvas.drawBitmap(blurDrawable, null, drawingRect, blurPaint);
            }
        } else {
            // Until setBitmaps is called, the view shows plain black.
            canvas.drawColor(Color.BLACK);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // store for use at #setBitmaps
        width = w;
        height = h;

        // The fit is redone for a new size only after bitmaps have been set. Before that, height
        // is the full view height and the rect stays empty.
        if (blurDrawable != null) {
            height = width * backDrawable.getHeight() / backDrawable.getWidth();
            topOffset = (h - height) / 2;
            drawingRect.set(offset, topOffset, width + offset, topOffset + height);
            Log.d(TAG, "onSizeChanged topOffset="+topOffset);
        }
    }

}
