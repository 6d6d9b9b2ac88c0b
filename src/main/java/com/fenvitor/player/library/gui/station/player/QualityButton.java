/*
 * Shows one image that steps through stream quality levels when tapped, and moves and scales
 * between a collapsed and an expanded placement. setState stores how many qualities exist. It
 * shows the selector only while playing, loading or paused with more than one quality. Each click
 * then advances the index modulo that count, redraws the icon and notifies the listener.
 * update(percent) interpolates margins and size between the close and open coordinates given to
 * the constructor and fades the view by the same percent. The parent must give this view
 * RelativeLayout.LayoutParams before update runs.
 */
package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.gui.util.WordImageView;
import com.fenvitor.player.library.player.MediaPlayerClient;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class QualityButton extends RelativeLayout implements PlayerItem {
    private static final String TAG = QualityButton.class.getSimpleName();
    private int availableQualities = 0;
    private ImageView qualitySelector;

    @Inject DataManager dataManager;

    private int topOpen, leftOpen, sizeOpen;
    private int topClose, leftClose, sizeClose;

    private int quality;

    private QualityClickListener qualityClickListener;

    public QualityButton(Context context, int topOpen, int leftOpen, int sizeOpen,
                         int topClose, int leftClose, int sizeClose) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Member injection fills dataManager; it has to run before any code reads that field.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        qualitySelector = new WordImageView(context);
        qualitySelector.setImageResource(R.drawable.quality_btn_3_1);
        qualitySelector.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(qualitySelector);

        this.topOpen = topOpen;
        this.leftOpen = leftOpen;
        this.sizeOpen = sizeOpen;

        this.topClose = topClose;
        this.leftClose = leftClose;
        this.sizeClose = sizeClose;

        qualitySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setState has stored a count, or when the count is zero, a click does
                // nothing, so the modulo below never divides by zero.
                if (availableQualities != 0) {
                    // Wraps to the first level after the last, e.g. with 3 qualities and quality
                    // 2, (2 + 1) % 3 = 0.
                    int qual = (quality + 1) % availableQualities;
                    Log.d("QUALITY_SEL", "" + availableQualities + " :: " + quality + " :: " + qual);
                    setQuality(qual);
                    if (qualityClickListener != null) {
                        qualityClickListener.onQualityChange(qual);
                    }
                }
            }
        });
    }

    /**
     * interpolate the position between two animation scenes
     *
     * @param percent 0 = start (close state), 1 = end (open state)
     */
    @Override
    public void update(float percent) {
        // Linear interpolation truncated to int, e.g. leftClose 10, leftOpen 50 at percent 0.5
        // gives 30; the same formula is used for top and size.
        final int left = (int) (leftClose + (leftOpen - leftClose) * percent);
        final int top = (int) (topClose + (topOpen - topClose) * percent);
        final int size = (int) (sizeClose + (sizeOpen - sizeClose) * percent);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.height = size;
        params.width = size;

        // Alpha follows the percent, so the collapsed state (0) is fully transparent and the open
        // state (1) fully opaque.
        setAlpha(percent);
    }

    /**
     * set quality state based on the audiostream. If is one quality then the button is hidden
     * otherwise displays the quality icon
     *
     * @param playState         Current audiostream playstate
     * @param qualitiesAvailable the number of qualities available
     */
    public void setState(MediaPlayerClient.Status playState, int qualitiesAvailable, int quality) {
        Log.d(TAG, "setState " + playState.name() + " " + qualitiesAvailable + " " + quality);
        // The count is stored even when the selector is hidden, because setQuality and the click
        // handler build on it.
        availableQualities = qualitiesAvailable;
        if ((playState == MediaPlayerClient.Status.PLAY || playState == MediaPlayerClient.Status.LOAD
                || playState == MediaPlayerClient.Status.PAUSE) && qualitiesAvailable > 1) {
            qualitySelector.setVisibility(View.VISIBLE);
            // The icon is redrawn only when visible, so its resource always reflects the count
            // just stored.
            setQuality(quality);
        } else {
            qualitySelector.setVisibility(View.GONE);
        }
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
        // The drawable name is quality_btn_<count>_<index + 1>, e.g. 3 qualities at index 0 gives
        // quality_btn_3_1, the same image set in the constructor.
        qualitySelector.setImageResource(getResources().getIdentifier("quality_btn_" +
                availableQualities + "_" + (quality + 1), "drawable", getContext().getPackageName()));
    }

    public void setClickListener(QualityClickListener clickListener) {
        this.qualityClickListener = clickListener;
    }

    public interface QualityClickListener {
        void onQualityChange(int quality);
    }
}
