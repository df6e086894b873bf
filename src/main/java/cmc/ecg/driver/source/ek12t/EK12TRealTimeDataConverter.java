package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.utils.Utils;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works with the realtime data packets of EK12T-series device.
 */
public class EK12TRealTimeDataConverter extends EK12TAbstractDataConverter {
    private static final Logger log = LoggerFactory.getLogger(EK12TRealTimeDataConverter.class);
    /** The Constant PACKET_START. */
    private static final byte PACKET_START = 0x3C; // <
    /** The Constant PACKET_END. */
    private static final byte PACKET_END = 0x3E; // >

    /** The lead_break. */
    private int[] leadBreak = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** The previous voltage values. */
    private double[] previousU = new double[9];

    /** The connection byte. */
    private int connectionByte;


    /**
     * Instantiates a new EK12T real time data converter.
     * @param data list of bytes
     */
    public EK12TRealTimeDataConverter(List<Byte> data) {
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
        // Both markers only need to appear somewhere, not in order, so a true result does not
        // guarantee a complete packet.
        return buffer.contains(PACKET_START) && buffer.contains(PACKET_END);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double[] next() {
        List<Byte> packet = getNextRawPacket();

        Double[] result = {};
        // each CONTROL packet has 16 bytes for data
        if (packet == null || packet.size()!= 18) {
            log.trace("Invalid packet: {}", packet == null ? null : Arrays.toString(packet.toArray()));
            return result;
        }
        if (packet.get(0)!= PACKET_START || packet.get(17) != PACKET_END) {
            log.trace("Invalid packet: {}", Arrays.toString(packet.toArray()));
            return result;
        }
        // here if packet is valid
        log.trace("Converting packet: {}", Arrays.toString(packet.toArray()));

        // Drops both markers, leaving the 16 data bytes at indices 1 to 16.
        packet = Utils.slice(packet, 1, 17);

        Byte[] bytes = packet.toArray(new Byte[packet.size()]); // size = 16 bytes
        String hex = DatatypeConverter.printHexBinary(toPrimitive(bytes)); // size = 32 characters


        // first lead control byte
        connectionByte = Integer.parseInt(String.valueOf(hex.charAt(0)), 16);
        if (!connected(connectionByte)) {
            log.trace("Disconnected leads C1, C5, C4, or C3. Check lead connectivity.");
        }

        // get rid of control byte
        hex = hex.substring(1);

        // 31 characters remains
        double[] U = new double[9];
        // The next three hex digits (12 bits) hold the first channel.
        U[1] = adc2volt(Integer.parseInt(hex.substring(0, 3), 16));
        hex = hex.substring(3);
        int remainingDigits = 28;
        int index = 2;
        // The 28 remaining digits form 7 groups of 4; the first digit of each group is skipped and
        // the last 3 are the 12-bit value, filling U[2]..U[8].
        for (int i = 0; i < remainingDigits; i += 4) {
            U[index++] = adc2volt(Integer.parseInt(hex.substring(i + 1, i + 4), 16));
        }
        return leadVoltages(U);
    }

    /**
     * To primitive.
     * @param bytes the bytes
     * @return the byte[]
     */
    private byte[] toPrimitive(Byte[] bytes) {
        byte[] arr = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            arr[i] = bytes[i];
        }
        return arr;
    }

    /**
     * Connected.
     * @param connectionByte the connection data
     * @return true, if connected
     */
    private boolean connected(int connectionByte) {
        // All four flag bits must be set.
        return connectionByte == 0b1111;
    }

    /**
     * 12 leads calc.
     * @param U array of voltage
     * @return the double[]
     */
    private Double[] leadVoltages(double[] U) {
        double U1 = U[1];
        double U2 = U[2];
        double U3 = U[3];
        double U4 = U[4];
        double U5 = U[5];
        double U6 = U[6];
        double U7 = U[7];
        double U8 = U[8];

        // Must run before the chest leads below, which read the updated leadBreak counts.
        checkForBreak(U);

        // The limb reference average; the chest leads below are measured against it.
        double S = (U8 + U6) / 3.0;
        double I = U8 - U6;
        double II = -U6;
        double III = -U8;
        double aVR = U6 - U8 / 2.0;
        double aVL = U8 - U6 / 2.0;
        double aVF = -(U8 + U6) / 2.0;


        // A chest lead is set to 0 only after more than 100 repeated identical samples and when
        // the connection flags allow it; otherwise it is its channel minus S.
        double V1 = (leadBreak[2] > 100 && connectionByte != 0b1111 && connectionByte != 0b0100 &&
                connectionByte != 0b0110 && connectionByte > 2) ? 0 : (U2 - S);
        double V2 = (leadBreak[5] > 100 && connectionByte != 0b1111 && connectionByte > 2 &&
                connectionByte != 0b0110) ? 0 : (U5 - S);
        double V3 = (leadBreak[7] > 100 && connectionByte != 0b1111 && connectionByte != 0b0001 &&
                connectionByte != 0b0010 && connectionByte != 0b0110) ? 0 : (U7 - S);
        double V4 = (leadBreak[4] > 100 && connectionByte != 0b1111 && connectionByte != 0b0010 &&
                connectionByte != 0b0110) ? 0 : (U4 - S);
        double V5 = (leadBreak[3] > 100 && connectionByte != 0b1111 && connectionByte != 0b0110) ? 0 : (U3 - S);
        double V6 = (leadBreak[1] > 100 && connectionByte != 0b1111) ? 0 : (U1 - S);

        return new Double[]{I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }

    /**
     * Check for break.
     * @param U the u
     */
    private void checkForBreak(double[] U) {
        // Index 0 is never filled, so counting starts at 1.
        for (int i = 1; i < U.length; i++) {
            if (previousU[i] == U[i]) {
                leadBreak[i]++;
            } else {
                leadBreak[i] = 0;
            }
            // The cap at 101 stops overflow while keeping the count above the 100 threshold.
            if (leadBreak[i] > 101) {
                leadBreak[i] = 101;
            }
        }
        System.arraycopy(U, 0, previousU, 0, U.length);
    }

}
