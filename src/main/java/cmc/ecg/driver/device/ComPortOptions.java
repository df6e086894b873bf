package cmc.ecg.driver.device;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Serial settings of a device, in jSerialComm's terms: stop bits 1 is one stop bit, parity 0 is
 * none and 1 is odd.
 */
@Getter
@AllArgsConstructor
public class ComPortOptions {

    /**
     * The port's descriptive name, as jSerialComm lists it.
     */
    final String port;

    /**
     * Bits per second; the device option subclasses set 115200, 230400, 460800 or 921600.
     */
    private final int baudRate;

    private final int dataBits;

    private final int stopBits;

    private final int parityBits;
}
