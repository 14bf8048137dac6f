/*
 * Pauses and resumes the activity through Robolectric's controller. After a pause it drains
 * Start's tasks, so that what the app sends on the way has reached the local backend before the
 * checks. After the pause, the test looks for zeroed values and for polling stopped. After the
 * resume, it looks for a reopened camera and for reporting and tracking running again.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.Manifest;
import android.hardware.camera2.CameraDevice;

import com.example.orbitaldeliverydemo.stubs.PictureStandIn;
import com.example.orbitaldeliverydemo.stubs.PictureStandIn.Scene;
import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Pausing stops the app's work and tells the backend; resuming starts it again. */
public class PauseTest extends HostTest {
    @Test
    public void pauseSendsUnknownAndZeroedCorridorAndStopsTheBackendTimer() throws Exception {
        launch(KEY);
        await("mobile status connected", () -> "connected".equals(backend.get("mStatus")));
        pause();
        assertEquals("unknown", backend.get("mStatus"));
        // Zeroes come as "0", unlike the "0.0" that CorridorTest expects with a corridor and no
        // fix.
        assertEquals("0", backend.get("compass"));
        assertEquals("0", backend.get("inclination"));
        assertEquals("0", backend.get("latitude"));
        assertEquals("0", backend.get("longitude"));
        assertEquals("0", backend.get("pressure"));

        backend.setDroneStatus("available");
        // 1.5 s is longer than one poll interval, so a running poll would have opened the
        // available dialog.
        Thread.sleep(1500);
        Start.drainTasks();
        assertNull(Start.dialog());
    }

    @Test
    public void resumeReopensTheCameraAndRestartsReportingPollingAndTracking() throws Exception {
        launch(KEY, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraDevice first = ReflectionHelpers.getField(app, "cameraDevice");
        // The controller is paused directly rather than through pause(). That keeps run set for
        // resume, and stopAll pauses again at the end.
        run.controller.pause();
        Start.drainTasks();
        assertEquals("unknown", backend.get("mStatus"));
        // A closed CameraDevice throws IllegalStateException on createCaptureRequest, which the
        // test takes as proof that the first device was closed on pause.
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        run.controller.resume();
        await("mobile status connected again", () -> "connected".equals(backend.get("mStatus")));
        assertNotNull(ReflectionHelpers.getField(app, "cameraDevice"));
        setCorridor();
        PictureStandIn.scene = Scene.skyWithLight(0.375f, 0.5f);
        await("tracked: recognized", () -> {
            PictureStandIn.deliverFrame();
            return "recognized".equals(backend.get("mStatus"));
        });
    }
}
