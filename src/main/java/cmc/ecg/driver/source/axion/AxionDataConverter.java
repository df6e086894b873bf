/*
 * Splits the shared byte buffer into 24-byte packets, each starting with a two-byte header. It
 * turns each packet into twelve values. hasNext and next both search for the first header, so any
 * bytes before it are discarded when a packet is taken.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AxionDataConverter extends ComPortDataConverter {

    private static final int PACKET_SIZE = 24;
    private static final byte HEADER1 = (byte) 0xF0;
    private static final byte HEADER2 = 0x0F;
    private static final List<Byte> HEADER_LIST = Arrays.asList(HEADER1, HEADER2);

    public AxionDataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        int headerListIndex = Collections.indexOfSubList(buffer, HEADER_LIST);
        // With the header at index 3, a 30-byte buffer holds a full packet because 30 >= 3 + 24.
        return headerListIndex > -1 && buffer.size() >= headerListIndex + PACKET_SIZE;
    }

    @Override
    public Double[] next() {
        int packetStart = Collections.indexOfSubList(buffer, HEADER_LIST);
        List<Byte> packet = new ArrayList<>(buffer.subList(packetStart, packetStart + PACKET_SIZE));
        // This drops the junk before the header along with the packet itself. In the example
        // above, 27 bytes are removed and 3 remain.
        clear(packetStart + PACKET_SIZE);

        // Leads 1 and 2 are read from the packet, the remaining limb leads are derived from them
        Double[] result = new Double[12];
        result[1] = getValue(packet.get(10), packet.get(11));
        result[2] = getValue(packet.get(8), packet.get(9));
        result[0] = result[1] - result[2];
        result[3] = result[2] / 2 - result[1];
        result[4] = result[1] / 2 - result[2];
        result[5] = (result[1] + result[2]) / 2;

        for (int i = 6; i < 12; ++i) {
            // For i = 6 to 11 this reads byte pairs 12 through 23, which are the last bytes of the
            // packet.
            result[i] = (result[1] + result[2]) / 3 - getValue(packet.get(2 * i), packet.get(2 * i + 1));
        }
        return result;
    }

    // Little-endian signed 16-bit sample scaled by 3/2000
    private double getValue(byte b1, byte b2) {
        // Bytes 0x10, 0x00 give 16, and 16 * 3 / 2000 = 0.024. Bytes 0xFF, 0xFF give -1, which
        // scales to -0.0015.
        short sample = (short) ((b2 & 0xFF) << 8 | (b1 & 0xFF));
        return sample * 3 / 2000d;
    }
}
