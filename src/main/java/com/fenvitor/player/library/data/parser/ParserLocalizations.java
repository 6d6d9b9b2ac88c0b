/*
 * Parses a localization list response into a Localizations object. It first checks that the
 * top-level status is exactly "ok", then turns each element of the "languages" array into a
 * Language with name, font, code and font ratio. Any missing or malformed field throws
 * JSONException to the caller instead of giving a partial result.
 */
package com.fenvitor.player.library.data.parser;

import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.Localizations;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserLocalizations extends Parser {

    public ParserLocalizations(File file) {
        super(file);
    }

    public ParserLocalizations(String json, boolean isFile) {
        super(json, isFile);
    }

    // parse the localization objects/language
    public Localizations parse() throws JSONException {

        List<Language> language = new LinkedList<>();
        JSONObject jsonObject = new JSONObject(jsonContent);

        // A missing status, or any status text other than "ok", aborts the whole parse with a
        // JSONException.
        if(jsonObject.getString("status").compareTo("ok")!=0)
            throw(new JSONException("non ok status"));

        JSONArray jsts = jsonObject.getJSONArray("languages");

        // Languages keep the order of the JSON array.
        for(int i=0; i< jsts.length(); i++){
            JSONObject js = jsts.getJSONObject(i);

            Language lang = new Language();
            lang.setName(js.getString("name"));
            lang.setFont(js.getString("font"));
            lang.setCode(js.getString("code"));
            // font_ratio must be numeric and is narrowed from double to float, for example 1.25
            // stays 1.25f.
            lang.setFontRatio((float)js.getDouble("font_ratio"));
            language.add(lang);
        }

        Localizations localizations = new Localizations();
        localizations.setLanguages(language);
        return  localizations;
    }
}
