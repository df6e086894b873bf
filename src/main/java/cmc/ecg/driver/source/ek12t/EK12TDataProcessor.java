/*
 * Chooses which EK12T converter reads the buffer, based on the kinds of packet the buffer holds.
 * Each call builds a real-time converter and a recorded converter over the buffer and asks each
 * one canParse. The converter field changes only when the packet kind changes. The boolean result
 * tells the caller whether a converter is ready.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortDataProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EK12T-series DataProcessor implementation
 */
public class EK12TDataProcessor extends ComPortDataProcessor {
    private static final Logger log = LoggerFactory.getLogger(EK12TDataProcessor.class);

    /**
     * Instantiates a new EK12T data processor.
     * @param send the send
     */
    public EK12TDataProcessor(Boolean send) {
        super(send);
    }

    /**
     * Select converter.
     * @return true or false
     */
    @Override
    protected boolean selectConverter() {
        EK12TRecordedDataConverter recordedDataConverter = new EK12TRecordedDataConverter(buffer);
        EK12TRealTimeDataConverter realTimeDataConverter = new EK12TRealTimeDataConverter(buffer);
        boolean isRealTime = realTimeDataConverter.canParse();
        boolean isRecorded = recordedDataConverter.canParse();

        // both packet types found: drain the current converter and skip this round
        if (isRealTime && isRecorded) {
            // Converter is null before the first selection, so there is nothing to drain.
            // Otherwise its packets are read and thrown away until hasNext is false.
            if (converter!=null) {
                while (converter.hasNext()) {
                    converter.next();
                }
            }
            return false;
        }
        if (isRealTime) {
            // Keeping an existing real-time converter keeps its per-lead break counters across
            // calls. The fresh instance is used only on first use or on a switch.
            if (converter==null||converter instanceof EK12TRecordedDataConverter) {
                converter = realTimeDataConverter;
                log.info("Converter changed to {}", converter.getClass().getSimpleName());
            }
            return true;
        }
        if (isRecorded) {
            if (converter==null||converter instanceof EK12TRealTimeDataConverter) {
                converter = recordedDataConverter;
                log.info("Converter changed to {}", converter.getClass().getSimpleName());
            }
            return true;
        }
        return false;
    }


}
