/*
 * Turns text lines of integer ADC readings, separated by spaces and ended by a line feed, into up
 * to twelve voltages per line.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works with the recorded data packets of EK12T-series device.
 */
public class EK12TRecordedDataConverter extends EK12TAbstractDataConverter {
    private static final Logger log = LoggerFactory.getLogger(EK12TRecordedDataConverter.class);
    /** The Constant PACKET_END. */
    private static final Byte PACKET_END = 0x0A;

    /**
     * Instantiates a new EK12T recorded data converter.
     * @param data list of bytes
     */
    public EK12TRecordedDataConverter(List<Byte> data) {
        super(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Byte getPacketEnd() {
        return PACKET_END;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canParse() {
        // The buffer counts as ready once a CR LF pair appears anywhere in it, although packets
        // themselves are split on the LF byte alone.
        return Collections.lastIndexOfSubList(buffer,
                Arrays.asList(new Byte[] {0x0D, 0x0A})) > -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double[] next() {
        List<Byte> packet = getNextRawPacket();

        String text = Utils.byteListToString(packet, StandardCharsets.UTF_8);
        log.trace("Converting packet: {}", text);
        // Trimming removes the CR and LF around the line before it is split.
        String[] textArray = text.trim().split(" ");
        Double[] signal = new Double[12];
        int index=0;
        try {
            for (String s : textArray) {
                String t = s.trim();
                // Repeated spaces produce empty tokens, which are skipped so that index counts
                // only numbers. For example, "2148" gives (2148 - 2048) * 0.00478 = 0.478. If a
                // line has fewer than twelve numbers, the remaining slots stay null.
                if (!t.equals(""))
                    signal[index++] = adc2volt(Integer.parseInt(t));
            }
        } catch (NumberFormatException e) {
            // Any token that is not an integer discards the whole line as an empty array.
            return new Double[]{};
        }
        return signal;
    }
}
