package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.HeaderDataConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Works with the 18-byte packets of SAPA, 500 a second: the header 0x53 0x41 ("SA"), then eight
 * little-endian signed 16-bit samples of 2.5 microvolts, leads I, II and V1 to V6. For example
 * 53 41 90 01 20 03 and twelve zero bytes give I = 1.0, II = 2.0, III = 1.0, aVR = -1.5,
 * aVL = 0.0, aVF = 1.5 and V1 to V6 = 0.0. Bytes before a header are skipped.
 */
public class SapaDataConverter extends HeaderDataConverter {

    public SapaDataConverter(List<Byte> data) {
        super(data, Arrays.asList((byte) 0x53, (byte) 0x41), 18);
    }

    @Override
    protected Double[] convert(List<Byte> packet) {
        double I = getValue(packet, 2);
        double II = getValue(packet, 4);
        Double[] result = {I, II, II - I, -(I + II) / 2, I - II / 2, II - I / 2, 0d, 0d, 0d, 0d, 0d, 0d};
        for (int i = 6; i < 12; ++i) {
            // V1 to V6 are packet bytes 6 to 17, two per lead.
            result[i] = getValue(packet, 2 * i - 6);
        }
        return result;
    }

    // Little-endian signed 16-bit sample of 2.5 microvolts; e.g. 90 01 is 400, 1.0 mV.
    private double getValue(List<Byte> packet, int from) {
        // High byte second; the short cast makes 70 FE -400, -1.0 mV.
        return (short) ((packet.get(from + 1) & 0xFF) << 8 | (packet.get(from) & 0xFF)) / 400d;
    }
}
