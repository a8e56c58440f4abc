/*
 * Turns a stream of MotionEvents into tap, scroll, fling and two-finger pinch callbacks on one
 * listener. onTouchEvent must receive every event of a gesture in order, because state set on down
 * (the saved down event, tap candidacy, last position) is read by later move and up events. A
 * second finger placed far enough away starts a pinch, which takes over move events until a finger
 * lifts or the gesture ends. A VelocityTracker gathers the gesture's movement and is read at the
 * final up to decide on a fling.
 */
package vn.dralevia.android.tv.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import tv.belteren.R;

public final class TouchGestureDetector {
    /**
     * Each callback's return value becomes the result of onTouchEvent for that event. The
     * exceptions are onUp and onPinch, and onPinchEnd on up or cancel, whose results are ignored.
     */
    public interface OnGestureListener {
        public boolean onUp();

        public boolean onDown(MotionEvent e);

        public boolean onSingleTapUp(MotionEvent e);

        public boolean onScroll(MotionEvent e, float distanceX, float distanceY);

        public boolean onFling(float velocityX, float velocityY);

        public boolean onPinchStart(float pinchSpan);

        public boolean onPinch(float pinchSpan);

        public boolean onPinchEnd();
    }

    private final OnGestureListener listener;

    private int pinchTimeout = 400;

    /**
     * Detector-owned copy of the latest down event. Moves measure slop from it, and it is recycled
     * when the next down replaces it.
     */
    private MotionEvent lastDownEvent;

    /**
     * Detector-owned copy of the previous up event, recycled when the next up replaces it.
     */
    private MotionEvent lastUpEvent;

    /**
     * Origin for the next scroll distance. It is set at down, after each reported scroll, and to
     * the remaining finger when a pinch ends.
     */
    private float lastX;

    private float lastY;

    /**
     * Stored squared so the slop test in move handling needs no square root.
     */
    private int touchSlopSquared;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    private final float minPinchSpan;

    private VelocityTracker velocityTracker;

    private boolean isPinching;

    /**
     * True from down until movement first passes the touch slop; an up while it is still true
     * counts as a tap.
     */
    private boolean tapCandidate;

    /**
     * Set when a pinch ends by one finger lifting. At the next up it blocks the tap, sending that
     * up to the fling check instead, and is then cleared.
     */
    private boolean ignoreFling;

    public TouchGestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        minPinchSpan = context.getResources().getDimension(R.dimen.pinch_min_init_distance);

        if (this.listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }

        int touchSlop;
        if (context == null) {
            touchSlop = ViewConfiguration.getTouchSlop();
            minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            // Slop and fling limits come from the context's scaled ViewConfiguration values, which
            // match the screen density.
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        // A slop of 8, for example, gives 64, which move handling compares with dx*dx+dy*dy.
        touchSlopSquared = touchSlop * touchSlop;
    }

    /**
     * Straight-line distance between pointers 0 and 1, or 0 with fewer than two pointers; points
     * (0,0) and (30,40) give 50.
     */
    private static float pinchDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }

        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final float x = event.getX();
        boolean handled = false;

        MotionEvent currentUpEvent = null;

        // The tracker is created on the first event after up or cancel released it, and every
        // event, pointer events included, is added to it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // Masking strips the pointer index bits, so pointer down and up for any finger land on the
        // same cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch handling
                if (event.getPointerCount() == 2) {
                    final float span = pinchDistance(event);
                    // A span below minPinchSpan starts nothing and returns false, and the gesture
                    // carries on as a tap or scroll. A third finger never starts a pinch.
                    if (span >= minPinchSpan) {
                        isPinching = true;
                        handled = listener.onPinchStart(span);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (isPinching) {
                    // The event still counts the lifting finger, so a count of 2 means one finger
                    // will remain. With three or more fingers the pinch continues.
                    if (event.getPointerCount() != 2) {
                        break;
                    }
                    isPinching = false;
                    ignoreFling = true;
                    handled = listener.onPinchEnd();
                    // Takes the other pointer, whose position becomes the scroll origin so the
                    // remaining finger does not jump. The tracker is restarted so pinch motion
                    // does not count toward a fling.
                    final int upIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int index = upIndex == 0 ? 1 : 0;
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    velocityTracker.recycle();
                    velocityTracker = VelocityTracker.obtain();
                }
                break;

            // MotionEvent.obtain returns a copy the detector owns, so the previous copy is
            // recycled before being replaced.
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                lastDownEvent = MotionEvent.obtain(event);
                tapCandidate = true;
                handled = listener.onDown(event);
                break;

            case MotionEvent.ACTION_UP:
                // onUp runs first on every final up, before any pinch, tap or fling decision.
                currentUpEvent = MotionEvent.obtain(event);
                listener.onUp();
                // A pinch still active at the final up ends here, and neither a tap nor a fling is
                // reported.
                if (isPinching) {
                    isPinching = false;
                    ignoreFling = false;
                    listener.onPinchEnd();
                    handled = true;
                    break;
                }
                // Otherwise velocity is computed in pixels per second, capped at maxFlingVelocity,
                // and a fling fires if either axis exceeds minFlingVelocity. With a minimum of 50,
                // a release at vx 30 and vy -120 reports a fling with both values.
                if (tapCandidate && !ignoreFling) {
                    handled = listener.onSingleTapUp(event);
                } else {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();

                    if ((Math.abs(velocityY) > minFlingVelocity)
                            || (Math.abs(velocityX) > minFlingVelocity)) {
                        handled = listener.onFling(velocityX, velocityY);
                    }
                }
                // Swaps in the new up copy and releases the tracker, so the next gesture starts
                // with a fresh one.
                if (lastUpEvent != null) {
                    lastUpEvent.recycle();
                }
                lastUpEvent = currentUpEvent;
                velocityTracker.recycle();
                velocityTracker = null;
                ignoreFling = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the tracker, ends any pinch and clears ignoreFling. tapCandidate
                // and the saved events stay as they are until the next down resets them.
                velocityTracker.recycle();
                velocityTracker = null;
                if (isPinching) {
                    isPinching = false;
                    listener.onPinchEnd();
                }
                ignoreFling = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (isPinching) {
                    // While pinching, each move reports the current span and consumes the event;
                    // scroll tracking pauses until the pinch ends.
                    listener.onPinch(pinchDistance(event));
                    handled = true;
                } else {
                    // Distances are the previous position minus the current one, so dragging right
                    // gives a negative scrollX.
                    final float scrollX = lastX - x;
                    final float scrollY = lastY - y;

                    // The first scroll fires only once the finger is beyond the slop from the down
                    // point. With slop 8, a move of (6,6) gives 72 > 64 and scrolls, reporting the
                    // whole distance from the saved origin.
                    if (tapCandidate) {
                        final int dx = (int) (x - lastDownEvent.getX());
                        final int dy = (int) (y - lastDownEvent.getY());

                        if (dx * dx + dy * dy > touchSlopSquared) {
                            handled = listener.onScroll(event, scrollX, scrollY);
                            lastX = x;
                            lastY = y;
                            tapCandidate = false;
                        }
                    } else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
                        handled = listener.onScroll(event, scrollX, scrollY);
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
        }

        return handled;
    }
}
