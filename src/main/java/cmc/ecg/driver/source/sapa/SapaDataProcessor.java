package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.ComPortDataProcessor;

/**
 * Buffers the bytes of the datagrams, which need not hold whole packets, as a serial stream.
 */
public class SapaDataProcessor extends ComPortDataProcessor {

    public SapaDataProcessor() {
        // SAPA takes no sendSignal choice, so the send flag is always true.
        super(true);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) converter = new SapaDataConverter(buffer);
        return true;
    }
}
