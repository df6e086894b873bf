/*
 * Decodes FastECG frames from the byte buffer into twelve lead voltages. A frame is a four-byte
 * 0xFF header followed by eight big-endian 24-bit channel samples. hasNext waits for a whole
 * frame, and next removes that frame and derives the twelve leads from its eight channels.
 */
package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Works with the data packets of FastECG device.
 */
public class FastecgDataConverter extends ComPortDataConverter {
    private static final List<Byte> HEADER = Arrays.asList((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
    /**
     * Midpoint of the 24-bit range; subtracting it makes each reading signed around zero.
     */
    private static final int BASELINE = 0x800000;
    private final boolean amplifierEnabled;

    public FastecgDataConverter(List<Byte> data, boolean amplifierEnabled) {
        super(data);
        this.amplifierEnabled = amplifierEnabled;
    }

    @Override
    public boolean hasNext() {
        int headerIndex = Collections.indexOfSubList(buffer, HEADER);
        // Requires all 28 bytes from the header onward, so that next can take a whole frame.
        return headerIndex > -1 && buffer.size() >= headerIndex + 28;
    }

    @Override
    public Double[] next() {
        // find header
        int headerIndex = Collections.indexOfSubList(buffer, HEADER);
        if (headerIndex == -1) {
            return new Double[0];
        }

        // byte items 4bytes header + 8 channels * 3 bytes = 28 items
        List<Byte> packet = new ArrayList<>(buffer.subList(headerIndex, headerIndex + 28));
        // The count runs from the buffer start to the frame end, so it also covers any bytes
        // before the header.
        clear(headerIndex + 28);

        // compute
        double millivoltRate = 3495.252916666667;
        double divisor = amplifierEnabled ? millivoltRate * 6.0 : millivoltRate;

        // 4 - lead I
        double I = getValueFromIndex(packet, 4) / divisor;
        // 7 - lead II
        double II = getValueFromIndex(packet, 7) / divisor;
        // lead III
        double III = II - I;
        // lead aVR
        double aVR = -(I + II) / 2;
        // lead aVL
        double aVL = I - II / 2;
        // lead aVF
        double aVF = II - I / 2;

        // V1 - 10
        double V1 = getValueFromIndex(packet, 10) / divisor - (I + II) / 3;
        // V2 - 13
        double V2 = getValueFromIndex(packet, 13) / divisor - (I + II) / 3;
        // V3 - 16
        double V3 = getValueFromIndex(packet, 16) / divisor - (I + II) / 3;
        // V4 - 19
        double V4 = getValueFromIndex(packet, 19) / divisor - (I + II) / 3;
        // V5 - 22
        double V5 = getValueFromIndex(packet, 22) / divisor - (I + II) / 3;
        // V6 - 25
        double V6 = getValueFromIndex(packet, 25) / divisor - (I + II) / 3;

        return new Double[] { I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6 };
    }

    private int getValueFromIndex(List<Byte> packet, int from) {
        // Masking with 0xFF stops Java's signed bytes from sign-extending before the shift. The
        // first byte is the most significant.
        return ((packet.get(from) & 0xFF) << 16 | (packet.get(from + 1) & 0xFF) << 8 | (packet.get(from + 2) & 0xFF))
                - BASELINE;
    }
}
