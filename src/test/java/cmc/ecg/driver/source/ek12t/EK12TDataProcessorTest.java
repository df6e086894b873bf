/*
 * Tests the EK12T processor on two input forms that can be mixed in one stream. Binary real-time
 * packets are framed by '<' and '>' and carry eight 16-bit big-endian ADC channels. Recorded data
 * comes as ASCII lines of twelve decimal values ending in CRLF. The expected values show 2048 as
 * zero and 100 counts as 0.478 mV, for example 2058 → 0.048 and 1948 → −0.478.
 */
package cmc.ecg.driver.source.ek12t;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cmc.ecg.driver.device.Frames.bytes;
import static cmc.ecg.driver.device.Frames.process;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EK12TDataProcessorTest {

    // '<', the control digit F and the channels U1 to U8 as 12-bit ADC values, then '>':
    // U1..U5 = 2058, 2068, 2078, 2088, 2098; U6 = 1948; U7 = 2118; U8 = 2148.
    private static final byte[] REAL_TIME = bytes(0x3C, 0xF8, 0x0A, 0x08, 0x14, 0x08, 0x1E, 0x08, 0x28,
        0x08, 0x32, 0x07, 0x9C, 0x08, 0x46, 0x08, 0x64, 0x3E);
    private static final Double[] REAL_TIME_LEADS =
        {0.956, 0.478, -0.478, -0.717, 0.717, 0.0, 0.096, 0.239, 0.335, 0.191, 0.143, 0.048};

    private static final byte[] RECORDED =
        "2148 1948 2048 2058 2068 2078 2088 2098 2108 2118 2128 2138\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final Double[] RECORDED_LEADS =
        {0.478, -0.478, 0.0, 0.048, 0.096, 0.143, 0.191, 0.239, 0.287, 0.335, 0.382, 0.43};

    @Test
    void convertsRealTimePacketsAndRecordedLinesAndSwitchesBetweenThem() throws Exception {
        // The processor switches form on each chunk: real time, then recorded, then real time
        // again.
        List<Double[]> frames = process(new EK12TDataProcessor(true), REAL_TIME, RECORDED, REAL_TIME);

        assertEquals(3, frames.size());
        assertArrayEquals(REAL_TIME_LEADS, frames.get(0));
        assertArrayEquals(RECORDED_LEADS, frames.get(1));
        assertArrayEquals(REAL_TIME_LEADS, frames.get(2));
    }

    @Test
    void waitsForTheRestOfASplitLineAndSkipsAMalformedPacket() throws Exception {
        byte[] malformed = bytes(0x3C, 0x01, 0x3E);
        List<Double[]> frames = process(new EK12TDataProcessor(true),
            Arrays.copyOf(RECORDED, 30), Arrays.copyOfRange(RECORDED, 30, 61), malformed, REAL_TIME);

        assertEquals(2, frames.size());
        assertArrayEquals(RECORDED_LEADS, frames.get(0));
        assertArrayEquals(REAL_TIME_LEADS, frames.get(1));
    }

    @Test
    void consumesPacketsWithoutSendingWhenSendSignalIsOff() throws Exception {
        // With false passed to the constructor, packets are still read but nothing is published.
        assertEquals(0, process(new EK12TDataProcessor(false), REAL_TIME, REAL_TIME).size());
    }
}
