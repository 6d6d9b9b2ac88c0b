/*
 * A MessageDialog whose message is the received push text itself. The text is stored as a string
 * argument under the same key, and getMessage reads it directly instead of resolving a resource.
 */
package com.fenvitor.player.library.gui;

import android.os.Bundle;

/**
 * Shows the text of a received push notification.
 */
public class PushNotificationDialog extends MessageDialog {

    public static PushNotificationDialog newInstance(String message) {
        PushNotificationDialog dialog = new PushNotificationDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getMessage() {
        return getArguments().getString(KEY_MESSAGE);
    }
}
