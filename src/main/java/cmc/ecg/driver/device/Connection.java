package cmc.ecg.driver.device;

import java9.util.concurrent.Flow;

/**
 * An interface for connections between application and ECG sensors.
 */
public interface Connection {

    /**
     * Forms a connection with sending data flow to provided data subscriber.
     *
     * @param subscriber data consumer to which signals must be sent.
     */
    void connect(Flow.Subscriber<Double[]> subscriber);

    /**
     * Breaks existing connection.
     */
    void disconnect();

    /**
     * @return true if connection still in operational state.
     */
    boolean isAlive();

    /**
     * @return true if connection receives data flow from hardware.
     */
    boolean isReceivingData();
}
