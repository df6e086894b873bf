package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * Ucard connection: the device streams its packets once the port is open.
 */
public class UcardConnection extends ComPortConnection {

    public UcardConnection(String port, Boolean sendSignal) {
        // sendSignal goes to the processor; the port gets the fixed Ucard settings.
        super(new UcardComPortOptions(port), new UcardDataProcessor(sendSignal));
    }
}
