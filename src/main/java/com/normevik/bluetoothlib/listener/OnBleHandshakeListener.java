package com.normevik.bluetoothlib.listener;

/**
 * A false from the timeout arrives on the main thread.
 */
public interface OnBleHandshakeListener {

    /**
     * @param status true once the device answered the handshake rightly, false on a wrong answer or none
     */
    void onHandshake(boolean status);
}
