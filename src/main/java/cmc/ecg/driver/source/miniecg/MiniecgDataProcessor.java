/*
 * Binds one MiniECG packet converter to the shared buffer on the first call and reuses it
 * afterwards; the selection always reports success.
 */
package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class MiniecgDataProcessor extends ComPortDataProcessor {

    public MiniecgDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) converter = new MiniecgDataConverter(buffer);
        return true;
    }
}
