/*
 * Serial settings for this device: the given port with fixed line parameters.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortOptions;

public class AxionComPortOptions extends ComPortOptions {

    public AxionComPortOptions(String port) {
        super(port, 921600, 8, 1, 0);
    }
}
