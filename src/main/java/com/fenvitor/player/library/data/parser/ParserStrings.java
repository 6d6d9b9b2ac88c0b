/*
 * Reads a localization strings response into a map. It checks that status is exactly "ok",
 * throwing JSONException otherwise, then copies every key and value of the "strings" object with
 * surrounding whitespace trimmed from both.
 */
package com.fenvitor.player.library.data.parser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserStrings extends Parser {

    public ParserStrings(File file) {
        super(file);
    }

    public ParserStrings(String json, boolean isFile) {
        super(json, isFile);
    }

    // parse the localization strings from the json
    public HashMap<String,String> parse() throws JSONException {

        HashMap<String,String> strings = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonContent);

        if(jsonObject.getString("status").compareTo("ok")!=0)
            throw(new JSONException("non ok status"));

        JSONObject jsts = jsonObject.getJSONObject("strings");

        Iterator<String> keys = jsts.keys();

        while(keys.hasNext()) {
            String currentDynamicKey = keys.next();
            // getString converts non-string values to text, so a number 5 is stored as "5".
            String currentDynamicValue = jsts.getString(currentDynamicKey);
            // Keys that differ only by surrounding whitespace collapse into one entry, and the one
            // visited last by the iterator wins.
            strings.put(currentDynamicKey.trim(),currentDynamicValue.trim());
        }

        return  strings;
    }
}
