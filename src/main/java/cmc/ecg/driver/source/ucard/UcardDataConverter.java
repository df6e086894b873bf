package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.HeaderDataConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Works with the 26-byte packets of Ucard, 400 a second: the header 0xC5 0xC5, then eight
 * big-endian signed 24-bit samples of 0.5 microvolts, leads I, II and V1 to V6. For example
 * C5 C5 00 07 D0 00 0F A0 and eighteen zero bytes give I = 1.0, II = 2.0, III = 1.0, aVR = -1.5,
 * aVL = 0.0, aVF = 1.5 and V1 to V6 = 0.0. Bytes before a header are skipped.
 */
public class UcardDataConverter extends HeaderDataConverter {

    public UcardDataConverter(List<Byte> data) {
        super(data, Arrays.asList((byte) 0xC5, (byte) 0xC5), 26);
    }

    @Override
    protected Double[] convert(List<Byte> packet) {
        double I = getValue(packet, 2);
        // II begins at byte 5, right after the three bytes of I.
        double II = getValue(packet, 5);
        Double[] result = {I, II, II - I, -(I + II) / 2, I - II / 2, II - I / 2, 0d, 0d, 0d, 0d, 0d, 0d};
        for (int i = 6; i < 12; ++i) {
            // V1 to V6 are packet bytes 8 to 25, three per lead.
            result[i] = getValue(packet, 3 * i - 10);
        }
        return result;
    }

    // Big-endian signed 24-bit sample of 0.5 microvolts; e.g. 00 07 D0 is 2000, 1.0 mV.
    private double getValue(List<Byte> packet, int from) {
        // Only the top byte keeps its sign, which extends it to 32 bits; e.g. FF F8 30 is -2000,
        // -1.0 mV.
        int value = packet.get(from) << 16 | (packet.get(from + 1) & 0xFF) << 8 | (packet.get(from + 2) & 0xFF);
        return value / 2000d;
    }
}
