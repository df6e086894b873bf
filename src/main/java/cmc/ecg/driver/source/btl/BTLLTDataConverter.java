package cmc.ecg.driver.source.btl;

import java.util.List;

/**
 * Converter for 17-byte packets: the 16 bytes of an MT packet and a checksum byte, the low 7 bits
 * of the sum of those 16 bytes. Valid only when every data byte is non-negative and the checksum
 * matches; e.g. a packet of 0x80 0x80 and fourteen 0x01 bytes ends with 0x0E.
 */
public class BTLLTDataConverter extends BTLDataConverter {

    public BTLLTDataConverter(List<Byte> data, String key) {
        super(data, key);
    }

    @Override
    protected int getPacketLength() {
        return 17;
    }

    @Override
    protected boolean isValid(List<Byte> packet) {
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            // Bytes are signed, so a byte of 0x80 or above adds a negative number; e.g. 0x80 adds
            // -128.
            sum += packet.get(i);
        }
        // The mask keeps the expected value in 0 to 127, so a checksum byte of 0x80 or above never
        // matches.
        return hasValidData(packet) && packet.get(16) == (sum & 0x7F);
    }
}
