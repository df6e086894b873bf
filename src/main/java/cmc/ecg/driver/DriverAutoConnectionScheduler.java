/*
 * Runs only when the ecg.scheduler.enable property is set. At fixed intervals it checks the
 * DriverService connection and, if it is not alive, tries to connect again. A user-pinned
 * connection reconnects only while the reconnect flag is on. An auto-port connection takes the
 * port returned by ComPortsService.nextPort on each tick.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty("ecg.scheduler.enable")
public class DriverAutoConnectionScheduler {

    private static final Logger log = LoggerFactory.getLogger(DriverAutoConnectionScheduler.class);

    @Autowired
    private DriverService driverService;

    @Autowired
    private ComPortsService comPortsService;

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap even when connect
     * is slow.
     */
    @Scheduled(fixedDelayString = "${ecg.scheduler.fixed-delay}", initialDelayString = "${ecg.scheduler.initial-delay}")
    public void autoConnect() {
        ConnectionDTO connectionDTO = driverService.getConnectionDTO();
        Boolean reconnect = driverService.getReconnectNetworkDevice();

        if (connectionDTO == null || connectionDTO.getSourceType() == null) {
            return;
        }

        if (driverService.isConnectionAlive()) {
            log.trace("Connection is alive: {}", connectionDTO);
            return;
        }

        // For example, a pinned "COM3" is retried as-is, while an "auto" connection tries a new
        // port on each tick.
        if (connectionDTO.getPortSetByUser()) {
            if (reconnect) {
                log.trace("Reconnect is active. Establishing connection to {}", connectionDTO);
                driverService.connect(connectionDTO);
            } else {
                log.trace("Reconnect is not active");
            }
            return;
        }

        String port = comPortsService.nextPort();
        if (port == null) {
            log.trace("No serial ports found");
            return;
        }

        log.trace("Establishing connection in auto port mode. Current port: {}", port);
        // The port is written into the connection object before connecting, so the attempt uses
        // whatever nextPort returned this tick.
        connectionDTO.setPort(port);
        driverService.connect(connectionDTO);
    }

}
