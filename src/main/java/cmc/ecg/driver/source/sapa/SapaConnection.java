package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.RealTimeConnection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the packets that a SAPA device sends as UDP datagrams to a fixed port of this machine.
 */
public class SapaConnection extends RealTimeConnection {

    private static final Logger log = LoggerFactory.getLogger(SapaConnection.class);

    /**
     * The UDP port that the device sends to.
     */
    public static final int UDP_PORT = 20100;

    /**
     * Milliseconds; a silent device ends the receive loop with a timeout exception.
     */
    private static final int TIMEOUT = 5000;

    private final SapaDataProcessor processor = new SapaDataProcessor();

    private IOThread ioThread;

    private DatagramSocket datagramSocket;

    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        // A new IOThread on every connect; the socket is opened on that thread, so connect does
        // not wait for the bind.
        processor.subscribe(subscriber);
        ioThread = new IOThread();
        ioThread.start();
    }

    @Override
    public void disconnect() {
        ioThread.stopThread();
    }

    @Override
    public boolean isAlive() {
        // Turns false once the receive loop ends, whether by stop, timeout or any other error.
        return ioThread.isAlive();
    }

    private class IOThread extends Thread {

        /**
         * Volatile, as stopThread writes it from another thread.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            try {
                // Under the lock that stopThread holds, so a stop before this point opens nothing.
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    // Created unbound so that the options below can be set before the bind.
                    datagramSocket = new DatagramSocket(null);
                }
                // Address reuse must be set before bind; it lets a new socket take the fixed port
                // while an older one lingers.
                datagramSocket.setReuseAddress(true);
                // A receive that waits longer than TIMEOUT throws, which ends the thread.
                datagramSocket.setSoTimeout(TIMEOUT);
                datagramSocket.bind(new InetSocketAddress(UDP_PORT));
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                while (running) {
                    datagramSocket.receive(datagramPacket);
                    registerDataReceived();
                    // Only the received length is copied, since buffer may still hold bytes of a
                    // longer earlier datagram.
                    processor.process(Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength()));
                }
            } catch (Exception e) {
                // A close from stopThread ends a pending receive with an exception, so it is
                // logged here too.
                log.error("Error while processing data", e);
            }
        }

        synchronized void stopThread() {
            // Closing the socket unblocks a pending receive, which then leaves the loop.
            running = false;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }

    @Override
    protected String getInfo() {
        return "UDP port: " + UDP_PORT;
    }
}
