/*
 * Callbacks delivering loaded Localizations, or the exception raised when loading them failed.
 */
package com.fenvitor.player.library.data.manager.listener;

import com.fenvitor.player.library.data.model.Localizations;

public interface LoadLocalizationsListener {
    public void onLoadLocalizationsSuccess(Localizations lang);
    public void onLoadLocalizationsFail(Exception exception);

}
