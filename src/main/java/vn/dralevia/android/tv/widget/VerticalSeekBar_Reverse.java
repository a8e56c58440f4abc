package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar with orientation from top to bottom.
 */
public class VerticalSeekBar_Reverse extends SeekBar {

    /**
     * Constructs a new {@link VerticalSeekBar_Reverse} instance.
     * 
     * @param context The {@link Context} instance.
     * @param attrs The attribute set.
     */
    public VerticalSeekBar_Reverse(final Context context,
        final AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Constructs a new {@link VerticalSeekBar_Reverse} instance.
     * 
     * @param context The {@link Context} instance.
     * @param attrs The attribute set.
     * @param defStyle The default style.
     */
    public VerticalSeekBar_Reverse(final Context context,
        final AttributeSet attrs,
        final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(final Canvas c) {
        // Turns the horizontal bar so that it runs from top to bottom within the view.
        c.rotate(90);
        c.translate(0, -this.getWidth());

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec,
        final int heightMeasureSpec) {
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
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // With max 100 this reduces to 100 * y / height. Example: y 50 on a height of 200
                // gives 25. The result is not clamped here.
                this.setProgress((int) (this.getMax()
                   * event.getY() / this.getHeight()));

                this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel leaves the progress where the last event put it.
                break;
        }
        return true;
    }
}
