/*
 * With classification on, turns the phone and swaps the camera scene. Each time it waits for the
 * button state and for the colour of the first rectangle drawn on the last posted overlay canvas.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Color;

import com.example.orbitaldeliverydemo.stubs.PictureStandIn;
import com.example.orbitaldeliverydemo.stubs.PictureStandIn.Scene;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** While classification is on, free sky and a raised phone enable the button. */
public class SkyTest extends HostTest {
    /**
     * The box is compared with these exact paint colours, so any change to the box colours breaks
     * these checks.
     */
    private static final int GREEN = Color.rgb(33, 180, 34);
    private static final int RED = Color.rgb(255, 0, 0);

    private int boxColor() {
        return StartTest.overlay(run.overlay.posted()).getDrawnRect(0).paint.getColor();
    }

    @Test
    public void freeSkyRaisedGivesGreenAndEnabledElseRedAndDisabled() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        turn(40.5, 20.5);
        classificationOn();
        await("free sky, raised: green and enabled", () -> button().isEnabled() && boxColor() == GREEN);

        // Only the tilt changes and the result stays free_sky, so the red box and disabled button
        // come from holding the phone too low.
        turn(40.5, 5.5);
        await("free sky, held too low: red and disabled", () -> !button().isEnabled() && boxColor() == RED);
        assertEquals("free_sky", ReflectionHelpers.getField(app, "AIresult"));

        turn(40.5, 20.5);
        await("raised again", () -> button().isEnabled());
        // With the tilt raised again, the scene alone now turns the box red.
        PictureStandIn.scene = Scene.clutter();
        await("obstacle: red and disabled", () -> !button().isEnabled() && boxColor() == RED);
    }
}
