package cmc.ecg.driver.device;

import cmc.ecg.driver.utils.Utils;

import java.util.Arrays;

import java9.util.concurrent.SubmissionPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for data gathering, filtering and processing.
 *
 * @param <T> type of data flow from ECG-sensor.
 */
public abstract class AbstractDataProcessor<T> extends SubmissionPublisher<Double[]> {

    private static final Logger log = LoggerFactory.getLogger(AbstractDataProcessor.class);

    /**
     * Implementation specific method for processing incoming from hardware data flow.
     *
     * @param data incoming data
     */
    public abstract void process(T data);

    @Override
    public int submit(Double[] signal) {
        // Null or empty arrays are dropped here and never reach subscribers, and 0 is returned
        // instead of a lag estimate.
        if (signal == null || signal.length == 0) {
            log.trace("Skipping non signal data {}", Arrays.toString(signal));
            return 0;
        }
        // Values are rounded in place, so the caller's array is changed before it is published.
        for (int i = 0; i < signal.length; ++i) {
            signal[i] = Utils.round3(signal[i]);
        }
        log.trace("Sending signal: {}", Arrays.toString(signal));
        return super.submit(signal);
    }
}
