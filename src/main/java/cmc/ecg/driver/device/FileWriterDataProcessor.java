/*
 * Saves the raw bytes from a serial port to a file instead of publishing signals. The stream opens
 * in the constructor and closes in close().
 */
package cmc.ecg.driver.device;

import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterDataProcessor extends AbstractDataProcessor<byte[]> {

    private static final Logger log = LoggerFactory.getLogger(FileWriterDataProcessor.class);

    private final String fileName;

    private final FileOutputStream writer;

    public FileWriterDataProcessor(String fileName) {
        this.fileName = fileName;
        try {
            // Creates or truncates the file. A failure is logged and rethrown unchecked, so no
            // processor is built without a writable stream.
            this.writer = new FileOutputStream(fileName);
        } catch (IOException e) {
            log.error("Can not open ek12t_file {}", fileName, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void process(byte[] data) {
        try {
            // Raw bytes are written as received and nothing is published to subscribers. The
            // stream is closed with the processor.
            writer.write(data);
        } catch (IOException e) {
            log.error("Error occurred while writing to ek12t_file {}", fileName);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // The publisher is closed before the stream. An error while closing the stream is only
        // logged and does not propagate.
        super.close();
        try {
            writer.close();
        } catch (IOException e) {
            log.error("Error occurred while closing ek12t_file {}", fileName);
        }
    }
}
