/*
 * Test helper for the device and source tests, with two uses. The static process method drives a
 * data processor end to end and gathers its frames into a list. Instances act as a Flow subscriber
 * for live connections: frames arrive on the publisher's thread, and the test takes them out with
 * next(). The bytes method turns int literals into a byte array so that tests can write unsigned
 * hex values.
 */
package cmc.ecg.driver.device;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.Flow;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Test helper: collects the frames that a processor or a connection publishes.
 */
public class Frames implements Flow.Subscriber<Double[]> {

    /**
     * An unbounded queue, so onNext never blocks the publisher and frames wait until the test
     * polls them.
     */
    private final BlockingQueue<Double[]> queue = new LinkedBlockingQueue<>();

    /**
     * Feeds the chunks to the processor and returns every frame that it published.
     */
    public static List<Double[]> process(AbstractDataProcessor<byte[]> processor, byte[]... chunks) throws Exception {
        // A thread-safe list, because frames::add may be called outside the test thread.
        List<Double[]> frames = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> done = processor.consume(frames::add);
        for (byte[] chunk : chunks) {
            processor.process(chunk);
        }
        // Closing ends the stream, so done completes only after every chunk has been handled, and
        // any incomplete trailing data is never flushed as a frame.
        processor.close();
        // If the processor does not finish within five seconds, a TimeoutException fails the test.
        done.get(5, TimeUnit.SECONDS);
        return frames;
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xF0 becomes -16 and literals above 0x7F can
            // be written as they appear on the wire.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * @return the next frame, waiting up to five seconds for it.
     */
    public Double[] next() throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that into a readable failure.
        Double[] frame = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame, "no frame within 5 s");
        return frame;
    }

    public boolean isEmpty() {
        // Connection tests poll this to keep resending datagrams until the first frame has
        // arrived.
        return queue.isEmpty();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Unbounded demand, so the publisher is never held back waiting for requests.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Double[] item) {
        queue.add(item);
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
    }
}
