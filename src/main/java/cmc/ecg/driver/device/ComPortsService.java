/*
 * Lists serial ports by descriptive name in sorted order and steps through them in turn. The
 * constructor selects the first port, if any.
 */
package cmc.ecg.driver.device;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ComPortsService {

    private String currentPort;

    public ComPortsService() {
        List<String> ports = getAllPorts();
        if (!ports.isEmpty()) {
            currentPort = ports.get(0);
        }
    }

    public List<String> getAllPorts() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getDescriptivePortName).sorted().collect(Collectors.toList());
    }

    public String nextPort() {
        List<String> allPorts = getAllPorts();
        if (allPorts.isEmpty()) return null;
        if (currentPort == null) {
            currentPort = allPorts.get(0);
        } else {
            // A current port that has disappeared gives index -1, so the next one is the first.
            // With [A, B, C] and current C, (2 + 1) % 3 = 0 gives A.
            currentPort = allPorts.get((allPorts.indexOf(currentPort) + 1) % allPorts.size());
        }
        return currentPort;
    }
}
