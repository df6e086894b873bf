/*
 * Reads from a file on a background thread by calling the subclass's processOnce in a loop while
 * the volatile connected flag stays true. disconnect clears the flag, and the loop ends after the
 * current processOnce returns. Both status checks just report that flag.
 */
package cmc.ecg.driver.device;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection for reading data flow from files in a background thread.
 */
public abstract class FileConnection<T> implements Connection {

    private static final Logger log = LoggerFactory.getLogger(FileConnection.class);

    protected final AbstractDataProcessor<T> processor;

    protected volatile boolean connected;

    public FileConnection(AbstractDataProcessor<T> processor) {
        this.processor = processor;
    }

    public void connect() {
        connected = true;
        // A new thread starts on each call and runs until the flag is cleared.
        new Thread(this::process).start();
    }

    public void connect(Flow.Subscriber<Double[]> subscriber) {
        processor.subscribe(subscriber);
        connect();
    }

    protected abstract void processOnce();

    private void process() {
        while (connected) processOnce();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isAlive() {
        return connected;
    }

    public boolean isReceivingData() {
        return connected;
    }
}
