/*
 * Tests the connection that replays a JSON recording. The recording holds a sampling rate fs and a
 * signal array of 12-value rows. Once connected, the rows are published at fs rows per second and
 * start over after the last row. Text that cannot be read as such a recording fails in the
 * constructor.
 */
package cmc.ecg.driver.source.json;

import cmc.ecg.driver.device.Frames;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonFileConnectionTest {

    private static final Double[] FIRST = {1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0};
    private static final Double[] SECOND = {-1.0, -2.0, -3.0, -4.0, -5.0, -6.0, -7.0, -8.0, -9.0, -10.0, -11.0, -12.0};

    @Test
    void replaysTheRecordingAtItsRateOverAndOver() throws Exception {
        JsonFileConnection connection = new JsonFileConnection("{\"fs\": 10, \"signal\": ["
            + "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12], [-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12]]}");
        // getFs reports the parsed rate before any connection is made.
        assertEquals(10, connection.getFs());

        Frames frames = new Frames();
        long start = System.currentTimeMillis();
        connection.connect(frames);
        try {
            assertArrayEquals(FIRST, frames.next());
            assertArrayEquals(SECOND, frames.next());
            // The third frame equals the first, which shows that replay restarts after the last
            // row.
            assertArrayEquals(FIRST, frames.next());
            // Two frames at 10 a second take at least 100 ms before the third one.
            assertTrue(System.currentTimeMillis() - start >= 100);
        } finally {
            // Disconnect runs in finally so that the replay thread stops even when an assertion
            // fails.
            connection.disconnect();
        }
    }

    @Test
    void rejectsTextThatIsNotARecording() {
        assertThrows(IllegalArgumentException.class, () -> new JsonFileConnection("not json"));
        // Both unparsable text and an object with an empty signal and no fs must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new JsonFileConnection("{\"signal\": []}"));
    }
}
