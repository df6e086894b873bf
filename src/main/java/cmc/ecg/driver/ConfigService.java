/*
 * Keeps the saved device connections and the shared network defaults (host, TCP and UDP ports,
 * key), and stores them as JSON in config.json. When the bean starts, loadConfig fills the fields
 * and the list from that file, creating an empty file if none exists. addConnection updates the
 * defaults and marks one entry as last active. It then calls saveConfig, which rewrites the whole
 * file and turns each entry into JSON by source type through the create*Config helpers.
 * setLastInput fills unset fields of an incoming connection from the stored defaults, and the
 * signal-directory getters delegate to ApplicationConfig.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.SourceType;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

import static cmc.ecg.driver.dto.SourceType.*;

@Service
public class ConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /**
     * A relative path, so both reading and writing resolve it against the process working
     * directory.
     */
    private static final String CONFIG_FILE = "config.json";

    @Autowired
    private ApplicationConfig applicationConfig;

    /**
     * Shared defaults kept as the strings that appear in the JSON. addConnection writes them and
     * setLastInput reads them as fallbacks.
     */
    private String host;
    private String tcpPort;
    private String udpPort;
    private String key;

    /**
     * Mirrors the "devices" array. After addConnection exactly one entry is flagged last-active,
     * while entries loaded from the file keep whatever "last" flags the file had.
     */
    private final List<ConnectionDTO> savedConnections = new LinkedList<>();

    /**
     * Runs once after injection. I/O and parse errors are only logged, so the fields can stay null
     * and the list can be partly filled.
     */
    @PostConstruct
    private void loadConfig() {
        try {
            Path configFilePath = Paths.get(CONFIG_FILE);
            // A missing file is created empty, and an empty file is skipped before parsing;
            // parsing empty content would raise a ParseException.
            if (Files.notExists(configFilePath)) {
                Files.createFile(configFilePath);
                return;
            }
            if (Files.size(configFilePath) == 0) {
                return;
            }
            // The cast expects a top-level JSON object. A ClassCastException here is not one of
            // the caught exceptions, so it propagates out of bean initialisation.
            JSONObject config = (JSONObject) new JSONParser().parse(FileCopyUtils.copyToString(new FileReader(CONFIG_FILE)));

            host = (String) config.get("host");
            tcpPort = (String) config.get("tcpPort");
            udpPort = (String) config.get("udpPort");
            key = (String) config.get("key");

            // Set when a legacy type name is mapped, so the file is rewritten once with the enum
            // name.
            boolean rewrite = false;

            JSONArray devices = (JSONArray) config.get("devices");
            if (devices != null) {
                for (Object deviceObj : devices) {
                    ConnectionDTO connectionDTO = new ConnectionDTO();
                    JSONObject device = (JSONObject) deviceObj;

                    // An entry without "type" is still added with a null source type, and
                    // saveConfig later drops it when writing.
                    String type = (String) device.get("type");
                    if (type != null) {
                        SourceType sourceType;
                        try {
                            // valueOf needs the exact enum constant name. The legacy
                            // "Bionet_Cardio_Care_2000" maps to bionet; any other unknown name
                            // skips the whole entry through continue, so it is never added.
                            sourceType = SourceType.valueOf(type);
                        } catch (IllegalArgumentException e) {
                            if (type.equals("Bionet_Cardio_Care_2000")) {
                                sourceType = SourceType.bionet;
                                rewrite = true;
                            } else {
                                log.warn("Unexpected source type in config file: {}, skipping", type);
                                continue;
                            }
                        }

                        connectionDTO.setSourceType(sourceType);

                        // Serial-port types only. A port of "auto" leaves portSetByUser false, so
                        // the scheduler picks ports itself; any other value, e.g. "COM3", pins the
                        // port. A missing port leaves the DTO defaults.
                        if (Arrays.asList(ek12t, pe1201a, btl, axion, fastecg, fastecg_amp, miniecg, ucard).contains(sourceType)) {
                            String port = (String) device.get("port");
                            if (port != null) {
                                connectionDTO.setPort(port);
                                connectionDTO.setPortSetByUser(!"auto".equals(port));
                            }
                        }
                        // btl also reads its port in the branch above; here it additionally takes
                        // its own key.
                        if (sourceType == btl) {
                            connectionDTO.setKey((String) device.get("key"));
                        }
                        if (sourceType == bionet) {
                            connectionDTO.setHost((String) device.get("host"));

                            String tcpPort = (String) device.get("tcpPort");
                            String udpPort = (String) device.get("udpPort");

                            // Ports are stored as strings, e.g. "5000" becomes 5000. A missing
                            // port becomes 0, which setLastInput treats as unset. A non-numeric
                            // value throws NumberFormatException, which the catch blocks below do
                            // not handle.
                            connectionDTO.setTcpPort(tcpPort == null ? 0 : Integer.parseInt(tcpPort));
                            connectionDTO.setUdpPort(udpPort == null ? 0 : Integer.parseInt(udpPort));
                            // Bionet is always marked user-set, so the scheduler never cycles
                            // serial ports for it.
                            connectionDTO.setPortSetByUser(true);
                        }
                    }
                    // A missing or false "last" leaves the entry inactive, which matches
                    // saveConfig writing the key only when the flag is true.
                    Boolean last = (Boolean) device.get("last");
                    if (last != null && last) {
                        connectionDTO.setLastActive(true);
                    }

                    savedConnections.add(connectionDTO);
                }
            }
            // Writes back only after every entry is parsed, so all legacy names are replaced in
            // one save.
            if (rewrite) {
                saveConfig();
            }
        } catch (IOException e) {
            log.error("Could not read or create configuration file", e);
        } catch (ParseException e) {
            log.error("Could not parse configuration file", e);
        }
    }

    /**
     * Returns the internal list itself, so callers' changes reach what saveConfig writes.
     */
    public List<ConnectionDTO> getSavedConnections() {
        return savedConnections;
    }

    /**
     * Fills only unset fields (null or 0) from the defaults, mutating and returning the same
     * object. For example, tcpPort 0 with a stored "5000" becomes 5000.
     */
    public ConnectionDTO setLastInput(ConnectionDTO connectionDTO) {
        if (connectionDTO.getHost() == null) {
            connectionDTO.setHost(host);
        }
        if (connectionDTO.getTcpPort() == 0) {
            connectionDTO.setTcpPort(tcpPort == null ? 0 : Integer.parseInt(tcpPort));
        }
        if (connectionDTO.getUdpPort() == 0) {
            connectionDTO.setUdpPort(udpPort == null ? 0 : Integer.parseInt(udpPort));
        }
        if (connectionDTO.getKey() == null) {
            connectionDTO.setKey(key);
        }
        return connectionDTO;
    }

    /**
     * Returns the first flagged entry in list order. If none is flagged it returns a fresh
     * ConnectionDTO, so the result is never null.
     */
    public ConnectionDTO getLastActiveConnection() {
        for (ConnectionDTO connectionDTO : savedConnections) {
            if (connectionDTO.getLastActive()) {
                return connectionDTO;
            }
        }
        return new ConnectionDTO();
    }

    public void addConnection(ConnectionDTO connectionDTO) {
        // Types outside this list, and a null type, are neither stored nor persisted. Unlike
        // loadConfig's port list, this list includes bionet and sapa.
        if (!Arrays.asList(ek12t, bionet, pe1201a, btl, axion, fastecg, fastecg_amp, miniecg, sapa, ucard).contains(connectionDTO.getSourceType())) {
            return;
        }
        // Non-empty values overwrite the shared defaults, so the latest connection becomes the
        // fallback for setLastInput.
        if (connectionDTO.getHost() != null) host = connectionDTO.getHost();
        if (connectionDTO.getTcpPort() != 0) tcpPort = String.valueOf(connectionDTO.getTcpPort());
        if (connectionDTO.getUdpPort() != 0) udpPort = String.valueOf(connectionDTO.getUdpPort());
        if (connectionDTO.getKey() != null) key = connectionDTO.getKey();

        // All flags are cleared first so that exactly one entry ends up flagged.
        savedConnections.forEach(savedConnection -> savedConnection.setLastActive(false));

        for (ConnectionDTO savedConnection : savedConnections) {
            // Matching is decided by ConnectionDTO.isEqual. On a match the existing entry is
            // flagged and the incoming object is not stored.
            if (connectionDTO.isEqual(savedConnection)) {
                savedConnection.setLastActive(true);
                saveConfig();
                return;
            }
        }
        // The incoming object itself is kept, so later changes to it by callers show up in the
        // list.
        connectionDTO.setLastActive(true);
        savedConnections.add(connectionDTO);
        saveConfig();
    }

    @SuppressWarnings("unchecked")
    public void saveConfig() {
        JSONObject config = new JSONObject();

        if (host != null) config.put("host", host);
        if (tcpPort != null) config.put("tcpPort", tcpPort);
        if (udpPort != null) config.put("udpPort", udpPort);
        if (key != null) config.put("key", key);

        // With an empty list no "devices" key is written at all.
        if (!savedConnections.isEmpty()) {
            JSONArray devices = new JSONArray();
            for (ConnectionDTO connectionDTO : savedConnections) {
                if (connectionDTO == null || connectionDTO.getSourceType() == null) {
                    continue;
                }
                JSONObject device = null;
                // Each type matches at most one branch. Types outside these four cases leave
                // device null and are left out of the file.
                if (connectionDTO.getSourceType() == bionet) {
                    device = createBionetDeviceConfig(connectionDTO.getHost(), connectionDTO.getTcpPort(), connectionDTO.getUdpPort());
                }
                if (Arrays.asList(ek12t, pe1201a, axion, fastecg, fastecg_amp, miniecg, ucard).contains(connectionDTO.getSourceType())) {
                    device = createComDeviceConfig(connectionDTO.getSourceType(), connectionDTO.getPort());
                }
                if (connectionDTO.getSourceType() == btl) {
                    device = createBtlConfig(connectionDTO.getPort(), connectionDTO.getKey());
                }
                if (connectionDTO.getSourceType() == sapa) {
                    device = createSimpleConfig(connectionDTO.getSourceType());
                }

                if (device != null) {
                    if (connectionDTO.getLastActive()) {
                        device.put("last", true);
                    }
                    devices.add(device);
                }

            }
            config.put("devices", devices);
        }

        // FileWriter truncates the file first. A failed write is only logged, so memory and the
        // file can differ.
        try (FileWriter file = new FileWriter(CONFIG_FILE)) {
            file.write(config.toJSONString());
            file.flush();
        } catch (IOException e) {
            log.error("Could not save configuration file", e);
        }
    }

    /**
     * Ports are written as strings because loadConfig casts them to String before parseInt. An
     * unset 0 is saved as "0" and reads back as 0.
     */
    @SuppressWarnings("unchecked")
    private JSONObject createBionetDeviceConfig(String host, int tcpPort, int udpPort) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", String.valueOf(bionet));
        jsonObject.put("host", host);
        jsonObject.put("tcpPort", String.valueOf(tcpPort));
        jsonObject.put("udpPort", String.valueOf(udpPort));

        return jsonObject;
    }

    /**
     * A null port is written as a JSON null, which loadConfig reads back as absent.
     */
    @SuppressWarnings("unchecked")
    private JSONObject createComDeviceConfig(SourceType sourceType, String port) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", String.valueOf(sourceType));
        jsonObject.put("port", port);

        return jsonObject;
    }

    @SuppressWarnings("unchecked")
    private JSONObject createBtlConfig(String port, String key) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", String.valueOf(btl));
        jsonObject.put("port", port);
        jsonObject.put("key", key);

        return jsonObject;
    }

    /**
     * Used for sapa, which stores no connection parameters beyond its type.
     */
    @SuppressWarnings("unchecked")
    private JSONObject createSimpleConfig(SourceType sourceType) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", String.valueOf(sourceType));

        return jsonObject;
    }

    public String getInputSignal(String file) {
        return applicationConfig.getInputSignal(file);
    }

    public String getDefaultSignal() {
        return applicationConfig.getDefaultSignal();
    }

    public String getSignalsInputDirectory() {
        return applicationConfig.getSignalsInputDirectory();
    }

    public String getSignalsOutputDirectory() {
        return applicationConfig.getSignalsOutputDirectory();
    }
}
