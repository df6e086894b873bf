/*
 * Tests the BTL processor with one 16-byte MT packet whose last channel is masked by the key. The
 * packet is fed in mixed with a control packet, a packet with a bad data byte and LT packets that
 * carry a checksum byte, and exactly the good packets must come out as frames. A key that cannot
 * be used stops any frame from being published.
 */
package cmc.ecg.driver.source.btl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cmc.ecg.driver.device.Frames.bytes;
import static cmc.ecg.driver.device.Frames.process;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BTLDataProcessorTest {

    // The key 0x7F masks the last channel only.
    private static final String KEY = "0x7F";

    // II = 1.0 (14-bit 8692, sync bits set), III = 0.0 (8192), V1 to V6 = 1.0, V6 sent XOR 0x7F.
    private static final byte[] MT = bytes(0xF4, 0xC3, 0x00, 0x40, 0x74, 0x43, 0x74, 0x43, 0x74, 0x43,
        0x74, 0x43, 0x74, 0x43, 0x0B, 0x3C);
    /**
     * From II = 1.0 and III = 0.0: I = 1.0, aVR = −1.0, aVL = 0.5, aVF = 0.5.
     */
    private static final Double[] LEADS = {1.0, 1.0, 0.0, -1.0, 0.5, 0.5, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0};

    /**
     * A 16-byte packet starting 0xD0 0xD0, which must yield no frame.
     */
    private static final byte[] CONTROL = bytes(0xD0, 0xD0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    private static byte[] append(byte[] packet, int... tail) {
        // copyOf pads the array with zeros, and the loop then fills those zeros with the tail
        // bytes.
        byte[] result = Arrays.copyOf(packet, packet.length + tail.length);
        for (int i = 0; i < tail.length; i++) {
            result[packet.length + i] = (byte) tail[i];
        }
        return result;
    }

    @Test
    void readsMtPacketsAndSkipsControlAndInvalidOnes() throws Exception {
        byte[] invalid = MT.clone();
        // Setting the high bit of one data byte makes the packet invalid, so it is dropped between
        // the two good ones.
        invalid[4] = (byte) 0x80;

        List<Double[]> frames = process(new BTLDataProcessor(true, KEY), MT, CONTROL, invalid, MT);

        assertEquals(2, frames.size());
        assertArrayEquals(LEADS, frames.get(0));
        assertArrayEquals(LEADS, frames.get(1));
    }

    @Test
    void readsLtPacketsWithAChecksumAndSkipsAWrongOne() throws Exception {
        // 0x51 is the low 7 bits of the sum of the 16 bytes.
        byte[] lt = append(MT, 0x51);

        // The packet with checksum 0x50 is one off from the correct value and is dropped, while
        // the good packets around it both come through.
        List<Double[]> frames = process(new BTLDataProcessor(true, KEY), lt, append(MT, 0x50), lt);

        assertEquals(2, frames.size());
        assertArrayEquals(LEADS, frames.get(0));
        assertArrayEquals(LEADS, frames.get(1));
    }

    @Test
    void sendsNothingWithAnInvalidKey() throws Exception {
        // With key "1" both MT packets are read, but no frame is published.
        assertEquals(0, process(new BTLDataProcessor(true, "1"), MT, MT).size());
    }
}
