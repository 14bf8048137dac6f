package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Color;

import com.example.orbitaldeliverydemo.stubs.PictureStandIn;
import com.example.orbitaldeliverydemo.stubs.PictureStandIn.Scene;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: while classification is on, free sky and a raised phone enable the button. */
public class SkyTest extends HostTest {
    private int boxColor() {
        return StartTest.overlay(run.overlay.posted()).getDrawnRect(0).paint.getColor();
    }

    @Test
    public void freeSkyRaisedGivesGreenAndEnabledElseRedAndDisabled() throws Exception {
        launch(KEY, Manifest.permission.CAMERA);
        turn(40.5, 20.5);
        classificationOn();
        await("free sky, button enabled", () -> button().isEnabled() && boxColor() == Color.rgb(33, 180, 34));

        PictureStandIn.scene = Scene.clutter();
        await("obstacle, button disabled", () -> !button().isEnabled() && boxColor() == Color.rgb(255, 0, 0));

        PictureStandIn.scene = Scene.sky();
        await("free sky again", () -> button().isEnabled());
        PictureStandIn.scene = Scene.dark();
        await("dark: obstacle", () -> !button().isEnabled());

        PictureStandIn.scene = Scene.sky();
        turn(40.5, 5.5);
        await("free sky but held too low", () -> !button().isEnabled() && "free_sky".equals(ReflectionHelpers.getField(app, "AIresult")));
    }
}
