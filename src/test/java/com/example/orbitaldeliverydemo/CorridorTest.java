/*
 * Sets a corridor through HostTest.setCorridor, then feeds camera frames and rotation events. It
 * checks what the local backend kept: the 480 by 480 corridor picture, the corridor data, and the
 * status recognized or defined together with the deviations. It also checks the overlay's drawing.
 * Frames arrive only when PictureStandIn.deliverFrame is called, so each waiting loop delivers one
 * frame per pass.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.example.orbitaldeliverydemo.stubs.PictureStandIn;
import com.example.orbitaldeliverydemo.stubs.PictureStandIn.Scene;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/** Setting the corridor, tracking the drone's light, stopping the delivery. */
public class CorridorTest extends HostTest {
    /**
     * Accepts a reported deviation whose absolute value is at most 17, of either sign. A null
     * value, meaning nothing has been sent yet, fails.
     */
    private static boolean within(String deviation) {
        return deviation != null && Math.abs(Float.parseFloat(deviation)) <= 17;
    }

    @Test
    public void setCorridorSendsPictureCorridorAndStatusDefined() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        setCorridor();
        // Read after the corridor is set, so that it can be compared with the compass value sent
        // to the backend.
        int corridor = ReflectionHelpers.getField(app, "corrKomp");

        await("the corridor picture", () -> backend.image() != null);
        // The backend keeps the Base64-decoded bytes, so ImageIO can read them as an image file.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(backend.image()));
        assertEquals(480, picture.getWidth());
        assertEquals(480, picture.getHeight());
        await("corridor data and status defined", () -> backend.get("compass") != null && "defined".equals(backend.get("mStatus")));
        assertEquals(Integer.toString(corridor), backend.get("compass"));
        assertEquals("20", backend.get("inclination"));
        // No location fix or pressure event is given in this test, so the corridor goes out with
        // 0.0, 0.0 and 1013.0.
        assertEquals("0.0", backend.get("latitude"));
        assertEquals("0.0", backend.get("longitude"));
        assertEquals("1013.0", backend.get("pressure"));
    }

    @Test
    public void lightNearTheCorridorIsRecognizedAndFarHeadingShowsAnArrow() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        setCorridor();
        PictureStandIn.scene = Scene.skyWithLight(0.375f, 0.5f);
        await("recognized within tolerance", () -> {
            PictureStandIn.deliverFrame();
            return "recognized".equals(backend.get("mStatus")) && within(backend.get("devX")) && within(backend.get("devY"));
        });

        PictureStandIn.scene = Scene.sky();
        await("defined without the light", () -> {
            PictureStandIn.deliverFrame();
            // With a corridor set, the no-light deviations come as "99.0", while before any
            // corridor ReportingTest expects "99". The match is on the exact string.
            return "defined".equals(backend.get("mStatus")) && "99.0".equals(backend.get("devX")) && "99.0".equals(backend.get("devY"));
        });

        // The light in view again, but the phone turned far from the corridor in one step.
        PictureStandIn.scene = Scene.skyWithLight(0.375f, 0.5f);
        await("recognized again", () -> {
            PictureStandIn.deliverFrame();
            return "recognized".equals(backend.get("mStatus"));
        });
        // A single-step turn of 90 degrees away from the heading of 40.5 used in setCorridor.
        turn(130.5, 20.5);
        await("defined and a turn arrow instead of the box", () -> {
            PictureStandIn.deliverFrame();
            // Reads the canvas last posted to the overlay. No rectangle and seven lines are what
            // the test takes for the arrow.
            ShadowLegacyCanvas overlay = StartTest.overlay(run.overlay.posted());
            return "defined".equals(backend.get("mStatus")) && "99.0".equals(backend.get("devX"))
                    && overlay.getRectPaintHistoryCount() == 0 && overlay.getLinePaintHistoryCount() == 7;
        });
    }

    @Test
    public void stopDeliveryZeroesTheCorridorAndReportsConnected() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        setCorridor();
        await("status defined", () -> "defined".equals(backend.get("mStatus")));

        button().performClick();
        assertEquals("SET CORRIDOR", button().getText().toString());
        await("status connected", () -> "connected".equals(backend.get("mStatus")));
        assertEquals("0", backend.get("compass"));
        assertEquals("0", backend.get("inclination"));
        assertEquals("0", backend.get("latitude"));
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // After stopping, the box is drawn again at its start position. For a 320-pixel-wide
        // display that is 160 − round(112.0) = 48.
        assertEquals(width / 2 - Math.round(width * 0.35f), StartTest.overlay(run.overlay.posted()).getDrawnRect(0).left, 0);
    }
}
