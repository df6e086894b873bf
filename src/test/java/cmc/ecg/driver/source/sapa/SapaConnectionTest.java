/*
 * Tests the SAPA source. Over a real UDP datagram, a live connection must publish the decoded
 * frame. With the processor alone, a packet split across two chunks must be rejoined after leading
 * noise is skipped. Packets start with "SA" and carry 16-bit little-endian samples at 400 per
 * millivolt.
 */
package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.Frames;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cmc.ecg.driver.device.Frames.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SapaConnectionTest {

    // "SA", I = 400 and II = 800 little-endian, 400 to a millivolt, V1 = -400, V2 to V6 = 0.
    private static final byte[] PACKET = Arrays.copyOf(bytes(0x53, 0x41, 0x90, 0x01, 0x20, 0x03, 0x70, 0xFE), 18);
    /**
     * I = 400 / 400 = 1.0 and II = 800 / 400 = 2.0, so III = 1.0, aVR = −1.5, aVL = 0.0, aVF =
     * 1.5, and V1 = −400 / 400 = −1.0.
     */
    private static final Double[] LEADS = {1.0, 2.0, 1.0, -1.5, 0.0, 1.5, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    @Test
    void receivesDatagramsOnItsPort() throws Exception {
        SapaConnection connection = new SapaConnection();
        Frames frames = new Frames();
        connection.connect(frames);
        try (DatagramSocket device = new DatagramSocket()) {
            // The connection binds its port in its own thread, so send until it listens.
            while (frames.isEmpty()) {
                // Datagrams go to the fixed UDP_PORT on loopback, so the test needs that port
                // free.
                device.send(new DatagramPacket(PACKET, PACKET.length, InetAddress.getLoopbackAddress(), SapaConnection.UDP_PORT));
                Thread.sleep(50);
            }
            assertArrayEquals(LEADS, frames.next());
        } finally {
            connection.disconnect();
        }
    }

    @Test
    void joinsAPacketSplitAcrossDatagramsAndSkipsNoise() throws Exception {
        byte[] second = Arrays.copyOfRange(PACKET, 5, 18);
        // The first chunk is 0x00 and a lone 'S' as noise, then the packet's first five bytes; the
        // second chunk holds the remaining 13, starting at offset 5.
        List<Double[]> frames = Frames.process(new SapaDataProcessor(), bytes(0x00, 0x53, 0x53, 0x41, 0x90, 0x01, 0x20), second);

        assertEquals(1, frames.size());
        assertArrayEquals(LEADS, frames.get(0));
    }
}
