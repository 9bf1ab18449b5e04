/*
 * Checks DateTimeHelper's conversions between a millisecond stamp and the integer and string forms
 * of date and time, and how durations are written.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeHelperTest {

    private static final long MIN = 60 * 1000L;

    @Test
    public void efaDateAndTimeFormsRoundTrip() {
        long stamp = DateTimeHelper.getStamp("20240305", "1430");
        // The stamp gives back the date as a yyyyMMdd integer and the time as an HHmm integer. The
        // dashed date and the colon time make the same stamp.
        assertEquals(20240305, DateTimeHelper.getDateAsInt(stamp));
        assertEquals(1430, DateTimeHelper.getTimeAsInt(stamp));
        assertEquals("05.03.2024 14:30", DateTimeHelper.getDateString(stamp, null) + " " + DateTimeHelper.getTimeString(stamp, null));
        assertEquals(stamp, DateTimeHelper.getStamp("2024-03-05", "14:30"));
        assertEquals(stamp, DateTimeHelper.parseDate("20240305 14:30", "yyyyMMdd HH:mm"));
        // parseDate signals text it cannot read with -1 instead of throwing.
        assertEquals(-1, DateTimeHelper.parseDate("garbage", "yyyyMMdd HH:mm"));
    }

    @Test
    public void durationsAreRoundedToMinutes() {
        // Ten seconds over 20 minutes still writes 20 min. 65 minutes is 1:05 h in the short form
        // and 1 h 5 min in the long form. A whole 120 minutes between two stamps writes 2 h
        // without minutes.
        assertEquals("20 min", DateTimeHelper.getDurationString(20 * MIN + 10000, false));
        assertEquals("1:05 h", DateTimeHelper.getDurationString(65 * MIN, false));
        assertEquals("1 h 5 min", DateTimeHelper.getDurationString(65 * MIN, true));
        assertEquals("2 h", DateTimeHelper.getDurationString(1000, 1000 + 120 * MIN, true));
        assertEquals("0:20", DateTimeHelper.getDurationStringJustNumbers(20 * MIN));
        assertEquals("1:05", DateTimeHelper.getDurationStringJustNumbers(65 * MIN));
    }
}
