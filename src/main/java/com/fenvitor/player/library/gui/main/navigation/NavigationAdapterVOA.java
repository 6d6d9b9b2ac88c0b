/*
 * Builds the same station rows as NavigationAdapter, but sets each row's typeface and text size
 * from the language of the station's first listed language. The active-row icon follows the shared
 * static position as in the parent.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.util.FontManager;
import com.fenvitor.player.rfa.R;
import com.google.inject.Inject;

import java.util.List;

public class NavigationAdapterVOA extends NavigationAdapter {

    @Inject
    private Context context;
    @Inject
    private DataManager dataManager;
    @Inject
    private FontManager fontManager;

    public NavigationAdapterVOA(Context context, List<StationFull> entryList) {
        super(context, entryList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.main_navigation_entry, parent, false);
        }

        TextView tvName = (TextView) view.findViewById(R.id.text_name);

        // Resets the typeface first, because a recycled row may still carry the font of a row in
        // another language.
        tvName.setTypeface(null);
        // Reads only the station's first language, so each station needs at least one entry in its
        // language list.
        Language language = dataManager.getLocalizations().getLanguage(getItem(position).getLanguages().get(0).getCode());
        if (language != null && language.getFont() != null) {
            tvName.setTypeface(fontManager.requestFont(language.getFont()));
            // The size is the menu_text_size dimension in pixels times the font ratio; for example
            // 20 px with a ratio of 1.2 gives 24 px.
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.menu_text_size) * fontManager.getFontRatio());
        }

        tvName.setText(getItem(position).getName());

        View activeIcon = view.findViewById(R.id.active_station_icon);
        if (position == activeStation)
            activeIcon.setVisibility(View.VISIBLE);
        else
            activeIcon.setVisibility(View.GONE);

        return view;
    }
}
