/*
 * Thin wrapper around a key-to-text HashMap used for looking up strings.
 */
package com.fenvitor.player.library.data.model;

import java.util.HashMap;

public class Strings {
    private HashMap<String, String> strings;

    public Strings() {
        strings = new HashMap<String, String>();
    }

    /**
     * Keeps the given map by reference, so later changes made through either side are shared.
     */
    public void setHashMapStrings(HashMap<String, String> kv) {
        strings = kv;
    }

    public HashMap<String, String> getHashMapStrings() {
        return strings;
    }

    public void setStrings(String akey, String value) {
        strings.put(akey, value);

    }
    /**
     * Returns null for a key that is absent.
     */
    public String getValueOfHashMap(String akey) {
        return strings.get(akey);
    }

}
