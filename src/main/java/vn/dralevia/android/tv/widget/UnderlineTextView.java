package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView class with included underline.
 */
public class UnderlineTextView extends TextView {
    /**
     * Constructs a new {@link UnderlineTextView} instance.
     *
     * @param context The Context object.
     * @param attrs The AttributeSet object.
     */
    public UnderlineTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.applyUnderline();
    }

    /**
     * Constructs a new {@link UnderlineTextView} instance.
     *
     * @param context The Context object.
     * @param attrs The AttributeSet object.
     * @param defStyle The default Style object.
     */
    public UnderlineTextView(final Context context,
        final AttributeSet attrs,
        final int defStyle) {
        super(context, attrs, defStyle);
        this.applyUnderline();
    }

    private void applyUnderline() {
        // The underline flag is ORed in so the paint flags already set are kept.
        this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
