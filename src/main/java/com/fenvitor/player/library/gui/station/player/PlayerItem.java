/*
 * Views adjust themselves to the player's open fraction, 0 closed, 1 open.
 */
package com.fenvitor.player.library.gui.station.player;

public interface PlayerItem {

    public void update(float percent);

}
