package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * PE1201A connection: the device streams its packets once the port is open.
 */
public class PE1201AConnection extends ComPortConnection {

    public PE1201AConnection(String port, Boolean sendSignal) {
        // sendSignal goes to the processor; the port gets the fixed PE1201A settings.
        super(new PE1201AComPortOptions(port), new PE1201ADataProcessor(sendSignal));
    }
}
