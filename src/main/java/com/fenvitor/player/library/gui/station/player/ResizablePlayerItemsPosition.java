package com.fenvitor.player.library.gui.station.player;

import android.content.res.Resources;

import com.fenvitor.player.library.R;

/*
 * This helper class calculates the open/close size/positions of all components in the player slide up
 */
public class ResizablePlayerItemsPosition {
    /*
     * main points
     */
    protected int maxHeight; // height of the parent
    protected int maxWidth; // width of the parent
    protected boolean closeable; // is it possible to collapse the player to bottom
    protected int header; // fixed height from top
    protected int closeHeight; // fixed height from bottom
    protected int minHeight; // small height for collapsed player
    protected int openHeight; // big height for open player

    /*
     * big player buttons on the open position
     */
    // play/quality button size/position
    protected int pbOpenLeft, qbOpenLeft;
    protected int pbOpenTop, qbOpenTop;
    protected int pbOpenSize, qbOpenSize;
    // call button size/position
    protected int cbOpenLeft;
    protected int cbOpenTop;
    protected int cbOpenSize;
    // share button size/position
    protected int sbOpenLeft;
    protected int sbOpenTop;
    protected int sbOpenSize;
    protected int sbShareOpenSize;
    // info holder size/position
    protected int izOpenLeft, izOpenTop, izOpenWidth, izOpenHeight;
    // template size/position
    protected int btOpenLeft;
    protected int btOpenTop;
    protected int btOpenSize;

