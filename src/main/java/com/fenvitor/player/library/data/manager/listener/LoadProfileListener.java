/*
 * Callbacks delivering a loaded Profile, or the exception raised when loading it failed.
 */
package com.fenvitor.player.library.data.manager.listener;

import com.fenvitor.player.library.data.model.Profile;

public interface LoadProfileListener {
    public void onLoadProfileSuccess(Profile profile);
    public void onLoadProfileFail(Exception exception);

}
