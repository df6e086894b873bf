/*
 * Counts a connection as alive while data has arrived within the last second. Subclasses call
 * registerDataReceived for each chunk.
 */
package cmc.ecg.driver.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RealTimeConnection implements Connection {

    private static final Logger log = LoggerFactory.getLogger(RealTimeConnection.class);

    protected volatile long lastTimeDataReceived = 0;

    @Override
    public boolean isAlive() {
        return isReceivingData();
    }

    @Override
    public boolean isReceivingData() {
        // Before any data has arrived the stored time is 0, so the difference is huge and the
        // result is false, without a stop message.
        boolean isReceivingData = System.currentTimeMillis() - lastTimeDataReceived < 1000;
        if (lastTimeDataReceived != 0 && !isReceivingData) {
            log.info("Data flow stopped ({})", getInfo());
        }
        return isReceivingData;
    }

    protected void registerDataReceived() {
        // A zero timestamp marks the first chunk, so the start message is logged once.
        if (lastTimeDataReceived == 0) {
            log.info("Data flow started ({})", getInfo());
        }
        lastTimeDataReceived = System.currentTimeMillis();
    }

    protected abstract String getInfo();
}
