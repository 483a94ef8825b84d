/*
 * Plain JUnit tests of BleDataUtils conversions for device time, numbers and advertising data.
 * Each asserts exact byte arrays, which pins down byte order and truncation.
 */
package com.normevik.bluetoothlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

public class BleDataUtilsTest {
    private final BleDataUtils utils = BleDataUtils.getInstance();

    /** 2024-05-06 07:08:09 in the default time zone, as the code reads it. */
    static Calendar may6() {
        Calendar calendar = Calendar.getInstance();
        // clear() also zeroes the milliseconds, so getTimeInMillis matches values built from whole
        // seconds.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 6, 7, 8, 9);
        return calendar;
    }

    @Test
    public void deviceTime() {
        Calendar calendar = may6();
        List<Integer> list = utils.getTimeList(calendar.getTimeInMillis(), true);
        assertEquals(List.of(2024, 5, 6, 7, 8, 9), list);
        assertEquals(List.of(2024, 5, 6, 7, 8), utils.getTimeList(calendar.getTimeInMillis(), false));
        // The year is written as its last two digits, so 2024 gives 24.
        assertArrayEquals(new byte[]{24, 5, 6, 7, 8, 9}, utils.getCurrentTime(list));

        calendar.set(Calendar.SECOND, 0);
        assertEquals(calendar.getTimeInMillis(), utils.getTime(List.of(2024, 5, 6, 7, 8)));
        // A year of 0 gives 0 instead of a time.
        assertEquals(0, utils.getTime(List.of(0, 5, 6, 7, 8)));

        // Only the low 5 bytes are kept, least significant first, so the sixth byte 0xFF is
        // dropped.
        assertArrayEquals(new byte[]{5, 4, 3, 2, 1}, utils.getTimestampByte(0xFF0102030405L));
    }

    @Test
    public void numbers() {
        assertArrayEquals(new byte[]{1, 2, 3, 4}, utils.getIntToByte(0x01020304));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, utils.getIntToByteLittle(0x01020304));
        // Each int in the array becomes 4 big-endian bytes, in array order.
        assertArrayEquals(new byte[]{0, 0, 0, 9, 1, 2, 3, 4}, utils.getIntToByte(new int[]{9, 0x01020304}));
        // The low 2 bytes are kept big-endian, so 0x10203 gives 02 03.
        assertArrayEquals(new byte[]{2, 3}, utils.getBroadcastTime(0x10203));
    }

    @Test
    public void advertisingData() {
        // A 16-char name is cut to 14 chars, followed by the given byte 3.
        assertArrayEquals("ABCDEFGHIJKLMN\3".getBytes(), utils.getBleName("ABCDEFGHIJKLMNOP", 3));
        assertArrayEquals("AB\0".getBytes(), utils.getBleName("AB"));
        assertNull(utils.getBleName(""));

        // The three 16-bit values appear big-endian after the leading byte 5.
        assertArrayEquals(new byte[]{5, 1, 2, 3, 4, 5, 6}, utils.getDid(1, 2, 1, 0x0102, 0x0304, 0x0506));

        // MAC bytes come out in reverse order; a string without colons gives six zero bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA},
                utils.getDeviceMacByte("AA:BB:CC:DD:EE:FF"));
        assertArrayEquals(new byte[6], utils.getDeviceMacByte("AABBCCDDEEFF"));
    }
}
