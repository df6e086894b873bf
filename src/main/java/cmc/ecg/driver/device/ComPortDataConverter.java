package cmc.ecg.driver.device;

import java.util.List;

/**
 * Internal class which contains logic for clearing data from buffer and extracting signal.
 */
public abstract class ComPortDataConverter {

    protected final List<Byte> buffer;

    public ComPortDataConverter(List<Byte> data) {
        buffer = data;
    }

    /**
     * Method that will detect whether next signal can be extracted from the buffer.
     * @return true if the buffer contains enough info to extract one signal.
     */
    public abstract boolean hasNext();

    /**
     * Method for next signal extraction.
     * @return prepared signal.
     */
    public abstract Double[] next();

    /**
     * Method for buffer clearing. Removes all bytes before the given index.
     */
    protected void clear(int to) {
        // Removes indices 0 to to-1 from the shared list in place; to must be between 0 and the
        // buffer size.
        buffer.subList(0, to).clear();
    }
}
