package com.fenvitor.player.library.gui.main.navigation;

/**
 * This is the listener interface for the Station Selector / Drawer navigation menu
 */
public interface IStationSelectorListener {
    /**
     * A null uid means close without choosing a station.
     */
    public void switchCurrentStation(String uid);
}
