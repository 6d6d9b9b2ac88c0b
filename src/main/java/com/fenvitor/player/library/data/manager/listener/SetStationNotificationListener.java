/*
 * Callbacks reporting the integer status after a station's notifications are set, or the failure.
 */
package com.fenvitor.player.library.data.manager.listener;

public interface SetStationNotificationListener {
    public void  onSetStationNotificationSuccess(int status);
    public void  onSetStationNotificationFail(Exception exception);
}
