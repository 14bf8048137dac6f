/*
 * Base class for the Robolectric tests. Before each test it starts a backend on a free local port
 * that accepts only KEY. launch starts the app through Start with a stored key and granted
 * permissions. After each test the app is paused if it is still running, and the server is
 * stopped. The helpers run the main looper while background work goes on, press dialog buttons,
 * set drone statuses, feed rotation-vector events built from heading and tilt, and walk the steps
 * that switch classification on and set a corridor. Each helper expects the state the previous one
 * leaves.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.example.orbitaldeliverydemo.stubs.BackendStandIn;
import com.example.orbitaldeliverydemo.stubs.PictureStandIn;
import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** What the tests share: the backend stand-in, the started app, and the host's waiting and input. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String KEY = "key1";
    BackendStandIn backend;
    Start.Run run;
    MainActivity app;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is in backend.url().
        backend = new BackendStandIn(0, KEY);
    }

    void launch(String storedKey, String... granted) {
        run = Start.launch(backend, storedKey, granted);
        app = run.app;
    }

    /** The app goes to the background (onPause); what it sends on the way has reached the backend. */
    void pause() throws InterruptedException {
        run.controller.pause();
        // Cleared so that stopAll does not pause a second time.
        run = null;
        Start.drainTasks();
    }

    @After
    public void stopAll() throws Exception {
        if (run != null) {
            pause();
        }
        backend.stop();
    }

    /** Lets the main looper run until the condition holds, 10 s at most. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Idling runs posted main-thread work. The 20 ms sleep gives time to threads outside the
        // looper, such as HTTP calls to the backend, whose results the condition may look for.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static void awaitDialog(String title) throws InterruptedException {
        await("dialog " + title, () -> title.equals(Start.title(Start.dialog())));
    }

    static void click(int which) {
        // Needs an open dialog, or this throws NullPointerException. The idle then runs what the
        // click posted, such as the next dialog.
        Start.dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drone's side sets its status; the app's poll opens the dialog with the given title. */
    void drone(String status, String title) throws InterruptedException {
        backend.setDroneStatus(status);
        awaitDialog(title);
    }

    /** available, start, next, next: classification on. */
    void classificationOn() throws InterruptedException {
        drone("available", "Package ready for delivery!");
        click(DialogInterface.BUTTON_POSITIVE);
        // The three positive presses must come in this order: the available dialog, then Step 1,
        // then Step 2.
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, app.AI);
    }

    /**
     * The phone's rotation-vector sensor reports the phone held upright, its camera facing the
     * given heading and raised by the given angle.
     */
    static void turn(double heading, double tilt) {
        // Takes the Hamilton product of a rotation about z by minus the heading and a rotation
        // about x by 90 degrees plus the tilt. Example: heading 0 and tilt 0 give (sin 45°, 0, 0,
        // cos 45°), about (0.7071, 0, 0, 0.7071), which is the phone stood upright.
        double[] q = multiply(axis(2, -heading), axis(0, 90 + tilt));
        // q and −q are the same rotation. Only x, y and z are sent, and Android derives the
        // missing w as non-negative, so the vector part is negated whenever w is negative.
        float sign = q[3] < 0 ? -1 : 1;
        Start.sensor(Sensor.TYPE_ROTATION_VECTOR, sign * (float) q[0], sign * (float) q[1], sign * (float) q[2]);
    }

    private static double[] axis(int axis, double degrees) {
        double[] q = new double[4];
        q[axis] = Math.sin(Math.toRadians(degrees) / 2);
        q[3] = Math.cos(Math.toRadians(degrees) / 2);
        return q;
    }

    /**
     * Arrays are (x, y, z, w), with w at index 3.
     */
    private static double[] multiply(double[] a, double[] b) {
        return new double[] {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /** Free sky with the phone raised, then the button: the corridor is set and its picture confirmed. */
    void setCorridor() throws InterruptedException {
        // A heading of 40.5 and a tilt of 20.5 give the raised phone.
        turn(40.5, 20.5);
        classificationOn();
        await("button enabled", () -> button().isEnabled());
        button().performClick();
        assertEquals("STOP DELIVERY", button().getText().toString());
        // Delivers one frame so that the corridor picture exists before the Step 3 dialog shows
        // it.
        PictureStandIn.deliverFrame();
        awaitDialog("Step 3");
        assertNotNull(((ImageView) Start.dialog().findViewById(R.id.corImage)).getDrawable());
        click(DialogInterface.BUTTON_POSITIVE);
    }

    Button button() {
        return app.findViewById(R.id.btnOK);
    }
}
