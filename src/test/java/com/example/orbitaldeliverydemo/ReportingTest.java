/*
 * Starts with a stored key and waits until the local backend shows each repeated call: the mobile
 * status, the deviations, and a drone-status poll that opens a dialog.
 */
package com.example.orbitaldeliverydemo;

import org.junit.Test;

/** Every second, with a key, the mobile status, the deviations and a drone status poll. */
public class ReportingTest extends HostTest {
    @Test
    public void backendReceivesStatusDeviationsAndIsPolled() throws Exception {
        launch(KEY);
        await("mobile status connected", () -> "connected".equals(backend.get("mStatus")));
        // Before any corridor the value is "99" without a decimal; with a corridor set,
        // CorridorTest expects "99.0".
        await("deviations 99/99 without a corridor", () -> "99".equals(backend.get("devX")) && "99".equals(backend.get("devY")));
        drone("available", "Package ready for delivery!");
    }
}
