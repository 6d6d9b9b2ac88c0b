/*
 * Shows a confirmation dialog without a window title, on a transparent background, built from a
 * layout holding a title text and two buttons labelled ok and cancel by default. The string
 * constructor sets the title at once. The resource-id constructor leaves the title empty, and
 * show() fetches it through the injected DataManager each time the dialog appears.
 * setPositiveButton and setNegativeButton replace a button's label and its listener.
 */
package com.fenvitor.player.library.gui.station.player;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class ConfirmDialog extends Dialog {
    private int titleId;
    private TextView disclaimerTitle;
    private Button cancelButton;
    private Button okButton;
    @Inject
    private DataManager dataManager;

    public ConfirmDialog(Context context, String title) {
        super(context);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        initDialog(title);
    }

    public ConfirmDialog(Context context, int titleId) {
        super(context);
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.titleId = titleId;
        initDialog(null);
    }

    private void initDialog(String title) {
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disclaimer_dialog);
        getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        disclaimerTitle = (TextView) findViewById(R.id.disclaimer_title);
        okButton = (Button) findViewById(R.id.ok_btn);
        cancelButton = (Button) findViewById(R.id.cancel_btn);

        disclaimerTitle.setText(title);
        okButton.setText(R.string.ok);
        cancelButton.setText(R.string.cancel);
    }

    public void setPositiveButton(String text, View.OnClickListener action) {
        okButton.setText(text);
        okButton.setOnClickListener(action);
    }

    public void setNegativeButton(String text, View.OnClickListener action) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(action);
    }

    @Override
    public void show() {
        super.show();
        // only dialogs built from a string resource refresh their title
        if (titleId != 0) {
            // This runs after super.show(), so the title is looked up again on every show rather
            // than once at construction.
            disclaimerTitle.setText(dataManager.getString(titleId));
        }
    }

}
