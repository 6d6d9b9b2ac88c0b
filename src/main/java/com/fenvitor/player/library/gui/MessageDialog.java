/*
 * A dialog fragment with no title that shows one message and an OK button that dismisses it.
 * newInstance stores a string resource id in the arguments, and getMessage turns it into text
 * through DataManager.getString. Subclasses can override getMessage to supply the text another
 * way, as PushNotificationDialog does. The OK label also comes from DataManager.
 */
package com.fenvitor.player.library.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.google.inject.Inject;

import roboguice.fragment.provided.RoboDialogFragment;

/**
 * A message with an OK button that dismisses it.
 */
public class MessageDialog extends RoboDialogFragment {

    /**
     * Shared with subclasses, which may store a different value type under the same key.
     */
    protected static final String KEY_MESSAGE = "message";

    @Inject
    protected DataManager dataManager;

    public static MessageDialog newInstance(int stringResId) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE, stringResId);
        // Arguments survive the fragment being recreated, so the message is still there after, for
        // example, a rotation.
        dialog.setArguments(args);
        return dialog;
    }

    protected String getMessage() {
        // getInt returns 0 when no int is stored under the key.
        return dataManager.getString(getArguments().getInt(KEY_MESSAGE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog gets its content, which the fragment sets from the view
        // returned here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.message_dialog, container, false);
        ((TextView) view.findViewById(R.id.text_message)).setText(getMessage());
        Button okButton = (Button) view.findViewById(R.id.ok_btn);
        okButton.setText(dataManager.getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
