/*
 * Describes a UI language, with its code, display name, font name and font ratio, as plain fields;
 * Localizations.getLanguage looks one up by code.
 */
package com.fenvitor.player.library.data.model;

public class Language {

    private String code;

    private String name;

    private String font;

    /**
     * Stays 0 until set, as Java float fields start at zero.
     */
    private float fontRatio;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public float getFontRatio() {
        return fontRatio;
    }

    public void setFontRatio(float fontRatio) {
        this.fontRatio = fontRatio;
    }
}
