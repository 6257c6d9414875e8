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

    @Implementation
    public void draw(Canvas canvas) {
        Bitmap shown = holder.bitmap;
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }

    /** What the surface shows now, or null before the first frame. */
    public Bitmap getBitmap() {
        return holder.bitmap;
    }

    private class Holder extends FakeSurfaceHolder {
        private Surface surface;
        private volatile Bitmap bitmap;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            int width = Math.max(1, view.getWidth());
            int height = Math.max(1, view.getHeight());
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            view.postInvalidate();
        }
    }
}
