/*
 * After the usual serial connect, sends a single start byte and reads a 7-byte reply, which should
 * spell CONFIRM.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxionConnection extends ComPortConnection {

    private static final Logger log = LoggerFactory.getLogger(AxionConnection.class);

    private final static byte START = 'Z';

    public AxionConnection(String port, Boolean sendSignal) {
        super(new AxionComPortOptions(port), new AxionDataProcessor(sendSignal));
    }

    @Override
    public void connect() {
        super.connect();
        // comPort is null when no port matched or it failed to open, so the handshake runs only on
        // an open port.
        if (comPort != null) {
            comPort.writeBytes(new byte[]{START}, 1);
            byte[] answer = new byte[7];
            comPort.readBytes(answer, 7);
            String answerString = new String(answer);
            // A mismatched reply is only logged, and the port stays open.
            if (!"CONFIRM".equals(answerString)) {
                log.error("Axion didn't confirm connection");
            }
        }
    }
}
