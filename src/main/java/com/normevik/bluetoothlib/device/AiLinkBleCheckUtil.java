package com.normevik.bluetoothlib.device;

import com.normevik.bluetoothlib.config.BleConfig;

/**
 * 数据包校验:
 * A6 开头: 包头长度2; A7 开头: 包头长度4; 第2个byte 为包头之后的长度.
 * The first byte after the head is the command, and the last byte is the checksum: the sum of all
 * bytes before it, low 8 bits.
 */
public final class AiLinkBleCheckUtil {

    private AiLinkBleCheckUtil() {
    }

    /**
     * 命令的位置: the first byte after the head
     */
    static int getCmdIndex(byte[] pack) {
        // Only 0xA7 selects the 4-byte head; every other first byte is read as a 2-byte head, so
        // callers should check the head byte first.
        return pack[0] == (byte) 0xA7 ? 4 : 2;
    }

    /**
     * 校验和: the sum of all bytes before the last one
     */
    static byte getCheckSum(byte[] pack) {
        int sum = 0;
        for (int i = 0; i < pack.length - 1; i++) {
            // Bytes add as signed values, but only the low 8 bits are kept, so the result matches
            // an unsigned sum; A6 03 10 20 sums to 0xD9.
            sum += pack[i];
        }
        return (byte) sum;
    }

    /**
     * 校验数据包: head byte, length and checksum
     */
    public static boolean checkReturnDataFormat(byte[] pack) {
        if (pack.length < 2 || (pack[0] != (byte) 0xA6 && pack[0] != (byte) 0xA7)) {
            return false;
        }
        int cmdL = getCmdIndex(pack);
        // The length byte is unsigned and counts everything after the head, checksum included: A6
        // 03 10 20 D9 is 2 + 3 = 5 bytes.
        return pack.length > cmdL && pack.length == cmdL + (pack[1] & 0xFF)
                && pack[pack.length - 1] == getCheckSum(pack);
    }

    /**
     * 握手回复: the request with the answer command, its bytes after the command inverted, and a new
     * checksum
     */
    public static byte[] returnHandshakeDataFormat(byte[] request) {
        // Work on a copy so the stored handshake request stays as sent.
        byte[] answer = request.clone();
        int cmd = getCmdIndex(answer);
        answer[cmd] = BleConfig.HANDSHAKE_ANSWER_CMD;
        // Head, length and checksum are not inverted: 11 22 33 44 becomes EE DD CC BB.
        for (int i = cmd + 1; i < answer.length - 1; i++) {
            answer[i] = (byte) ~answer[i];
        }
        answer[answer.length - 1] = getCheckSum(answer);
        return answer;
    }
}
