package cmc.ecg.driver.dto;

import java.util.Objects;

import lombok.Data;

import static cmc.ecg.driver.dto.SourceType.*;

@Data
public class ConnectionDTO {

    private SourceType sourceType;

    /**
     * A serial port's descriptive name, or "auto".
     */
    private String port;

    private Boolean portSetByUser = false;

    private String host;

    private int tcpPort;

    private int udpPort;

    private String key;

    private Boolean lastActive = false;

    private boolean status;

    private Boolean sendSignal = true;

    /**
     * The file name for ek12t_file, the base64 JSON recording for recorded_signal.
     */
    private String source;

    /**
     * Compares only the fields that ConfigService saves for the source type, so that values filled
     * in by setLastInput don't make a saved entry look new.
     */
    public boolean isEqual(ConnectionDTO other) {
        // Two null source types match here and are then compared by port.
        if (other == null || sourceType != other.sourceType) {
            return false;
        }
        if (sourceType == bionet) {
            return Objects.equals(host, other.host) && tcpPort == other.tcpPort && udpPort == other.udpPort;
        }
        if (sourceType == btl) {
            return Objects.equals(port, other.port) && Objects.equals(key, other.key);
        }
        // SAPA listens on a fixed UDP port and saves nothing else, so any two sapa entries match.
        if (sourceType == sapa) {
            return true;
        }
        // Every other type is told apart by its port alone.
        return Objects.equals(port, other.port);
    }
}
