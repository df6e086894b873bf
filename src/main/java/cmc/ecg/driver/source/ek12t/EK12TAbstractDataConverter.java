package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Common functionality for EK12T-series DataConverters
 */
public abstract class EK12TAbstractDataConverter extends ComPortDataConverter {
    /** The ADC-zero constant. */
    private final static int ADC_ZERO = 2048;

    /** The weight of the ADC's least significant bit. */
    private final static double LSB_WEIGHT = 0.00478;

    /** The packet_start. */
    protected int packetStart = 0;

    /** The packet_end. */
    protected int packetEnd = 0;

    /**
     * Instantiates a new EK12T abstract data converter.
     * @param data the data
     */
    public EK12TAbstractDataConverter(List<Byte> data) {
        super(data);
    }

    /**
     * ADC2volt operation.
     * @param adc the adc value
     * @return volt value
     */
    protected double adc2volt(int adc) {
        // Mid-scale 2048 maps to 0 V, and each step away scales by 0.00478; e.g. 3048 gives
        // (3048-2048)*0.00478 = 4.78.
        return (adc - ADC_ZERO) * LSB_WEIGHT;
    }

    /**
     * Function checks buffer for recorded or realtime signal packet availability
     * @return boolean indicator
     */
    public abstract boolean canParse();

    /**
     * Function returns packet_end byte
     * @return packet_end byte
     */
    protected abstract Byte getPacketEnd();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        try {
            // The end marker is searched only from packetStart on; an out-of-range start throws,
            // and that is reported as no packet rather than propagated.
            int next = buffer.subList(packetStart, buffer.size()).indexOf(getPacketEnd());
            // When the marker is missing, next is -1 and packetEnd lands one before packetStart,
            // so it is only meaningful while this returns true.
            packetEnd = packetStart + next;
            return next > -1;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Takes the next packet off the buffer.
     * @return List of packet bytes
     */
    protected List<Byte> getNextRawPacket() {
        // Copied before clearing, since the sublist view would be invalidated once the buffer is
        // cut.
        List<Byte> packet = new ArrayList<>(buffer.subList(packetStart, packetEnd + 1));
        // Everything up to and including the end marker is dropped, including any bytes ahead of
        // packetStart.
        int toBeRemoved = packetEnd  +  1;
        clear(toBeRemoved);
        // Keeps packetEnd relative to the shortened buffer; after a full take it becomes -1.
        packetEnd -= toBeRemoved;
        return packet;
    }
}
