/*
 * Gives the app a canvas on one bitmap of a fixed size for every frame, holding a lock from
 * lockCanvas until unlockCanvasAndPost, and keeps the last posted canvas so its frame can be
 * looked at.
 */
package com.example.orbitaldeliverydemo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A plain stand-in for the overlay's surface holder, which the phone's system hands to the app's
 * SurfaceHolder.Callback. Robolectric's holder gives no canvas; this one gives a real Canvas on a
 * bitmap of the overlay's size for each frame, locked like a surface until it is posted, and keeps
 * the last posted frame to be looked at.
 */
public class OverlayHolder implements SurfaceHolder {
    private final ReentrantLock surfaceLock = new ReentrantLock();
    private final Bitmap bitmap;
    private volatile Canvas posted;

    public OverlayHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The frame that the overlay shows now: the canvas last posted. */
    public Canvas posted() {
        return posted;
    }

    @Override
    public Canvas lockCanvas() {
        surfaceLock.lock();
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored: the whole bitmap is always handed out.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        posted = canvas;
        surfaceLock.unlock();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        // Returns null, where SurfaceView's holder gives its Surface; addCallback and the setters
        // below also do nothing, unlike SurfaceView's holder.
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
