/*
 * Callbacks reporting whether switching to a language uid succeeded or failed.
 */
package com.fenvitor.player.library.data.manager.listener;

public interface ChangeLanguageListener {
    void onChangeLanguageSuccess(String languageUid);
    void onChangeLanguageFailed(String languageUid, Exception exception);
}
