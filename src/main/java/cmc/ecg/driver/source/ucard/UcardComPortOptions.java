package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortOptions;

/**
 * Fixed serial settings of Ucard; only the port name varies.
 */
public class UcardComPortOptions extends ComPortOptions {

    public UcardComPortOptions(String port) {
        // 115200 baud, 8 data bits, 1 stop bit, no parity.
        super(port, 115200, 8, 1, 0);
    }
}
