package com.fenvitor.player.library.data.util;

import com.fenvitor.player.library.R;

import java.lang.reflect.Field;

/**
 * The server's strings map holds the text of an R.string resource under the resource's entry name.
 */
public class DefaultStrings {

    public static String getStringKey(int resId) {
        for (Field field : R.string.class.getFields()) {
            try {
                if (field.getInt(null) == resId) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
