/*
 * Callbacks signalling that the station list loaded, without passing any data, or that loading
 * failed.
 */
package com.fenvitor.player.library.data.manager.listener;

public interface LoadStationsListener {
    public void onLoadStationsSuccess();

    public void onLoadStationsFail(Exception exception);

}
