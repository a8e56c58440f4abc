// Stand-in for DragSortListView under the names the code calls: a ListView whose rows are
// dragged to a new place, with a DropListener and a RemoveListener. Plainest form: a long press on
// a row picks it up, the row follows the finger, and letting go reports the move from its position
// to the row under the finger; letting go after dragging the row sideways past half the list's
// width reports it removed instead.
package com.mobeta.android.dslv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** drop(from, to): the item at from now belongs at to (positions in the adapter). */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** remove(which): the item at which is taken out. */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private float downX;
    private float downY;
    private int pressedPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;
    private View dragView;

    private final Runnable pickUp = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    private int adapterPosition(int listPosition) {
        if (listPosition == INVALID_POSITION) {
            return INVALID_POSITION;
        }
        int position = listPosition - getHeaderViewsCount();
        return position >= 0 && position < itemCount() ? position : INVALID_POSITION;
    }

    private int itemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void startDrag() {
        if (pressedPosition == INVALID_POSITION || adapterPosition(pressedPosition) == INVALID_POSITION) {
            return;
        }
        dragPosition = pressedPosition;
        dragView = getChildAt(dragPosition - getFirstVisiblePosition());
        if (dragView != null) {
            dragView.setAlpha(0.6f);
        }
        // The list itself lets go of the touch: no click or scroll comes of it.
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setAlpha(1f);
            dragView.setTranslationX(0);
            dragView.setTranslationY(0);
        }
        dragView = null;
        dragPosition = INVALID_POSITION;
    }

    private boolean dragging() {
        return dragPosition != INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pressedPosition = pointToPosition((int) downX, (int) downY);
            handler.removeCallbacks(pickUp);
            if (pressedPosition != INVALID_POSITION) {
                handler.postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
            }
        }
        return dragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pressedPosition = pointToPosition((int) downX, (int) downY);
                handler.removeCallbacks(pickUp);
                if (pressedPosition != INVALID_POSITION) {
                    handler.postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging()) {
                    if (dragView != null) {
                        dragView.setTranslationX(ev.getX() - downX);
                        dragView.setTranslationY(ev.getY() - downY);
                    }
                    return true;
                }
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    // Moved before the long press: an ordinary scroll.
                    handler.removeCallbacks(pickUp);
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(pickUp);
                if (dragging()) {
                    drop(ev.getX(), ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(pickUp);
                if (dragging()) {
                    endDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void drop(float x, float y) {
        int from = adapterPosition(dragPosition);
        boolean remove = Math.abs(x - downX) > getWidth() / 2f;
        // The dragged row is put back first, so the row under the finger is the target, not it.
        endDrag();
        int target = pointToPosition(getWidth() / 2, (int) y);
        int to;
        if (target == INVALID_POSITION) {
            // Above the first row shown or below the last one: the nearest of the two.
            boolean above = getChildCount() > 0 && y < getChildAt(0).getTop();
            to = above ? Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount())
                    : Math.min(itemCount() - 1, getLastVisiblePosition() - getHeaderViewsCount());
        } else {
            to = adapterPosition(target);
        }
        if (from == INVALID_POSITION) {
            return;
        }
        if (remove) {
            if (removeListener != null) {
                removeListener.remove(from);
            }
        } else if (to != INVALID_POSITION && to != from && dropListener != null) {
            dropListener.drop(from, to);
        }
    }
}
