/*
 * Drives a serial BTL device on top of ComPortConnection. After the port opens it writes STOP then
 * START, and it writes STOP again before the superclass disconnect runs. While data keeps arriving
 * it sends one KEEPALIVE byte each time more than 500 ms have passed since the last one.
 */
package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTLConnection extends ComPortConnection {
    
    private static final Logger log = LoggerFactory.getLogger(BTLConnection.class);
    
    private static final byte START = (byte) 0xAA;
    private static final byte KEEPALIVE = (byte) 0x80;
    private static final byte STOP = (byte) 0xAB;
    
    private long lastTimeKeepAliveSignalSent = 0;
    
    public BTLConnection(String port, Boolean sendSignal, String key) {
        super(new BTLComPortOptions(port), new BTLDataProcessor(sendSignal, key));
    }
    
    @Override
    public void connect() {
        super.connect();
        if (comPort != null) {
            comPort.writeBytes(new byte[] {STOP}, 1);
            comPort.writeBytes(new byte[] {START}, 1);
        }
        lastTimeKeepAliveSignalSent = System.currentTimeMillis();
    }
    
    @Override
    public void disconnect() {
        if (comPort != null) {
            comPort.writeBytes(new byte[] {STOP}, 1);
        }
        super.disconnect();
    }
    
    @Override
    protected void registerDataReceived() {
        super.registerDataReceived();
        // Example: if the last keepalive went out at 1000 ms, data at 1400 sends nothing, while
        // data at 1501 sends one and resets the time. Keepalives are sent only when data is
        // received.
        if (lastTimeDataReceived - lastTimeKeepAliveSignalSent > 500) {
            log.trace("Sending keepalive signal");
            lastTimeKeepAliveSignalSent = System.currentTimeMillis();
            if (comPort != null) {
                comPort.writeBytes(new byte[] {KEEPALIVE}, 1);
            }
        } 
    }

}
