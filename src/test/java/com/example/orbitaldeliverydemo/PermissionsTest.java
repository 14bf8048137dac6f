/*
 * Checks the permission request the app makes at start without camera permission. It then calls
 * onRequestPermissionsResult directly with three answers to the location request: denied, empty,
 * and granted with a replaced location client whose last location is known. The resulting state is
 * read back by reflection and from public fields.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import com.example.orbitaldeliverydemo.stubs.CameraStandIn;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The camera permission is asked for; the answer to the location request is handled. */
public class PermissionsTest extends HostTest {
    /**
     * The two permissions that the location answers below refer to, in this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void withoutCameraPermissionItIsRequestedAndNoCameraOpens() throws Exception {
        launch(KEY);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // The camera request is expected under code 200 and for the camera alone.
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(ReflectionHelpers.getField(app, "cameraDevice"));
        // Stays unset because no capture session was configured, since no camera opened.
        assertNull(CameraStandIn.sessionOutputs);
    }

    @Test
    public void locationAnswerDeniedIsRecordedGrantedFetchesTheLastLocation() throws Exception {
        launch(KEY);
        // The test sends code 123 as the location request. Two denials set the city field to
        // "denied".
        app.onRequestPermissionsResult(123, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied", ReflectionHelpers.getField(app, "city"));
        // An interrupted request answers with no results; the app goes on.
        app.onRequestPermissionsResult(123, new String[0], new int[0]);

        // The host's part: Play services knows the last location.
        ReflectionHelpers.setField(app, "fusedLocationProviderClient", new FusedLocationProviderClient(app) {
            @Override
            public Task<Location> getLastLocation() {
                return Tasks.forResult(LocationTest.fix(47.5, 8.5));
            }
        });
        // Also grants the permissions to the application, so the permission state agrees with the
        // answer that follows.
        shadowOf(app.getApplication()).grantPermissions(LOCATION);
        app.onRequestPermissionsResult(123, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Success listeners added without an executor run on the main thread, so idling lets the
        // result reach latitude and longitude.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.5, app.latitude, 0);
        assertEquals(8.5, app.longitude, 0);
    }
}
