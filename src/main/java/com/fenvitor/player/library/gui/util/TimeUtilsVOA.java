/*
 * Uses the unpadded style, so 65 formats as "1:05" rather than "01:05".
 */
package com.fenvitor.player.library.gui.util;

public class TimeUtilsVOA extends TimeUtils {

    @Override
    public String formatTime(int time) {
        return super.formatTime(time, false);
    }
}
