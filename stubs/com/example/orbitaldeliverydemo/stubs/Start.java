/*
 * Starts MainActivity under Robolectric in the order the system would, after first setting what
 * the app reads in onCreate: the backend URL and API key in its preferences, the granted
 * permissions, the camera and the sensors. It then hands the app its overlay surface and its
 * preview texture. The helpers let a test feed sensor values, read the screen and wait for queued
 * AsyncTasks.
 */
package com.example.orbitaldeliverydemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.orbitaldeliverydemo.MainActivity;
import com.example.orbitaldeliverydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: MainActivity started as the system starts it, with Robolectric as its host (the
 * phone). Only the host's part is done here: the phone's camera ({@link CameraStandIn}) and its
 * picture ({@link PictureStandIn}), a rotation-vector and a pressure sensor, the permissions the
 * user granted, the overlay surface ({@link OverlayHolder}) handed to the app's SurfaceHolder
 * callback, and the preview texture. The backend is {@link BackendStandIn}, which the app's setting
 * "backendURL" points at. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The started app, with the overlay surface it draws on. */
    public static final class Run {
        public final ActivityController<MainActivity> controller;
        public final MainActivity app;
        public final OverlayHolder overlay;

        private Run(ActivityController<MainActivity> controller, OverlayHolder overlay) {
            this.controller = controller;
            this.app = controller.get();
            this.overlay = overlay;
        }

        /** What the screen shows: the status text, the button and the open dialog. */
        public String screen() {
            Button button = app.findViewById(R.id.btnOK);
            return "status text: " + ((TextView) app.findViewById(R.id.textView)).getText() + "\n"
                    + "button: " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)") + "\n"
                    + "dialog: " + title(dialog());
        }
    }

    /** Starts the app against the backend, with a stored API key (or none) and the granted permissions. */
    public static Run launch(BackendStandIn backend, String storedKey, String... granted) {
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor preferences = application.getSharedPreferences(MainActivity.myPreference, Context.MODE_PRIVATE).edit();
        preferences.putString("backendURL", backend.url());
        if (storedKey != null) {
            preferences.putString("APIkey", storedKey);
        }
        preferences.commit();
        shadowOf(application).grantPermissions(granted);
        CameraStandIn.install(application);
        PictureStandIn.scene = PictureStandIn.Scene.sky();
        SensorManager sensors = application.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));

        // The overlay surface comes with the resume, as on a phone: Robolectric's first showing of
        // a window can take longer than the app's first backend tick, 1 s after onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        MainActivity app = controller.get();
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // The overlay is given the size of the whole display, where a SurfaceView's holder has the
        // size of the view.
        OverlayHolder overlay = new OverlayHolder(metrics.widthPixels, metrics.heightPixels);
        SurfaceView surfaceView = app.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // Only surfaceCreated is called. On Android, SurfaceView follows it with
            // surfaceChanged, giving the format and size, and nothing here ever calls
            // surfaceDestroyed.
            callback.surfaceCreated(overlay);
        }
        controller.visible().topActivityResumed(true);
        TextureView textureView = app.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        // The listener is called directly, with the display's size, where a TextureView would call
        // it on its first draw with its own size.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, metrics.widthPixels, metrics.heightPixels);
        shadowOf(Looper.getMainLooper()).idle();
        return new Run(controller, overlay);
    }

    /** The app's dialog that is open now, or null. */
    public static AlertDialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public static String title(AlertDialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The phone's sensor of the given type reports the values to the listeners registered for it. */
    public static void sensor(int type, float... values) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    /** Waits until every AsyncTask queued so far has run (they run one at a time, in order). */
    public static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is ignored: after 10 s the main looper is idled whether or not the
        // queued tasks have finished.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn(0, "demo-key");
        Run start = launch(backend, null, Manifest.permission.CAMERA);
        sensor(Sensor.TYPE_PRESSURE, 1013.25f);
        System.out.println(start.screen());
        start.controller.pause();
        drainTasks();
        backend.stop();
    }
}
