/*
 * Callbacks signalling that initialization finished successfully or failed, without further
 * detail.
 */
package com.fenvitor.player.library.data.manager.listener;

public interface InitializationListener {
    public void onInitializationSuccess();
    public void onInitializationFailed();
}
