/*
 * Formats a playback position or duration in milliseconds as a clock string.
 */
package com.ixtelix.khadiii.androapp2020;

import java.util.Locale;

public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00". */
    public static String format(int millis) {
        if (millis < 0) return "0:00";
        // The value is truncated to whole seconds. Example: 3725999 ms gives 3725 s, which is 1 h,
        // 2 min and 5 s, printed as "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
