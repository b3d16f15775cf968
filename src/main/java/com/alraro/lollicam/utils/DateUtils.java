package com.alraro.lollicam.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date rules of the content server's data. Days are calendar days in the device's time zone.
 */
public final class DateUtils {

    /** Day names in Calendar order, from Calendar.SUNDAY. */
    private static final String[] DAY_NAMES = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private DateUtils() {
    }

    /** Seconds since the epoch, the unit of the server's timestamps (e.g. Notice.until). */
    public static long toTimestamp(Date date) {
        return date.getTime() / 1000L;
    }

    /**
     * Calendar.DAY_OF_WEEK of an English day name, full or its first three letters, in any case:
     * "Sunday", "sun" and "SUN" give Calendar.SUNDAY. Anything else (null too) gives -1.
     */
    public static int getDayOfWeek(String day) {
        if (day == null) {
            return -1;
        }
        String name = day.trim().toLowerCase(Locale.US);
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (name.equals(DAY_NAMES[i]) || name.equals(DAY_NAMES[i].substring(0, 3))) {
                return Calendar.SUNDAY + i;
            }
        }
        return -1;
    }

    /**
     * True while today is within periodDays calendar days of the day of since: a period of 1 is the
     * rest of since's day, 2 adds the next day, and so on. 0 or less is never within.
     */
    public static boolean isWithinPeriod(Date since, int periodDays) {
        return isWithinPeriod(since, periodDays, new Date());
    }

    static boolean isWithinPeriod(Date since, int periodDays, Date now) {
        Calendar end = startOfDay(since);
        end.add(Calendar.DAY_OF_MONTH, periodDays);
        return periodDays > 0 && now.before(end.getTime());
    }

    /** True when a and b fall on the same calendar day. */
    public static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
