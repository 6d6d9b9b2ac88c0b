/*
 * Formats a duration in whole seconds as colon-separated text. formatTime leaves out the hours
 * field under one hour and pads hours and minutes only when printZeros is on. formatTimeFull
 * always prints all three fields, padded.
 */
package com.fenvitor.player.library.gui.util;

import com.google.inject.Singleton;

@Singleton
public class TimeUtils {

    public String formatTime(int time) {
        return formatTime(time, true);
    }

    /**
     * Trace: 3725 gives hours 1, minutes 2, seconds 5, so "01:02:05" with printZeros and "1:02:05"
     * without; 65 gives "01:05" or "1:05". Seconds always have two digits.
     */
    public String formatTime(int time, boolean printZeros) {
        StringBuffer finalTimerString = new StringBuffer();
        // Convert total duration into time
        int hours = time / 3600;
        int minutes = (time - hours * 3600) / 60;
        int seconds = time % 60;
        // Prepending 0 to hours & seconds if it is one digit
        if (hours >= 1) {
            finalTimerString.append(hours < 10 && printZeros ? "0" + hours : hours).append(":");
        }

        finalTimerString.append(hours <= 0 && !printZeros || minutes >= 10 ? minutes : "0" + minutes).append(":");

        finalTimerString.append(seconds < 10 ? "0" + seconds : seconds);

        return finalTimerString.toString();
    }

    /**
     * Example: 65 gives "00:01:05", and 3725 gives "01:02:05".
     */
    public String formatTimeFull(int time) {
        StringBuffer finalTimerString = new StringBuffer();
        // Convert total duration into time
        int hours = time / 3600;
        int minutes = (time - hours * 3600) / 60;
        int seconds = time % 60;
        // Prepending 0 to hours & seconds if it is one digit

        if (hours >= 1) {
            finalTimerString.append(hours < 10 ? "0" + hours : hours).append(":");
        } else {
            finalTimerString.append("00").append(":");
        }

        finalTimerString.append(minutes < 10 ? "0" + minutes : minutes).append(":");

        finalTimerString.append(seconds < 10 ? "0" + seconds : seconds);

        return finalTimerString.toString();
    }
}
