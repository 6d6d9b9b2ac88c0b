/*
 * Callback that receives the new Language object whenever the current language changes.
 */
package com.fenvitor.player.library.data.manager.listener;

import com.fenvitor.player.library.data.model.Language;

public interface LanguageChangeListener {
    public void onLanguageChange(Language lang);
}
