/*
 * Picks the converter once, from the first packet start with at least 17 bytes buffered after it.
 * A negative byte 16 places past the start selects BTLMTDataConverter; otherwise
 * BTLLTDataConverter is used. If the key is bad, it logs and returns false, and converter stays
 * null so the next call tries again.
 */
package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortDataProcessor;
import cmc.ecg.driver.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTLDataProcessor extends ComPortDataProcessor {
    
    private static final Logger log = LoggerFactory.getLogger(BTLDataProcessor.class);

    private final String key;
    
    public BTLDataProcessor(Boolean send, String key) {
        super(send);
        this.key = key;
    }
    
    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            int packetStart = Utils.indexOfTwoNegativeBytes(buffer);
            if (packetStart == -1 || buffer.size() < packetStart + 17) {
                return false;
            }
            try {
                converter = buffer.get(packetStart + 16) < 0 ? new BTLMTDataConverter(buffer, key) : new BTLLTDataConverter(buffer, key);
            } catch (IllegalArgumentException e) {
                log.error("Invalid key format", e);
                return false;
            }
        }
        return true;
    }

}
