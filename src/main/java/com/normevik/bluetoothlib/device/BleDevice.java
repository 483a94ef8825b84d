/*
 * Wraps a connected BluetoothGatt for one device. Notified bytes come in through
 * onCharacteristicChanged and go to the subclass's handshakeCmdOld, which decides what reaches the
 * notify listener through notifyData. startHandshake writes a random handshake packet, sets
 * mHandshake and arms a 3000 ms timeout on mHandlerLooper. While mHandshake is true, sendData
 * holds packets in mSendDataList, and sendDataAll later writes them in order or drops them. On
 * timeout the handler clears the flag, reports false and drops the held packets. Every write goes
 * through writeData to the first service that has the write characteristic.
 */
package com.normevik.bluetoothlib.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.normevik.bluetoothlib.config.BleConfig;
import com.normevik.bluetoothlib.listener.OnBleHandshakeListener;
import com.normevik.bluetoothlib.listener.OnBleNotifyDataListener;
import com.normevik.bluetoothlib.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 蓝牙设备: wraps a connected gatt, hands on notified data and runs the handshake.
 */
public abstract class BleDevice {
    protected static String TAG = BleDevice.class.getName();
    /**
     * 握手超时
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 3000;

    protected BluetoothGatt mBluetoothGatt;
    protected String mac;
    protected byte[] macByte;
    /**
     * 握手中: data sent meanwhile is held
     */
    protected volatile boolean mHandshake = false;
    /**
     * MCU的握手未回复
     */
    protected volatile boolean mHandshakeMcu = true;
    /**
     * 发出的握手包
     */
    protected volatile byte[] mDataHandshake;
    protected OnBleHandshakeListener mOnBleHandshakeListener;
    private OnBleNotifyDataListener mOnBleNotifyDataListener;
    private final List<byte[]> mSendDataList = new ArrayList<>();
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * message 1: 握手超时
     */
    protected final Handler mHandlerLooper = new Handler(Looper.getMainLooper(), msg -> {
        // Only message 1 is the timeout; any other message is consumed with no effect, because the
        // callback returns true.
        if (msg.what == 1) {
            BleLog.e(TAG, "握手超时:" + mac);
            // The flag is cleared before sendDataAll, so later sendData calls write at once
            // instead of being held behind a failed handshake.
            mHandshake = false;
            if (mOnBleHandshakeListener != null) {
                mOnBleHandshakeListener.onHandshake(false);
            }
            // With false, packets held during the failed handshake are discarded, not written.
            sendDataAll(false);
        }
        return true;
    });

    public BleDevice(BluetoothGatt gatt, String mac, byte[] macByte) {
        mBluetoothGatt = gatt;
        this.mac = mac;
        this.macByte = macByte;
    }

    public void setOnBleHandshakeListener(OnBleHandshakeListener listener) {
        mOnBleHandshakeListener = listener;
    }

    public void setOnBleNotifyDataListener(OnBleNotifyDataListener listener) {
        mOnBleNotifyDataListener = listener;
    }

    /**
     * 设备通知的数据: hand in what BluetoothGattCallback.onCharacteristicChanged receives
     */
    public void onCharacteristicChanged(String uuid, byte[] hex) {
        handshakeCmdOld(uuid, hex);
    }

    protected abstract void handshakeCmdOld(String uuid, byte[] hex);

    protected void notifyData(String uuid, byte[] hex, int type) {
        if (mOnBleNotifyDataListener != null) {
            mOnBleNotifyDataListener.onNotifyData(uuid, hex, type);
        }
    }

    /**
     * 回传协议数据
     */
    protected void protocolNotifyData(String uuid, byte[] hex) {
        notifyData(uuid, hex, 1);
    }

    /**
     * 开始握手: writes a handshake packet with random bytes and waits for the answer
     */
    public void startHandshake() {
        // The packet is 8 bytes: head 0xA6, length 6 for the bytes after the 2-byte head, the
        // command, random bytes at 3..6, and the checksum at 7. Bytes 0, 1, 2 and 7 are
        // overwritten, so only 3..6 stay random.
        byte[] pack = new byte[8];
        new Random().nextBytes(pack);
        pack[0] = (byte) 0xA6;
        pack[1] = 6;
        pack[2] = BleConfig.HANDSHAKE_CMD;
        pack[7] = AiLinkBleCheckUtil.getCheckSum(pack);
        // Kept so that getHandshakeStatus can build the answer it expects.
        mDataHandshake = pack;
        mHandshake = true;
        // A pending timeout is removed first, so a restarted handshake gets a full 3000 ms instead
        // of the earlier deadline.
        mHandlerLooper.removeMessages(1);
        mHandlerLooper.sendEmptyMessageDelayed(1, HANDSHAKE_TIMEOUT_MS);
        // The handshake is written directly, because sendData would now hold it.
        sendHandshakePwd(pack);
    }

    /**
     * @return 1 the device's answer to our handshake, 2 the MCU's handshake request, else 0
     */
    protected int isHandshakeCmd(byte[] hex) {
        // hex must be longer than its command index (4 for 0xA7, 2 for any other first byte), else
        // the read throws ArrayIndexOutOfBoundsException.
        byte cmd = hex[AiLinkBleCheckUtil.getCmdIndex(hex)];
        if (cmd == BleConfig.HANDSHAKE_ANSWER_CMD) {
            return 1;
        }
        return cmd == BleConfig.HANDSHAKE_MCU_CMD ? 2 : 0;
    }

    /**
     * 握手是否成功: the answer must be the one our handshake packet asks for
     */
    protected boolean getHandshakeStatus(byte[] hex) {
        byte[] handshake = mDataHandshake;
        // The expected answer keeps the head and length, has command 0x02, inverts bytes 3..6 and
        // has a new checksum, so a random byte 0x11 must come back as 0xEE. Before any
        // startHandshake, mDataHandshake is null and the result is false.
        return handshake != null && Arrays.equals(hex, AiLinkBleCheckUtil.returnHandshakeDataFormat(handshake));
    }

    /**
     * 发送数据, held while the handshake runs
     */
    public synchronized void sendData(byte[] hex) {
        if (mHandshake) {
            // Held packets keep their order in mSendDataList.
            mSendDataList.add(hex);
        } else {
            writeData(hex);
        }
    }

    /**
     * @param send true writes the held data in order, false drops it
     */
    protected synchronized void sendDataAll(boolean send) {
        if (send) {
            for (byte[] hex : mSendDataList) {
                writeData(hex);
            }
        }
        // The list is cleared in both cases, so each held packet is written at most once.
        mSendDataList.clear();
    }

    /**
     * 发送握手数据, at once
     */
    protected void sendHandshakePwd(byte[] hex) {
        writeData(hex);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void writeData(byte[] hex) {
        // The search stops at the first service that has the write characteristic. If there is
        // none, or services are not yet discovered, the packet is only logged and then lost.
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConfig.UUID_WRITE_NOTIFY_AILINK);
            if (characteristic != null) {
                characteristic.setValue(hex);
                mBluetoothGatt.writeCharacteristic(characteristic);
                return;
            }
        }
        BleLog.e(TAG, "no write characteristic:" + mac);
    }
}
