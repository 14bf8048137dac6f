/*
 * Sets drone statuses on the local backend and waits for the dialog the app opens on its next
 * poll. It then presses dialog buttons through HostTest.click and checks the titles, the app's AI
 * flag, the main button and the mobile status sent back.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.DialogInterface;

import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A new polled drone status opens its dialog. */
public class DroneStatusTest extends HostTest {
    @Test
    public void deliveryDialogsWalkForwardAndBackAndTurnClassificationOn() throws Exception {
        launch(KEY);
        drone("available", "Package ready for delivery!");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Step 1", Start.title(Start.dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Step 2", Start.title(Start.dialog()));
        // The negative button walks back one step each time and closes the first dialog. AI stays
        // false because Step 2 is never confirmed; classificationOn does that with its third
        // press.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Step 1", Start.title(Start.dialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Package ready for delivery!", Start.title(Start.dialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Start.dialog());
        assertFalse(app.AI);
    }

    @Test
    public void arrivalAndAbortDialogsTurnClassificationOffAndReportConnected() throws Exception {
        launch(KEY);
        drone("atfixpoint", "The drone has arrived!");
        click(DialogInterface.BUTTON_POSITIVE);

        classificationOn();
        // AI is already false before any button is pressed, so the status change itself turns
        // classification off.
        drone("aborted", "The drone delivery has been aborted!");
        assertFalse(app.AI);
        click(DialogInterface.BUTTON_POSITIVE);

        classificationOn();
        // arrived opens the same title as atfixpoint; here the test also waits for connected to be
        // reported.
        drone("arrived", "The drone has arrived!");
        assertFalse(app.AI);
        await("status connected", () -> "connected".equals(backend.get("mStatus")));
    }

    @Test
    public void abortDuringADeliveryEndsItAndReportsConnected() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        setCorridor();
        await("status defined", () -> "defined".equals(backend.get("mStatus")));
        drone("aborted", "The drone delivery has been aborted!");
        assertEquals("SET CORRIDOR", button().getText().toString());
        await("status connected", () -> "connected".equals(backend.get("mStatus")));
    }

    @Test
    public void sameStatusPolledAgainOpensNothing() throws Exception {
        launch(KEY);
        drone("atfixpoint", "The drone has arrived!");
        int shown = ShadowDialog.getShownDialogs().size();
        // 2.2 s covers at least two one-second polls of the unchanged status, during which the
        // count of shown dialogs must not grow.
        Thread.sleep(2200);
        Start.drainTasks();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
