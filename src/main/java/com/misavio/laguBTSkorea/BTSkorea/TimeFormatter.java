package com.misavio.laguBTSkorea.BTSkorea;

import java.util.Locale;

/** Formats a playback time. */
public class TimeFormatter {
    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int milliseconds) {
        // Negative input counts as 0 and leftover milliseconds are dropped: 59999 gives 0:59 and
        // 3725000 gives 1:02:05. Locale.US keeps the digits ASCII.
        int seconds = Math.max(0, milliseconds) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
