package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortOptions;

public class BTLComPortOptions extends ComPortOptions {
    
    public BTLComPortOptions(String port) {
        // 115200 baud, 8 data bits, 1 stop bit, odd parity.
        super(port, 115200, 8, 1, 1);
    }
    
}
