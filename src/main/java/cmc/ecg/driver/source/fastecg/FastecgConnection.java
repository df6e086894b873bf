package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * The Class FastecgConnection.
 */
public class FastecgConnection extends ComPortConnection {

    private final boolean enableAmplifier;

    /**
     * Instantiates a new fastecg connection.
     * @param port the port
     * @param sendSignal the send flag
     * @param enableAmplifier whether the amplifier is enabled
     */
    public FastecgConnection(String port, Boolean sendSignal, boolean enableAmplifier) {
        super(new FastecgComPortOptions(port), new FastecgDataProcessor(sendSignal, enableAmplifier));
        this.enableAmplifier = enableAmplifier;
    }

    /**
     * Connect to comPort.
     */
    @Override
    public void connect() {
        super.connect();
        if (comPort != null) {
            // Sent once after opening; 0x11 starts the device with the amplifier on and 0x01
            // without it.
            comPort.writeBytes(enableAmplifier ? new byte[] { 0x11 } : new byte[] { 0x01 }, 1);
        }
    }

    /**
     * Disconnect.
     */
    @Override
    public void disconnect() {
        if (comPort != null) {
            // Sent before the port closes, because afterwards it could no longer be written.
            comPort.writeBytes(new byte[] { 0x00 }, 1);
        }
        super.disconnect();
    }

}
