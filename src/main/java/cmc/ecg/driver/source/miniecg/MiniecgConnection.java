package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * MiniECG connection: the device streams its packets once the port is open.
 */
public class MiniecgConnection extends ComPortConnection {

    /**
     * sendSignal goes to the processor; the port gets the fixed MiniECG settings.
     */
    public MiniecgConnection(String port, Boolean sendSignal) {
        super(new MiniecgComPortOptions(port), new MiniecgDataProcessor(sendSignal));
    }
}
