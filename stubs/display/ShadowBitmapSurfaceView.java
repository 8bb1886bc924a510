/*
 * STAND-IN for the phone's display, not part of the app. Robolectric's own SurfaceView holder
 * draws nothing (lockCanvas, getSurface and getSurfaceFrame give null) and never tells its
 * callbacks that the surface exists. This shadow backs the holder with a Bitmap the size of the
 * view: getSurfaceFrame is that size, getSurface is valid, lockCanvas draws on the bitmap, and
 * surfaceCreated / surfaceChanged are called once the view is attached and laid out. As on a
 * device, the surface is destroyed while the window is hidden (lockCanvas then gives null), one
 * thread at a time holds the canvas, and only the canvas that lockCanvas handed out can be
 * posted. It is registered for every run in src/test/resources/robolectric.properties.
 */
package display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView vue;

    private final BitmapHolder holder = new BitmapHolder();
    private boolean ecoute;
    private boolean cachee;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        if (!ecoute) {
            ecoute = true;
            vue.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!cachee) holder.dimensionner(vue.getWidth(), vue.getHeight());
                }
            });
        }
        return holder;
    }

    /** The window hidden (app in the background) destroys the surface; shown again, it is recreated. */
    @Implementation
    protected void onWindowVisibilityChanged(int visibility) {
        cachee = visibility != View.VISIBLE;
        if (!cachee) holder.dimensionner(vue.getWidth(), vue.getHeight());
        else holder.detruire();
    }

    /** The bitmap behind the surface: what the screen shows. */
    public Bitmap getBitmap() {
        return holder.bitmap;
    }

    private static class BitmapHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        // A Surface made from a SurfaceTexture has no native buffer under Robolectric, so isValid()
        // would be false and the app would never copy its buffer to the screen.
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return bitmap != null;
            }
        };
        private Bitmap bitmap;
        private final ReentrantLock verrou = new ReentrantLock();
        private Canvas toile;

        void dimensionner(int largeur, int hauteur) {
            if (largeur <= 0 || hauteur <= 0) return;
            if (bitmap != null && bitmap.getWidth() == largeur && bitmap.getHeight() == hauteur) return;
            boolean creation = bitmap == null;
            bitmap = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (creation) callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, largeur, hauteur);
            }
        }

        void detruire() {
            if (bitmap == null) return;
            for (Callback callback : new ArrayList<>(callbacks)) callback.surfaceDestroyed(this);
            verrou.lock();
            bitmap = null;
            verrou.unlock();
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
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
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            verrou.lock();
            if (bitmap == null) {
                verrou.unlock();
                return null;
            }
            toile = new Canvas(bitmap);
            return toile;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (canvas == null || canvas != toile) throw new IllegalArgumentException("canvas not handed out by lockCanvas");
            toile = null;
            verrou.unlock();
        }

        @Override
        public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
