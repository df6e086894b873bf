/*
 * Appends bytes 2 to 81 of each datagram to the list shared with the converter, then takes off
 * 16-byte frames and submits them until the list is empty. An 80-byte payload therefore yields
 * five arrays, with nothing carried over.
 */
package cmc.ecg.driver.source.bionet;

import cmc.ecg.driver.device.AbstractDataProcessor;
import cmc.ecg.driver.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BionetDataProcessor extends AbstractDataProcessor<byte[]> {
    
    private static final Logger log = LoggerFactory.getLogger(BionetDataProcessor.class); 

    private final List<Byte> buffer = new ArrayList<>();
    
    private final BionetDataConverter converter; 
    
    BionetDataProcessor() {
        converter = new BionetDataConverter(buffer);
    }

    @Override
    public synchronized void process(byte[] buf) {
        Utils.concat(buffer, Arrays.copyOfRange(buf, 2, 82));
        while (!buffer.isEmpty()) {
            submit(converter.next());
        }
    }

}
