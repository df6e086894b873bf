package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortOptions;

/**
 * Fixed serial settings of EK12T; only the port name varies.
 */
public class EK12TComPortOptions extends ComPortOptions {

    public EK12TComPortOptions(String port) {
        // 115200 baud, 8 data bits, 1 stop bit, no parity.
        super(port, 115200, 8, 1, 0);
    }
}
