package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.LanguageChangeListener;
import com.fenvitor.player.library.data.model.Language;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the app font. Its name is persisted in preferences, loaded typefaces are cached by name,
 * and a size ratio comes from the current language.
 */
@Singleton
public class FontManager implements LanguageChangeListener {

    @Inject
    private Context context;
    @Inject
    private SharedPreferences preferences;
    @Inject
    private DataManager dataManager;

    // Current used font = source of truth
    private String currentFont;

    // Hashmap for caching the loaded fonts
    private final HashMap<String, Typeface> fontMap = new HashMap<>();

    // Reference ratio (once set)
    private float fontRatio = 1f;

    // key to store
    private static String FONT_KEY = "app_font";
    /**
     * Restores the font selected earlier, falling back to the configured default, and listens for language changes.
     */
    @Inject
    public void init() {
        currentFont = preferences.getString(FONT_KEY, context.getString(R.string.cfg_font_default));
        dataManager.setLanguageChangeListener(this);
    }

    // Request a font - returns null if not available (missing file)
    public Typeface requestFont() {
        return requestFont(currentFont);
    }

    // Request a font by name - returns null if not available (missing file)
    public Typeface requestFont(String id) {
        Typeface tf = null;
        // Font names are file names under the assets folder "fonts", so id carries any extension.
        String fontPath = "fonts/" + id;

        if (fontMap.containsKey(id)) {
            tf = fontMap.get(id);
        } else {
            try {
                // creating new one - load it
                tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                // Only successful loads are cached, so a missing font is retried on every request
                // and keeps returning null.
                if (tf != null) {
                    fontMap.put(id, tf);
                }
            } catch (Exception ignored) {}
        }

        return tf;
    }

    public String getCurrentFont() {
        return currentFont;
    }

    public void setCurrentFont(String currentFont) {
        // Saved before the field changes; commit writes synchronously.
        preferences.edit().putString(FONT_KEY, currentFont).commit();
        this.currentFont = currentFont;
    }

    public void setFontRatio(float fontRatio) {
        this.fontRatio = fontRatio;
    }

    public float getFontRatio() {
        return fontRatio;
    }

    @Override
    public void onLanguageChange(Language currentLanguage) {
        if (currentLanguage != null) {
            setCurrentFont(currentLanguage.getFont());
            setFontRatio(currentLanguage.getFontRatio());
        } else {
            setCurrentFont(null);
            // Without a language, the ratio returns to the neutral 1.
            setFontRatio(1f);
        }
    }

}
