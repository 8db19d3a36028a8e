package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormatter {

    /**
     * Formats a time as "m:ss", or "h:mm:ss" from an hour on. 61000 gives "1:01".
     */
    static String format(int millis) {
        // Part seconds are dropped: 999 gives "0:00" and 3661000 gives "1:01:01".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
