/*
 * Runs one packet from each serial source through its processor and checks the twelve lead values
 * it publishes. Each packet is built from a short header-and-sample prefix over a zeroed buffer of
 * the packet's length. The expected limb leads follow I = II − III, aVR = −(I+II)/2, aVL =
 * (I−III)/2 and aVF = (II+III)/2, while the chest leads come from the packet or the processor.
 */
package cmc.ecg.driver.source;

import cmc.ecg.driver.device.AbstractDataProcessor;
import cmc.ecg.driver.source.axion.AxionDataProcessor;
import cmc.ecg.driver.source.fastecg.FastecgDataProcessor;
import cmc.ecg.driver.source.miniecg.MiniecgDataProcessor;
import cmc.ecg.driver.source.pe1201a.PE1201ADataProcessor;
import cmc.ecg.driver.source.ucard.UcardDataProcessor;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cmc.ecg.driver.device.Frames.bytes;
import static cmc.ecg.driver.device.Frames.process;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each source's packet through its processor, after noise that the converter skips and followed
 * by the first half of a packet that waits for its rest.
 */
class SerialSourcesTest {


    /**
     * Three chunks go in: noise, a full packet and half a packet. Exactly one frame must come out,
     * which shows that the noise is skipped and the half packet is held back when the stream
     * closes.
     */
    private static void assertOneFrame(AbstractDataProcessor<byte[]> processor, byte[] packet, Double[] leads) throws Exception {
        List<Double[]> frames = process(processor, bytes(0x01, 0x02, 0x03), packet, Arrays.copyOf(packet, packet.length / 2));

        assertEquals(1, frames.size());
        assertArrayEquals(leads, frames.get(0));
    }

    @Test
    void axion() throws Exception {
        // II = 1000 and III = 400, little-endian at bytes 10 and 8, 2000 to 3 millivolts.
        byte[] packet = new byte[24];
        System.arraycopy(bytes(0xF0, 0x0F, 0, 0, 0, 0, 0, 0, 0x90, 0x01, 0xE8, 0x03), 0, packet, 0, 12);

        // From II = 1.5 and III = 0.6: I = 0.9, aVR = −(0.9+1.5)/2 = −1.2, aVL = (0.9−0.6)/2 =
        // 0.15, aVF = (1.5+0.6)/2 = 1.05.
        assertOneFrame(new AxionDataProcessor(true), packet,
            new Double[] {0.9, 1.5, 0.6, -1.2, 0.15, 1.05, 0.7, 0.7, 0.7, 0.7, 0.7, 0.7});
    }

    @Test
    void fastecgWithAndWithoutAmplifier() throws Exception {
        // I = 0x800000 + 3495 and II = 0x800000 + 10486, V1 to V6 = 0x800000, so each chest lead
        // is minus the central terminal, (I + II) / 3.
        byte[] packet = new byte[28];
        // Four 0xFF header bytes, then 3-byte samples: 0x800DA7 is 0x800000 + 0x0DA7 (3495), and
        // 0x8028F6 is 0x800000 + 10486.
        System.arraycopy(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x80, 0x0D, 0xA7, 0x80, 0x28, 0xF6), 0, packet, 0, 10);
        // Sets the leading 0x80 of the six chest samples at offsets 10, 13, 16, 19, 22 and 25, so
        // that each one sits at 0x800000.
        for (int i = 10; i < 28; i += 3) {
            packet[i] = (byte) 0x80;
        }

        // About 3495 counts per millivolt: I = 1.0, II = 3.0, and each chest lead is −(1+3)/3 =
        // −1.333.
        assertOneFrame(new FastecgDataProcessor(true, false), packet,
            new Double[] {1.0, 3.0, 2.0, -2.0, -0.5, 2.5, -1.333, -1.333, -1.333, -1.333, -1.333, -1.333});
        // The second flag divides every value by six, so 1.0 becomes 0.167 and −1.333 becomes
        // −0.222.
        assertOneFrame(new FastecgDataProcessor(true, true), packet,
            new Double[] {0.167, 0.5, 0.333, -0.333, -0.083, 0.417, -0.222, -0.222, -0.222, -0.222, -0.222, -0.222});
    }

    @Test
    void pe1201a() throws Exception {
        byte[] packet = new byte[18];
        // Header 0xA5 0x5A, then little-endian 16-bit samples at 1000 per millivolt: 0x03E8 = 1000
        // for I, 0x07D0 = 2000 for II and 0xFC18 = −1000 for V1.
        System.arraycopy(bytes(0xA5, 0x5A, 0xE8, 0x03, 0xD0, 0x07, 0x18, 0xFC), 0, packet, 0, 8);

        assertOneFrame(new PE1201ADataProcessor(true), packet,
            new Double[] {1.0, 2.0, 1.0, -1.5, 0.0, 1.5, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0});
    }

    @Test
    void miniecg() throws Exception {
        byte[] packet = new byte[18];
        System.arraycopy(bytes(0xAA, 0x55, 0x00, 0xC8, 0x00, 0x64, 0xFF, 0x38), 0, packet, 0, 8);

        assertOneFrame(new MiniecgDataProcessor(true), packet,
            new Double[] {0.5, 1.0, 0.5, -0.75, 0.0, 0.75, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0});
    }

    @Test
    void ucard() throws Exception {
        byte[] packet = new byte[26];
        // Header 0xC5 0xC5, then signed 24-bit big-endian samples at 2000 per millivolt: 0x0007D0
        // = 2000 for I, 0x000FA0 = 4000 for II and 0xFFF830 = −2000 for V1.
        System.arraycopy(bytes(0xC5, 0xC5, 0x00, 0x07, 0xD0, 0x00, 0x0F, 0xA0, 0xFF, 0xF8, 0x30), 0, packet, 0, 11);

        assertOneFrame(new UcardDataProcessor(true), packet,
            new Double[] {1.0, 2.0, 1.0, -1.5, 0.0, 1.5, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0});
    }
}
