package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.HeaderDataConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Works with the 18-byte packets of MiniECG, 500 a second: the header 0xAA 0x55, then eight
 * big-endian signed 16-bit samples of 5 microvolts, leads II, III and V1 to V6. For example
 * AA 55 00 C8 00 64 and twelve zero bytes give II = 1.0, III = 0.5, I = 0.5, aVR = -0.75,
 * aVL = 0.0, aVF = 0.75 and V1 to V6 = 0.0. Bytes before a header are skipped.
 */
public class MiniecgDataConverter extends HeaderDataConverter {

    public MiniecgDataConverter(List<Byte> data) {
        super(data, Arrays.asList((byte) 0xAA, (byte) 0x55), 18);
    }

    @Override
    protected Double[] convert(List<Byte> packet) {
        // Leads II and III are measured, the other limb leads are derived from them
        double II = getValue(packet, 2);
        double III = getValue(packet, 4);
        // Order I, II, III, aVR, aVL, aVF, V1 to V6; with I = II - III this gives aVR = -(I + II)
        // / 2, aVL = I - II / 2 and aVF = II - I / 2.
        Double[] result = {II - III, II, III, III / 2 - II, II / 2 - III, (II + III) / 2, 0d, 0d, 0d, 0d, 0d, 0d};
        for (int i = 6; i < 12; ++i) {
            // V1 to V6 are packet bytes 6 to 17, two per lead.
            result[i] = getValue(packet, 2 * i - 6);
        }
        return result;
    }

    // Big-endian signed 16-bit sample of 5 microvolts; e.g. 00 C8 is 200, 1.0 mV.
    private double getValue(List<Byte> packet, int from) {
        // The short cast makes values from 0x8000 negative; e.g. FF 38 is -200, -1.0 mV.
        return (short) ((packet.get(from) & 0xFF) << 8 | (packet.get(from + 1) & 0xFF)) / 200d;
    }
}
