/*
 * Callback invoked with no arguments when station data has been updated.
 */
package com.fenvitor.player.library.data.manager.listener;

public interface StationUpdateListener {
    void stationUpdated();
}
