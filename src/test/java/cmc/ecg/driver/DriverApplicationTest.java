/*
 * Starts the whole driver on a random port and drives it as a browser would. REST calls through
 * TestRestTemplate choose sources and read state, and a SockJS STOMP client collects signal frames
 * into a queue. The scheduler connects a chosen source asynchronously, so the tests poll:
 * awaitStatus waits until /connection reports a live source and then drops older frames, and
 * awaitFrame waits for a matching frame. All tests share one application context and one
 * config.json, so the source one test chooses carries into the next, which is why the network test
 * restores the mock in finally.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SignalDTO;
import cmc.ecg.driver.dto.SourceType;

import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The driver as it starts, over plain HTTP, with the scheduler ticking every 200 ms.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "server.ssl.enabled=false", "ecg.scheduler.fixed-delay=200", "ecg.scheduler.initial-delay=100"})
class DriverApplicationTest {

    // The random server port is needed to build the WebSocket URL; TestRestTemplate already sends
    // relative paths to it.
    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    // The STOMP client's thread fills this queue and the test thread drains it, hence a
    // thread-safe blocking queue.
    private final BlockingQueue<Double[]> frames = new LinkedBlockingQueue<>();

    // Static, as @BeforeAll requires under the default per-method lifecycle; it removes any saved
    // config so the driver starts with no remembered connection.
    @BeforeAll
    static void startWithoutConfig() throws Exception {
        Files.deleteIfExists(Paths.get("config.json"));
    }

    private ConnectionDTO choose(ConnectionDTO connectionDTO) {
        // PUT /connection chooses the source and answers with the connection as the driver stored
        // it, which the tests inspect for adjusted fields such as portSetByUser.
        return rest.exchange("/connection", HttpMethod.PUT, new HttpEntity<>(connectionDTO), ConnectionDTO.class).getBody();
    }

    private static ConnectionDTO connection(SourceType sourceType, String source) {
        ConnectionDTO connectionDTO = new ConnectionDTO();
        connectionDTO.setSourceType(sourceType);
        connectionDTO.setSource(source);
        return connectionDTO;
    }

    private void subscribe() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(
            new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // The empty session handler ignores errors; get waits at most 5 s for the handshake, so an
        // endpoint that is down fails the test instead of hanging it.
        client.connect("ws://localhost:" + port + "/smartecg", new StompSessionHandlerAdapter() {
        }).get(5, TimeUnit.SECONDS).subscribe(WebSocketConfig.SIGNAL, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Jackson decodes each message body into a Double array, one value per lead.
                return Double[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                frames.add((Double[]) payload);
            }
        });
    }

    /**
     * Waits for a frame that passes the check, since frames of the source chosen before may still
     * be on their way.
     */
    private Double[] awaitFrame(Predicate<Double[]> check) throws InterruptedException {
        // The deadline is 10 s overall, polled a second at a time, so each frame that fails the
        // check is discarded and the next one awaited until time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Double[] frame = frames.poll(1, TimeUnit.SECONDS);
            if (frame != null && check.test(frame)) {
                return frame;
            }
        }
        throw new AssertionError("no matching frame on /signal");
    }

    /**
     * Waits until the scheduler has connected the chosen source and it sends data.
     */
    private void awaitStatus() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!rest.getForObject("/connection", ConnectionDTO.class).isStatus()) {
            // The deadline is checked inside the loop, so a source that never connects fails with
            // a message instead of being polled forever.
            assertTrue(System.currentTimeMillis() < end, "the chosen source did not connect");
            Thread.sleep(100);
        }
        // Frames queued before the source went live may belong to the previous source, so they are
        // thrown away.
        frames.clear();
    }

    @Test
    void servesTheSettingsPageSourcesPortsAndSignals() {
        assertTrue(rest.getForObject("/", String.class).contains("ECG driver settings"));
        // /sources must list every SourceType in declaration order.
        assertEquals(Arrays.asList(SourceType.values()), Arrays.asList(rest.getForObject("/sources", SourceType[].class)));
        // The auto-connect entry must come first, ahead of any real serial port.
        assertEquals(DriverController.AUTO_CONNECT, rest.getForObject("/ports", String[].class)[0]);
        // Only the first SignalDTO is checked, so the bundled sample file has to be listed under
        // the first source type.
        assertTrue(rest.getForObject("/signals", SignalDTO[].class)[0].getFiles().contains("ek12t_sample.txt"));
    }

    @Test
    void streamsTheMockAndTheChosenFileToStompClients() throws Exception {
        subscribe();

        // The reply to the choice is the stored connection, and its type is checked before the
        // test waits for data.
        assertEquals(SourceType.ek12t_mock, choose(connection(SourceType.ek12t_mock, null)).getSourceType());
        awaitStatus();
        assertEquals(12, awaitFrame(frame -> true).length);
        MetaInfo info = rest.getForObject("/info", MetaInfo.class);
        assertEquals(SourceType.ek12t_mock, info.getSource());
        assertTrue(info.isStatus());
        // /fs follows the chosen source: 400 for the mock here, and later 250, taken from the
        // recording's own fs field.
        assertEquals(400, rest.getForObject("/fs", Integer.class));
        assertEquals(SourceType.ek12t_mock, rest.getForObject("/current_device", ConnectionDTO.class).getSourceType());
        // Reconnect is only called here; nothing asserts its effect.
        rest.postForObject("/reconnect", null, Void.class);

        choose(connection(SourceType.ek12t_file, "ek12t_sample.txt"));
        awaitStatus();
        assertEquals(12, awaitFrame(frame -> true).length);

        // A file that is not there leaves no source running, neither the new nor the one before.
        choose(connection(SourceType.ek12t_file, "missing.txt"));
        // A missing file never sets the status, so a fixed second gives the 200 ms scheduler time
        // to try and fail before the status is read.
        Thread.sleep(1000);
        assertFalse(rest.getForObject("/connection", ConnectionDTO.class).isStatus());

        String recording = "{\"fs\": 250, \"signal\": [[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]]}";
        // The recording travels base64-encoded in source. Its only frame ends in 12, which tells
        // it apart from the file's frames.
        choose(connection(SourceType.recorded_signal, Base64.getEncoder().encodeToString(recording.getBytes())));
        // frame[11] == 12.0 unboxes the Double, so only the recording's frame matches.
        awaitFrame(frame -> frame[11] == 12.0);
        assertEquals(250, rest.getForObject("/fs", Integer.class));
    }

    @Test
    void savesANetworkDeviceAndListsItWhileItListens() throws Exception {
        // Port 0 binds any free port, so the device looks reachable while this socket listens.
        try (ServerSocket device = new ServerSocket(0)) {
            ConnectionDTO bionet = connection(SourceType.bionet, null);
            bionet.setHost("localhost");
            bionet.setTcpPort(device.getLocalPort());
            bionet.setUdpPort(device.getLocalPort());
            // The serial port set on a network device is expected to be dropped: the answer has no
            // port, and portSetByUser is true.
            bionet.setPort("COM1");

            ConnectionDTO answer = choose(bionet);

            assertTrue(answer.getPortSetByUser());
            assertNull(answer.getPort());
            assertTrue(new String(Files.readAllBytes(Paths.get("config.json"))).contains("\"type\":\"bionet\""));
            assertEquals(SourceType.bionet, rest.getForObject("/devices", ConnectionDTO[].class)[0].getSourceType());
            // Once the listener is closed, the next /devices call finds the host unreachable and
            // lists nothing.
            device.close();
            assertEquals(0, rest.getForObject("/devices", ConnectionDTO[].class).length);
        } finally {
            // Restores the mock so that later tests do not start with an unreachable bionet
            // chosen.
            choose(connection(SourceType.ek12t_mock, null));
        }
    }

    @Test
    void switchesTheReconnectOfNetworkDevices() {
        // Each toggle returns the new setting, and the GET reads the same flag back.
        assertFalse(rest.postForObject("/devices/toggle/false", null, Boolean.class));
        assertFalse(rest.getForObject("/reconnect_network_device", Boolean.class));
        assertTrue(rest.postForObject("/devices/toggle/true", null, Boolean.class));
    }
}
