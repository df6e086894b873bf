package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortOptions;

/**
 * Fixed serial settings of FastECG; only the port name varies.
 */
public class FastecgComPortOptions extends ComPortOptions {

    public FastecgComPortOptions(String port) {
        // 921600 baud, 8 data bits, 1 stop bit, no parity.
        super(port, 921600, 8, 1, 0);
    }
}
