/*
 * Exercises ConfigService against a real config.json in the working directory. The file is deleted
 * before and after each test, so one run cannot leak into the next. Each test reloads the service
 * through the private loadConfig, as a restart would, to check what was persisted: which entries
 * are kept, which one is marked last active, and how legacy or unknown device types in an existing
 * file are handled.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.SourceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigServiceTest {

    private static final Path CONFIG = Paths.get("config.json");

    /**
     * The file is deleted on both sides of each test, so a file left by an earlier run cannot
     * change what loadConfig finds.
     */
    @BeforeEach
    @AfterEach
    void removeConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
    }

    /**
     * loadConfig is private, so it is invoked reflectively; every call builds a fresh service,
     * which is how these tests stand in for a restart.
     */
    private static ConfigService load() {
        ConfigService configService = new ConfigService();
        ReflectionTestUtils.invokeMethod(configService, "loadConfig");
        return configService;
    }

    private static ConnectionDTO connection(SourceType sourceType, String port) {
        ConnectionDTO connectionDTO = new ConnectionDTO();
        connectionDTO.setSourceType(sourceType);
        connectionDTO.setPort(port);
        return connectionDTO;
    }

    @Test
    void savesConnectionsAndTakesTheLastActiveBackOnTheNextStart() {
        ConfigService configService = load();
        // Loading with no file creates one. With nothing saved, the last active connection is an
        // empty DTO rather than null.
        assertTrue(Files.exists(CONFIG));
        assertNull(configService.getLastActiveConnection().getSourceType());

        configService.addConnection(connection(SourceType.ek12t, "auto"));
        ConnectionDTO bionet = connection(SourceType.bionet, null);
        bionet.setHost("monitor");
        bionet.setTcpPort(7000);
        bionet.setUdpPort(7001);
        configService.addConnection(bionet);
        // Three connections are added, but only two read back below: the mock leaves no entry, and
        // bionet, the last one saved, becomes last active.
        configService.addConnection(connection(SourceType.ek12t_mock, null));

        ConfigService restarted = load();
        List<ConnectionDTO> saved = restarted.getSavedConnections();
        assertEquals(2, saved.size());
        assertEquals("auto", saved.get(0).getPort());
        // With the port "auto" the flag stays false, while the bionet entry below reads back true.
        assertFalse(saved.get(0).getPortSetByUser());
        ConnectionDTO last = restarted.getLastActiveConnection();
        assertEquals(SourceType.bionet, last.getSourceType());
        assertEquals("monitor", last.getHost());
        assertEquals(7001, last.getUdpPort());
        assertTrue(last.getPortSetByUser());
        // The network settings saved last fill in a new connection's empty fields.
        assertEquals("monitor", restarted.setLastInput(new ConnectionDTO()).getHost());
    }

    /**
     * Adding a connection equal to a saved one must mark the existing entry active rather than
     * append a third.
     */
    @Test
    void reusesAMatchingEntryInsteadOfAddingIt() {
        ConfigService configService = load();
        configService.addConnection(connection(SourceType.btl, "COM1"));
        configService.addConnection(connection(SourceType.axion, "COM2"));

        // setLastInput fills in the host, which btl doesn't save, so the entry still matches.
        ConnectionDTO again = connection(SourceType.btl, "COM1");
        again.setHost("monitor");
        configService.addConnection(again);

        // After reloading, the entries stay in insertion order, and the last-active flag has moved
        // from axion back to btl.
        List<ConnectionDTO> saved = load().getSavedConnections();
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).getLastActive());
        assertFalse(saved.get(1).getLastActive());
    }

    @Test
    void rewritesTheLegacyBionetNameAndSkipsUnknownTypes() throws Exception {
        // The file uses the legacy Bionet type name, ports written as strings, "last" as the
        // active flag, and an entry whose type matches no SourceType.
        Files.write(CONFIG, ("{\"devices\": [{\"type\": \"Bionet_Cardio_Care_2000\", \"host\": \"monitor\","
            + " \"tcpPort\": \"7000\", \"udpPort\": \"7001\", \"last\": true}, {\"type\": \"unknown\"}]}").getBytes());

        ConfigService configService = load();

        // The unknown entry is dropped, and the string port "7000" is read as the number 7000.
        assertEquals(1, configService.getSavedConnections().size());
        assertEquals(7000, configService.getLastActiveConnection().getTcpPort());
        // Loading rewrites the file, so the legacy name is replaced by bionet on disk and not only
        // in memory.
        String rewritten = new String(Files.readAllBytes(CONFIG));
        assertTrue(rewritten.contains("\"type\":\"bionet\""), rewritten);
        assertFalse(rewritten.contains("Bionet_Cardio_Care_2000"), rewritten);
    }
}
