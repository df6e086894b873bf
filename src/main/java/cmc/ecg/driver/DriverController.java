/*
 * REST endpoints for the driver. Read endpoints pass through to DriverService and ComPortsService.
 * PUT /connection sets the port mode from the request, persists the connection through
 * ConfigService, stores it in DriverService and disconnects the current device. It does not
 * connect itself.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SignalDTO;
import cmc.ecg.driver.dto.SourceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DriverController {

    private static final Logger log = LoggerFactory.getLogger(DriverController.class);

    public static final String CONNECTION = "/connection";
    public static final String FS = "/fs";
    public static final String SIGNALS = "/signals";
    public static final String SOURCES = "/sources";
    public static final String PORTS = "/ports";
    /**
     * A display label sent as the first entry of GET /ports. When a client sends it back as the
     * port in PUT /connection, auto mode is selected and stored as "auto".
     */
    public static final String AUTO_CONNECT = "Автоподключение";
    public static final String AVAILABLE_DEVICES = "/devices";
    public static final String CURRENT_DEVICE = "/current_device";
    public static final String INFO = "/info";
    /**
     * Spring converts the {state} path segment into the Boolean parameter.
     */
    public static final String TOGGLE_NETWORK_DEVICE = "/devices/toggle/{state}";
    public static final String RECONNECT_NETWORK_DEVICE = "/reconnect_network_device";
    public static final String RECONNECT = "/reconnect";


    @Autowired
    private DriverService driverService;

    @Autowired
    private ComPortsService comPortsService;

    @Autowired
    private ConfigService configService;

    @GetMapping(SOURCES)
    public List<SourceType> getSourceTypes() {
        return Arrays.asList(SourceType.values());
    }

    @GetMapping(PORTS)
    public List<String> getPorts() {
        List<String> ports = new LinkedList<>();
        ports.add(AUTO_CONNECT);
        ports.addAll(comPortsService.getAllPorts());
        return ports;
    }

    @GetMapping(SIGNALS)
    public List<SignalDTO> getSignals() throws IOException {
        return driverService.getSignals();
    }

    @GetMapping(CONNECTION)
    public ConnectionDTO getConnection() {
        return driverService.getConnectionDTO();
    }

    @GetMapping(FS)
    public Integer getFs() {
        return driverService.getFs();
    }

    @GetMapping(INFO)
    public MetaInfo getInfo() {
        return driverService.getInfo();
    }

    @GetMapping(AVAILABLE_DEVICES)
    public List<ConnectionDTO> getAvailableDevices() {
        return driverService.getAvailableDevices();
    }

    @GetMapping(CURRENT_DEVICE)
    public ConnectionDTO getConnectionDTO() {
        return driverService.getConnectionDTO();
    }

    @GetMapping(RECONNECT_NETWORK_DEVICE)
    public Boolean getReconnectNetworkDevice() {
        return driverService.getReconnectNetworkDevice();
    }

    @PostMapping(TOGGLE_NETWORK_DEVICE)
    public Boolean toggleNetworkDevice(@PathVariable Boolean state) {
        return driverService.toggleNetworkDevice(state);
    }

    @PostMapping(RECONNECT)
    public void reconnect() {
        driverService.reconnect();
    }

    @PutMapping(CONNECTION)
    public ConnectionDTO connect(@RequestBody ConnectionDTO newConnection) {
        // Bionet is a network device with no serial port, so the port is cleared and marked
        // user-set to keep the scheduler from cycling serial ports.
        if (newConnection.getSourceType() == SourceType.bionet) {
            newConnection.setPortSetByUser(true);
            newConnection.setPort(null);
        } else if (AUTO_CONNECT.equals(newConnection.getPort())) {
            newConnection.setPort("auto");
            newConnection.setPortSetByUser(false);
        } else {
            // Any other port string, e.g. "COM3", is treated as pinned by the user.
            newConnection.setPortSetByUser(true);
        }
        // Persisting comes first; addConnection silently skips unsupported types, yet
        // DriverService still receives the connection. The response is whatever DriverService
        // holds after the disconnect.
        configService.addConnection(newConnection);
        driverService.setConnectionDTO(newConnection);
        driverService.disconnect();
        return driverService.getConnectionDTO();
    }
}
