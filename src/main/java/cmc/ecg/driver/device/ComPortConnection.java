/*
 * Connects to a serial port by its descriptive name and feeds every chunk of bytes it receives
 * into a byte processor. The processor publishes signals to its subscribers. connect finds,
 * configures and opens the port, then installs a data listener. The listener records the arrival
 * time through RealTimeConnection and passes the bytes on. disconnect closes the port and clears
 * the shared comPort field, which a later connect sets again.
 */
package cmc.ecg.driver.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComPortConnection extends RealTimeConnection {

    private static final Logger log = LoggerFactory.getLogger(ComPortConnection.class);
    private final ComPortOptions options;
    private final AbstractDataProcessor<byte[]> processor;

    protected SerialPort comPort;

    public ComPortConnection(ComPortOptions options, AbstractDataProcessor<byte[]> processor) {
        this.options = options;
        this.processor = processor;
    }

    /**
     * On failure the method only logs and returns, leaving comPort null so that disconnect and
     * subclasses can tell that no port is open.
     */
    public void connect() {
        log.trace("Connecting to serial port: {}", options.port);
        SerialPort[] commPorts = SerialPort.getCommPorts();
        // Every port is checked, so when several ports share the descriptive name the last one
        // found is used.
        for (SerialPort port : commPorts) {
            if (port.getDescriptivePortName().equals(options.port)) {
                comPort = port;
            }
        }
        if (comPort == null) {
            log.info("There is no port available. Failed to connect");
            return;
        }
        comPort.setComPortParameters(options.getBaudRate(), options.getDataBits(), options.getStopBits(), options.getParityBits());
        log.trace("Connected to serial port: {} ({})", comPort.getDescriptivePortName(), comPort.getSystemPortName());

        log.trace("Opening port: {}", comPort.getDescriptivePortName());
        // A port that does not open, busy or denied, gets no listener and is dropped like a
        // missing one.
        if (!comPort.openPort()) {
            log.info("Port {} could not be opened. Failed to connect", comPort.getDescriptivePortName());
            comPort = null;
            return;
        }
        log.trace("Opened port: {}", comPort.getDescriptivePortName());

        // The listener is installed only after the port has opened successfully.
        addDataProcessor(processor);
    }

    /**
     * The subscriber is added before connecting, so it is registered before any bytes can reach
     * the processor.
     */
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        processor.subscribe(subscriber);
        connect();
    }

    /**
     * Calling it again, or when connect failed, only logs, because comPort is null then.
     */
    public void disconnect() {
        log.trace("Disconnecting from serial port");
        if (comPort == null) {
            log.trace("No serial port connection exists");
            return;
        }
        comPort.closePort();
        comPort = null;
    }

    void addDataProcessor(AbstractDataProcessor<byte[]> processor) {
        // Any listener already on the port is dropped first, so the new one replaces it rather
        // than adding to it.
        comPort.removeDataListener();
        comPort.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }
                // Only the bytes already available are read, so each read takes the whole pending
                // chunk, and an event with zero bytes is ignored.
                int bytesAvailable = comPort.bytesAvailable();
                if (bytesAvailable > 0) {
                    byte[] data = new byte[bytesAvailable];
                    comPort.readBytes(data, data.length);
                    log.trace("{} ({}): Data received {}", comPort.getDescriptivePortName(), comPort.getSystemPortName(), data);
                    // The arrival time is recorded before processing, so isReceivingData reports
                    // the flow as live even while the processor is busy.
                    registerDataReceived();
                    processor.process(data);
                }
            }
        });
    }

    /**
     * The port name identifies this connection in the start and stop messages of
     * RealTimeConnection.
     */
    @Override
    protected String getInfo() {
        return options.port;
    }
}
