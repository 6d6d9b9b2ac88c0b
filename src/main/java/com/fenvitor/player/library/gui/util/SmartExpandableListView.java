/*
 * Expandable list that watches each touch gesture and calls a listener once when the user drags
 * down from a list that is already at its top. ACTION_DOWN records the touch point and scroll
 * offset and clears the flags. Each ACTION_MOVE then compares the current point with that start.
 */
package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class SmartExpandableListView extends ExpandableListView {

    /**
     * Touch point of the gesture's down event; each move is measured from it.
     */
    float touchX = 0, touchY = 0;
    float startScrollOffset = 0;
    /**
     * Set by any move above the down point and kept until the next down, which blocks the callback
     * for the rest of that gesture.
     */
    boolean upDrag = false;

    private OnDetectOverScrollListener onDetectOverScrollListener;

    /**
     * Limits onOverScrollTop to one call per gesture.
     */
    private boolean dispatchCloseEvent = false;

    public SmartExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartExpandableListView(Context context) {
        super(context);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // The list handles the event first, so normal scrolling and expanding still work; this
        // method only observes and returns that result.
        boolean result = super.onTouchEvent(event);

        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                dispatchCloseEvent = false;
                upDrag = false;
                // The callback fires only if this offset is 0, meaning the list was already at its
                // top when the touch began.
                startScrollOffset = computeVerticalScrollOffset();
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                Log.d("ListMove", "X:" + (event.getX() - touchX) + " Y:" + (event.getY() - touchY));
                touchX = event.getX();
                touchY = event.getY();
                break;
        }
        return result;
    }

    private void onTouchMove(MotionEvent event) {
        float diffX = event.getX() - touchX;
        float diffY = event.getY() - touchY;

        // Example: down at y=100, then a move to y=145 gives diffY 45, past the 40-pixel
        // threshold, so the callback fires unless an earlier move went above y=100.
        if (diffY < 0) {
            upDrag = true;
        }

        // se mi muovo verso il basso
        if (diffY > 40 && !dispatchCloseEvent) {
            //faccio partire l'animazione una volta sola
            if (startScrollOffset == 0) {
                //se non sono a zero non mando il messaggio
                if (!upDrag) {
                    // The listener must be set before such a drag, since it is called without a
                    // null check.
                    onDetectOverScrollListener.onOverScrollTop();
                    dispatchCloseEvent = true;
                }
            }
        }
    }

    public void setOnDetectOverScrollListener(OnDetectOverScrollListener onDetectOverScrollListener) {
        this.onDetectOverScrollListener = onDetectOverScrollListener;
    }

    public interface OnDetectOverScrollListener {
        public void onOverScrollTop();

        public void onOverScrollBottom();
    }

}
