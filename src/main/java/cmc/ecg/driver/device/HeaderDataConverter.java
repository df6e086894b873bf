package cmc.ecg.driver.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converter for packets of a fixed size that begin with a header; bytes before a header are
 * skipped.
 */
public abstract class HeaderDataConverter extends ComPortDataConverter {

    private final List<Byte> header;
    private final int packetSize;

    /**
     * packetSize counts the header bytes too; e.g. 18 is a 2-byte header and 16 data bytes.
     */
    public HeaderDataConverter(List<Byte> data, List<Byte> header, int packetSize) {
        super(data);
        this.header = header;
        this.packetSize = packetSize;
    }

    /**
     * @param packet the whole packet, header included.
     * @return the 12 leads.
     */
    protected abstract Double[] convert(List<Byte> packet);

    @Override
    public boolean hasNext() {
        // True only when a header is found and the whole packet from it is buffered; e.g. a header
        // at index 3 with size 18 needs 21 bytes.
        int headerIndex = Collections.indexOfSubList(buffer, header);
        return headerIndex > -1 && buffer.size() >= headerIndex + packetSize;
    }

    @Override
    public Double[] next() {
        // Call only after hasNext: with no header this is -1 and subList throws.
        int packetStart = Collections.indexOfSubList(buffer, header);
        // A copy, since subList is only a view of buffer, and buffer changes on the next line.
        List<Byte> packet = new ArrayList<>(buffer.subList(packetStart, packetStart + packetSize));
        clear(packetStart + packetSize);
        return convert(packet);
    }
}
