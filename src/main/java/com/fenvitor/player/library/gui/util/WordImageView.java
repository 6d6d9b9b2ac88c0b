package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its content description as a word over its image, since the stand-in art is plain shapes.
 * An image set by resource takes the word of the string named "word_" and the drawable's name, where there is one.
 */
public class WordImageView extends ImageView {

    // one paint for all the words: views draw on the main thread only, and each draw sets its own text size
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        PAINT.setColor(Color.WHITE);
        PAINT.setTypeface(Typeface.DEFAULT_BOLD);
        // Centre alignment lets drawWord pass the view's horizontal middle as x.
        PAINT.setTextAlign(Paint.Align.CENTER);
        // The dark shadow keeps the white word readable over light parts of an image.
        PAINT.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    public WordImageView(Context context) {
        super(context);
    }

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        takeWord(this, resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    static void takeWord(ImageView view, int resId) {
        // 0 means no resource, and getResourceEntryName throws for it.
        if (resId == 0) {
            return;
        }
        // E.g. a drawable named play looks up the string word_play. getIdentifier gives 0 when
        // there is none.
        int word = view.getResources().getIdentifier("word_" + view.getResources().getResourceEntryName(resId),
                "string", view.getContext().getPackageName());
        if (word != 0) {
            view.setContentDescription(view.getResources().getString(word));
        }
    }

    static void drawWord(ImageView view, Canvas canvas) {
        CharSequence word = view.getContentDescription();
        if (word == null || word.length() == 0) {
            return;
        }
        Paint paint = PAINT;
        // 14sp in pixels, so the word follows the user's font scale.
        float size = 14 * view.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        float width = paint.measureText(word.toString());
        // Shrinks in proportion to fit 90% of the width: a 200px word in a 100px view gets 14 × 90
        // / 200 = 6.3sp.
        if (width > view.getWidth() * 0.9f) {
            paint.setTextSize(size * view.getWidth() * 0.9f / width);
        }
        // A baseline at (h - ascent - descent) / 2 puts the glyphs' middle, baseline + (ascent +
        // descent) / 2, at h / 2.
        canvas.drawText(word.toString(), view.getWidth() / 2f,
                (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
