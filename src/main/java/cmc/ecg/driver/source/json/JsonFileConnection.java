/*
 * Parses a whole JSON recording up front into a list of lead arrays, then replays it through the
 * FileConnection loop. Each frame is paced against one wall-clock start time, so delays do not add
 * up across frames. The anonymous processor hands each parsed frame to submit unchanged. A
 * malformed recording fails in the constructor as an IllegalArgumentException, never later during
 * replay.
 */
package cmc.ecg.driver.source.json;

import cmc.ecg.driver.device.AbstractDataProcessor;
import cmc.ecg.driver.device.FileConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays a recording given as a JSON object {"fs": rate in hertz, "signal": [[12 lead values],
 * ...]}, fs frames a second, over and over while connected.
 */
public class JsonFileConnection extends FileConnection<Double[]> {

    private static final Logger log = LoggerFactory.getLogger(JsonFileConnection.class);

    private final int fs;

    private final List<Double[]> signal = new ArrayList<>();

    /**
     * @throws IllegalArgumentException if the text is not such a JSON object.
     */
    public JsonFileConnection(String json) {
        // The processor converts nothing, because frames are already lead arrays when they reach
        // it.
        super(new AbstractDataProcessor<Double[]>() {
            @Override
            public void process(Double[] data) {
                submit(data);
            }
        });
        // Every malformed shape lands in the one catch. A non-object root or a non-array signal
        // throws ClassCastException, and a missing fs or signal key throws NullPointerException
        // when it is unboxed or iterated.
        try {
            JSONObject recording = (JSONObject) new JSONParser().parse(json);
            // A fractional fs such as 250.5 is truncated to 250.
            fs = ((Number) recording.get("fs")).intValue();
            for (Object frame : (JSONArray) recording.get("signal")) {
                List<?> values = (JSONArray) frame;
                // Each array is sized to its own JSON array, so a frame with fewer values gives a
                // shorter array.
                Double[] leads = new Double[values.size()];
                for (int i = 0; i < leads.length; i++) {
                    // json-simple parses integers as Long and decimals as Double, and both are
                    // Numbers, so both convert; a null value or a string value throws and is
                    // reported as invalid.
                    leads[i] = ((Number) values.get(i)).doubleValue();
                }
                signal.add(leads);
            }
        } catch (ParseException | ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid JSON recording", e);
        }
    }

    public int getFs() {
        return fs;
    }

    @Override
    protected void processOnce() {
        try {
            // Deadlines count from one start rather than from the previous frame, so time spent in
            // process or in oversleeping is taken up by the next sleep; e.g. at fs 250, frame 3 is
            // due at start + 12 ms.
            long start = System.currentTimeMillis();
            // connected is checked before each frame, so a disconnect stops the replay after at
            // most one more frame.
            for (int i = 0; i < signal.size() && connected; i++) {
                // Frame i is due i / fs seconds after the start.
                long sleepInterval = start + i * 1000L / fs - System.currentTimeMillis();
                // A late frame has a negative interval and is sent at once, which lets the replay
                // catch up after a stall.
                if (sleepInterval > 0) {
                    Thread.sleep(sleepInterval);
                }
                processor.process(signal.get(i));
            }
        } catch (Exception e) {
            // Errors here, an interrupted sleep among them, end the pass and are logged instead of
            // propagating.
            log.error("Error while replaying JSON recording", e);
        }
    }
}
