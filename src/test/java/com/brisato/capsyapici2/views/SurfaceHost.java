package com.brisato.capsyapici2.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The window's side of a SurfaceView, which Robolectric leaves out: once given, the surface's
 * canvas draws into a bitmap of its size, and each frame the view posts is kept for the test.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {

    private final Surface surface = new Surface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    private static Surface of(SurfaceView view) {
        return ((SurfaceHost) Shadow.extract(view)).surface;
    }

    /** Lays the view out at w x h and gives it a surface of that size, as the window does. */
    public static void give(SurfaceView view, int w, int h) {
        Surface s = of(view);
        view.layout(0, 0, w, h);
        boolean created = s.w > 0;
        s.w = w;
        s.h = h;
        for (SurfaceHolder.Callback c : s.getCallbacks()) {
            if (!created) {
                c.surfaceCreated(s);
            }
            c.surfaceChanged(s, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** The last frame posted. */
    public static Bitmap frame(SurfaceView view) {
        return of(view).frame;
    }

    public static int posts(SurfaceView view) {
        return of(view).posts;
    }

    /** How often a canvas was asked for, with or without a surface. */
    public static int locks(SurfaceView view) {
        return of(view).locks;
    }

    /** A finger put down at the first (x, y), moved through each next one and lifted at the last. */
    public static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        int i = 2;
        for (; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_UP, xy[i - 2], xy[i - 1], 0));
    }

    private static final class Surface extends FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private volatile int w, h, posts, locks;
        private volatile Bitmap drawing, frame;

        @Override
        public Canvas lockCanvas() {
            locks++;
            if (w == 0) {
                return null;
            }
            lock.lock();
            drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // As on a device, only the canvas that lockCanvas gave can be posted.
            if (canvas == null) {
                throw new IllegalArgumentException("canvas object must be the same instance that was previously returned by lockCanvas");
            }
            frame = drawing;
            posts++;
            lock.unlock();
        }
    }
}
