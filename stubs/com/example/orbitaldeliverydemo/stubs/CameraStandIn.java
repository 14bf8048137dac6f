/*
 * Puts one fixed camera, "0", into Robolectric's camera manager and shadows CameraDeviceImpl, so
 * that the app's camera code sees the same characteristics and one 640x480 output size on every
 * run, not those of a real phone's hardware.
 */
package com.example.orbitaldeliverydemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

/**
 * A plain stand-in for the phone's camera, which Robolectric, the app's host here, does not have:
 * one camera in Robolectric's camera manager whose characteristics hold what the app's openCamera
 * reads, and a capture session that, like Android, uses the calling thread's looper when the app
 * passes no handler (Robolectric's throws). Its picture comes from {@link PictureStandIn}.
 */
public class CameraStandIn {
    public static final Size PREVIEW_SIZE = new Size(640, 480);
    public static final SizeF SENSOR_SIZE = new SizeF(4.8f, 3.6f);
    public static final float FOCAL_LENGTH = 4f;

    /** The surfaces of the last capture session that the app created. */
    public static volatile List<Surface> sessionOutputs;

    @SuppressWarnings("unchecked")
    public static void install(Context context) {
        sessionOutputs = null;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(7, 30), new Range<>(15, 15), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {FOCAL_LENGTH});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SENSOR_SIZE);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(PREVIEW_SIZE).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceShadow extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // Unlike CameraDeviceImpl, this also stores the outputs in a static field; each new
            // session overwrites it, and install clears it.
            sessionOutputs = outputs;
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
