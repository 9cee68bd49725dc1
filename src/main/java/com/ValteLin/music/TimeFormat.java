package com.ValteLin.music;

import java.util.Locale;

/**
 * Formats a playback time for the time texts of the music controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Gives "m:ss" ("0:00" for 0), or "h:mm:ss" from an hour up.
     */
    public static String format(int millis) {
        // Milliseconds are cut, not rounded: 3725000 gives 1:02:05 and 59999 gives 0:59.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
