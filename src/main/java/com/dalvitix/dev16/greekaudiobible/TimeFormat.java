package com.dalvitix.dev16.greekaudiobible;

import java.util.Locale;

/**
 * Formats a playback position or duration for the player's time views.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis a position or duration in milliseconds
     * @return the time as m:ss, or as h:mm:ss from one hour on
     */
    public static String format(int millis) {
        // Negative times show as 0:00. Part seconds are dropped, so 1999 ms reads 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        // Example: 3,725,000 ms gives 1:02:05, and 65,000 ms gives 1:05.
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
