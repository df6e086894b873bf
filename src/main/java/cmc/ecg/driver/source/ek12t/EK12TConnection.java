package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * EK12T-series connection implementation(EK12T devices)
 */
public class EK12TConnection extends ComPortConnection {
    /**
     * Instantiates a new EK12T connection.
     * @param port the port
     * @param sendSignal the send flag
     */
    public EK12TConnection(String port, Boolean sendSignal) {
        // The options and the processor are built for the same port, and sendSignal is passed
        // straight to the processor.
        super(new EK12TComPortOptions(port), new EK12TDataProcessor(sendSignal));
    }
}
