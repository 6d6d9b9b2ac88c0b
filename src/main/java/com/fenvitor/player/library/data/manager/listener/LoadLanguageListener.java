/*
 * Callbacks delivering a loaded key-to-text language map, or the exception that prevented loading.
 */
package com.fenvitor.player.library.data.manager.listener;

import java.util.HashMap;

public interface LoadLanguageListener {
    public void onLoadLanguageSuccess(HashMap<String, String> lang);
    public void onLoadLanguageFail(Exception exception);

}
