/*
 * Rebuilds whole packets from notifications on two AiLink characteristics before the handshake and
 * protocol handling sees them. Bytes collect in a buffer kept across callbacks, and each call
 * takes at most one packet from it. A packet starts with 0xA6 or 0xA7 and carries a length byte. A
 * packet that passes the format check either moves the handshake state forward or is passed on as
 * protocol data.
 */
package com.normevik.bluetoothlib.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

import com.normevik.bluetoothlib.config.BleConfig;
import com.normevik.bluetoothlib.utils.BleLog;

import java.util.LinkedList;

/**
 *
 * @Description: 蓝牙拼包类
 */
public final class BleDeviceSplice extends BleDevice {
    protected static String TAG = BleDeviceSplice.class.getName();

    /**
     * Passes null for the MAC bytes.
     */
    public BleDeviceSplice(BluetoothGatt gatt, String mac) {
        this(gatt, mac, null);
    }

    @SuppressLint("MissingPermission")
    public BleDeviceSplice(BluetoothGatt gatt, String mac, byte[] macByte) {
        super(gatt, mac, macByte);
    }

    /**
     * Holds received bytes not yet returned as a packet, so a packet split across callbacks is
     * rebuilt here.
     */
    private volatile LinkedList<Byte> mByteLinkedList = new LinkedList<>();
    /**
     * Collects leading bytes that start no packet; it is only tested for being non-empty and then
     * cleared.
     */
    private volatile LinkedList<Byte> mByteUnknownLinkedList = new LinkedList<>();

    /**
     * 拼包及握手命令处理
     */
    @Override
    protected void handshakeCmdOld(String uuid, byte[] hex) {
        String uuidWriteNotify = BleConfig.UUID_WRITE_NOTIFY_AILINK.toString();
        String uuidNotify = BleConfig.UUID_NOTIFY_AILINK.toString();
        // Other characteristics skip splicing and are passed on as-is with -1.
        if (!(uuid.equalsIgnoreCase(uuidWriteNotify) || uuid.equalsIgnoreCase(uuidNotify))) {
            //回传未校验的
            notifyData(uuid,hex,-1);
            return;
        }
        for (byte b : hex) {
            mByteLinkedList.add(b);
        }

        // The buffer is empty here only when hex was empty.
        if (mByteLinkedList.size() == 0) {
            return;
        }
        // Only one packet is taken per call; any further complete packet waits for the next
        // notification.
        byte[] dataPack = getDataPack(mByteLinkedList,mByteUnknownLinkedList);
        // The whole raw notification, not the unknown bytes, is reported once when any were seen.
        if (mByteUnknownLinkedList.size() > 0){
            //回传未校验的
            notifyData(uuid,hex,-1);
            mByteUnknownLinkedList.clear();
        }
        // Without a complete packet in the buffer, nothing is checked or dispatched.
        if (dataPack == null){
            return;
        }
        // From here on the spliced packet is what is checked and dispatched.
        hex = dataPack;
        if (AiLinkBleCheckUtil.checkReturnDataFormat(hex)) {
            if (mHandshake) {
                //握手中
                if (isHandshakeCmd(hex) == 1) {
                    // A handshake reply arrived, so the pending message 1 on the looper handler is
                    // dropped.
                    mHandlerLooper.removeMessages(1);
                    if (getHandshakeStatus(hex)) {
                        BleLog.iw(TAG, "握手成功:" + mac);
                        // Success is acted on 400 ms later: the flag clears, queued data is sent
                        // and the listener is told.
                        mHandler.postDelayed(() -> {
                            mHandshake = false;
                            sendDataAll(true);
                            if (mOnBleHandshakeListener != null) {
                                mOnBleHandshakeListener.onHandshake(true);
                            }

                        }, 400);
                    } else {
                        BleLog.e(TAG, "握手失败:" + mac);
                        if (mOnBleHandshakeListener != null) {
                            mOnBleHandshakeListener.onHandshake(false);
                        }
                        sendDataAll(false);
                    }
                    mDataHandshake = null;
                } else if (mHandshakeMcu && isHandshakeCmd(hex) == 2) {//MCU握手命令,回复握手密码
                    sendHandshakePwd(AiLinkBleCheckUtil.returnHandshakeDataFormat(hex));
                    // Cleared so only one MCU handshake command is answered with the password.
                    mHandshakeMcu = false;
                } else {
                    //回传协议数据
                    protocolNotifyData(uuid, hex);
                }
            } else {
                if (mHandshakeMcu && isHandshakeCmd(hex) == 2) {
                    sendHandshakePwd(AiLinkBleCheckUtil.returnHandshakeDataFormat(hex));
                    mHandshakeMcu = false;
                } else {
                    //回传协议数据
                    protocolNotifyData(uuid, hex);
                }
            }
        }else {
            //回传未校验的
            notifyData(uuid,hex,-1);
        }
    }



    /*
          从缓存中取出一个完整的数据包:
          A6 开头: 包头长度2, 数据长度取第2个byte
          A7 开头: 包头长度4, 数据长度取第2个byte
          其他开头的byte放入未知列表
          数据不够一个完整包时返回null
        */
    protected synchronized byte[] getDataPack(LinkedList<Byte> linkedList,LinkedList<Byte> unknownLinkedList){
        byte[] dataPack = null;
        // The size is read again on every pass because leading unknown bytes are removed inside
        // the loop.
        for(int i = 0; i < linkedList.size(); i++){
            int dataL = 0;
            int cmdL = 0;
            Byte aByte = linkedList.get(i);
            int size = linkedList.size()-i;
            if (aByte == (byte) 0xA6){
                cmdL = 2;
                if (size > cmdL){
                    dataL = linkedList.get(i + 1) & 0xFF;
                }
            }else if (aByte == (byte) 0xA7){
                cmdL = 4;
                // For 0xA7 the fourth byte is read first, but once more than four bytes exist the
                // second byte replaces it.
                if (size > 3){
                    dataL = linkedList.get(i + 3) & 0xFF;
                }
                if (size > cmdL){
                    dataL = linkedList.get(i + 1) & 0xFF;
                }
            }else {
                unknownLinkedList.add(aByte);
                // An unknown byte at the front starts no packet, so it leaves the buffer.
                if (i == 0){
                    linkedList.removeFirst();
                    // Keeps i at 0 so the new first byte is checked next.
                    i--;
                }
            }
            // A zero length, read or not yet available, moves on to the next byte.
            if (dataL == 0){
                continue;
            }
            // Example: with buffer 00 A6 03 01 02 03, 00 is removed, then A6 gives cmdL 2, dataL 3
            // and size 5, so A6 03 01 02 03 is returned.
            if (size >= cmdL+dataL){
                dataPack = new byte[cmdL+dataL];
                for (int j = 0; j < cmdL+dataL; j++) {
                    dataPack[j] = linkedList.get(j+i);
                }
                // The packet leaves the buffer, with the bytes before it.
                linkedList.subList(0, i+cmdL+dataL).clear();
            }
            // The first header found ends the scan, so an incomplete packet returns null and stays
            // buffered.
            break;
        }
        return dataPack;
    }

}
