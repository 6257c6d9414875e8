package com.garnovo.idso1070;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: Robolectric's own holder has no surface, so this one hands out
 * a valid Surface and a Canvas on a Bitmap of the view's size, tells the holder's callbacks the
 * size when the view is laid out, and shows the bitmap where the view is drawn.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, right - left, bottom - top);
                }
            }
        });
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** A SurfaceView draws nothing itself, so its parent calls this one alone. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        Bitmap shown = holder.bitmap;
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }

    /** What the surface shows now, or null before the first frame. */
    public Bitmap getBitmap() {
        return holder.bitmap;
    }

    /** Drawn on one bitmap while the other is shown, as a surface's two buffers are. */
    private class Holder extends FakeSurfaceHolder {
        private Surface surface;
        private Bitmap drawing;
        private volatile Bitmap bitmap;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                // the native graphics' Surface of a SurfaceTexture has no buffer behind it; this
                // one is valid for as long as the view lives, its canvas being the bitmap's
                surface = new Surface(new SurfaceTexture(0)) {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                };
            }
            return surface;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            int width = Math.max(1, view.getWidth());
            int height = Math.max(1, view.getHeight());
            if (drawing == null || drawing.getWidth() != width || drawing.getHeight() != height) {
                drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap shown = bitmap;
            bitmap = drawing;
            drawing = shown;
            view.postInvalidate();
        }
    }
}
