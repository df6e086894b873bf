package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.HeaderDataConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Works with the 18-byte packets of PE1201A, 1000 a second: the header 0xA5 0x5A, then eight
 * little-endian signed 16-bit samples in microvolts, leads I, II and V1 to V6. For example
 * A5 5A E8 03 D0 07 and twelve zero bytes give I = 1.0, II = 2.0, III = 1.0, aVR = -1.5,
 * aVL = 0.0, aVF = 1.5 and V1 to V6 = 0.0. Bytes before a header are skipped.
 */
public class PE1201ADataConverter extends HeaderDataConverter {

    public PE1201ADataConverter(List<Byte> data) {
        super(data, Arrays.asList((byte) 0xA5, (byte) 0x5A), 18);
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

    // Little-endian signed 16-bit sample in microvolts; e.g. E8 03 is 1000, 1.0 mV.
    private double getValue(List<Byte> packet, int from) {
        // High byte second; the short cast makes 18 FC -1000, -1.0 mV.
        return (short) ((packet.get(from + 1) & 0xFF) << 8 | (packet.get(from) & 0xFF)) / 1000d;
    }
}
