package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortDataProcessor;

/**
 * FastECG DataProcessor implementation
 */
public class FastecgDataProcessor extends ComPortDataProcessor {

    private final boolean amplifierEnabled;

    /**
     * Instantiates a new fastecg data processor.
     * @param send the send
     * @param amplifierEnabled whether the amplifier is enabled
     */
    public FastecgDataProcessor(Boolean send, boolean amplifierEnabled) {
        super(send);
        this.amplifierEnabled = amplifierEnabled;
    }

    /**
     * Select converter.
     * @return true or false
     */
    @Override
    protected boolean selectConverter() {
        // Created once and reused, since there is only one packet format and the buffer is shared.
        if (converter == null) {
            converter = new FastecgDataConverter(buffer, amplifierEnabled);
        }
        return true;
    }

}
