/*
 * Stateless formatting helper with format as its only entry point.
 */
package com.galravik.usaclassicrockradio;

import java.util.Locale;

/**
 * Shows a position in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int positionMillis) {
        // Negative input clamps to 0 and leftover milliseconds are dropped. For example, 3725000
        // gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05; 65000 shows as 1:05.
        int seconds = Math.max(positionMillis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
