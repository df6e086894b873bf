package cmc.ecg.driver.source.bionet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BionetDataConverter {
    
    private static final Logger log = LoggerFactory.getLogger(BionetDataConverter.class);
    
    private final List<Byte> buffer;
    
    public BionetDataConverter(List<Byte> buffer) {
        this.buffer = buffer;
    }

    public Double[] next() {
        List<Byte> packet = new ArrayList<>(buffer.subList(0, 16));
        buffer.subList(0, 16).clear();
        double I = getValue(packet.get(0), packet.get(1));
        double II = getValue(packet.get(2), packet.get(3));
        double III = II - I;
        double aVR = -II + 0.5 * III;
        double aVL = -III + 0.5 * II;
        double aVF = III + 0.5 * I;
        double V1 = getValue(packet.get(4), packet.get(5));
        double V2 = getValue(packet.get(6), packet.get(7));
        double V3 = getValue(packet.get(8), packet.get(9));
        double V4 = getValue(packet.get(10), packet.get(11));
        double V5 = getValue(packet.get(12), packet.get(13));
        double V6 = getValue(packet.get(14), packet.get(15));
        return new Double[] {I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }
    
    private double getValue(byte b1, byte b2) {
        // The short cast makes the pair signed. For example, 0x01 and 0x32 form 306, giving 1.0,
        // while 0xFF and 0xFF form -1.
        return (short)((((b1 & 0xFF) << 8) | (b2 & 0xFF))) / 306.0;
    }
    
}
