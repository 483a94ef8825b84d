/*
 * Robolectric tests that drive BleDeviceSplice through a shadowed BluetoothGatt. setUp gives the
 * gatt one service with the write characteristic so that writes have a target, and records each
 * notify callback as "type [bytes]" and each handshake result. The tests cover splicing and
 * checking of notified bytes, the handshake with its 400 ms delay on success and 3000 ms timeout,
 * the reply to an MCU handshake, and holding of data during a handshake. Time moves only through
 * idle, which runs the main looper where the delayed messages are posted.
 */
package com.normevik.bluetoothlib.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.normevik.bluetoothlib.config.BleConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceSpliceTest {
    private static final String NOTIFY = BleConfig.UUID_NOTIFY_AILINK.toString();
    private static final byte[] DATA = {1, 2, 3};

    private BluetoothGatt gatt;
    private BleDeviceSplice device;
    private final List<String> notified = new ArrayList<>();
    private final List<Boolean> handshakes = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        gatt = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("AA:BB:CC:DD:EE:FF").connectGatt(context, false, new BluetoothGattCallback() {});
        // The service UUID can be random because writeData searches every service for the
        // characteristic.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConfig.UUID_WRITE_NOTIFY_AILINK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // discoverServices makes the added service visible to getServices before any write.
        gatt.discoverServices();

        device = new BleDeviceSplice(gatt, "AA:BB:CC:DD:EE:FF");
        device.setOnBleNotifyDataListener((uuid, hex, type) -> notified.add(type + " " + Arrays.toString(hex)));
        device.setOnBleHandshakeListener(handshakes::add);
    }

    /** The given bytes with the checksum appended: the sum of all of them, low 8 bits. */
    private static byte[] packet(int... body) {
        // The checksum is the running byte sum, wrapping like AiLinkBleCheckUtil.getCheckSum. For
        // example, packet(0xA6, 0x03, 0x10, 0x20) ends with (0xA6+0x03+0x10+0x20) & 0xFF = 0xD9.
        byte[] pack = new byte[body.length + 1];
        for (int i = 0; i < body.length; i++) {
            pack[i] = (byte) body[i];
            pack[body.length] += pack[i];
        }
        return pack;
    }

    /** The answer to a handshake request: answer command, the bytes after it inverted, new checksum. */
    private static byte[] answer(byte[] request) {
        // The request's old checksum is left out. Bytes 0..2 are copied as they are, byte 2 is
        // then replaced by the answer command, and bytes from 3 on are inverted.
        int[] body = new int[request.length - 1];
        for (int i = 0; i < body.length; i++) {
            body[i] = i < 3 ? request[i] : ~request[i];
        }
        body[2] = BleConfig.HANDSHAKE_ANSWER_CMD;
        return packet(body);
    }

    private static String protocol(byte[] pack) {
        return "1 " + Arrays.toString(pack);
    }

    private static String unverified(byte[] hex) {
        return "-1 " + Arrays.toString(hex);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void packetsAreSplicedAndHandedOn() {
        // Length 3 covers the command, one data byte and the checksum, so the packet is 5 bytes in
        // all.
        byte[] whole = packet(0xA6, 0x03, 0x10, 0x20);
        device.onCharacteristicChanged(NOTIFY, whole);
        assertEquals(List.of(protocol(whole)), notified);

        notified.clear();
        // The first 3 bytes alone are incomplete and must give no callback until the rest arrives.
        device.onCharacteristicChanged(NOTIFY, Arrays.copyOfRange(whole, 0, 3));
        assertEquals(List.of(), notified);
        device.onCharacteristicChanged(NOTIFY, Arrays.copyOfRange(whole, 3, whole.length));
        assertEquals(List.of(protocol(whole)), notified);

        notified.clear();
        // 0xA7 has a 4-byte head, so length 2 gives 6 bytes: the head, command 0x30 and the
        // checksum.
        byte[] a7 = packet(0xA7, 0x02, 0x00, 0x01, 0x30);
        // A zero byte comes before a valid packet. The whole chunk is expected as unverified, then
        // the packet inside it as checked, before the next packet.
        byte[] stray = new byte[a7.length + 1];
        System.arraycopy(a7, 0, stray, 1, a7.length);
        device.onCharacteristicChanged(NOTIFY, stray);
        device.onCharacteristicChanged(NOTIFY, whole);
        assertEquals(List.of(unverified(stray), protocol(a7), protocol(whole)), notified);

        notified.clear();
        // The A7 packet is split inside its 4-byte head and must still be put back together; only
        // the last callback is asserted.
        device.onCharacteristicChanged(NOTIFY, Arrays.copyOfRange(a7, 0, 3));
        device.onCharacteristicChanged(NOTIFY, Arrays.copyOfRange(a7, 3, a7.length));
        assertEquals(protocol(a7), notified.get(notified.size() - 1));
    }

    @Test
    public void uncheckedBytesComeWithMinusOne() {
        // 0xA6+0x02+0x10 sums to 0xB8, so checksum 0x00 fails and the bytes arrive with type -1.
        byte[] badSum = {(byte) 0xA6, 0x02, 0x10, 0x00};
        device.onCharacteristicChanged(NOTIFY, badSum);
        String other = UUID.randomUUID().toString();
        // Bytes from any other characteristic are handed on unverified.
        device.onCharacteristicChanged(other, DATA);
        assertEquals(List.of(unverified(badSum), unverified(DATA)), notified);

        notified.clear();
        // DATA has no packet head, so it is reported raw and must not be joined to the valid
        // packet that follows.
        device.onCharacteristicChanged(NOTIFY, DATA);
        byte[] whole = packet(0xA6, 0x02, 0x10);
        device.onCharacteristicChanged(NOTIFY, whole);
        assertEquals(List.of(unverified(DATA), protocol(whole)), notified);
    }

    @Test
    public void rightAnswerEndsHandshakeAfter400msAndSendsHeldData() {
        device.startHandshake();
        byte[] handshake = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(8, handshake.length);
        assertEquals((byte) 0xA6, handshake[0]);
        assertEquals(BleConfig.HANDSHAKE_CMD, handshake[2]);
        assertTrue(AiLinkBleCheckUtil.checkReturnDataFormat(handshake));

        device.sendData(DATA);
        // DATA is held when the right answer arrives; the handshake result is expected only after
        // 400 ms.
        device.onCharacteristicChanged(NOTIFY, answer(handshake));
        idle(399);
        assertEquals(List.of(), handshakes);
        // Until then the handshake packet is still the latest write, so DATA is still held.
        assertArrayEquals(handshake, shadowOf(gatt).getLatestWrittenBytes());
        idle(1);
        assertEquals(List.of(true), handshakes);
        assertArrayEquals(DATA, shadowOf(gatt).getLatestWrittenBytes());
        // The handshake answer itself never reaches the notify listener.
        assertEquals(List.of(), notified);
    }

    @Test
    public void wrongAnswerFailsHandshakeAndDropsHeldData() {
        device.startHandshake();
        byte[] handshake = shadowOf(gatt).getLatestWrittenBytes();
        device.sendData(DATA);
        byte[] wrong = answer(handshake);
        // One inverted byte and the checksum are both flipped, so the packet stays well formed and
        // fails only on its content.
        wrong[3] ^= 1;
        wrong[wrong.length - 1] ^= 1;
        device.onCharacteristicChanged(NOTIFY, wrong);
        // 10 s also covers the 3000 ms timeout, and the list must still hold a single false.
        idle(10_000);
        assertEquals(List.of(false), handshakes);
        // DATA is never written.
        assertArrayEquals(handshake, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void noAnswerFailsHandshakeAtTimeOut() {
        device.startHandshake();
        // The timeout fires exactly 3000 ms after startHandshake.
        idle(2_999);
        assertEquals(List.of(), handshakes);
        idle(1);
        assertEquals(List.of(false), handshakes);
    }

    @Test
    public void mcuHandshakeIsAnsweredOnce() {
        byte[] request = packet(0xA6, 0x06, BleConfig.HANDSHAKE_MCU_CMD, 0x11, 0x22, 0x33, 0x44);
        device.onCharacteristicChanged(NOTIFY, request);
        byte[] reply = shadowOf(gatt).getLatestWrittenBytes();
        // The reply keeps the head and length, sets command 0x02 and inverts 0x11..0x44 into
        // 0xEE..0xBB.
        assertArrayEquals(packet(0xA6, 0x06, BleConfig.HANDSHAKE_ANSWER_CMD, 0xEE, 0xDD, 0xCC, 0xBB), reply);

        byte[] again = packet(0xA6, 0x06, BleConfig.HANDSHAKE_MCU_CMD, 0x55, 0x66, 0x77, 0x01);
        // A second MCU request gets no second reply: the latest write stays the first reply, and
        // the request reaches the listener as a checked packet.
        device.onCharacteristicChanged(NOTIFY, again);
        assertArrayEquals(reply, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(notified.contains(protocol(again)));
    }

    @Test
    public void dataIsWrittenWhenNoHandshakeRuns() {
        device.sendData(DATA);
        assertArrayEquals(DATA, shadowOf(gatt).getLatestWrittenBytes());
    }
}
