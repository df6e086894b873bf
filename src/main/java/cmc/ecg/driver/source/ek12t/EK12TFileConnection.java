package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * This class imitates the EK12T COM-port connection and transmits data to EK12TDataProcessor,
 * i.e. it replaces the communication mechanism and creates another source of digital ECG data.
 */
public class EK12TFileConnection extends FileConnection<byte[]> {
    private static final Logger log = LoggerFactory.getLogger(EK12TFileConnection.class);

    private byte[] fileContent;

    public EK12TFileConnection(InputStream inputStream, Boolean sendSignal) {
        super(new EK12TDataProcessor(sendSignal));
        try {
            // A read failure is rethrown unchecked, so no connection is built without content.
            fileContent = StreamUtils.copyToByteArray(inputStream);
        } catch (IOException e) {
            log.error("Error while reading EK12T file", e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void processOnce() {
        try {
            long lastTime = System.currentTimeMillis();
            int currentPos = 0;
            int counter = 0;
            // Stops early once connected turns false, so disconnecting ends the replay between
            // chunks.
            while (currentPos < fileContent.length && connected) {
                // copy next 61 bytes to the buffer
                int length;
                // Strict less-than means a remaining tail of exactly 61 bytes goes through the
                // else branch, which yields the same length.
                if (currentPos + 61 < fileContent.length) {
                    length = 61;
                } else {
                    length = fileContent.length - currentPos;
                }
                byte[] buffer = new byte[length];
                System.arraycopy(fileContent, currentPos, buffer, 0, length);
                currentPos += length;

                // send the buffer to the processor
                counter++;
                processor.process(buffer);

                // sleep some time between transfers
                if (counter % 4 == 0) {
                    long currentTime = System.currentTimeMillis();
                    // Sleeps only for what is left of the 10 ms window; if processing took longer,
                    // no sleep happens.
                    long sleepInterval = 10 - currentTime + lastTime;
                    if (sleepInterval > 0) {
                        Thread.sleep(sleepInterval);
                    }
                    // Advances the reference by the planned window instead of reading the clock
                    // again, so oversleep does not push later windows back.
                    lastTime = currentTime + sleepInterval;
                }
            }
        } catch (Exception e) {
            log.error("Error while processing EK12T file", e);
        }
    }
}
