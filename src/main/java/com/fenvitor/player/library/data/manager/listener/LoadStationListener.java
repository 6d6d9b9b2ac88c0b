/*
 * Callbacks delivering a fully loaded station, or the failure exception together with the
 * requested station id.
 */
package com.fenvitor.player.library.data.manager.listener;

import com.fenvitor.player.library.data.model.StationFull;

public interface LoadStationListener {
    public void onLoadStationSuccess(StationFull station);

    public void onLoadStationFail(Exception exception, String stationId);

}
