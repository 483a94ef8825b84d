package com.normevik.bluetoothlib.config;

import java.util.UUID;

/**
 * 蓝牙配置: the device's characteristics and the handshake's command bytes.
 */
public class BleConfig {
    /**
     * 写与通知的特征: the library writes here, and the device may notify here too
     */
    public static final UUID UUID_WRITE_NOTIFY_AILINK = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 通知的特征
     */
    public static final UUID UUID_NOTIFY_AILINK = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /**
     * 握手命令: the app's handshake, carrying random bytes
     */
    public static final byte HANDSHAKE_CMD = 0x01;
    /**
     * 握手回复: the answer to a handshake, from the device or to the MCU
     */
    public static final byte HANDSHAKE_ANSWER_CMD = 0x02;
    /**
     * MCU握手命令: the MCU's handshake request, carrying random bytes
     */
    public static final byte HANDSHAKE_MCU_CMD = 0x03;
}
