package com.normevik.bluetoothlib.listener;

/**
 * One call per packet handed on or per unverified notification.
 */
public interface OnBleNotifyDataListener {

    /**
     * @param uuid the characteristic that notified
     * @param hex  a checked packet, or the raw bytes when type is -1
     * @param type 1 for a checked protocol packet, -1 for bytes that are not verified
     */
    void onNotifyData(String uuid, byte[] hex, int type);
}
