/*
 * Thin wrappers that pass tag and message to android.util.Log at info and error level.
 */
package com.normevik.bluetoothlib.utils;

import android.util.Log;

/**
 * 日志
 */
public class BleLog {

    public static void iw(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
