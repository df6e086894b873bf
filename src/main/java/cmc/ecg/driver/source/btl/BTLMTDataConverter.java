/*
 * BTL converter for 16-byte packets, where a packet is valid when bytes 2 to 15 are all
 * non-negative.
 */
package cmc.ecg.driver.source.btl;

import java.util.List;

public class BTLMTDataConverter extends BTLDataConverter {

    public BTLMTDataConverter(List<Byte> data, String key) {
        super(data, key);
    }

    @Override
    protected int getPacketLength() {
        return 16;
    }

    @Override
    protected boolean isValid(List<Byte> packet) {
        return hasValidData(packet);
    }
    
}
