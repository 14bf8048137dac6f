/*
 * Renders a chosen Scene, held in a static field, both as YUV_420_888 frames from the app's
 * ImageReader and as the bitmap of the preview TextureView. A test sets scene and then calls
 * deliverFrame; the frames are computed only when the app calls acquireLatestImage.
 */
package com.example.orbitaldeliverydemo.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;

import java.nio.ByteBuffer;

/**
 * A plain stand-in for the picture that the phone's camera sees, which Robolectric does not render:
 * a {@link Scene} given by the run, from which the app's ImageReader hands out YUV_420_888 frames
 * (three planes laid out as Android's semi-planar ones) and TextureView.getBitmap(w, h) gives what
 * the preview shows (the frame turned a quarter turn onto the portrait screen).
 * {@link #deliverFrame()} is the camera handing the next frame to the app's reader listener.
 */
public class PictureStandIn {
    public static volatile Scene scene = Scene.sky();
    private static volatile ImageReader reader;
    private static volatile ImageReader.OnImageAvailableListener listener;

    /** The camera's next frame arrives: the app's listener is called with the app's reader. */
    public static void deliverFrame() {
        // Calls the listener directly on the caller's thread, where Android would post it to the
        // Handler given with the listener.
        listener.onImageAvailable(reader);
    }

    /** Open sky, open sky with one blue light at a place given in frame fractions, or clutter. */
    public static final class Scene {
        static final int SKY = Color.rgb(150, 190, 235);
        static final int LIGHT = Color.rgb(40, 80, 255);
        static final float LIGHT_RADIUS = 0.04f;

        private final int background;
        private final boolean clutter;
        private final float lightX;
        private final float lightY;

        private Scene(int background, boolean clutter, float lightX, float lightY) {
            this.background = background;
            this.clutter = clutter;
            this.lightX = lightX;
            this.lightY = lightY;
        }

        public static Scene sky() {
            return new Scene(SKY, false, -1, -1);
        }

        public static Scene skyWithLight(float x, float y) {
            return new Scene(SKY, false, x, y);
        }

        public static Scene clutter() {
            return new Scene(Color.rgb(70, 60, 50), true, -1, -1);
        }

        /** The colour at a point of the frame, x and y from 0 to 1. */
        int colorAt(float x, float y) {
            if (Math.hypot(x - lightX, (y - lightY) * 0.75) < LIGHT_RADIUS) {
                return LIGHT;
            }
            if (clutter && ((int) (x * 8) + (int) (y * 8)) % 2 == 0) {
                return Color.WHITE;
            }
            return background;
        }
    }

    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        @RealObject
        private ImageReader realReader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler handler) {
            // The handler is ignored, and only one reader and listener are kept for the whole
            // process, so the last registration, from any reader, wins.
            reader = realReader;
            listener = l;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Unlike ImageReader, which gives null when no new image is queued and throws
            // IllegalStateException once maxImages are held unclosed, this builds a fresh frame on
            // every call with no limit, and gives null only when scene is null.
            return scene == null ? null : new Frame(scene, realReader.getWidth(), realReader.getHeight());
        }
    }

    @Implements(TextureView.class)
    public static class PreviewShadow extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            // TextureView gives null when its surface texture is not available; this stub always
            // gives a bitmap, plain transparent when scene is null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (scene != null) {
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = scene.colorAt((y + 0.5f) / height, 1 - (x + 0.5f) / width);
                    }
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
            return bitmap;
        }
    }

    /** A YUV_420_888 frame of the scene: a Y plane, then U and V interleaved as on Android. */
    static class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(Scene scene, int width, int height) {
            this.width = width;
            this.height = height;
            byte[] luma = new byte[width * height];
            byte[] vu = new byte[width * height / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = scene.colorAt((x + 0.5f) / width, (y + 0.5f) / height);
                    int r = Color.red(c);
                    int g = Color.green(c);
                    int b = Color.blue(c);
                    luma[y * width + x] = (byte) JpegStandIn.clamp(0.299 * r + 0.587 * g + 0.114 * b);
                    if (y % 2 == 0 && x % 2 == 0) {
                        int i = (y / 2) * width + x;
                        vu[i] = (byte) JpegStandIn.clamp(128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
                        vu[i + 1] = (byte) JpegStandIn.clamp(128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
                    }
                }
            }
            planes = new Plane[] {
                    new FramePlane(ByteBuffer.wrap(luma), 1, width),
                    new FramePlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), 2, width),
                    new FramePlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), 2, width)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // The timestamp is always 0, and close below does nothing, so the planes stay readable
            // after closing, which Image forbids.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    static class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int pixelStride;
        private final int rowStride;

        FramePlane(ByteBuffer buffer, int pixelStride, int rowStride) {
            this.buffer = buffer;
            this.pixelStride = pixelStride;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
