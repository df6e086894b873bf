/*
 * Processes bytes from the device through a single converter over the shared buffer.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class AxionDataProcessor extends ComPortDataProcessor {

    public AxionDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        // The converter is built once and always accepted, so every chunk is processed.
        if (converter == null) converter = new AxionDataConverter(buffer);
        return true;
    }
}
