/*
 * Draws a vertical 24-row hour column on a SurfaceView using a background thread, so drawing
 * happens off the UI thread. The view owns the geometry: it turns a base cell size and a zoom
 * scale into a row height and total content length, clamps the scroll offset to that length, and
 * pushes scroll, scale, size and surface holder into the renderer through synchronized setters
 * that wake it. The renderer first waits until it has a surface, a nonzero scale and a size. After
 * that it redraws only the visible rows each time the scroll or scale changes. Surface callbacks
 * create, replace and join the thread, and `renderer` is null between destruction and re-creation.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.calleza.AppConstants;
import tv.belteren.R;
import vn.dralevia.android.tv.common.AppPreferences;

/**
 * Surface view that draws the 24-hour timeline column.
 */
public class TimelineView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Replaced on each surfaceChanged and set to null by surfaceDestroyed, which is why the
     * setters check it for null before use.
     */
    private TimelineRenderer renderer = null;

    /**
     * Volatile because the renderer thread reads this field's copy through setScrollAndScale while
     * the UI thread writes it. It is restored from preferences or from saved state.
     */
    private volatile float scale;
    private final float baseBorderWidth;
    private float borderWidth;

    /**
     * Unscaled row height taken from ProgramListView.getBaseCellSize. In this vertical column it
     * serves as the row height, not a width.
     */
    private int channelWidth;
    /**
     * Scaled row height, never below 1, that is handed to the renderer as its cellHeight.
     */
    private int columnWidth;

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * unscaledLength is 24 rows times channelWidth. scaledLength is that value times scale,
     * rounded to the nearest int. For example, 120 * 24 * 0.5 + 0.5 gives 1440.
     */
    private int unscaledLength = 0;
    private int scaledLength = 0;
    private volatile int scrollY = 0;

    /**
     * When true, clampScroll lets the scroll overshoot either end by
     * AppConstants.PULL_THRESHOLD_PX, but only at the end the scroll is currently at.
     */
    public Boolean clampToBounds = false;

    /**
     * Render thread. Holder, size, scale and scroll are written under this object's monitor, and
     * each write calls notifyAll to wake run(). Cell size is set without the lock and without
     * waking the thread, so it takes effect on the next frame that scroll or scale triggers.
     */
    private static final class TimelineRenderer extends Thread {
        private SurfaceHolder surfaceHolder = null;
        private boolean stopped = false;
        private int width = 0;
        private int height = 0;
        private float scale = 0;
        private int scrollY = 0;

        private final Resources resources;

        private final int[] bgColors;
        private final int padding;
        private float textSize;
        private int backgroundColor;
        private int borderColor;
        private int textColor;
        private float strokeWidth;
        private int cellHeight;

        /**
         * Constructs a new instance of {@link TimelineRenderer}.
         *
         * @param context The application {@link Context}.
         */
        public TimelineRenderer(Context context) {

            // Colors are read once here. A change in resources needs a new renderer, which
            // surfaceChanged creates.
            this.resources = context.getResources();

            this.padding =
                this.resources.getDimensionPixelSize(R.dimen.pglist_cell_padding);
            this.textSize =
                this.resources.getDimension(R.dimen.pglist_timeline_fontsize);
            this.backgroundColor =
                this.resources.getColor(R.color.pglist_default_bg);
            this.borderColor = this.resources.getColor(R.color.pglist_tl_border);
            this.textColor = this.resources.getColor(R.color.pglist_tl_text);

            // load background colors
            this.bgColors = new int[] {
                this.resources.getColor(R.color.pglist_tl_bg_5),
                this.resources.getColor(R.color.pglist_tl_bg_6),
                this.resources.getColor(R.color.pglist_tl_bg_7),
                this.resources.getColor(R.color.pglist_tl_bg_8),
                this.resources.getColor(R.color.pglist_tl_bg_9),
                this.resources.getColor(R.color.pglist_tl_bg_10),
                this.resources.getColor(R.color.pglist_tl_bg_11),
                this.resources.getColor(R.color.pglist_tl_bg_12),
                this.resources.getColor(R.color.pglist_tl_bg_13),
                this.resources.getColor(R.color.pglist_tl_bg_14),
                this.resources.getColor(R.color.pglist_tl_bg_15),
                this.resources.getColor(R.color.pglist_tl_bg_16),
                this.resources.getColor(R.color.pglist_tl_bg_17),
                this.resources.getColor(R.color.pglist_tl_bg_18),
                this.resources.getColor(R.color.pglist_tl_bg_19),
                this.resources.getColor(R.color.pglist_tl_bg_20),
                this.resources.getColor(R.color.pglist_tl_bg_21),
                this.resources.getColor(R.color.pglist_tl_bg_22),
                this.resources.getColor(R.color.pglist_tl_bg_23),
                this.resources.getColor(R.color.pglist_tl_bg_0),
                this.resources.getColor(R.color.pglist_tl_bg_1),
                this.resources.getColor(R.color.pglist_tl_bg_2),
                this.resources.getColor(R.color.pglist_tl_bg_3),
                this.resources.getColor(R.color.pglist_tl_bg_4) };
        }

        /**
         * Stop rendering.
         */
        public final void stopRendering() {
            this.stopped = true;
            // The flag is set outside the lock, then notifyAll under the lock wakes run() from
            // either of its wait loops so that it sees the flag.
            synchronized (this) {
                this.notifyAll();
            }
        }

        /**
         * Set the scroll position and the scale.
         *
         * @param scrollY The Y scroll.
         * @param scale The scale.
         */
        public final synchronized void setScrollAndScale(final int scrollY,
            final float scale) {
            // Both values are stored before notifyAll so the woken thread sees a consistent pair.
            this.scale = scale;
            this.scrollY = scrollY;
            this.notifyAll();
        }

        /**
         * Set the view size.
         *
         * @param width The width.
         * @param height The height.
         */
        public final synchronized void setSize(final int width, final int height) {
            this.width = width;
            this.height = height;
            this.notifyAll();
        }

        /**
         * Set the surface holder.
         *
         * @param surfaceHolder The surface holder.
         */
        public final synchronized void setSurfaceHolder(
            final SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
            this.notifyAll();
        }

        /**
         * Set the cell dimensions.
         *
         * @param cellHeight The cell height.
         * @param strokeWidth The stroke width.
         */
        public final void setCellSize(final int cellHeight,
            final float strokeWidth) {
            // This method neither synchronizes nor notifies. The caller must set the cell size
            // before the setScrollAndScale call that triggers the frame using it, as
            // refreshRenderer and setScale do.
            this.cellHeight = cellHeight;
            this.strokeWidth = strokeWidth;
        }

        @Override
        public final void run() {

            // Any Throwable not caught inside, such as division by a cellHeight of 0, lands in the
            // outer catch and ends the thread silently.
            try {
                // The start values -1 and 0 differ from any real scroll and from the nonzero scale
                // demanded by the first loop, so the first pass of the draw loop never waits.
                int lastScrollY = -1;
                float lastScale = 0;

                // First phase: block until a surface holder, a nonzero scale and a nonzero width
                // and height have all been supplied. Constructors start the thread before any of
                // these exist.
                synchronized (this) {
                    while (!this.stopped) {
                        if (this.surfaceHolder == null
                            || this.scale == 0
                            || this.width == 0
                            || this.height == 0) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            continue;
                        }

                        break;
                    }
                }

                while (!this.stopped) {
                    synchronized (this) {
                        // A frame is drawn only when scrollY or scale differs from the last frame.
                        // setSize or setSurfaceHolder alone wakes the thread, but this wait
                        // resumes without drawing.
                        while (lastScrollY == this.scrollY
                               && lastScale == this.scale
                               && !this.stopped) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }

                        lastScrollY = this.scrollY;
                        lastScale = this.scale;
                    }

                    // Stop can arrive during the wait. Checking here avoids locking a canvas on a
                    // surface that is going away.
                    if (this.stopped) {
                        break;
                    }

                    // Only rows overlapping the view are drawn. For example, scrollY 250,
                    // cellHeight 100 and height 600 give rows 2 through 8. Out-of-range results
                    // fall back to the full span 0 to 23.
                    int visibleRowMin =
                        scrollY / cellHeight;
                    if (visibleRowMin < 0 || visibleRowMin > 23) {
                        visibleRowMin = 0;
                    }
                    int visibleRowMax =
                        (scrollY + height) / cellHeight;
                    if (visibleRowMax < 0 || visibleRowMax >= 23) {
                        visibleRowMax = 23;
                    }

                    // lockCanvas can return null when the surface is not ready. The loop then goes
                    // back to waiting for the next scroll or scale change.
                    final Canvas canvas = this.surfaceHolder.lockCanvas();
                    if (canvas == null) {
                        try {
                            this.surfaceHolder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            // ignore
                        }
                        continue;
                    }

                    try {
                        canvas.drawColor(this.backgroundColor);

                        // The stop flag is also checked between rows, so surfaceDestroyed does not
                        // wait for a full frame.
                        for (int row = visibleRowMin;
                             row <= visibleRowMax && !this.stopped; row++) {
                            final Rect r = new Rect();
                            r.left = 0;
                            r.right = this.width;
                            // Row rectangles are laid out in content coordinates and then shifted
                            // up by scrollY into view coordinates.
                            r.top = cellHeight * row;
                            r.bottom = cellHeight * (row + 1);
                            r.offset(0, 0 - this.scrollY);

                            // intersect trims r to the visible part, so the border below is drawn
                            // around the clipped piece. Rows entirely outside the view are
                            // skipped.
                            if (!r.intersect(0, 0, this.width, this.height)) {
                                continue;
                            }

                            // The clip is saved and restored per row, so each row starts from its
                            // own full rectangle.
                            canvas.save();
                            canvas.clipRect(r);

                            final Paint p = new Paint();

                            try {
                                // bgColors has 24 entries, indexed by row. Row 0 takes the hour-5
                                // color, matching the label computed below. Any row outside 0 to
                                // 23 falls back to the default background.
                                canvas.drawColor(this.bgColors[row]);
                            } catch (IndexOutOfBoundsException e) {
                                // default bg color
                                canvas.drawColor(this.backgroundColor);
                            }

                            // draw border
                            p.setColor(this.borderColor);
                            p.setStrokeWidth(this.strokeWidth);
                            p.setStyle(Paint.Style.STROKE);
                            p.setAntiAlias(true);

                            canvas.drawRect(r, p);

                            // The label area is the row inset by padding. When insetRect returns
                            // null, the row is drawn without text.
                            final Rect textRect =
                                TextRenderer.insetRect(r, this.padding);
                            if (textRect != null) {
                                canvas.clipRect(textRect);
                                p.setColor(this.textColor);
                                p.setStyle(Paint.Style.FILL);
                                p.setTextSize(this.textSize);

                                // Labels start at hour 5 and wrap. Row 0 shows "5", row 19 shows
                                // "0", and row 23 shows "4".
                                final String text = String.valueOf((row + 5) % 24);
                                final Point textPoint =
                                    TextRenderer.getCenteredTextPoint(p,
                                        text,
                                        textRect);

                                canvas
                                    .drawText(text, textPoint.x, textPoint.y, p);
                            }
                            canvas.restore();
                        }
                    } catch (Throwable e) {
                        try {
                            this.surfaceHolder.unlockCanvasAndPost(canvas);
                        } catch (Exception e2) {
                            // ignore
                        }
                        continue;
                    }

                    // Normal path: post the finished frame. A failure here is ignored and the
                    // thread keeps running.
                    try {
                        this.surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (Throwable e) {
                // the rendering thread ends
            }
        }
    }

    /**
     * Constructs a new instance of {@link TimelineView}.
     *
     * @param context The Application {@link Context}.
     */
    public TimelineView(final Context context) {
        super(context);
        this.getHolder().addCallback(this);
        // The thread starts at once and blocks in its first wait until the surface callbacks
        // supply a holder and a size.
        this.renderer = new TimelineRenderer(this.getContext());
        this.renderer.start();

        // The scale comes from preferences. Layout values stay 0 until updateLayout runs from
        // refreshRenderer, setScale or rescale.
        this.scale = AppPreferences.getProgramListScale(context);

        final Resources resources = this.getResources();
        this.channelWidth = ProgramListView.getBaseCellSize(context, resources);
        this.baseBorderWidth =
            resources.getDimension(R.dimen.pglist_cell_border_width);
    }

    /**
     * Constructs a new instance of {@link TimelineView}.
     *
     * @param context The Application {@link Context}.
     * @param attrs The attributes.
     */
    public TimelineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.getHolder().addCallback(this);
        this.renderer = new TimelineRenderer(this.getContext());
        this.renderer.start();

        this.scale = AppPreferences.getProgramListScale(context);

        final Resources resources = this.getResources();
        this.channelWidth = ProgramListView.getBaseCellSize(context, resources);
        this.baseBorderWidth =
            resources.getDimension(R.dimen.pglist_cell_border_width);
    }

    /**
     * Constructs a new instance of {@link TimelineView}.
     *
     * @param context The Application {@link Context}.
     * @param attrs The attribute set.
     * @param defStyle The default style.
     */
    public TimelineView(final Context context,
        final AttributeSet attrs,
        final int defStyle) {
        super(context, attrs, defStyle);
        this.getHolder().addCallback(this);
        this.renderer = new TimelineRenderer(this.getContext());
        this.renderer.start();

        this.scale = AppPreferences.getProgramListScale(context);

        final Resources resources = this.getResources();
        this.channelWidth = ProgramListView.getBaseCellSize(context, resources);
        this.baseBorderWidth =
            resources.getDimension(R.dimen.pglist_cell_border_width);
    }

    /**
     * Derives every scale-dependent size from channelWidth and scale. For example, channelWidth
     * 120 and scale 0.5 give a row height of 60 and a content length of 1440. It then hands the
     * row height and border width to the renderer.
     */
    private void updateLayout() {
        this.columnWidth = Math.max(1, (int) (this.channelWidth * this.scale));
        this.borderWidth =
            Math.max(1.0f, this.baseBorderWidth * this.scale);
        this.unscaledLength = this.channelWidth * 24;
        this.scaledLength = (int) ((this.unscaledLength * this.scale) + 0.5);

        if (this.renderer != null) {
            this.renderer.setCellSize(this.columnWidth,
                this.borderWidth);
        }
    }

    /**
     * Without overshoot, scrollY is bounded to the range 0 to scaledLength - viewHeight. The upper
     * bound is applied first, so content shorter than the view ends at 0. For example,
     * scaledLength 1440, viewHeight 600 and scrollY 1000 give 840.
     */
    private void clampScroll() {
        // when clampToBounds is set, the scroll may overshoot the content by a fixed margin
        if (this.clampToBounds && getScrollDirection() == 2) {
            if (this.scrollY + this.viewHeight > this.scaledLength + AppConstants.PULL_THRESHOLD_PX) {

                this.scrollY =
                    this.scaledLength + AppConstants.PULL_THRESHOLD_PX
                        - this.viewHeight;
            }
        } else {
            if (this.scrollY + this.viewHeight > this.scaledLength) {
                this.scrollY = this.scaledLength - this.viewHeight;
            }
        }

        // getScrollDirection is re-evaluated here after the upper bound may have changed scrollY.
        // The negative overshoot is allowed only when it returns 1, which happens whenever scrollY
        // is 0 or below.
        if (this.clampToBounds && getScrollDirection() == 1) {
            if (this.scrollY < -AppConstants.PULL_THRESHOLD_PX) {
                this.scrollY = -AppConstants.PULL_THRESHOLD_PX;
            }
        } else {
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }
    }


    /* Get which end of the content the scroll position is at.
    * @return 2 if scrolled past the top and reaching the end, else 1
     */
    private int getScrollDirection() {
        // Direction 2 needs both scrollY > 0 and the view bottom at or past scaledLength. For
        // example, with scaledLength 1440, viewHeight 600 and scrollY 840, the result is 2. At
        // scrollY 0, the result is 1 even if the content fits the view.
        boolean bottomToEnd = this.scrollY + this.viewHeight >= this.scaledLength;
        boolean directionDown = this.scrollY > 0;

        int result = 1;
        if(bottomToEnd){
            result = 2;
        }

        if(!directionDown){
            result = 1;
        }

        return result;
    }

    /**
     * The order matters. Holder and size are set first so the first wait can end. updateLayout
     * then sets the cell size before setScrollAndScale wakes the thread for the first frame.
     */
    private void refreshRenderer() {
        this.renderer.setSurfaceHolder(this.getHolder());
        this.renderer.setSize(this.viewWidth, this.viewHeight);

        // set the new columnWidth
        this.updateLayout();

        // keep the scroll position within the content
        this.clampScroll();

        this.renderer.setScrollAndScale(this.scrollY, this.scale);
    }

    /**
     * Apply the current scroll.
     */
    public final void applyScroll() {
        // Bounds scrollY the same way as clampScroll's non-overshoot branches, whatever
        // clampToBounds is set to, then pushes the result to the renderer.
        if (this.scrollY + this.viewHeight > this.scaledLength) {
            this.scrollY = this.scaledLength - this.viewHeight;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    /**
     * Set the scale.
     *
     * @param scale The scale.
     */
    public final void setScale(final float scale) {
        // Keeps the content point at the view's center fixed across zooms. For example, scrollY
        // 300, viewHeight 600 and length 1440 give 0.4167. At double the scale, the length is
        // 2880, so scrollY becomes 900. With scaledLength 0 before the first layout, the factor is
        // NaN or infinite, and the int cast plus clampScroll bound the result.
        final double centerFactor =
            ((double) this.scrollY + (double) this.viewHeight / 2.0)
                / (double) this.scaledLength;
        this.scale = scale;

        this.updateLayout();

        // Uses the new scaledLength from updateLayout, so updateLayout must run before this line.
        this.scrollY =
            (int) ((centerFactor * (double) this.scaledLength) - ((double) this.viewHeight / 2.0));

        this.clampScroll();

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    /**
     * Rescale the scroll position.
     *
     * @param scale The new scale.
     * @param context The application {@link Context}.
     * @param resources The resource references.
     */
    public final void rescale(final float scale,
        final Context context,
        final Resources resources) {
        // Same center-preserving zoom as setScale. It also re-reads the base cell size, then
        // repeats updateLayout's arithmetic inline.
        final double centerFactor =
            ((double) this.scrollY + (double) this.viewHeight / 2.0)
                / (double) this.scaledLength;
        this.scale = scale;
        this.channelWidth = ProgramListView.getBaseCellSize(context, resources);
        this.columnWidth = Math.max(1, (int) (this.channelWidth * this.scale));
        this.borderWidth =
            Math.max(1.0f, this.baseBorderWidth * this.scale);
        this.unscaledLength = this.channelWidth * 24;
        this.scaledLength = (int) ((this.unscaledLength * this.scale) + 0.5);

        if (this.renderer != null) {
            this.renderer.setCellSize(this.columnWidth,
                this.borderWidth);
        }

        this.scrollY =
            (int) ((centerFactor * (double) this.scaledLength) - ((double) this.viewHeight / 2.0));
        this.clampScroll();

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    /**
     * Set the Y-axis scroll position.
     *
     * @param scrollY The scroll.
     */
    public final void setScrollPosition(final int scrollY) {
        // Sets an absolute offset. moveScrollY below adds a delta instead, and both clamp and
        // redraw.
        this.scrollY = scrollY;
        this.clampScroll();

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    /**
     * Move the Y-axis scroll position.
     *
     * @param scrollY The scroll.
     */
    public final void moveScrollY(final int scrollY) {
        this.scrollY += scrollY;
        this.clampScroll();

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Keys must match the ones written in onSaveInstanceState. The restored scroll is not
            // clamped here, and layout values are not recomputed. Both happen when the next
            // surface or size callback runs.
            super.onRestoreInstanceState(bundle.getParcelable("super"));

            final float scale = bundle.getFloat("scale");
            this.scale = scale;
            this.scrollY = bundle.getInt("posY");
        } else {
            super.onRestoreInstanceState(state);
        }

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("super", superState);
        state.putFloat("scale", this.scale);
        state.putInt("posY", this.scrollY);
        return state;
    }

    @Override
    protected void onSizeChanged(final int w,
        final int h,
        final int oldw,
        final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size comes from both this callback and surfaceChanged. Either one re-clamps scroll
        // against the current scaledLength.
        this.viewWidth = w;
        this.viewHeight = h;

        if (this.renderer != null) {
            this.renderer.setSize(w, h);
        }

        this.clampScroll();

        if (this.renderer != null) {
            this.renderer.setScrollAndScale(this.scrollY, this.scale);
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder,
        final int format,
        final int width,
        final int height) {

        this.viewWidth = width;
        this.viewHeight = height;

        // The old thread is signaled to stop but not joined. A fresh thread then receives holder,
        // size, layout and scroll through refreshRenderer.
        if (this.renderer != null) {
            this.renderer.stopRendering();
            this.renderer = null;
        }
        this.renderer = new TimelineRenderer(this.getContext());
        this.renderer.start();

        this.refreshRenderer();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The renderer is null here after a previous surfaceDestroyed. Otherwise the constructor's
        // thread is reused.
        if (this.renderer == null) {
            this.renderer = new TimelineRenderer(this.getContext());
            this.renderer.start();
        }

        this.refreshRenderer();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // The loop checks the flag between rows and frames; the thread is joined, so no frame is
        // still being drawn once this returns.
        TimelineRenderer thread = this.renderer;
        thread.stopRendering();
        boolean joined = false;
        // join is retried after each interruption, so this method returns only once the render
        // thread has ended.
        while (!joined) {
            try {
                thread.join();
                joined = true;
            } catch (InterruptedException e) { }
        }
        // Clearing the field makes the scroll and scale setters skip the renderer until a new
        // surface creates one.
        this.renderer = null;
    }
}
