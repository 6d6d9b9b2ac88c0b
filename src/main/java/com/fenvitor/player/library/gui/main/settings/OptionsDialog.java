/*
 * A dialog with no title that shows OptionEntry labels in a single-choice list, plus a progress
 * view that can take the list's place. The adapter tags each row view with its OptionEntry, so a
 * listener set through setOnItemClickListener can read the chosen value from the clicked view.
 * setActiveOption checks one row. showLoad swaps the list for the progress, and show always brings
 * the list back.
 */
package com.fenvitor.player.library.gui.main.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;

import java.util.List;

/**
 * a dialog listing options to choose one of them; each item view's tag is its OptionEntry
 *
 */
public class OptionsDialog extends Dialog {

    private ListView optionsList;
    private View progress;

    public OptionsDialog(Context context, String title, final List<OptionEntry> options) {
        super(context);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.options_dialog);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        progress = findViewById(R.id.load);
        optionsList = (ListView) findViewById(R.id.options_list);
        // Single-choice mode is what keeps just one row checked when setActiveOption is called.
        optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionsList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public OptionEntry getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are cast back to TextView, so the root of options_item has to be
                // a TextView.
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = (TextView) getLayoutInflater().inflate(R.layout.options_item, parent, false);
                }
                view.setText(getItem(position).getLabel());
                // The tag is set again on every bind, because a recycled view may still carry
                // another option.
                view.setTag(getItem(position));
                return view;
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        optionsList.setOnItemClickListener(listener);
    }

    /**
     * marks the option at this position as the current one
     */
    public void setActiveOption(int position) {
        optionsList.setItemChecked(position, true);
    }

    /**
     * shows a progress instead of the options
     */
    public void showLoad() {
        // Swaps to the progress while the dialog stays open; a later call to show puts the list
        // back.
        optionsList.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        // Every show resets to the list, so a dialog shown again after showLoad does not stay on
        // the progress.
        optionsList.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        super.show();
    }
}
