/*
 * Spring service that owns the single live device connection and the description it was built
 * from. At startup init prunes old logs, makes sure the signal output directory exists and loads
 * the last active connection from ConfigService. connect closes the current connection, builds a
 * new one for the requested source type through createConnection and starts it with pushService.
 * getConnectionDTO and getInfo report whether that connection is receiving data, and
 * getAvailableDevices filters saved connections down to reachable ones. connect, disconnect and
 * reconnect are synchronized; the other methods read the fields without locking.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.device.Connection;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SignalDTO;
import cmc.ecg.driver.dto.SourceType;
import cmc.ecg.driver.source.axion.AxionConnection;
import cmc.ecg.driver.source.bionet.BionetConnection;
import cmc.ecg.driver.source.btl.BTLConnection;
import cmc.ecg.driver.source.ek12t.EK12TConnection;
import cmc.ecg.driver.source.ek12t.EK12TFileConnection;
import cmc.ecg.driver.source.fastecg.FastecgConnection;
import cmc.ecg.driver.source.json.JsonFileConnection;
import cmc.ecg.driver.source.miniecg.MiniecgConnection;
import cmc.ecg.driver.source.pe1201a.PE1201AConnection;
import cmc.ecg.driver.source.sapa.SapaConnection;
import cmc.ecg.driver.source.ucard.UcardConnection;
import cmc.ecg.driver.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class DriverService {

    private static final Logger log = LoggerFactory.getLogger(DriverService.class);

    @Autowired
    private DriverPushService pushService;
    @Autowired
    private DriverPushService secPushService;
    @Autowired
    private ConfigService configService;
    @Autowired
    private ComPortsService comPortsService;
    @Autowired
    private ResourcePatternResolver resourcePatternResolver;

    /**
     * Configured connection description, set by init, setConnectionDTO and connect; it can name a
     * different source than the live connection until connect is called.
     */
    private ConnectionDTO connectionDTO;
    /**
     * Live connection, or null before the first connect, when creation failed, or after reconnect
     * dropped a btl connection.
     */
    private Connection connection;

    /**
     * Flag exposed through its getter and changed only by toggleNetworkDevice; nothing in this
     * class acts on it.
     */
    private Boolean reconnectNetworkDevice = true;
    /**
     * Sampling rate read from the last recorded_signal connection; getFs returns it only while the
     * configured source is recorded_signal, and it stays 0 until such a connection has been
     * created.
     */
    private int jsonFileFs = 0;

    @PostConstruct
    public void init() {

        // Failures in log cleanup or directory creation are logged and swallowed so that loading
        // the last connection below still runs; createDirectory makes only the last path element,
        // so a missing parent ends up here too.
        try {
            // Remove old logs
            Utils.checkOldLogs("logs/");

            // create directory if not exists
            if (!Files.exists(Paths.get(configService.getSignalsOutputDirectory()))) {
                Files.createDirectory(Paths.get(configService.getSignalsOutputDirectory()));
            }
            // The implementation version comes from the jar manifest and is null when the classes
            // do not run from a packaged jar.
            log.info("Running version {}", getClass().getPackage().getImplementationVersion());
        } catch (Exception e) {
            log.warn("Exception in init block", e);
        }

        // map connection with sourceType and port from config
        connectionDTO = configService.getLastActiveConnection();
        log.info("Configured connection: {}", connectionDTO);
    }

    public Boolean getReconnectNetworkDevice() {
        return reconnectNetworkDevice;
    }

    public ConnectionDTO getConnectionDTO() {
        // Status is recomputed on every call, true only when a live connection exists and reports
        // incoming data; the caller receives whatever setLastInput returns, not necessarily this
        // same object.
        connectionDTO.setStatus(connection != null && connection.isReceivingData());
        // save last active config
        return configService.setLastInput(connectionDTO);
    }

    /**
     * Replaces only the description; the live connection keeps running, so getFs and getInfo
     * report the new source type until connect is called.
     */
    public void setConnectionDTO(ConnectionDTO newConnection) {
        log.info("New configured connection: {}", newConnection);
        connectionDTO = newConnection;
    }

    /**
     * Lists every file in the input directory as one ek12t entry, with names sorted
     * lexicographically, so "b.json" and "a.json" come back as "a.json", "b.json".
     */
    public List<SignalDTO> getSignals() throws IOException {
        SignalDTO signalDTO = new SignalDTO();
        signalDTO.setSourceType(SourceType.ek12t);
        Resource[] resources = resourcePatternResolver.getResources(configService.getSignalsInputDirectory() + "/*");
        signalDTO.setFiles(Arrays
            .stream(resources)
            .map(Resource::getFilename)
            .sorted()
            .collect(Collectors.toList()));
        return Collections.singletonList(signalDTO);
    }

    /**
     * Serial source types are listed only when their port appears in the current port list, bionet
     * only when a ping to its host and TCP port succeeds; any other source type is never returned.
     */
    public List<ConnectionDTO> getAvailableDevices() {
        List<ConnectionDTO> result = new ArrayList<>();
        List<String> availablePorts = comPortsService.getAllPorts();

        log.trace("Available ports: {}", Arrays.toString(availablePorts.toArray()));

        for (ConnectionDTO connectionDto : configService.getSavedConnections()) {
            SourceType sourceType = connectionDto.getSourceType();
            if (Arrays.asList(
                SourceType.ek12t,
                SourceType.pe1201a,
                SourceType.btl,
                SourceType.axion,
                SourceType.fastecg,
                SourceType.fastecg_amp,
                SourceType.miniecg,
                SourceType.ucard
            ).contains(sourceType)) {
                // serial port
                if (availablePorts.contains(connectionDto.getPort())) {
                    log.trace("Adding connection with port {}", connectionDto.getPort());
                    result.add(connectionDto);
                }
            } else if (
                sourceType == SourceType.bionet
                    && Utils.pingHost(connectionDto.getHost(), connectionDto.getTcpPort(), 500)
            ) {
                // ping host on TCP port and add if available
                log.trace("Adding connection with host {}, TCP port {}",
                    connectionDto.getHost(), connectionDto.getTcpPort());
                result.add(connectionDto);
            }
        }

        return result;
    }

    /**
     * connectionDTO is updated even when creation failed, so getInfo then reports the new source
     * with status false; pushService receives the data of whichever connection was started.
     */
    public synchronized void connect(ConnectionDTO newConnection) {
        connection = getConnection(newConnection, connection);
        connectionDTO = newConnection;
        if (connection != null) {
            connection.connect(pushService);
        }
    }

    /**
     * The old connection is disconnected before the new one is created, so both are never open at
     * once; any exception from createConnection, including the IllegalArgumentException for an
     * unsupported type, yields null.
     */
    private Connection getConnection(ConnectionDTO newConnection, Connection currentConnection) {
        log.trace("Connecting to: {}", newConnection);

        if (currentConnection != null) {
            currentConnection.disconnect();
        }

        try {
            currentConnection = createConnection(newConnection);
        } catch (Exception e) {
                log.warn("Cannot connect to source {}", newConnection.getSource(), e);
                currentConnection = null;
        }
        return currentConnection;
    }

    /**
     * 0 when nothing is configured, the rate read from the file for recorded_signal, otherwise the
     * fixed rate carried by the source type enum.
     */
    public Integer getFs() {
        if (connectionDTO == null || connectionDTO.getSourceType() == null) {
            return 0;
        } else if (connectionDTO.getSourceType() == SourceType.recorded_signal) {
            return jsonFileFs;
        }
        return connectionDTO.getSourceType().getFs();
    }

    /**
     * Returns null until a connection has been configured; status is computed as in
     * getConnectionDTO but nothing is persisted.
     */
    public MetaInfo getInfo() {
        if (connectionDTO == null) {
            return null;
        }

        MetaInfo metaInfo = new MetaInfo();
        metaInfo.setSource(connectionDTO.getSourceType());
        metaInfo.setFs(getFs());
        metaInfo.setVersion(getClass().getPackage().getImplementationVersion());
        metaInfo.setStatus(connection != null && connection.isReceivingData());

        return metaInfo;
    }

    /**
     * The reference is kept, so isConnectionAlive afterwards depends on what the disconnected
     * connection's isAlive reports.
     */
    public synchronized void disconnect() {
        // Stop the connection
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Acts only for btl: it closes and drops the connection but creates no new one, so data
     * resumes only after a later connect.
     */
    public synchronized void reconnect() {
        if (connectionDTO.getSourceType() == SourceType.btl) {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Serial sources get their port and sendSignal flag; ek12t_mock replays the configured default
     * signal while ek12t_file replays the file named in source; fastecg and fastecg_amp share one
     * class that differs by its boolean flag. A null source type makes the switch throw
     * NullPointerException, which getConnection also turns into null.
     */
    private Connection createConnection(ConnectionDTO dto) throws IOException {
        switch (dto.getSourceType()) {
            case ek12t:
                return new EK12TConnection(dto.getPort(), dto.getSendSignal());
            // load ek12t file instead of connecting to port
            case ek12t_mock:
                return new EK12TFileConnection(
                    resourcePatternResolver
                        .getResource(configService.getInputSignal(configService.getDefaultSignal()))
                        .getInputStream(),
                    dto.getSendSignal()
                );
            case ek12t_file:
                return new EK12TFileConnection(
                    resourcePatternResolver
                        .getResource(configService.getInputSignal(dto.getSource()))
                        .getInputStream(),
                    dto.getSendSignal()
                );
            case bionet:
                return new BionetConnection(dto.getHost(), dto.getTcpPort(), dto.getUdpPort());
            case pe1201a:
                return new PE1201AConnection(dto.getPort(), dto.getSendSignal());
            case btl:
                return new BTLConnection(dto.getPort(), dto.getSendSignal(), dto.getKey());
            case axion:
                return new AxionConnection(dto.getPort(), dto.getSendSignal());
            case fastecg:
                return new FastecgConnection(dto.getPort(), dto.getSendSignal(), false);
            case fastecg_amp:
                return new FastecgConnection(dto.getPort(), dto.getSendSignal(), true);
            case miniecg:
                return new MiniecgConnection(dto.getPort(), dto.getSendSignal());
            case sapa:
                return new SapaConnection();
            case ucard:
                return new UcardConnection(dto.getPort(), dto.getSendSignal());
            case recorded_signal:
                // For recorded signals, source holds Base64-encoded JSON text; the decoded bytes
                // become a String in the platform default charset.
                byte[] bytes = Base64.getDecoder().decode(dto.getSource().getBytes());
                JsonFileConnection jsonFileConnection = new JsonFileConnection(new String(bytes));
                // Stored before returning so that getFs gives the file's rate as soon as connect
                // has replaced connectionDTO.
                jsonFileFs = jsonFileConnection.getFs();
                return jsonFileConnection;
            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isConnectionAlive() {
        return connection != null && connection.isAlive();
    }

    /**
     * false disconnects the current connection whatever its type before storing the flag; true
     * only stores the flag and connects nothing.
     */
    public Boolean toggleNetworkDevice(Boolean state) {
        log.info("Device toggle: {}", state);

        if (!state) {
            disconnect();
        }

        reconnectNetworkDevice = state;
        return reconnectNetworkDevice;
    }
}
