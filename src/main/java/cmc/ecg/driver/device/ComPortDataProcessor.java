package cmc.ecg.driver.device;

import cmc.ecg.driver.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data processor which works with flow of bytes extracted from COM port.
 */
public abstract class ComPortDataProcessor extends AbstractDataProcessor<byte[]> {

    private static final Logger log = LoggerFactory.getLogger(ComPortDataProcessor.class);

    protected final List<Byte> buffer = new ArrayList<>();
    private final Boolean sendSignal;

    protected ComPortDataConverter converter;

    public ComPortDataProcessor(Boolean send) {
        sendSignal = send;
    }

    @Override
    public synchronized void process(byte[] data) {
        // New bytes are appended to whatever partial packet was left from earlier calls.
        Utils.concat(buffer, data);
        if (!selectConverter()) return;
        // Drains every complete packet now in the buffer; leftover bytes wait for the next call.
        while (converter.hasNext()) {
            // Without sendSignal, packets are still consumed so the buffer does not grow.
            if (sendSignal) submit(converter.next());
            else converter.next();
        }
    }

    /**
     * Method for converter selection and initialization. It is called multiple times when
     * event from a sensor appears.
     * @return true if it is possible to process data otherwise returns false
     */
    protected abstract boolean selectConverter();
}
