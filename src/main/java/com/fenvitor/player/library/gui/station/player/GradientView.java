/*
 * Fades a background view with the player's open/close percent when update is true, rising with
 * it, or falling when reverse is set; otherwise its alpha is left alone.
 */
package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class GradientView extends View implements PlayerItem {

    private boolean reverse;
    private boolean update;
    
    public GradientView(Context context, int background, boolean update, boolean reverse) {
        super(context);
        this.setBackgroundResource(background);
        this.reverse = reverse;
        this.update = update;
    }

    @Override
    public void update(float percent) {
        if (update) {
            if (reverse) {
                this.setAlpha(1.0f - getProgress(percent));
                Log.d("Easing", getProgress(percent) + " ");
            } else {
                this.setAlpha(getProgress(percent));
            }
        }
    }

    private float getProgress(float percent) {
        // Percent 0..1 becomes time 0..100 over a duration of 100, giving 2^(10*(percent-1)): 0.5
        // gives about 0.031, and 1 gives 1.
        return easeIn(percent * 100f, 0f, 1f, 100f);
    }

    public float easeIn(float time, float begin, float change, float duration) {
        // Time 0 returns begin exactly, since the formula would give 2^-10 there.
        return (time == 0) ? begin : change * (float) Math.pow(2, 10 * (time / duration - 1))
                + begin;
    }
}
