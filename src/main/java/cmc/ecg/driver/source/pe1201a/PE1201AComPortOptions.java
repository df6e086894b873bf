package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortOptions;

/**
 * Fixed serial settings of PE1201A; only the port name varies.
 */
public class PE1201AComPortOptions extends ComPortOptions {

    public PE1201AComPortOptions(String port) {
        // 460800 baud, 8 data bits, 1 stop bit, no parity.
        super(port, 460800, 8, 1, 0);
    }
}
