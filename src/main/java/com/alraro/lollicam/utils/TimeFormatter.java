/*
 * Formats timestamps and durations as text using the default locale.
 */
package com.alraro.lollicam.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    /**
     * format must be a valid SimpleDateFormat pattern; an invalid one throws
     * IllegalArgumentException.
     */
    public static String formatDate(long time, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(format);
        return formatter.format(new Date(time));
    }

    public synchronized static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Whole hours are removed and not shown: 3725000 ms gives 3725 s, hours 3600, minutes 2,
     * seconds 5, so "2:05". Zero or negative input returns "00:00".
     */
    public static String formatDuration(long millis) {
        if (millis > 0) {
            long totalSeconds = millis / 1000;
            // whole hours, expressed in seconds
            long hours = totalSeconds / 3600 * 3600;

            long minutesOfHours = (totalSeconds - hours) / 60;
            String minutesFormat = String.format("%d", minutesOfHours);
            String secondsFormat = String.format("%02d", (totalSeconds - ((hours + (minutesOfHours*60)))));

            return minutesFormat + ":" + secondsFormat;
        } else {
            return "00:00";
        }
    }
}
