/*
 * Pins down the DateUtils behaviour that depends on calendar days rather than elapsed hours:
 * periods counted in days, parsing day names, timestamps in seconds, and same-day checks.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtilsTest {

    /**
     * Builds a local-time date in a fixed month from day, hour and minute, so the tests can step
     * across midnight.
     */
    private static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute).getTime();
    }

    @Test
    public void periodCountsCalendarDays() {
        Date since = at(10, 23, 0);
        // one day: the rest of the day it was set on
        assertTrue(DateUtils.isWithinPeriod(since, 1, at(10, 23, 59)));
        // Only an hour after the start, yet outside, because the period ends at midnight rather
        // than 24 hours later.
        assertFalse(DateUtils.isWithinPeriod(since, 1, at(11, 0, 0)));
        // two days: also the next day
        assertTrue(DateUtils.isWithinPeriod(since, 2, at(11, 23, 59)));
        assertFalse(DateUtils.isWithinPeriod(since, 2, at(12, 0, 0)));
        // A zero-day period covers nothing, even half an hour after the start.
        assertFalse(DateUtils.isWithinPeriod(since, 0, at(10, 23, 30)));
    }

    @Test
    public void dayNamesGiveCalendarDays() {
        assertEquals(Calendar.SUNDAY, DateUtils.getDayOfWeek("Sunday"));
        assertEquals(Calendar.MONDAY, DateUtils.getDayOfWeek("mon"));
        // Surrounding spaces and letter case are ignored. Three-letter abbreviations match, but
        // two letters give -1, as does null.
        assertEquals(Calendar.SATURDAY, DateUtils.getDayOfWeek(" SAT "));
        assertEquals(-1, DateUtils.getDayOfWeek("mo"));
        assertEquals(-1, DateUtils.getDayOfWeek(null));
    }

    @Test
    public void timestampsAreSecondsAndDaysAreCalendarDays() {
        // Milliseconds are dropped, not rounded: 1700000000999 ms becomes 1700000000 s.
        assertEquals(1700000000L, DateUtils.toTimestamp(new Date(1700000000999L)));
        assertTrue(DateUtils.isSameDay(at(10, 0, 0), at(10, 23, 59)));
        assertFalse(DateUtils.isSameDay(at(10, 23, 59), at(11, 0, 0)));
    }
}
