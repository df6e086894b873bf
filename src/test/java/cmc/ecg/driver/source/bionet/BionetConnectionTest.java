package cmc.ecg.driver.source.bionet;

import cmc.ecg.driver.device.Frames;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cmc.ecg.driver.device.Frames.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BionetConnectionTest {

    // I = 306, II = 612 and V1 to V6 = -306, big-endian, 306 to a millivolt.
    private static final byte[] FRAME = bytes(0x01, 0x32, 0x02, 0x64, 0xFE, 0xCE, 0xFE, 0xCE, 0xFE, 0xCE,
        0xFE, 0xCE, 0xFE, 0xCE, 0xFE, 0xCE);
    /**
     * I = 306 / 306 = 1.0 and II = 612 / 306 = 2.0, so III = 1.0, aVR = −1.5, aVL = 0.0, aVF =
     * 1.5, and each chest lead is −306 / 306 = −1.0.
     */
    private static final Double[] LEADS = {1.0, 2.0, 1.0, -1.5, 0.0, 1.5, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0};

    private static byte[] datagram() {
        // Two leading bytes, then five 16-byte frames at offsets 2, 18, 34, 50 and 66: 2 + 5 × 16
        // = 82.
        byte[] datagram = new byte[82];
        for (int i = 0; i < 5; i++) {
            System.arraycopy(FRAME, 0, datagram, 2 + 16 * i, 16);
        }
        return datagram;
    }

    @Test
    void splitsADatagramIntoFiveFrames() throws Exception {
        List<Double[]> frames = Frames.process(new BionetDataProcessor(), datagram());

        assertEquals(5, frames.size());
        frames.forEach(frame -> assertArrayEquals(LEADS, frame));
    }

    @Test
    void startsTheDeviceOverTcpReceivesOverUdpAndStops() throws Exception {
        int udpPort;
        // Binding to port 0 and closing again yields a port number that the connection can bind.
        try (DatagramSocket free = new DatagramSocket(0)) {
            udpPort = free.getLocalPort();
        }
        // A TCP server on loopback stands in for the device and takes the driver's commands.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket sender = new DatagramSocket()) {
            BionetConnection connection = new BionetConnection("localhost", device.getLocalPort(), udpPort);
            Frames frames = new Frames();
            connection.connect(frames);

            Socket socket = device.accept();
            InputStream commands = socket.getInputStream();
            // readNBytes blocks until the start command's three bytes have arrived.
            assertArrayEquals(bytes(0, 0, 0), commands.readNBytes(3));
            // The driver binds its UDP port after sending the start command, so send until it listens.
            while (frames.isEmpty()) {
                sender.send(new DatagramPacket(datagram(), 82, InetAddress.getLoopbackAddress(), udpPort));
                Thread.sleep(50);
            }
            assertArrayEquals(LEADS, frames.next());
            assertTrue(connection.isReceivingData());

            connection.disconnect();
            // The stop command must follow on the same TCP socket after disconnect.
            assertArrayEquals(bytes(0, 1, 0), commands.readNBytes(3));
        }
    }
}
