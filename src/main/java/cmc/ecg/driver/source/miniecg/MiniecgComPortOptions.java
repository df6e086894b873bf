package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortOptions;

/**
 * Fixed serial settings of MiniECG; only the port name varies.
 */
public class MiniecgComPortOptions extends ComPortOptions {

    public MiniecgComPortOptions(String port) {
        // 230400 baud, 8 data bits, 1 stop bit, no parity.
        super(port, 230400, 8, 1, 0);
    }
}
