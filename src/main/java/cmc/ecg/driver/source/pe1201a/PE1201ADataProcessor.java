/*
 * Binds one PE1201A packet converter to the shared buffer on the first call and reuses it
 * afterwards; the selection always reports success.
 */
package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class PE1201ADataProcessor extends ComPortDataProcessor {

    public PE1201ADataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) converter = new PE1201ADataConverter(buffer);
        return true;
    }
}