    /*
     * small player buttons on the close positions
     */
    // quality button size/position
    protected int qbCloseLeft;
    protected int qbCloseTop;
    protected int qbCloseSize;
    // play button size/position
    protected int pbCloseLeft, pbCloseTop, pbCloseSize;
    // call button size/position
    protected int cbCloseLeft;
    protected int cbCloseTop;
    protected int cbCloseSize;
    // share button size/position
    protected int sbCloseLeft;
    protected int sbCloseTop;
    protected int sbCloseSize;
    protected int sbShareCloseSize;
    // info holder size/position
    protected int izCloseLeft, izCloseTop, izCloseWidth, izCloseHeight;
    // template size/position
    protected int btCloseLeft;
    protected int btCloseTop;
    protected int btCloseSize;
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Fills every open and close field. The order matters: pbOpenTop feeds izOpenTop, which feeds
     * openHeight, and pbCloseTop/pbCloseSize are used to centre the quality, call, template and
     * info close positions. Horizontal positions use width, not parentWidth, and height is not
     * read here.
     */
    public void calculatePositions(Resources resources, int parentHeight, int parentWidth,
                                   int streamsSize, int height, int width,
                                   boolean callToListen) {
        this.closeHeight = getDim(resources, R.dimen.player_close_height); // fixed height from bottom
        this.header = getDim(resources, R.dimen.station_title_height); // fixed height from top
        // minimum height  = fixed height from top + fixed height from bottom
        this.minHeight = this.closeHeight + this.header;
        this.maxHeight = parentHeight;
        this.maxWidth = parentWidth;

        // This is main play button configuration on the open position

        // open top = full height - button play height - button play distance from bottom
        this.pbOpenTop = this.maxHeight - getDim(resources, R.dimen.player_play_button_open_size) -
                getDim(resources, R.dimen.player_play_button_open_bottom_margin);

        // open zone (expanded player) height is from max height until the info holder height + distance interval between play and Info
        this.izOpenTop = this.pbOpenTop - getDim(resources, R.dimen.player_info_zone_open_height) -
                getDim(resources, R.dimen.player_info_zone_open_bottom_margin);
        // The distance from the info zone top to the bottom, plus the play bottom margin. With
        // maxHeight 1000, play size 200 and margin 40, pbOpenTop is 760. With info height 100 and
        // info margin 20, izOpenTop is 640 and openHeight is 1000 - 640 + 40 = 400.
        this.openHeight = this.maxHeight - this.izOpenTop + getDim(resources, R.dimen.player_play_button_open_bottom_margin);

        // do the minimum height and the streams fit in the parent?
        if (this.minHeight + streamsSize <= parentHeight) {
            // the player takes all the space left by the streams
            this.closeable = false;
            // minHeight grows to fill what the streams leave. With header 60, closeHeight 80,
            // streams 500 and parent 1000, the test 140 + 500 <= 1000 holds and minHeight becomes
            // 500.
            this.minHeight = parentHeight - streamsSize;
        } else {
            this.closeable = true;
        }

		// send play button below the fold, on the bottom of the screen, until user pushes the streams up
		if (!resources.getBoolean(R.bool.cfg_extendable_player) && streamsSize <= getDim(resources, R.dimen.stream_height)) {
			// For a non-extendable player whose streams take no more than one stream height,
			// minHeight becomes the whole parent height.
			this.minHeight = parentHeight;
		}

        // the player can always be collapsed
        this.closeable = true;
        // play button coordinates on the open position
        this.pbOpenSize = getDim(resources, R.dimen.player_play_button_open_size);
        this.pbOpenLeft = getDim(resources, R.dimen.player_play_button_open_left_margin);

        // play button coordinates on the close position
        if (this.closeable) {
            // 1. normal computation
            this.pbCloseSize = getDim(resources, R.dimen.player_play_button_close_size);
            // center the play button in the center of the close area (relative to closeHeight)... so add terms
            this.pbCloseTop = this.header + (this.closeHeight - this.pbCloseSize) / 2;
            this.pbCloseLeft = getDim(resources, R.dimen.player_play_button_close_left_margin);
        } else {
            // 2. there is no more space (positioned at the bottom, 100% on open)
            this.pbCloseTop = this.pbOpenTop + this.minHeight - this.maxHeight;
            this.pbCloseLeft = this.pbOpenLeft;
            this.pbCloseSize = this.pbOpenSize;
        }

        // quality selector coordinates on the open position
        this.qbOpenSize = getDim(resources, R.dimen.player_quality_button_open_size);
        // Uses the call button's right margin, so the quality, call and template buttons share the
        // same right edge.
        this.qbOpenLeft = width - this.qbOpenSize -
                getDim(resources, R.dimen.player_call_buton_open_right_margin);
        this.qbOpenTop = this.izOpenTop;

        // quality button coordinates on the close position
        if (this.closeable) {
            // 1. normal computation
            this.qbCloseSize = getDim(resources, R.dimen.player_quality_button_close_size);
            this.qbCloseLeft = width - this.qbCloseSize -
                    getDim(resources, R.dimen.player_call_buton_close_right_margin);
            // Centred on the close play button's vertical axis. Integer division rounds down: (48
            // - 35) / 2 = 6.
            this.qbCloseTop = this.pbCloseTop + (this.pbCloseSize - this.qbCloseSize) / 2; // center on the vertical axis
        } else {
            // 2. hide in the bottom (only for small player)
            this.qbCloseSize = this.qbOpenSize;
            this.qbCloseLeft = this.qbOpenLeft;
            this.qbCloseTop = this.qbOpenTop + this.minHeight - this.maxHeight;
        }

        // Call button to action on open position
        this.cbOpenSize = getDim(resources, R.dimen.player_call_button_open_size);
        this.cbOpenLeft = width - this.cbOpenSize -
                getDim(resources, R.dimen.player_call_buton_open_right_margin);
        this.cbOpenTop = this.pbOpenTop + (this.pbOpenSize - this.cbOpenSize) / 2; // center on the vertical axis

        // call button on the close position
        if (this.closeable) {
            // 1. normal computation
            this.cbCloseSize = getDim(resources, R.dimen.player_call_button_close_size);
            this.cbCloseLeft = width - this.cbCloseSize -
                    getDim(resources, R.dimen.player_call_buton_close_right_margin);
            this.cbCloseTop = this.pbCloseTop + (this.pbCloseSize - this.cbCloseSize) / 2; // center on the vertical axis
        } else {
            // 2. hide in the bottom (only for small player)
            this.cbCloseSize = this.cbOpenSize;
            this.cbCloseLeft = this.cbOpenLeft;
            this.cbCloseTop = this.cbOpenTop + this.minHeight - this.maxHeight;

        }


        // template button
        this.btOpenSize = getDim(resources, R.dimen.player_call_button_open_size);
        this.btOpenLeft = width - this.btOpenSize -
                getDim(resources, R.dimen.player_call_buton_open_right_margin);
        this.btOpenTop = this.pbOpenTop + (this.pbOpenSize - this.btOpenSize) / 2; // center on the vertical axis

        if (this.closeable) {
            // 1. normal computation
            this.btCloseSize = getDim(resources, R.dimen.player_call_button_close_size);
            this.btCloseLeft = width - this.btCloseSize -
                    getDim(resources, R.dimen.player_call_buton_close_right_margin);
            this.btCloseTop = this.pbCloseTop + (this.pbCloseSize - this.btCloseSize) / 2; // center on the vertical axis
        } else {
            // 2. hide in the bottom (only for small player)
            this.btCloseSize = this.btOpenSize;
            this.btCloseLeft = this.btOpenLeft;
            this.btCloseTop = this.btOpenTop + this.minHeight - this.maxHeight;
        }


        // info holder zone
        this.izOpenLeft = getDim(resources, R.dimen.player_info_zone_open_left_margin);
        // Leaves room for the quality button plus two right margins. With width 720, left 100,
        // button 64 and margin 16: 720 - 100 - 64 - 32 = 524.
        this.izOpenWidth = width - this.izOpenLeft -
                getDim(resources, R.dimen.player_quality_button_open_size) -
                getDim(resources, R.dimen.player_call_buton_open_right_margin) * 2;
        this.izOpenHeight = getDim(resources, R.dimen.player_info_zone_open_height);

        // info zone on the 'compress' height
        if (this.closeable) {
            this.izCloseLeft = this.pbCloseLeft + this.pbCloseSize +
                    getDim(resources, R.dimen.player_info_zone_close_left_right_margin);
            this.izCloseHeight = getDim(resources, R.dimen.player_info_zone_close_height);
            this.izCloseTop = this.pbCloseTop + (this.pbCloseSize - this.izCloseHeight) / 2;

            // info proportional with width, normally
            this.izCloseWidth = width - this.izCloseLeft -
                    getDim(resources, R.dimen.player_info_zone_close_left_right_margin) -
                    (callToListen ? width - this.cbCloseLeft : 0);
        } else {
            this.izCloseLeft = this.izOpenLeft;
            this.izCloseHeight = this.izOpenHeight;
            this.izCloseTop = this.izOpenTop + this.minHeight - this.maxHeight;
            // info always visible
            this.izCloseWidth = this.izOpenWidth;
        }

        // share button top
        this.sbOpenSize = getDim(resources, R.dimen.player_share_button_open_size);
        // Centres the share button in the strip left of the info zone. With izOpenLeft 100 and
        // size 40 the left is 30.
        this.sbOpenLeft = (this.izOpenLeft - this.sbOpenSize) / 2;
        this.sbOpenTop = this.izOpenTop;
        this.sbShareOpenSize = getDim(resources, R.dimen.player_share_button_open_share_size);
        // share button top close position
        if (this.closeable) {
            // 1. normal computation
            this.sbCloseSize = getDim(resources, R.dimen.player_share_button_close_size);
            this.sbCloseLeft = width -
                    getDim(resources, R.dimen.player_share_button_close_right_margin) -
                    this.sbCloseSize;
            // When closed, the share button sits at the very top, not on the play button's axis.
            this.sbCloseTop = 0;
            this.sbShareCloseSize = getDim(resources, R.dimen.player_share_button_close_share_size);
        } else {
            // 2. hide in the bottom (only for small player)
            this.sbCloseSize = this.sbOpenSize;
            this.sbCloseLeft = this.sbOpenLeft;
            this.sbCloseTop = this.sbOpenTop + this.minHeight - this.maxHeight;
            this.sbShareCloseSize = this.sbShareOpenSize;
        }
    }

    protected int getDim(Resources resources, int id) {
        // Converts the dimension to whole pixels, as getDimensionPixelSize does.
        return resources.getDimensionPixelSize(id);
    }
}
