/*
 * Replaces the base layout with one where the collapsed and expanded heights both equal the given
 * height. Play, share and call buttons sit in one row at the bottom, with a square info zone
 * centred above them. Only open-state positions are computed here. Close-state fields that are not
 * assigned keep whatever values they already held. The info zone close values and the quality
 * button size are zeroed at the end.
 */
package com.fenvitor.player.library.gui.station.player;

import android.content.res.Resources;

import com.fenvitor.player.rfa.R;

public class ResizablePlayerItemsPositionVOA extends ResizablePlayerItemsPosition {
    @Override
    public void calculatePositions(Resources resources, int parentHeight, int parentWidth,
                                   int streamsSize, int height, int width,
                                   boolean callToListen) {

        this.closeHeight = height;
        this.header = 0; // no fixed height from top
        this.minHeight = height;
        this.maxHeight = height;
        this.maxWidth = width;
        this.closeable = true;

        // play button coordinates on the open position
        pbOpenSize = getDim(resources, R.dimen.player_play_button_open_size);
        pbOpenTop = maxHeight-pbOpenSize;

        // share button
        sbOpenSize = getDim(resources, R.dimen.player_share_button_open_size);
        sbOpenTop = pbOpenTop + (pbOpenSize-sbOpenSize)/2 + getDim(resources, R.dimen.station_title_height)+
                getDim(resources, com.fenvitor.player.library.R.dimen.standard_double_padding);

        // call to action button
        cbOpenSize = getDim(resources, R.dimen.player_call_button_open_size);
        cbOpenTop = pbOpenTop;
        sbShareOpenSize =sbOpenSize;

        // Splits the leftover width into four equal gaps around three buttons, e.g. width 400 with
        // sizes 100, 60, 80 gives margin 40, so play sits at 40, share at 180 and call at 280.
        int margin = (width - (pbOpenSize + sbOpenSize+cbOpenSize))/4;
        pbOpenLeft = margin;
        sbOpenLeft = margin*2 + pbOpenSize;
        cbOpenLeft = margin*3 + pbOpenSize + sbOpenSize;


        izOpenHeight = getDim(resources, R.dimen.player_info_zone_open_height);
        // Shrinks the info zone so it and the play button together never exceed the height.
        if (izOpenHeight + pbOpenSize > height) {
            // too big, so shrink it
            izOpenHeight = (height - pbOpenSize);
        }

        izOpenWidth = izOpenHeight;
        // Centres the square zone in the space above the play button; the next line clamps a
        // negative result to the top edge.
        izOpenTop = (height-pbOpenSize-izOpenHeight)/2;
        if(izOpenTop<0) izOpenTop=0;
        izOpenLeft = (width-izOpenWidth)/2;


        // no info zone close position and no quality button
        izCloseLeft = 0;
        izCloseTop = 0;
        izCloseWidth = 0;
        izCloseHeight = 0;
        qbOpenSize = 0;
    }
}
