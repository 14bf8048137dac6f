/*
 * Launches the app and checks the views, the key dialog and the box on the overlay. With camera
 * permission, it also checks the camera values the activity derives from the camera's
 * characteristics and the capture session it starts. The overlay method wraps the shadow cast that
 * the other tests use to read what was drawn on a posted canvas.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Canvas;
import android.media.ImageReader;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.TextView;

import com.example.orbitaldeliverydemo.stubs.CameraStandIn;
import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/** The start, and the first camera opened from its characteristics. */
public class StartTest extends HostTest {
    @Test
    public void startShowsPreviewOverlayBoxDisabledButtonAndKeyDialog() throws Exception {
        // With no key and no permissions, the key dialog opens and no camera is used.
        launch(null);

        assertNotNull(app.findViewById(R.id.textureView));
        assertTrue(app.findViewById(R.id.surfaceView) instanceof SurfaceView);
        assertTrue(app.findViewById(R.id.textView) instanceof TextView);
        assertEquals("SET CORRIDOR", button().getText().toString());
        assertFalse(button().isEnabled());
        assertEquals("Enter API key", Start.title(Start.dialog()));

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Half the side of the square box, which is centred on width / 2 in both axes, top and
        // bottom included. For a 320-pixel width the half side is 112 and the box runs from 48 to
        // 272.
        int half = Math.round(width * 0.35f);
        ShadowCanvas.RectPaintHistoryEvent box = overlay(run.overlay.posted()).getDrawnRect(0);
        assertEquals(width / 2 - half, box.left, 0);
        assertEquals(width / 2 - half, box.top, 0);
        assertEquals(width / 2 + half, box.right, 0);
        assertEquals(width / 2 + half, box.bottom, 0);
    }

    @Test
    public void cameraOpensFromItsCharacteristicsAndStartsTheSession() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);

        // The expected angle is 2·atan(h / 2f) from sensor height and focal length, converted to
        // degrees.
        double angle = Math.toDegrees(2 * Math.atan(CameraStandIn.SENSOR_SIZE.getHeight() / (2 * CameraStandIn.FOCAL_LENGTH)));
        assertEquals(angle, (double) ReflectionHelpers.getField(app, "horizontalAngle"), 1e-6);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        TextureView preview = app.findViewById(R.id.textureView);
        // The height is width × 640 / 480, rounded; for 320 pixels, 426.67 rounds to 427.
        assertEquals(Math.round(width * 640 / 480.0), preview.getLayoutParams().height);

        ImageReader reader = ReflectionHelpers.getField(app, "mImageReader");
        assertEquals(CameraStandIn.PREVIEW_SIZE.getWidth(), reader.getWidth());
        assertEquals(CameraStandIn.PREVIEW_SIZE.getHeight(), reader.getHeight());
        // There are two outputs, one of them the reader's surface; the other is not identified
        // here.
        assertEquals(2, CameraStandIn.sessionOutputs.size());
        assertTrue(CameraStandIn.sessionOutputs.contains(reader.getSurface()));
    }

    static ShadowLegacyCanvas overlay(Canvas canvas) {
        // The cast holds only under Robolectric's legacy graphics mode, where a Canvas shadow is a
        // ShadowLegacyCanvas; otherwise it throws ClassCastException.
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }
}
