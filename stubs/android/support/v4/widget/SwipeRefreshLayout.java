// Stand-in for the support library's SwipeRefreshLayout under the name the code calls. A plain
// pull-to-refresh container around one child: pulling down while the child is at its top, past a
// threshold, starts refreshing and calls the OnRefreshListener; a coloured bar at the top shows the
// pull and the refresh. setColorSchemeResources takes the four colours the callers pass.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Draws a flat coloured bar along the top edge, where the support library shows a circular
 * progress indicator that is pulled down with the gesture.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private int[] colors = {Color.BLACK};
    private final Paint paint = new Paint();
    private final int touchSlop;
    private final float triggerDistance;
    private final float barHeight;
    private float downY;
    private boolean pulling;
    private float pullDistance;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        triggerDistance = 64 * density;
        barHeight = 4 * density;
    }

    /** The colours of the refresh bar. */
    public void setColorSchemeResources(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        // Takes exactly four colour ids, unlike the support library, whose setColorSchemeResources
        // accepts any number of them.
        int[] ids = {colorRes1, colorRes2, colorRes3, colorRes4};
        colors = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            colors[i] = getResources().getColor(ids[i]);
        }
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The callers only pass false: the refresh is over. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                pullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && ev.getY() - downY > touchSlop && childAtTop()) {
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = childAtTop();
                pullDistance = 0;
                return pulling;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    pullDistance = Math.max(0, ev.getY() - downY);
                    invalidate();
                }
                return pulling;
            case MotionEvent.ACTION_UP:
                if (pulling) {
                    pulling = false;
                    boolean start = pullDistance >= triggerDistance;
                    pullDistance = 0;
                    if (start) {
                        refreshing = true;
                        invalidate();
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        invalidate();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                pullDistance = 0;
                invalidate();
                return false;
        }
        return pulling;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            // One bar per scheme colour, side by side.
            float w = (float) getWidth() / colors.length;
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawRect(i * w, 0, (i + 1) * w, barHeight, paint);
            }
        } else if (pulling && pullDistance > 0) {
            // The bar grows from the middle as the pull nears the threshold.
            float part = Math.min(1f, pullDistance / triggerDistance);
            float half = getWidth() * part / 2;
            paint.setColor(colors[0]);
            canvas.drawRect(getWidth() / 2f - half, 0, getWidth() / 2f + half, barHeight, paint);
        }
    }
}
