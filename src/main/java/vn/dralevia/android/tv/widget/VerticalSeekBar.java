/*
 * Turns a SeekBar into a bottom-to-top vertical slider. It rotates the canvas and swaps the
 * measure and size dimensions so the superclass lays out a horizontal bar along the view's height.
 * Touch moves compute progress from the Y coordinate directly, and notifications go to the
 * listener stored in `changeListener`, which the superclass never receives. `lastProgress` makes
 * sure onProgressChanged fires only when the value actually changes, whether from touch or from
 * updateProgress. A listener must be set before any touch or updateProgress call, since
 * `changeListener` is invoked without a null check.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar class with included support for selecting the SeekBar vertical.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener;
    private int lastProgress = 0;

    /**
     * Constructs a new {@link VerticalSeekBar} instance.
     * 
     * @param context The Context object.
     */
    public VerticalSeekBar(final Context context) {
        super(context);
    }

    /**
     * Constructs a new {@link VerticalSeekBar} instance.
     * 
     * @param context The Context object.
     * @param attrs The AttributeSet object.
     */
    public VerticalSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a new {@link VerticalSeekBar} instance.
     * 
     * @param context The Context object.
     * @param attrs The AttributeSet object.
     * @param defStyle The default Style object.
     */
    public VerticalSeekBar(final Context context,
        final AttributeSet attrs,
        final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public final synchronized void updateProgress(final int value) {
        this.setProgress(value);
        // Re-runs the swapped size pass so the thumb is repositioned for the new progress. The
        // listener is called with fromUser true even for programmatic updates.
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
        if (value != this.lastProgress) {
            this.lastProgress = value;
            this.changeListener.onProgressChanged(this, value, true);
        }
    }

    @Override
    protected void onDraw(final Canvas c) {
        // Rotating by -90 degrees makes the bar's start lie at the bottom. Translating by the
        // height moves the rotated drawing back inside the view.
        c.rotate(-90);
        c.translate(-this.getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec,
        final int heightMeasureSpec) {
        // Width and height specs are swapped so the superclass measures a horizontal bar as long
        // as this view is tall. The result is then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        this.setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(final int w,
        final int h,
        final int oldw,
        final int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!this.isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.changeListener.onStartTrackingTouch(this);
                this.setPressed(true);
                this.setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                // Y grows downward, so progress is inverted. For example, max 100, height 400 and
                // Y 100 give 100 - 25 = 75. Touches above or below the view are clamped to max or
                // 0.
                int progress =
                    this.getMax()
                        - (int) (this.getMax() * event.getY() / this.getHeight());

                // Ensure progress stays within boundaries
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > this.getMax()) {
                    progress = this.getMax();
                }

                // Draw progress
                this.setProgress(progress);

                // Only enact listener if the progress has actually changed
                if (progress != this.lastProgress) {
                    this.lastProgress = progress;
                    this.changeListener.onProgressChanged(this, progress, true);
                }

                this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                this.setPressed(true);
                this.setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                this.changeListener.onStopTrackingTouch(this);
                this.setPressed(false);
                this.setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                this.setPressed(false);
                this.setSelected(false);
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        // Kept here instead of passed to the superclass, so only this class's touch and
        // updateProgress paths report changes.
        this.changeListener = listener;
    }

}
