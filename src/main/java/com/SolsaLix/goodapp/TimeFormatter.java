/*
 * Formats a millisecond count for the time labels, always with US digits.
 */
package com.SolsaLix.goodapp;

import java.util.Locale;

/** Playing times as the controls show them. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on: 0 gives "0:00", 3723000 "1:02:03". */
    static String format(int millis) {
        // Integer division drops partial seconds, so 1999 gives "0:01".
        final int seconds = millis / 1000;
        if (seconds >= 3600) {
            // For 3723 seconds: 3723/3600 = 1 hour, 3723/60 % 60 = 2 minutes, and 3723 % 60 = 3
            // seconds.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
