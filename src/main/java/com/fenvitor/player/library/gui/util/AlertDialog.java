/*
 * Shows a titled message with an OK button as a dialog fragment, built by a factory that stores
 * both texts in the fragment arguments.
 */
package com.fenvitor.player.library.gui.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * a dialog fragment showing a title and a message with an OK button
 *
 */
public class AlertDialog extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * The texts go into arguments rather than fields because the framework recreates the fragment
     * through its no-argument constructor, for example after rotation, and restores only the
     * arguments.
     */
    public static AlertDialog newInstance(String title, String message) {
        AlertDialog dialog = new AlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null click listener means OK only dismisses the dialog.
        return new android.app.AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
