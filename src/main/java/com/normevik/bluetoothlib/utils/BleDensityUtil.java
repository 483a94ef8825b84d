/*
 * A lazily created singleton with a string-to-bytes helper. getInstance uses double-checked
 * locking, so first calls made at the same time share one instance.
 */
package com.normevik.bluetoothlib.utils;

public class BleDensityUtil {

    private static BleDensityUtil instance;

    private BleDensityUtil() {

    }

    public static BleDensityUtil getInstance() {
        if (instance == null) {
            synchronized (BleDensityUtil.class) {
                //双重锁定，防止生成多个
                if (instance == null) {
                    instance = new BleDensityUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 字符串转ASCII码, one byte per character
     */
    public byte[] getStringAscii(String str) {
        // Each char is cast to byte, which keeps its low 8 bits, so 'A' gives 0x41. An empty
        // string gives an empty array.
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            bytes[i] = (byte) str.charAt(i);
        }
        return bytes;
    }
}
