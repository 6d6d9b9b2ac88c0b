/*
 * Turns a date-time string in the pattern below into its abbreviated month name or two-digit day
 * of month, both in the default locale; a string the parser rejects gives an empty string.
 */
package com.fenvitor.player.library.gui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-dd hh:mm:ss");

    public static String getMonth(String date) {
        Date d = parseDate(date);
        SimpleDateFormat s = new SimpleDateFormat("MMM");
        return d == null ? "" : s.format(d);
    }

    public static String getDay(String date) {
        Date d = parseDate(date);
        SimpleDateFormat s = new SimpleDateFormat("dd");
        return d == null ? "" : s.format(d);
    }

    /**
     * Returns null on a ParseException, after printing it.
     */
    private static Date parseDate(String date) {
        Date d = null;
        try {
            d = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

}
