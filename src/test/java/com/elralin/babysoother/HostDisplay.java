package com.elralin.babysoother;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowView;

/**
 * The host's display for a SurfaceView, which Robolectric does not give: a 480x800 surface whose
 * canvas is locked about every 16 ms like a display's, and the surface callbacks called as
 * Android calls them once the view is attached to a window (created, then changed) and detached
 * (destroyed). The last posted frame is kept so a test can read what it shows.
 */
@Implements(SurfaceView.class)
public class HostDisplay extends ShadowView {
    static final int WIDTH = 480, HEIGHT = 800;
    final Holder holder = new Holder();

    static HostDisplay of(SurfaceView view) {
        return (HostDisplay) Shadow.extract(view);
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceCreated(holder);
            for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceDestroyed(holder);
    }

    /** The texts drawn on the last frame the view posted. */
    String shown() {
        Canvas frame = holder.lastFrame;
        StringBuilder texts = new StringBuilder();
        if (frame == null) return "";
        ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) Shadow.extract(frame);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text).append('|');
        return texts.toString();
    }

    static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        volatile Canvas lastFrame;
        private long lastPost;

        public void addCallback(Callback callback) { callbacks.add(callback); }
        public void removeCallback(Callback callback) { callbacks.remove(callback); }
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Surface getSurface() { return null; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }

        public synchronized Canvas lockCanvas() {
            long wait = lastPost + 16 - System.currentTimeMillis();
            try {
                if (wait > 0) Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = canvas;
            lastPost = System.currentTimeMillis();
        }
    }
}
