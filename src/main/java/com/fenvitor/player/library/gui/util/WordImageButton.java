package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that shows its content description as a word over its image, as {@link WordImageView} does.
 */
public class WordImageButton extends ImageButton {

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The image is set first. A drawable with no matching word_ string keeps the description
        // it already had.
        WordImageView.takeWord(this, resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image draws first, so the word lands on top of it.
        super.onDraw(canvas);
        WordImageView.drawWord(this, canvas);
    }
}
