/*
 * Hands the app's location callback a batch of fixes, as Play services would. It then sets a
 * corridor and checks which position the local backend received.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Location fixes set the position that goes out with the corridor. */
public class LocationTest extends HostTest {
    static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set; the provider name is not read here.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void lastFixOfABatchGoesOutWithTheCorridor() throws Exception {
        launch(KEY, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's part: Play services delivers a batch of fixes to the app's callback.
        LocationCallback callback = ReflectionHelpers.getField(app, "locationCallback");
        // Two fixes arrive in one batch, and the expectation below is the second one (48.2 and
        // 11.6), not the first.
        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(48.1, 11.5), fix(48.2, 11.6))));

        setCorridor();
        // Waits for latitude, which reaches the backend with the corridor data.
        await("corridor data", () -> backend.get("latitude") != null);
        assertEquals("48.2", backend.get("latitude"));
        assertEquals("11.6", backend.get("longitude"));
    }
}
