/*
 * Time helpers for lock validity: they parse digit lists or strings into epoch milliseconds, count
 * elapsed days, compute deadlines a number of minutes ahead, test whether a moment has passed, and
 * format times as "yyyy-MM-dd HH:mm". Each parser starts from the current time and keeps it when
 * parsing fails, so bad input reads as "now" instead of throwing. Each call builds its own
 * SimpleDateFormat, and all of them use the default time zone.
 */
package com.normevik.bluetoothlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 锁时间工具类
 */
public class LockTimeUtils {

    /**
     * 获取时间毫秒级别
     * @param listTime yyyyMMddHHmmss
     * @return 获取时间毫秒级别
     */
    public static long getTime(List<Integer> listTime) {
        long ts = System.currentTimeMillis();
        try {
            StringBuilder timeStr = new StringBuilder();
            // Each value is padded to two digits, so {2024,1,2,3,4,5} becomes "20240102030405".
            // Unlike BleDataUtils.getTime, a leading 0 gets no special case.
            for (Integer integer : listTime) {
                if (integer < 10) {
                    timeStr.append("0");
                }
                timeStr.append(integer);
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = simpleDateFormat.parse(timeStr.toString());
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * 获取时间毫秒 ,不区分秒
     * @param timeStr yyyyMMddHHmm
     * @return 获取时间毫秒级别
     */
    public static long getTimeNoSec(String timeStr) {
        long ts = System.currentTimeMillis();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            // A string that fails to parse leaves ts at the current time.
            Date date = simpleDateFormat.parse(timeStr);
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * 当前时间到该时间是否逾期 yyyy-MM-dd HH:mm:ss
     * @param timeStr 时间的 字串
     */
    public static int getOverDay(String timeStr) {
        long ts = System.currentTimeMillis();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = simpleDateFormat.parse(timeStr);
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparseable string falls back to the current time, so the result is 1.
        return getOverDay(ts);
    }

    /**
     * 获取时间超过多少天
     * @param time 时间
     * @return 当前时间减去time 等于多少天
     */
    public static int getOverDay(long time) {
        long currentTime = System.currentTimeMillis();
        long timeDay = currentTime - time;
        long dayTime = 1000 * 60 * 60 * 24;
        // Division truncates toward zero before 1 is added: 0 to under 24 hours ago gives 1, 36
        // hours ago gives 2, and 30 hours in the future gives -1+1 = 0.
        int day = (int) (timeDay / dayTime);
        return day + 1;
    }

    /**
     * 当前时间加上 overMinute 分钟
     */
    public static long getFutureTime(int overMinute) {
        long currentTime = System.currentTimeMillis();
        // The 60L literal makes the product long, so large minute counts cannot overflow int.
        return overMinute * 60L * 1000 + currentTime;
    }

    /**
     * 时间是否过去了,
     *
     * @param time 时间
     * @return 现在的时间超过了该时间
     */
    public static boolean getTimeIsFail(long time) {
        long currentTime = System.currentTimeMillis();
        // A time exactly equal to now does not count as passed.
        return currentTime > time;
    }

    /**
     *  时间区间 yyyy-MM-dd HH:mm
     */
    public static String getRangeTime(long startTime, long endTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // DateFormat.format(Object) accepts the boxed long as milliseconds; the two ends are
        // joined with "~".
        String startTimeStr = format.format(startTime);
        String stopTimeStr = format.format(endTime);
        return startTimeStr + "~" + stopTimeStr;
    }

    /**
     * 时间 yyyy-MM-dd HH:mm
     */
    public static String getTimeStr(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return format.format(time);
    }
}
