/*
 * Tests the scheduler's autoConnect pass against a mocked DriverService and a spied
 * ComPortsService, which are written into the scheduler's private fields. Every test starts from
 * an ek12t connection with network reconnect switched on and then varies the liveness, the
 * user-set port flag or the port list. The tests cover three cases: an alive connection is never
 * touched, a port fixed by the user is retried only while reconnect is on, and in auto mode each
 * pass tries the next port in turn.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.SourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DriverAutoConnectionSchedulerTest {

    /**
     * A plain Mockito mock, so isConnectionAlive returns false unless it is stubbed, and the last
     * two tests see a dead connection.
     */
    private final DriverService driverService = mock(DriverService.class);
    /**
     * A spy keeps the real port service, but lets one test replace getAllPorts.
     */
    private final ComPortsService comPortsService = spy(new ComPortsService());
    private final DriverAutoConnectionScheduler scheduler = new DriverAutoConnectionScheduler();
    private final ConnectionDTO connectionDTO = new ConnectionDTO();

    @BeforeEach
    void wire() {
        // The scheduler is built with new, not by a container, so its dependencies are set by
        // reflection and the strings must match its field names.
        ReflectionTestUtils.setField(scheduler, "driverService", driverService);
        ReflectionTestUtils.setField(scheduler, "comPortsService", comPortsService);
        connectionDTO.setSourceType(SourceType.ek12t);
        // The same DTO instance is handed out on every call, so the tests can read the port the
        // scheduler wrote into it.
        when(driverService.getConnectionDTO()).thenReturn(connectionDTO);
        when(driverService.getReconnectNetworkDevice()).thenReturn(true);
    }

    @Test
    void leavesAnAliveConnectionAlone() {
        when(driverService.isConnectionAlive()).thenReturn(true);

        scheduler.autoConnect();

        verify(driverService, never()).connect(any());
    }

    @Test
    void reconnectsAFixedPortOnlyWhileReconnectIsOn() {
        connectionDTO.setPortSetByUser(true);
        connectionDTO.setPort("COM1");

        scheduler.autoConnect();
        // Turning reconnect off between the two passes makes the second pass a no-op, which the
        // times(1) check below depends on.
        when(driverService.getReconnectNetworkDevice()).thenReturn(false);
        scheduler.autoConnect();

        verify(driverService, times(1)).connect(connectionDTO);
        // A user-set port is kept as it is rather than being replaced by a scanned one.
        assertEquals("COM1", connectionDTO.getPort());
    }

    @Test
    void cyclesThePortsInAutoMode() {
        // doReturn stubs the spy without running the real getAllPorts.
        doReturn(Arrays.asList("COM1", "COM2")).when(comPortsService).getAllPorts();
        List<String> tried = new ArrayList<>();
        // The port is copied at call time because the scheduler mutates one shared DTO, so a
        // captured reference would show only the last port.
        doAnswer(call -> tried.add(((ConnectionDTO) call.getArgument(0)).getPort())).when(driverService).connect(any());

        scheduler.autoConnect();
        scheduler.autoConnect();
        scheduler.autoConnect();

        // Three passes over two ports wrap around: COM1, then COM2, then COM1 again.
        assertEquals(Arrays.asList("COM1", "COM2", "COM1"), tried);
    }
}
