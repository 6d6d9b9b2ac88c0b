/*
 * Holds the list of available languages and finds one by its code.
 */
package com.fenvitor.player.library.data.model;

import java.util.List;

public class Localizations {

    private List<Language> languages;

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public Language getLanguage(String code) {
        // A linear search that returns the first match, or null when no code matches. The list
        // must be set, and each language needs a non-null code because equals is called on it.
        for (Language language : languages) {
            if (language.getCode().equals(code)) {
                return language;
            }
        }
        return null;
    }
}
