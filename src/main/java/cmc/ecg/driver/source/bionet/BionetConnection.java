/*
 * Streams samples from a Bionet device to one subscriber. connect registers the subscriber with a
 * BionetDataProcessor and starts an IOThread. That thread opens a TCP socket to host:tcpPort,
 * writes three bytes, then binds a UDP socket on udpPort and passes each datagram to the
 * processor. disconnect calls stopThread, which clears the running flag, closes the UDP socket,
 * writes the stop bytes over TCP and closes TCP. Both socket fields are created on the IO thread
 * and closed from the caller's thread, with both steps guarded by the IOThread monitor.
 */
package cmc.ecg.driver.source.bionet;

import cmc.ecg.driver.device.RealTimeConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BionetConnection extends RealTimeConnection {
    
    private static final Logger log = LoggerFactory.getLogger(BionetConnection.class);

    /**
     * Read timeout in milliseconds on both sockets; if no datagram arrives for 5000 ms, receive
     * throws and the loop in process ends through its catch.
     */
    private static final int TIMEOUT = 5000;
    
    private final BionetDataProcessor processor;
    
    private final String host;
    private final int tcpPort;
    private final int udpPort;
    
    /**
     * Replaced on each connect; disconnect and isAlive act on the latest thread, so connect must
     * have run first.
     */
    private IOThread ioThread;
    
    private Socket socket;
    private DatagramSocket datagramSocket;
    
    public BionetConnection(String host, int tcpPort, int udpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        processor = new BionetDataProcessor();
    }
    
    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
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
        return ioThread.isAlive();
    }

    private class IOThread extends Thread {
        
        /**
         * volatile so the receive loop, running on its own thread, sees a stop made from the
         * caller's thread.
         */
        private volatile boolean running = true; 
        
        @Override
        public void run() {
            log.trace("Connecting to device {} on port {}", host, tcpPort);
            try {
                // Under the lock that stopThread holds, so a stop before this point opens nothing.
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    socket = new Socket();
                }
                socket.setReuseAddress(true);
                socket.setSoTimeout(TIMEOUT);
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), tcpPort));
                // Sent once after the TCP connect succeeds and before any UDP socket exists;
                // stopThread sends a different three-byte sequence.
                socket.getOutputStream().write(new byte[] {0, 0, 0});
                process();
            } catch (Exception e) {
                log.error("Cannot establish connection to host", e);
            }
        }
      
        private void process() {
            // Holds one datagram; the processor parses bytes 2 to 81, and longer datagrams are cut
            // to this size.
            byte[] buffer = new byte[82];
            try {
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    datagramSocket = new DatagramSocket(null);
                }
                datagramSocket.setReuseAddress(true);
                datagramSocket.setSoTimeout(TIMEOUT);
                datagramSocket.bind(new InetSocketAddress(udpPort));
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                while (running) {
                    datagramSocket.receive(datagramPacket);
                    // getData returns this same shared buffer, so the next receive overwrites it;
                    // the processor copies the bytes it needs before this loop continues.
                    byte[] data = datagramPacket.getData();
                    log.trace("{}: Data received {}", datagramPacket.getAddress(), data);
                    registerDataReceived();
                    processor.process(data);
                }
            } catch (Exception e) {
                log.error("Error while processing data", e);
            }
        }
        
        /**
         * Closing the UDP socket first makes a receive blocked in process throw at once instead of
         * waiting out the timeout. The stop bytes are written only if the TCP socket got
         * connected.
         */
        synchronized void stopThread() {
            running = false;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            try {
                if (socket != null && socket.isConnected()) {
                    socket.getOutputStream().write(new byte[] {0, 1, 0});
                }
            } catch (IOException e) {
                log.error("Error while sending stop command", e);
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                log.error("Error while closing connection", e);
            }
        }
        
    }

    @Override
    protected String getInfo() {
        return "Host: " + host + ", TCP port: " + tcpPort + ", UDP port: " + udpPort;
    }
    
}
