/*
 * Draws a horizontally scrolling strip of date cells on a SurfaceView, one column per entry of the
 * channel list's day array, each with a border and a centred date label. The UI thread keeps
 * scroll, scale and size, clamps the scroll to the scaled content, and pushes the results into a
 * private DrawThread. It does this through synchronized setters that call notifyAll. The thread
 * waits until surface, size, scale and dates are known, then redraws whenever scroll, scale or
 * dates change. Surface callbacks replace or stop the thread, and instance state keeps scale and
 * scroll in a Bundle.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.ProgramChannelList;
import vn.dralevia.android.tv.model.TvListDateOfWeek;

/**
 * The view for Date of week
 */
public class DateOfWeekView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Replaced on each surfaceChanged and set to null after surfaceDestroyed, which is why most
     * callers test it for null first.
     */
    private DrawThread drawThread = null;
    private int cellWidth;
    /**
     * Unscaled row height and cell border width, read from dimension resources in each
     * constructor.
     */
    private final int stationHeight;
    private final float cellBorderWidth;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * Zoom factor. It starts from the saved program-list preference and is later replaced by
     * setScale or by restored state.
     */
    private float scale = 1.0F;
    private int scaledCellWidth;
    private int scaledContentWidth = 0;
    private int scaledContentHeight = 0;
    private float scaledBorderWidth;

    /**
     * Scroll offsets in scaled pixels. clampScroll keeps each one between 0 and the scaled content
     * size minus the view size.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    private ProgramChannelList channelList;


    private ScrollListener scrollListener;

    public interface ScrollListener {
    }

    /**
     * Each constructor registers for surface callbacks and starts a draw thread at once. That
     * thread has no holder yet, so it waits until surfaceCreated or surfaceChanged supplies one.
     */
    public DateOfWeekView(Context context) {
        super(context);

        getHolder().addCallback(this);
        drawThread = new DrawThread(getContext());
        drawThread.start();
        this.scale = AppPreferences.getProgramListScale(context);

        Resources res = getResources();
        this.stationHeight = res.getDimensionPixelSize(R.dimen.pglist_station_height);
        this.cellBorderWidth = res.getDimension(R.dimen.pglist_cell_border_width);
    }

    public DateOfWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getHolder().addCallback(this);
        drawThread = new DrawThread(getContext());
        drawThread.start();
        this.scale = AppPreferences.getProgramListScale(context);

        Resources res = getResources();
        this.stationHeight = res.getDimensionPixelSize(R.dimen.pglist_station_height);
        this.cellBorderWidth = res.getDimension(R.dimen.pglist_cell_border_width);
    }

    public DateOfWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getHolder().addCallback(this);
        drawThread = new DrawThread(getContext());
        drawThread.start();
        this.scale = AppPreferences.getProgramListScale(context);

        Resources res = getResources();
        this.stationHeight = res.getDimensionPixelSize(R.dimen.pglist_station_height);
        this.cellBorderWidth = res.getDimension(R.dimen.pglist_cell_border_width);
    }

    /**
     * Recomputes cell and content sizes for the current scale and passes the column metrics to the
     * draw thread. The scaled cell width and border are held at a minimum of 1, so a tiny scale
     * cannot give a zero column width, which the thread divides by. Example: cellWidth 120 and
     * scale 0.5 give 60, and 4 stations give contentWidth 480 and scaledContentWidth (int)(240 +
     * 0.5) = 240.
     */
    private void updateLayout()
    {
        Resources res = getResources();
        this.cellWidth = ProgramListView.getCellWidth(getContext(), res);
        this.scaledCellWidth = Math.max(1, (int)((float) cellWidth * this.scale));
        this.scaledBorderWidth = Math.max(1.0F, this.cellBorderWidth * this.scale);

        // With no channel list the content is empty, and clampScroll then pins both offsets at 0.
        if (channelList == null) {
            this.contentWidth = 0;
            this.contentHeight = 0;
            this.scaledContentWidth = 0;
            this.scaledContentHeight = 0;
        } else {
            this.contentWidth = cellWidth * channelList.getStationCount();
            this.contentHeight = this.stationHeight;
            this.scaledContentWidth = (int)(this.contentWidth * this.scale + 0.5D);
            this.scaledContentHeight = (int)(this.contentHeight * this.scale + 0.5D);
        }

        if (drawThread != null) {
            drawThread.setColumnMetrics(scaledCellWidth, scaledBorderWidth);
        }
    }

    private void clampScroll()
    {
        // The upper bound is applied first and the lower bound last, so content smaller than the
        // view ends at 0, not a negative offset. Example: content 300, view 400 and scrollX 50
        // give -100 after the first step and 0 after the last.
        if (this.scrollX + this.viewWidth > this.scaledContentWidth) {
            this.scrollX = this.scaledContentWidth - this.viewWidth;
        }

        if (this.scrollY + this.viewHeight > this.scaledContentHeight) {
            this.scrollY = this.scaledContentHeight - this.viewHeight;
        }

        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }

    /**
     * Keeps the point at the view centre fixed while zooming. It records where the centre sits as
     * a fraction of the old scaled content, rescales, then scrolls so the same fraction lands at
     * the centre. Example: a view 400 wide, scrollX 100 and content 1000 give 0.3; at content
     * 2000, scrollX becomes 2000 × 0.3 - 200 = 400, then it is clamped.
     */
    public final void setScale(float scale) {
        double oldCenterX = (double) this.viewWidth / 2.0D;
        double oldCenterY = (double) this.viewHeight / 2.0D;
        double relCenterX = ((double) scrollX + oldCenterX) / (double) this.scaledContentWidth;
        double relCenterY = ((double) scrollY + oldCenterY) / (double) this.scaledContentHeight;

        // The fractions must be taken before updateLayout replaces the scaled content size.
        this.scale = scale;
        updateLayout();

        this.scrollX = (int)((double) this.scaledContentWidth * relCenterX - oldCenterX);
        this.scrollY = (int)((double) this.scaledContentHeight * relCenterY - oldCenterY);
        clampScroll();

        if (drawThread != null) {
            this.drawThread.setScrollAndScale(this.scrollX, scale);
        }
    }

    /**
     * Sets an absolute horizontal offset. The draw thread only ever receives the horizontal
     * offset.
     */
    public final void setScrollPosition(int scrollX) {
        this.scrollX = scrollX;
        this.clampScroll();
        if (drawThread != null) {
            this.drawThread.setScrollAndScale(this.scrollX, this.scale);
        }
    }

    public final void scrollByOffset(int dx, int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
        this.clampScroll();
        if (drawThread != null) {
            this.drawThread.setScrollAndScale(this.scrollX, this.scale);
        }
    }

    /**
     * Hands the new day array to the draw thread and marks it changed, so the thread redraws even
     * if scroll and scale are the same. Content size is then recomputed for the new station count.
     */
    public final void setChannelList(ProgramChannelList channelList) {
        this.channelList = channelList;
        if (drawThread != null) {
            this.drawThread.setDates(this.channelList);
        }
        this.updateLayout();
    }


    public final void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Restores scale and scroll from the Bundle written by onSaveInstanceState, under the keys
     * scale, posX and posY; any other Parcelable goes straight to the superclass. The offsets are
     * not clamped here; clamping happens on the next size or surface change.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle e = (Bundle) state;
            super.onRestoreInstanceState(e.getParcelable("super"));
            this.scale = e.getFloat("scale");
            this.scrollX = e.getInt("posX");
            this.scrollY = e.getInt("posY");
        } else {
            super.onRestoreInstanceState(state);
        }
        if (drawThread != null) {
            this.drawThread.setScrollAndScale(this.scrollX, this.scale);
        }
    }


    /**
     * Wraps the superclass state under the key super so onRestoreInstanceState can unwrap it.
     */
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle e = new Bundle();
        e.putParcelable("super", superState);
        e.putFloat("scale", this.scale);
        e.putInt("posX", this.scrollX);
        e.putInt("posY", this.scrollY);
        return e;
    }

    /**
     * Stores the new size and passes it to the thread, then clamps again, since a larger view can
     * push the scroll past the end of the content.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;

        if (drawThread != null) {
            this.drawThread.setViewSize(w, h);
        }

        this.clampScroll();
        if (drawThread != null) {
            this.drawThread.setScrollAndScale(this.scrollX, this.scale);
        }
    }

    /**
     * Maps the touch x to a column: the scroll offset is added to get content coordinates, and the
     * result is divided by the scaled cell width and floored. Example: x 130, scrollX 50 and cell
     * width 60 give floor(180 / 60) = 3. The event then goes to the superclass.
     */
    public boolean onTouchEvent(MotionEvent event) {
        PointF p = new PointF(event.getX(), event.getY());
        if (this.channelList != null) {
            PointF contentPoint = new PointF(p.x + 0.0f, p.y);
            contentPoint.offset((float) this.scrollX, (float) this.scrollY);
            int clickedIndex = (int) Math.floor((double)(contentPoint.x / ((float)scaledCellWidth)));
            this.channelList.getDateByIndex(clickedIndex);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Stops the current thread without joining it and starts a fresh one bound to the new holder
     * and size. The closing setScrollAndScale supplies the nonzero scale the new thread waits for
     * before its first frame.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        this.viewWidth = j;
        this.viewHeight = k;

        if (drawThread != null) {
            this.drawThread.requestStop();
            this.drawThread = null;
        }
        this.drawThread = new DrawThread(getContext());
        this.drawThread.setDates(this.channelList);
        this.drawThread.start();
        this.drawThread.setHolder(surfaceholder);
        this.drawThread.setViewSize(this.viewWidth, this.viewHeight);
        this.updateLayout();
        this.clampScroll();
        this.drawThread.setScrollAndScale(this.scrollX, this.scale);
    }

    /**
     * Reuses the thread a constructor started, or starts a new one, then supplies dates, holder,
     * size and scale. The view size may still be 0 here; in that case the thread keeps waiting
     * until onSizeChanged or surfaceChanged sets it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (drawThread == null) {
            drawThread = new DrawThread(getContext());
            drawThread.start();
        }
        drawThread.setDates(this.channelList);
        drawThread.setHolder(holder);
        drawThread.setViewSize(this.viewWidth, this.viewHeight);
        this.updateLayout();
        drawThread.setScrollAndScale(scrollX, this.scale);
    }

    /**
     * requestStop wakes the thread so it exits. It is joined, so no frame is still being drawn
     * once this returns.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        this.drawThread.requestStop();
        try {
            this.drawThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.drawThread = null;
    }

    /**
     * Renders the strip on its own thread. The UI thread writes shared fields through synchronized
     * setters that call notifyAll, and run copies scroll and scale under the same lock before
     * drawing.
     */
    private static final class DrawThread extends Thread {

        /**
         * Day entries, one per column, replaced as a whole by setDates.
         */
        private TvListDateOfWeek[] dates = null;
        private Context context = null;
        private SurfaceHolder holder = null;
        /**
         * Set by requestStop. It is checked before waiting, after waking and between columns, so a
         * stop also cuts a frame short.
         */
        private boolean stopped = false;
        private int width = 0;
        private int height = 0;
        private float scale = 0.0F;
        /**
         * Forces one redraw after setDates even when scroll and scale are unchanged; run clears it
         * when it takes the change.
         */
        private boolean datesChanged = false;
        private int scrollPosition = 0;
        private int columnWidth;
        private float borderWidth;

        private final Resources resources;
        private final int stationPadding;

        private final float baseFontSize;
        private float textSize;

        private int  backgroundColor;
        private int  alternateBackgroundColor;
        private int  borderColor;
        private int  textColor;

        public DrawThread(Context context) {
            this.resources = context.getResources();
            this.context = context;

            this.stationPadding = this.resources.getDimensionPixelSize(R.dimen.pglist_station_padding);

            this.baseFontSize = this.resources.getDimension(R.dimen.pglist_stations_fontsize);
            this.textSize = baseFontSize;

            this.backgroundColor = this.resources.getColor(R.color.pglist_st_bg);
            this.alternateBackgroundColor = this.resources.getColor(R.color.pglist_st_bg2);
            this.borderColor = this.resources.getColor(R.color.pglist_st_border);
            this.textColor = this.resources.getColor(R.color.pglist_st_text);
        }

        /**
         * Parses a yyyy-MM-dd label into a Calendar set to 15:00:00.000 in the default time zone
         * and caches it by label, so each label is parsed once per thread instance. On a parse
         * error the date stays at the current day, still set to 15:00, and that result is cached
         * too. The cached Calendar object itself is returned to every caller with that label.
         */
        private Calendar getCalendarForDate(String dateTimeString) {
            Calendar cal = null;
            if (calendarCache.containsKey(dateTimeString)) {
                cal = calendarCache.get(dateTimeString);
            } else {
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");

                cal = Calendar.getInstance();
                try {
                    Date startUTCDate = dtFormat.parse(dateTimeString);
                    // Date counts years from 1900 and months from 0, the same as Calendar.MONTH,
                    // so only the year needs an offset.
                    cal.set(Calendar.YEAR, startUTCDate.getYear() + 1900);
                    cal.set(Calendar.MONTH, startUTCDate.getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, startUTCDate.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cal.set(Calendar.HOUR_OF_DAY, 15);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                calendarCache.put(dateTimeString, cal);
            }
            return cal;
        }


        /**
         * Used only from run, on the draw thread.
         */
        Map<String,Calendar> calendarCache = new HashMap<String,Calendar>();

        /**
         * Sets the flag, then notifies under the lock, so a thread sleeping in wait wakes up and
         * sees it.
         */
        public final void requestStop() {
            this.stopped = true;
            synchronized(this) {
                this.notifyAll();
            }
        }

        /**
         * Text grows at three quarters of the zoom rate but never beyond the base size. Example:
         * scale 0.6 gives 1 + (-0.4 × 0.75) = 0.7, so the text is 70% of base; scale 1.5 gives
         * 1.375, which is capped to 1.
         */
        public final synchronized void setScrollAndScale(int scrollPosition, float scale) {
            this.scrollPosition = scrollPosition;
            this.scale = scale;
            float scaleFactor = 1.0F + (scale - 1.0F) * 0.75F;
            if (scaleFactor > 1.0F) {
                scaleFactor = 1.0F;
            }

            this.textSize = this.baseFontSize * scaleFactor;
            this.notifyAll();
        }

        public final synchronized void setViewSize(int width, int height) {
            this.width = width;
            this.height = height;
            this.notifyAll();
        }

        public final synchronized void setHolder(SurfaceHolder holder) {
            this.holder = holder;
            this.notifyAll();
        }

        public final synchronized void setDates(ProgramChannelList channelList) {
            this.dates = channelList == null?null:channelList.getDateOfWeek();
            this.datesChanged = true;
            this.notifyAll();
        }

        /**
         * Neither synchronized nor notifying, so the new metrics take effect on the next wake-up
         * caused by another setter.
         */
        public final void setColumnMetrics(int columnWidth, float borderWidth) {
            this.columnWidth = columnWidth;
            this.borderWidth = borderWidth;
        }

        /**
         * Works in two phases. First it waits until holder, size, a nonzero scale and dates all
         * exist. Then it loops, sleeping until scroll, scale or dates change and drawing one frame
         * per wake. The local scrollPosition starts at -1, so the first loop pass draws at once.
         */
        public final void run()
        {
            try {
                float scale = 0.0F;
                int scrollPosition;
                synchronized (this) {
                    // Wait until the surface, size, scale and dates are all available
                    while (!this.stopped && (this.holder == null || this.scale == 0.0F || this.width == 0
                            || this.height == 0 || this.dates == null)) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            // re-check the wait condition
                        }
                    }
                    scrollPosition = -1;
                }

                while (!this.stopped) {
                    synchronized (this) {
                        // Sleep until scroll position, scale or dates change
                        while (scrollPosition == this.scrollPosition && scale == this.scale
                                && !this.stopped && !this.datesChanged) {
                            try {
                                this.wait();
                            } catch (InterruptedException ex) {
                                // re-check the wait condition
                            }
                        }
                        // The copies are taken under the lock, so the next pass compares against
                        // the values this frame used.
                        scrollPosition = this.scrollPosition;
                        scale = this.scale;
                        this.datesChanged = false;
                    }

                    if (this.stopped) {
                        return;
                    }

                    // First and last visible column indexes for the current scroll. Example:
                    // scroll 130, width 400 and column width 60 give columns 2 to 8.
                    final int col_cycle = this.scrollPosition / this.columnWidth;
                    final int viewWidth = (this.scrollPosition + this.width) / this.columnWidth;
                    // lockCanvas returns null when the surface is not ready. The frame is then
                    // skipped and the loop waits for the next change.
                    Canvas canvas = this.holder.lockCanvas();
                    if (canvas == null) {
                        try {
                            this.holder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            // nothing to post
                        }
                        continue;
                    }

                    try {
                        canvas.drawColor(backgroundColor);
                        for (int col = col_cycle; col <= viewWidth && !this.stopped; ++col) {
                            // Columns before the first date or past the last one are skipped, so
                            // scrolling beyond the array shows only background.
                            if (col < 0 || col >= this.dates.length) {
                                continue;  // To next column
                            }

                            TvListDateOfWeek info = this.dates[col];
                            Rect cellRect = new Rect();
                            cellRect.left = col * this.columnWidth;
                            cellRect.right = cellRect.left + this.columnWidth;
                            cellRect.top = 0;
                            cellRect.bottom = this.height;
                            // Moves the cell from content coordinates to view coordinates.
                            // intersect both tests whether the cell is visible and trims the rect
                            // to the view.
                            cellRect.offset(0 - this.scrollPosition, 0);
                            if (cellRect.intersect(0, 0, this.width, this.height)) {
                                // The clip is saved and restored per cell so the border is
                                // confined to this cell.
                                canvas.save();
                                canvas.clipRect(cellRect);
                                Paint p = new Paint();
                                p.setColor(this.borderColor);
                                p.setStyle(Paint.Style.STROKE);
                                p.setStrokeWidth(this.borderWidth);
                                p.setAntiAlias(true);
                                canvas.drawRect(cellRect, p);
                                Rect drawRect = TextRenderer.insetRect(cellRect, this.stationPadding);
                                // When insetRect gives null, only the border is drawn for this
                                // cell.
                                if (drawRect != null) {
                                    canvas.clipRect(drawRect);
                                    p.setColor(this.textColor);
                                    p.setStyle(Paint.Style.FILL);
                                    p.setTextSize(this.textSize);
                                    // The label is turned into a Calendar through the cache, then
                                    // formatted into display text by the guide fragment.
                                    String newDateStr = ProgramGuideFragment.formatNewDateLabel(context.getResources(), getCalendarForDate(info.label));
                                    Point drawOrigin = TextRenderer.getCenteredTextPoint(p, newDateStr, drawRect);
                                    if (newDateStr != null) {
                                        canvas.drawText(newDateStr, (float)drawOrigin.x, (float)drawOrigin.y, p);
                                    }
                                }
                                canvas.restore();
                            }
                        }
                    } catch (Throwable throwable) {
                        // A drawing error still posts the locked canvas, so the surface is
                        // unlocked before the next frame.
                        try {
                            this.holder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            // surface already released
                        }
                        continue;
                    }

                    try {
                        this.holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        // surface already released
                    }

                }
            } catch (Throwable ex) {
                // drawing thread ends silently
            }
        }
    }
}
