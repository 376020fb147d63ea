/*
 * Gives Robolectric's SurfaceView a working surface. update() checks the view's attach state,
 * window visibility, shown flag and size against the holder, then creates, recreates or destroys
 * the holder's Bitmap-backed frame, telling the callbacks each time; it runs on attach, on each
 * window visibility change and after every layout while attached. A drawing thread brackets each
 * frame with lockCanvas and unlockCanvasAndPost, which hold the holder's ReentrantLock. The view's
 * drawing takes the same lock, so it copies only whole frames.
 */
package com.bridetro.talkingsmeshariki.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Host harness: the SurfaceView surface that Robolectric lacks. Use with
 * {@code @Config(shadows = SurfaceHost.class)}.
 * As on a device, the surface exists while the view is attached to a shown window, laid out
 * and visible: then its holder has a frame of the view's size and a Canvas over a Bitmap, and
 * its callbacks hear surfaceCreated / surfaceChanged, and surfaceDestroyed when it goes. The
 * view draws the surface's last posted frame where it stands, so drawing the window shows the
 * screen as the user sees it.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    /**
     * One holder for the view's whole life, so callbacks added before the surface exists hear its
     * later creation.
     */
    private final Holder holder = new Holder();
    private int windowVisibility = View.VISIBLE;

    /**
     * Reruns update() after each layout pass, which is how a size change from layout resizes the
     * surface; registered only between attach and detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            update();
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        update();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // Detaching drops the surface at once; destroy does nothing if there was none.
        holder.destroy();
    }

    @Implementation
    protected void onWindowVisibilityChanged(int visibility) {
        windowVisibility = visibility;
        update();
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        // Replaces the view's own drawing: only the last posted frame is drawn, at the canvas's
        // top left, and nothing while there is no surface.
        holder.drawOn(canvas);
    }

    @Implementation
    protected void draw(Canvas canvas) {
        holder.drawOn(canvas);
    }

    /** The holder's frames: null while there is no surface. */
    public Bitmap getSurfaceBitmap() {
        return holder.bitmap;
    }

    /** How many frames have been posted to the surface so far. */
    public int getPostedFrames() {
        return holder.posted.get();
    }

    /** Creates or destroys the surface after the view's state, as the system does. */
    public void update() {
        // A zero width or height counts as not shown, so Bitmap.createBitmap is never asked for an
        // empty bitmap.
        boolean shown = view.isAttachedToWindow() && windowVisibility == View.VISIBLE
                && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        if (!shown) {
            holder.destroy();
        } else if (holder.bitmap == null) {
            holder.create(view.getWidth(), view.getHeight());
        } else if (holder.bitmap.getWidth() != view.getWidth() || holder.bitmap.getHeight() != view.getHeight()) {
            holder.destroy();
            holder.create(view.getWidth(), view.getHeight());
        }
    }

    private final class Holder implements SurfaceHolder {
        /**
         * Copy-on-write, so callbacks can be added or removed from any thread, even during a
         * notification loop.
         */
        private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        private final ReentrantLock lock = new ReentrantLock();
        private final AtomicInteger posted = new AtomicInteger();
        /**
         * Volatile because test and drawing threads read it without the lock, as getSurfaceBitmap
         * and getSurfaceFrame do.
         */
        private volatile Bitmap bitmap;
        private Canvas canvas;
        private int format = android.graphics.PixelFormat.OPAQUE;

        void create(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, format, width, height);
            }
        }

        void destroy() {
            // Keeps a second destroy, such as hide then detach, silent.
            if (bitmap == null) {
                return;
            }
            // Callbacks hear surfaceDestroyed while the frame can still be locked, so a renderer
            // stopped here can finish its last frame.
            for (Callback callback : callbacks) {
                callback.surfaceDestroyed(this);
            }
            // Waits out any frame being drawn, so the canvas is never cleared under a drawing
            // thread.
            lock.lock();
            try {
                bitmap = null;
                canvas = null;
            } finally {
                lock.unlock();
            }
        }

        void drawOn(Canvas target) {
            lock.lock();
            try {
                if (bitmap != null) {
                    target.drawBitmap(bitmap, 0, 0, null);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void addCallback(Callback callback) {
            // A callback registered twice is kept once; one added while a surface exists hears
            // nothing until the next change.
            callbacks.addIfAbsent(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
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
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // On success the lock stays held and the same Canvas over the same Bitmap comes back
            // each frame, so earlier pixels remain; the dirty rectangle is ignored. With no
            // surface the lock is released and null returned.
            lock.lock();
            if (canvas == null) {
                lock.unlock();
                return null;
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas unlocked) {
            // Unlocking only when this thread holds the lock avoids IllegalMonitorStateException
            // after a failed lock, and posted counts only real frames.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
                posted.incrementAndGet();
            }
            // postInvalidate works from any thread and has the main thread redraw the view with
            // the new frame.
            view.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            // Read once, so a destroy on another thread between the check and the size reads can't
            // null it.
            Bitmap current = bitmap;
            return current == null ? new Rect() : new Rect(0, 0, current.getWidth(), current.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
