/*
 * Checks that compareDates reports whether an ISO UTC end date is still in the future. It also
 * checks that getFullDate prints a date on a twelve-hour clock, two hours ahead of UTC.
 */
package com.garnolio.icommunityqrcode.utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormatSymbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateAndTimeUtilsTest {

    @Test
    public void endDateIsComparedWithNow() {
        assertTrue(DateAndTimeUtils.compareDates("2099-01-01T00:00:00.000Z"));
        assertFalse(DateAndTimeUtils.compareDates("2020-01-01T00:00:00.000Z"));
    }

    @Test
    public void fullDateUsesTwelveHourClockTwoHoursAheadOfUtc() {
        // The month name comes from the default locale, so the expected text matches what the
        // formatter prints.
        String december = new DateFormatSymbols().getMonths()[11];
        // 22:05 UTC on 30 November becomes 00:05 on 1 December, printed as 12:05 AM.
        assertEquals("Tue, " + december + " 1 , 12:" + String.format("%02d", 5) + " AM",
                DateAndTimeUtils.getFullDate("2026-11-30T22:05:00.000Z"));
        assertEquals("Tue, " + december + " 1 , 1:" + String.format("%02d", 30) + " PM",
                DateAndTimeUtils.getFullDate("2026-12-01T11:30:00.000Z"));
    }
}
