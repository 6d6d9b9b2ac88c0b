/*
 * A LinearLayout row that inflates settings_entry into itself and has setters for its name text,
 * value text and arrow visibility. Its only constructor takes the two arguments used for XML
 * inflation.
 */
package com.fenvitor.player.library.gui.main.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitor.player.library.R;

/**
 * a settings row with its name, its value and a right arrow (declared in layouts, content from settings_entry)
 *
 */
public class ValuedSettingsEntry extends LinearLayout {

    private TextView name;
    private TextView value;

    public ValuedSettingsEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Using this view as the root attaches the layout's views as its children, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.settings_entry, this);
        name = (TextView) findViewById(R.id.name);
        value = (TextView) findViewById(R.id.value);
    }

    public void setSettingName(String settingName) {
        name.setText(settingName);
    }

    public void setSettingValue(String settingValue) {
        value.setText(settingValue);
    }

    public void setRightArrowVisibility(int visibility) {
        // Takes a View visibility constant such as View.GONE; the arrow is looked up on each call
        // rather than kept in a field.
        findViewById(R.id.right_arrow).setVisibility(visibility);
    }
}
