/*
 * Replaces a SurfaceView's holder with a BitmapHolder and drives that holder from the view's own
 * hooks. Each hook first runs the framework method through a @Direct reflector and only then acts
 * on the holder. A client draws by taking a canvas over the back bitmap with lockCanvas, then
 * calls unlockCanvasAndPost, which snapshots it into the front bitmap that drawFrame paints. Size
 * and bitmaps are read and written under the holder's monitor, so a drawing thread and layout see
 * a matching pair.
 */
package tv.belteren.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host adaptation for Robolectric, which has no surfaces: a SurfaceView gets a holder backed by a bitmap of
 * the view's size. The holder reports surfaceCreated/surfaceChanged when the view is laid out and
 * surfaceDestroyed when it is detached, as a device does; the last frame posted is drawn in the view's place,
 * so a screen's PNG shows it.
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
    @RealObject SurfaceView real;
    /**
     * There is one holder per view for its whole life, and getHolder always returns it, so
     * callbacks added before layout still receive the later events.
     */
    private final BitmapHolder holder = new BitmapHolder();

    @ForType(SurfaceView.class)
    interface R {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
        @Direct void draw(Canvas canvas);
        @Direct void dispatchDraw(Canvas canvas);
        @Direct void onDetachedFromWindow();
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The real layout runs first. The holder is then resized even when changed is false,
        // because resize ignores repeats itself. For example, setFrame(0, 0, 320, 180) resizes the
        // holder to 320 by 180.
        boolean changed = reflector(R.class, real).setFrame(left, top, right, bottom);
        holder.resize(right - left, bottom - top);
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(R.class, real).draw(canvas);
        holder.drawFrame(canvas);
    }

    /** A SurfaceView does not draw itself (willNotDraw), so its parent calls this one instead of draw. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(R.class, real).dispatchDraw(canvas);
        // This runs only when willNotDraw is set; otherwise draw has already painted the frame,
        // and painting it here as well would draw it twice.
        if (real.willNotDraw()) {
            holder.drawFrame(canvas);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        // The real detach runs first. Destroy notifies the callbacks once, and a later setFrame
        // with a positive size creates the surface again.
        reflector(R.class, real).onDetachedFromWindow();
        holder.destroy();
    }

    static final class BitmapHolder implements SurfaceHolder {
        /**
         * A copy-on-write list, so a callback can add or remove callbacks while they are being
         * notified without a ConcurrentModificationException.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private int width;
        private int height;
        private boolean created;
        /**
         * back is the bitmap lockCanvas hands out; front is the last posted copy, which drawFrame
         * paints, and it stays null until the first post.
         */
        private Bitmap back;
        private Bitmap front;

        void resize(int w, int h) {
            // Zero or negative sizes are ignored, and so is a repeat of the current size once the
            // surface exists. Calling resize(320, 180) twice sends surfaceCreated and
            // surfaceChanged only once; a following resize(640, 360) sends only surfaceChanged.
            if (w <= 0 || h <= 0 || (created && w == width && h == height)) {
                return;
            }
            synchronized (this) {
                width = w;
                height = h;
            }
            // surfaceCreated is always sent before the first surfaceChanged, and again after each
            // destroy.
            if (!created) {
                created = true;
                for (Callback c : callbacks) {
                    c.surfaceCreated(this);
                }
            }
            for (Callback c : callbacks) {
                c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        void destroy() {
            if (created) {
                created = false;
                for (Callback c : callbacks) {
                    c.surfaceDestroyed(this);
                }
            }
        }

        synchronized void drawFrame(Canvas canvas) {
            if (front != null) {
                canvas.drawBitmap(front, 0, 0, null);
            }
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // Returns null before creation, after destroy, or while no size is known, so drawing
            // code must check for null.
            if (!created || width <= 0 || height <= 0) {
                return null;
            }
            // The back bitmap is kept while the size stays the same, so its earlier pixels remain
            // under the next frame. A resize allocates a new bitmap at the new size.
            if (back == null || back.getWidth() != width || back.getHeight() != height) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Posting copies back into an immutable bitmap, so drawing into back after the next
            // lock changes nothing on screen until that frame is posted. A null canvas, or no back
            // bitmap, posts nothing.
            if (canvas != null && back != null) {
                front = back.copy(Bitmap.Config.ARGB_8888, false);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Nothing is ever reported as creating, and the setters below do nothing: the size comes
         * only from layout, and frames are always ARGB_8888 bitmaps.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int w, int h) {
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
        public synchronized Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            // No Surface object exists here, so callers that ask for one get null.
            return null;
        }
    }
}
