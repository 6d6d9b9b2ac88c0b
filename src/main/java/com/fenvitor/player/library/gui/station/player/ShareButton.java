/*
 * Holds a circle background and a share icon, inflated from a layout, and moves and scales them
 * between collapsed and expanded placements. initialize has to supply both coordinate sets and
 * icon sizes before update is useful. Until then every interpolated value is zero. update
 * interpolates the frame margins, frame size and inner icon size by percent. It fades the circle
 * only when the button is closeable. setPressed swaps the circle drawable, hides the icon and
 * makes the circle opaque, then restores the saved alpha on release.
 */
package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitor.player.library.R;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class ShareButton extends FrameLayout implements PlayerItem {
    private static final String TAG = ShareButton.class.getSimpleName();
    private int shareImageSizeOpen;
    private int shareImageSizeClose;
    private int topOpen, leftOpen, sizeOpen;
    private int topClose, leftClose, sizeClose;
    private boolean pressed=false;
    private View shareImage;
    private View circleImage;
    private float bgAlfa;

    private boolean closeable;

    @Inject private LayoutInflater inflater;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflater is an injected field, so injection must happen before the inflate call
        // below uses it.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        inflater.inflate(R.layout.player_share_button, this);


        // These lookups only succeed after the layout has been inflated into this frame.
        shareImage = findViewById(R.id.image_share);
        circleImage = findViewById(R.id.image_circle);
    }

    /**
     * interpolate the position between two animation scenes
     *
     * @param percent 0 = start (close state), 1 = end (open state)
     */
    @Override
    public void update(float percent) {
        final int left = (int) (leftClose + (leftOpen - leftClose) * percent);
        final int top = (int) (topClose + (topOpen - topClose) * percent);
        final int size = (int) (sizeClose + (sizeOpen - sizeClose) * percent);

        // Requires the parent to give RelativeLayout.LayoutParams, otherwise the cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.height = size;
        params.width = size;

        // The icon size is interpolated separately from the frame, e.g. close 20 and open 40 at
        // percent 0.25 gives 25.
        final int shareSize = (int) (shareImageSizeClose + (shareImageSizeOpen - shareImageSizeClose) * percent);
        FrameLayout.LayoutParams paramsShare= (FrameLayout.LayoutParams) shareImage.getLayoutParams();
        paramsShare.width = shareSize;
        paramsShare.height = shareSize;


        // When not closeable, the circle keeps its current alpha through the whole animation.
        if(closeable) //only if closeable then the background should get transparent at compress
        {
            circleImage.setAlpha(percent);
        }


    }

    public void initialize(int topOpen, int leftOpen, int sizeOpen,
                           int topClose, int leftClose, int sizeClose,
                           int shareImageSizeOpen, int shareImageSizeClose,
                           boolean closeable)
    {
        Log.d(TAG, "initialize "+topOpen+ " "+leftOpen+ " "+topClose+ " "+leftClose);
        this.topOpen = topOpen;
        this.leftOpen = leftOpen;
        this.sizeOpen = sizeOpen;

        this.topClose = topClose;
        this.leftClose = leftClose;
        this.sizeClose = sizeClose;

        this.shareImageSizeClose = shareImageSizeClose;
        this.shareImageSizeOpen = shareImageSizeOpen;

        this.closeable = closeable;
        // The button becomes visible only once its positions are known.
        setVisibility(View.VISIBLE);

    }

    @Override
    public void setPressed(boolean pressed) {
        Log.e(TAG, "setPressed called:"+pressed);
        if(pressed)
        {
            shareImage.setVisibility(INVISIBLE);
            ((ImageView) circleImage).setImageResource(R.drawable.share_on);
            // The current alpha is saved so the release branch can restore the faded level update
            // set, rather than leaving the circle opaque.
            bgAlfa = circleImage.getAlpha();
            circleImage.setAlpha(1f);
        }
        else
        {
           shareImage.setVisibility(VISIBLE);
            ((ImageView) circleImage).setImageResource(R.drawable.share_circle);
            circleImage.setAlpha(bgAlfa);
        }
        this.pressed = pressed;
    }
}
