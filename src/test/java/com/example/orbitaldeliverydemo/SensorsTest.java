/*
 * Feeds rotation-vector events through HostTest.turn and a pressure event through Start.sensor,
 * then reads the main text view after each one.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.TextView;

import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;

/** Rotation-vector and pressure events give heading, tilt and pressure in the status text. */
public class SensorsTest extends HostTest {
    private String text() {
        return ((TextView) app.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void eventsGiveSmoothedHeadingInclinationAndPressure() throws Exception {
        launch(KEY);
        turn(60.5, 20.5);
        // The same turn twice gives 42, then 54, because each event moves the shown heading only
        // part of the way toward 60.5.
        assertTrue(text(), text().startsWith("Compass Angle: 42 Inclination Angle: 20\r\n"));
        turn(60.5, 20.5);
        assertTrue(text(), text().startsWith("Compass Angle: 54 Inclination Angle: 20\r\n"));
        // From 54 to 350 the shorter way is across north.
        turn(350.5, -9.5);
        assertTrue(text(), text().startsWith("Compass Angle: 9 Inclination Angle: -10\r\n"));
        Start.sensor(Sensor.TYPE_PRESSURE, 990.5f);
        assertTrue(text(), text().contains("pressure: 990.5 "));
    }
}
