/*
 * Draws word-wrapped text onto a Canvas within a width and height limit, optionally after a
 * rounded label box. It also computes a centered text position and inset rectangles. Both wrapping
 * methods walk the string one line at a time with Paint.breakText and break after the last space
 * that fits. They return the y just below the last line drawn, or y + maxHeight when the height
 * runs out. drawLabel changes the paint's color while drawing, restores it, and leaves the text
 * alignment set to LEFT.
 */
package vn.dralevia.android.tv.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public final class TextRenderer {

    public static float drawWrappedText(Canvas mCanvas, Paint mPaint, String text, float x, float y, float maxWidth, float maxHeight) {
        // ascent is negative, so this difference is the full line height.
        float lineHeight = mPaint.descent() - mPaint.ascent();
        int en = text.length();
        int st = 0;
        int paintedCharsCount = 0;
        // Allows ceil(maxHeight / lineHeight) lines. Example: lineHeight 20 and maxHeight 50 allow
        // lines at offsets 0, 20 and 40, and text needing only two lines returns y + 40. Empty
        // text returns y.
        for (float currentHeight = 0; currentHeight < maxHeight; currentHeight += lineHeight) {
            if (st >= en) {
                return y + currentHeight;
            }
            int next = mPaint.breakText(text, st, en, true, maxWidth, null);
            String sub = text.substring(st, st + next);
            // The break falls after the space, so the space ends the painted line. The whole
            // fitted chunk is used when it has no space or reaches the end of the text.
            int lst = sub.lastIndexOf(" ") + 1;
            paintedCharsCount = lst;
            if (paintedCharsCount <= 0 || st + next >= en) {
                paintedCharsCount = next;
            }
            // If not one character fits in maxWidth, nothing is drawn and st never advances, so
            // the loop uses up the height and returns y + maxHeight.
            if (paintedCharsCount > 0) {
                String paintText = text.substring(st, st + paintedCharsCount);
                // Subtracting the negative ascent moves the baseline down, so glyph tops sit at y
                // + currentHeight.
                mCanvas.drawText(paintText, x, y + currentHeight - mPaint.ascent(), mPaint);
            }
            st += paintedCharsCount;
        }
        return y + maxHeight;
    }

    public static float drawLabel(String label, Canvas mCanvas, Paint mPaint, String text, float x, float y, float maxWidth, float maxHeight, String backgroundColor) {
        float textSize = mPaint.getTextSize();
        float lineHeight = mPaint.descent() - mPaint.ascent();

        int oldColor = mPaint.getColor();
        // Null or empty keeps the paint's current color for the box. Any string other than
        // "#transparent" goes to Color.parseColor, which throws IllegalArgumentException for a
        // value it cannot parse.
        if (backgroundColor != null) {
            if (backgroundColor.length() > 0) {
                if ("#transparent".equals(backgroundColor)) {
                    mPaint.setColor(Color.TRANSPARENT);
                } else {
                    mPaint.setColor(Color.parseColor(backgroundColor));
                }
            }

        }
        float offsetX = 10f;
        float offsetY = 5f;
        float labelHeight = lineHeight;
        float textWidth = mPaint.measureText(label) + offsetX;

        // The box sits at a fixed (5, 5) on the canvas, not at x and y, and is as wide as the
        // label plus 10.
        RectF rect = new RectF(offsetX / 2f, offsetY, offsetX / 2f + textWidth, offsetY + labelHeight);
        mCanvas.drawRoundRect(rect, offsetX / 2f, offsetY, mPaint);
        mPaint.setColor(Color.WHITE);
        if ("#transparent".equals(backgroundColor)) {
            mPaint.setColor(Color.BLACK);
        }

        // s moves the label baseline down by s / 2: half a pixel for text size below 25, one pixel
        // otherwise.
        float s = 1f;
        if (textSize < 25) s = 1f;
        else s = 2f;
        mCanvas.drawText(label, offsetX, (s + labelHeight) / 2f + offsetY - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);

        // Pad the text with spaces so its first line starts after the label box
        String middleS = "";
        // Example: if textWidth is 50, spaces are added until the padding measures at least 52.
        while (mPaint.measureText(middleS) < textWidth + 2f) {
            middleS += " ";
        }

        String mLabel = middleS + text;
        int en = mLabel.length();
        int st = 0;
        mPaint.setColor(oldColor);
        mPaint.setTextAlign(Paint.Align.LEFT);
        // Same loop as drawWrappedText over the padded string, but starting 3 pixels down.
        for (float currentHeight = 3f; currentHeight < maxHeight; currentHeight += lineHeight) {
            if (st >= en) {
                return y + currentHeight;
            }
            int next = mPaint.breakText(mLabel, st, en, true, maxWidth, null);
            String sub = mLabel.substring(st, st + next);
            int lst = sub.lastIndexOf(" ") + 1;
            int paintedCharsCount = lst;
            if (paintedCharsCount <= 0 || st + next >= en) {
                paintedCharsCount = next;
            }
            if (paintedCharsCount > 0) {
                String paintText = mLabel.substring(st, st + paintedCharsCount);
                mCanvas.drawText(paintText, x, y + currentHeight - mPaint.ascent(), mPaint);
            }
            st += paintedCharsCount;
        }
        return y + maxHeight;
    }

    public static Point getCenteredTextPoint(Paint mPaint, String text, Rect bounds) {
        Rect dependentTextBounds = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), dependentTextBounds);
        Point dependentStartPoint = new Point();
        // Integer division rounds toward zero. Example: bounds (0, 0, 100, 40), text width 30,
        // text size 20 and ascent -18 give x 35 and y 10 + 18 = 28.
        dependentStartPoint.x = (bounds.width() - dependentTextBounds.width()) / 2 + bounds.left;
        dependentStartPoint.y = (bounds.height() - (int) mPaint.getTextSize()) / 2
                - (int) mPaint.ascent() + bounds.top;
        // Text wider or taller than the bounds is pinned to the left or top edge rather than
        // starting outside them.
        if (dependentStartPoint.x < bounds.left) {
            dependentStartPoint.x = bounds.left;
        }
        if (dependentStartPoint.y < bounds.top) {
            dependentStartPoint.y = bounds.top;
        }
        return dependentStartPoint;
    }

    public static Rect insetRect(Rect r, int offset) {
        Rect insetRect = new Rect(r);
        // sort swaps edges so left <= right and top <= bottom before insetting; only the copy is
        // changed, not r.
        insetRect.sort();
        insetRect.top += offset;
        insetRect.left += offset;
        insetRect.right -= offset;
        insetRect.bottom -= offset;
        // Example: (0, 0, 10, 10) with offset 4 gives (4, 4, 6, 6), but offset 5 leaves zero size
        // and returns null. A negative offset grows the rectangle.
        if (insetRect.top >= insetRect.bottom || insetRect.left >= insetRect.right) {
            return null;
        }
        return insetRect;
    }

}
