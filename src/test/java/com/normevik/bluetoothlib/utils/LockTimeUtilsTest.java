/*
 * JUnit tests of LockTimeUtils covering parsing of time lists and "yyyyMMddHHmm" strings, day
 * counts since a formatted time, future and expiry checks, and range formatting. Checks that
 * depend on the clock bound each result between System.currentTimeMillis readings taken before and
 * after the call.
 */
package com.normevik.bluetoothlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LockTimeUtilsTest {

    @Test
    public void parsing() {
        Calendar calendar = BleDataUtilsTest.may6();
        assertEquals(calendar.getTimeInMillis(), LockTimeUtils.getTime(List.of(2024, 5, 6, 7, 8, 9)));
        calendar.set(Calendar.SECOND, 0);
        assertEquals(calendar.getTimeInMillis(), LockTimeUtils.getTimeNoSec("202405060708"));

        long before = System.currentTimeMillis();
        // An unparsable string falls back to the current time.
        long fallback = LockTimeUtils.getTimeNoSec("not a time");
        assertTrue(fallback >= before && fallback <= System.currentTimeMillis());
    }

    @Test
    public void overDays() {
        // 36 hours back is expected to count as 2 days, and an unparsable text as 1.
        long hours36Ago = System.currentTimeMillis() - 36 * 3600_000L;
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(hours36Ago);
        assertEquals(2, LockTimeUtils.getOverDay(text));
        assertEquals(1, LockTimeUtils.getOverDay("not a time"));
    }

    @Test
    public void futureAndPassedTimes() {
        long before = System.currentTimeMillis();
        // getFutureTime(2) is 2 minutes ahead, which is 120000 ms.
        long future = LockTimeUtils.getFutureTime(2);
        assertTrue(future >= before + 120_000 && future <= System.currentTimeMillis() + 120_000);
        assertFalse(LockTimeUtils.getTimeIsFail(future));
        // A time that has already passed counts as failed.
        assertTrue(LockTimeUtils.getTimeIsFail(before - 1));
    }

    @Test
    public void formatting() {
        Calendar calendar = BleDataUtilsTest.may6();
        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        // The range is start~end at minute precision, so the 09 seconds are not shown.
        assertEquals("2024-05-06 07:08~2024-05-07 07:08", LockTimeUtils.getRangeTime(start, calendar.getTimeInMillis()));
        assertEquals("2024-05-06 07:08", LockTimeUtils.getTimeStr(start));
    }
}
