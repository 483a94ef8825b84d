/*
 * Callbacks for OTA success, failure, progress and status, each with an empty default body.
 */
package com.normevik.bluetoothlib.listener;

public interface OnBleOTAListener {

    default void onOtaSuccess(){}
    default void onOtaFailure(int cmd, String err){}
    default void onOtaProgress(float progress){}
    default void onOtaStatus(int status){}

}
