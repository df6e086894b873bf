/*
 * Binds one Ucard packet converter to the shared buffer on the first call and reuses it
 * afterwards; the selection always reports success.
 */
package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class UcardDataProcessor extends ComPortDataProcessor {

    public UcardDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) converter = new UcardDataConverter(buffer);
        return true;
    }
}
