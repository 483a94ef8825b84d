/*
 * Encodes values into the byte layouts used in BLE packets, and parses digit lists back into epoch
 * milliseconds. The class is a lazily created singleton, and its methods keep no state.
 * getCurrentTime() chains getCurrentTimeList, getTimeList and getCurrentTime(List); the year is
 * stored minus ADD_YEAR so it fits in one byte. Byte order differs between methods:
 * getTimestampByte and getIntToByteLittle put the least significant byte first, the other integer
 * encoders put the most significant byte first, and MAC octets are reversed.
 */
package com.normevik.bluetoothlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BleDataUtils {
    //增加的年
    public static final int ADD_YEAR = 2000;

    private static BleDataUtils instance;

    private BleDataUtils() {

    }

    public static BleDataUtils getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from constructing twice.
        if (instance == null) {
            synchronized (BleDataUtils.class) {
                //双重锁定，防止生成多个
                if (instance == null) {
                    instance = new BleDataUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 时间转毫秒级别
     * @param listTime yyyyMMddHHmm
     */
    public long getTime(List<Integer> listTime) {
        long ts = 0;
        try {
            StringBuilder timeStr = new StringBuilder();
            // Each element is zero-padded to at least two digits, so {2024,3,5,14,7} becomes
            // "202403051407". A first element of 0 returns 0 at once, with no parsing.
            for (int i = 0; i < listTime.size(); i++) {
                Integer integer = listTime.get(i);
                if (i == 0 && integer == 0) {
                    return 0;
                }
                if (integer < 10) {
                    timeStr.append("0");
                }
                timeStr.append(integer);
            }
            // Parsing uses the default time zone. If parsing fails, the exception is printed and
            // ts stays 0.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            Date date = simpleDateFormat.parse(timeStr.toString());
            ts = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     *转换成Byte 5个字节
     */
    public byte[] getTimestampByte(long time) {
        // Keeps only the low 40 bits, least significant byte first, e.g. 0x0102030405 gives
        // {05,04,03,02,01}.
        byte[] result = new byte[5];
        result[4] = (byte) ((time >> 32) & 0xff);
        result[3] = (byte) ((time >> 24) & 0xff);
        result[2] = (byte) ((time >> 16) & 0xff);
        result[1] = (byte) ((time >> 8) & 0xff);
        result[0] = (byte) (time & 0xff);
        return result;
    }

    /**
     * int 转 byte 数组
     */
    public byte[] getIntToByte(int data) {
        byte[] result = new byte[4];
        // Big-endian: 0x12345678 gives {12,34,56,78}.
        result[0] = (byte) ((data >> 24) & 0xff);
        result[1] = (byte) ((data >> 16) & 0xff);
        result[2] = (byte) ((data >> 8) & 0xff);
        result[3] = (byte) ((data >> 0) & 0xff);
        return result;
    }

    /**
     * int 转 byte 数组 小端模式
     */
    public byte[] getIntToByteLittle(int data) {
        byte[] result = new byte[4];
        result[3] = (byte) ((data >> 24) & 0xff);
        result[2] = (byte) ((data >> 16) & 0xff);
        result[1] = (byte) ((data >> 8) & 0xff);
        result[0] = (byte) ((data >> 0) & 0xff);
        return result;
    }

    /**
     * int 转 byte 数组
     */
    public byte[] getIntToByte(int[] data) {
        byte[] result = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            byte[] intToByte = getIntToByte(data[i]);
            // Each int occupies four big-endian bytes at offset i*4, so the result length is
            // data.length*4.
            System.arraycopy(intToByte, 0, result, i * 4, intToByte.length);
        }
        return result;
    }

    /**
     * 转化 秤的时间格式  Byte[]{年，月，日，时，分，秒}
     */
    public byte[] getCurrentTime() {
        return getCurrentTime(getCurrentTimeList());
    }

    /**
     * 当前时间  {年，月，日，时，分，秒}
     */
    public List<Integer> getCurrentTimeList() {
        return getTimeList(System.currentTimeMillis(), true);
    }

    /**
     * 获取时间
     *
     * @param time   时间毫秒级别
     * @param secAdd 是否需要秒
     */
    public List<Integer> getTimeList(long time, boolean secAdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1..12; all fields use the default time
        // zone.
        int mon = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        List<Integer> list = new ArrayList<>();
        list.add(year);
        list.add(mon);
        list.add(day);
        list.add(hour);
        list.add(min);
        // With secAdd false the list has five elements, matching the yyyyMMddHHmm layout that
        // getTime parses.
        if (secAdd) {
            list.add(sec);
        }
        return list;
    }

    /**
     * 转化 秤的时间格式  Byte[]{年，月，日，时，分}
     */
    public byte[] getCurrentTime(List<Integer> timeS) {
        // The output length equals the list size (5 or 6). Each value is narrowed to a byte, e.g.
        // 2024-ADD_YEAR gives 24.
        byte[] time = new byte[timeS.size()];
        for (int i = 0; i < timeS.size(); i++) {
            if (i == 0) {
                time[0] = (byte) (timeS.get(0) - ADD_YEAR);
            } else {
                time[i] = (byte) timeS.get(i).intValue();
            }
        }
        return time;
    }

    /**
     * 将蓝牙名转换成字节作为广播包的一部分
     *
     * @param name          蓝牙名
     */

    public byte[] getBleName(String name) {
        return getBleName(name,0);
    }

    /**
     * 将蓝牙名转换成字节作为广播包的一部分
     *
     * @param name          蓝牙名
     * @param macSize       mac 截取几位
     */

    public byte[] getBleName(String name, int macSize) {
        // Names longer than 14 characters are cut to 14, and macSize is appended as one extra
        // trailing byte. An empty name returns null, and a null name throws from length().
        if (name.length() > 0) {
            int nameLength = name.length();
            if (nameLength > 14) {
                nameLength = 14;
            }
            String newName = name.substring(0, nameLength);
            byte[] bytes = BleDensityUtil.getInstance().getStringAscii(newName);
            byte[] result = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, result, 0, bytes.length);
            result[result.length - 1] = (byte) macSize;
            return result;
        }
        return null;
    }

    /**
     *CID VID PID
     */
    public byte[] getDid(int cidSwitch, int vidSwitch, int pidSwitch, int cid, int vid, int pid) {
        // The status byte sets bit 0 for CID, bit 1 for VID and bit 2 for PID, each only when its
        // switch is exactly 1. All three IDs are written regardless of the switches.
        byte didStatus = 0;
        byte[] cidB = new byte[2];
        byte[] vidB = new byte[2];
        byte[] pidB = new byte[2];
        byte[] did = new byte[7];

        if (cidSwitch == 1) {
            didStatus = (byte) (didStatus | 1);
        }

        if (vidSwitch == 1) {
            didStatus = (byte) (didStatus | 2);
        }

        if (pidSwitch == 1) {
            didStatus = (byte) (didStatus | 4);

        }

        // Layout: [status, cidHi, cidLo, vidHi, vidLo, pidHi, pidLo]; only the low 16 bits of each
        // ID are kept.
        cidB[0] = (byte) ((cid >> 8) & 0xFF);
        cidB[1] = (byte) (cid & 0xFF);

        vidB[0] = (byte) ((vid >> 8) & 0xFF);
        vidB[1] = (byte) (vid & 0xFF);

        pidB[0] = (byte) ((pid >> 8) & 0xFF);
        pidB[1] = (byte) (pid & 0xFF);

        did[0] = didStatus;
        System.arraycopy(cidB, 0, did, 1, 2);
        System.arraycopy(vidB, 0, did, 3, 2);
        System.arraycopy(pidB, 0, did, 5, 2);

        return did;

    }

    /**
     * 广播时间byte
     * @param timeS 秒
     */
    public byte[] getBroadcastTime(int timeS) {
        byte[] timeB = new byte[2];
        // Big-endian 16 bits: 300 gives {0x01,0x2C}, and values above 65535 lose their high bits.
        timeB[0] = (byte) ((timeS >> 8) & 0xFF);
        timeB[1] = (byte) (timeS & 0xFF);
        return timeB;
    }

    /**
     * 转换成mac的byte数组
     */
    public byte[] getDeviceMacByte(String mac) {
        byte[] macByte = new byte[6];
        // Hex octets are written in reverse order, so "AA:BB:CC:DD:EE:FF" gives
        // {FF,EE,DD,CC,BB,AA}. A string without ':' leaves the array at its initial zeros.
        if (mac.contains(":")) {
            String[] macArr = mac.split(":");
            for (int i = 0; i < macArr.length; i++) {
                macByte[macArr.length - i - 1] = (byte) Integer.parseInt(macArr[i], 16);
            }
        }
        return macByte;
    }
}
