package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;

/** Job 11: pausing stops the app's work and tells the backend. */
public class PauseTest extends HostTest {
    @Test
    public void pauseSendsUnknownAndZeroedCorridorAndStopsTheBackendTimer() throws Exception {
        launch(KEY);
        await("mobile status connected", () -> "connected".equals(backend.get("mStatus")));
        pause();
        assertEquals("unknown", backend.get("mStatus"));
        assertEquals("0", backend.get("compass"));
        assertEquals("0", backend.get("inclination"));
        assertEquals("0", backend.get("latitude"));
        assertEquals("0", backend.get("longitude"));
        assertEquals("0", backend.get("pressure"));

        backend.setDroneStatus("available");
        Thread.sleep(1500);
        Start.drainTasks();
        assertNull(Start.dialog());
    }
}
