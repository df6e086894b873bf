/*
 * Decodes BTL packets in a shared byte buffer into twelve values; subclasses supply the packet
 * length and the validity rule. hasNext locates a packet start, requires the whole packet to be
 * buffered and drops the bytes before it. next then removes one packet and returns an empty array
 * for control or invalid packets. Otherwise it returns eight key-masked channels plus four values
 * derived from them.
 */
package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortDataConverter;
import cmc.ecg.driver.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BTLDataConverter extends ComPortDataConverter {

    private static final Logger log = LoggerFactory.getLogger(BTLDataConverter.class);
    
    private final byte[] key;
    
    public BTLDataConverter(List<Byte> data, String key) {
        super(data);
        if (key == null || key.length() < 2) {
            throw new IllegalArgumentException();
        }
        // Pads to 16 hex digits, giving 8 key bytes: "0x1A2B" gets 18 - 6 = 12 zeros. More than 16
        // digits makes nCopies throw IllegalArgumentException, and an odd digit count makes
        // parseHexBinary throw it.
        int leadingZeroes = key.startsWith("0x") ? 18 - key.length() : 16 - key.length(); 
        String hex = key.startsWith("0x") ? key.substring(2) : key;
        this.key = DatatypeConverter.parseHexBinary(String.join("", Collections.nCopies(leadingZeroes, "0")).concat(hex));
        log.trace("Key parsed, {} bytes", this.key.length);
    }
    
    protected abstract int getPacketLength();

    @Override 
    public boolean hasNext() {
        int packetStart = Utils.indexOfTwoNegativeBytes(buffer);
        if (packetStart == -1 || buffer.size() < packetStart + getPacketLength()) {
            return false;
        }
        clear(packetStart);
        return true;
    }
    
    @Override
    public Double[] next() {
        List<Byte> packet = new ArrayList<>(buffer.subList(0, getPacketLength()));
        clear(getPacketLength());
        if (packet.get(0) == (byte) 0xD0 && packet.get(1) == (byte) 0xD0) {
            log.trace("Skipping control packet");
            return new Double[0];
        }
        if (!isValid(packet)) {
            log.trace("Skipping invalid packet: {}", packet);
            return new Double[0];
        }
        Double[] result = new Double[12];
        for (int i = 0; i < 8; i++) {
            // each channel is a 14-bit value split into two 7-bit bytes, XOR-masked with the key
            int r = i > 1 ? i + 4 : i + 1;
            // r places channels 0 and 1 in slots 1 and 2 and channels 2 to 7 in slots 6 to 11. A
            // raw 14-bit value of 8192 gives 0.0, and 16383 gives 16.382.
            result[r] = ((((packet.get(i * 2) ^ key[i]) & 0x7F) | ((packet.get(i * 2 + 1) ^ key[i]) & 0x7F) << 7) * 2 - 16384) / 1000.0;
        }
        result[0] = result[1] - result[2];
        result[3] = -result[1] + 0.5 * result[2];
        result[4] = -result[2] + 0.5 * result[1];
        result[5] = (result[1] + result[2]) / 2.0;
        return result;
    }
    
    protected abstract boolean isValid(List<Byte> packet);
    
    protected boolean hasValidData(List<Byte> packet) {
        for (int i = 2; i < 16; i++) {
            if (packet.get(i) < 0) {
                return false;
            }
        }
        return true;
    }
    
}
