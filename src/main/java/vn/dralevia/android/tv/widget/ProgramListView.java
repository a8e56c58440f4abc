package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import tv.belteren.AppController;
import tv.belteren.R;
import tv.calleza.AppConstants;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.ProgramId;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramList;
import vn.dralevia.android.tv.model.TvAlarmItem;

/**
 * The program grid: one column per station, 24 hour rows from 05:00 down, each program a cell from
 * its start to its end. StationsView (header row) and TimelineView (hour column) are its
 * neighbours and size their cells with getCellWidth and getBaseCellSize, scaled the same way, so
 * the three keep in step when given the same scroll. Scroll offsets are content pixels and are
 * kept within the content, except that while dragging the list may be pulled past its top or
 * bottom by AppConstants.PULL_THRESHOLD_PX (the pull to the previous or next day). The scroll
 * and the selection may be changed from the fragments' fling threads, so every change redraws
 * through postInvalidate.
 */
public class ProgramListView extends View {

	/** 1 while a touch that began at the left screen edge drags, 2 at the right edge, 3 otherwise. */
	public int scrollMode = 3;
	/** Set by the owner while the list is pulled past its top or bottom. */
	public boolean pullingVertically = false;
	/** Set by the owner while a finger drags the list; only then may moveBy go past the ends. */
	public boolean dragging = false;

	private ProgramList programList;
	private TvAlarmItem[] alarms;
	private ProgramId selectedId;
	private boolean descriptionVisible = true;

	private float scale;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private int scaledCellWidth = 1;
	private int scaledHourHeight = 1;
	private float scaledBorderWidth = 1;
	private float fontSize;
	private float nowLineWidth;
	private volatile int posX = 0;
	private volatile int posY = 0;

	private final float cellBorderWidth;
	private final int padding;
	private final int defaultBgColor;
	private final int cellBgColor;
	private final int borderColor;
	private final int textColor;
	private final int descriptionColor;
	private final int selectedColor;
	private final int alarmColor;
	private final int nowLineColor;
	private final Paint paint = new Paint();
	private final Paint textPaint = new Paint();

	public ProgramListView(Context context) {
		this(context, null);
	}

	public ProgramListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgramListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		this.cellBorderWidth = res.getDimension(R.dimen.pglist_cell_border_width);
		this.padding = res.getDimensionPixelSize(R.dimen.pglist_cell_padding);
		this.defaultBgColor = res.getColor(R.color.pglist_default_bg);
		this.cellBgColor = res.getColor(R.color.pglist_cell_bg);
		this.borderColor = res.getColor(R.color.pglist_cell_border);
		this.textColor = res.getColor(R.color.pglist_cell_text);
		this.descriptionColor = res.getColor(R.color.pglist_cell_description_text);
		this.selectedColor = res.getColor(R.color.pglist_cell_selected);
		this.alarmColor = res.getColor(R.color.pglist_alarm_mark);
		this.nowLineColor = res.getColor(R.color.pglist_now_line);
		this.paint.setAntiAlias(true);
		this.textPaint.setAntiAlias(true);
		this.scale = AppPreferences.getProgramListScale(context);
		recalculateLayout();
	}

	/**
	 * Width in pixels of one station column at scale 1, from the column-width setting.
	 */
	public static int getCellWidth(Context context, Resources res) {
		return dip(res, pick(res.getIntArray(R.array.pglist_cell_width_values),
				AppPreferences.getProgramListColumnWidthId(context)));
	}

	/**
	 * Height in pixels of one hour at scale 1, from the column-height setting. TimelineView draws
	 * one row of this size per hour.
	 */
	public static int getBaseCellSize(Context context, Resources res) {
		return dip(res, pick(res.getIntArray(R.array.pglist_cell_height_values),
				AppPreferences.getProgramListColumnHeightId(context)));
	}

	private static int pick(int[] values, int id) {
		return values[Math.max(0, Math.min(values.length - 1, id))];
	}

	private static int dip(Resources res, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
	}

	// ---- data the grid shows; ProgramListChannelView shows a week of one channel instead ----

	protected int getColumnCount() {
		ProgramList list = programList;
		return list == null ? 0 : list.getStationCount();
	}

	protected ProgramItem[] getItems(int startHour, int endHour, int startColumn, int endColumn) {
		ProgramList list = programList;
		return list == null ? new ProgramItem[0] : list.get(startHour, endHour, startColumn, endColumn);
	}

	/**
	 * 05:00 of the broadcast day a column shows, or -1 when it is not known.
	 */
	protected long getColumnDayStart(int column) {
		ProgramList list = programList;
		return list == null ? -1 : list.getTargetDate().getTimeInMillis();
	}

	public final void setPrograms(ProgramList programs, TvAlarmItem[] alarmItems) {
		this.programList = programs;
		applyPrograms(alarmItems);
	}

	protected final void applyPrograms(TvAlarmItem[] alarmItems) {
		this.alarms = alarmItems;
		recalculateLayout();
		clampScroll(dragging);
		postInvalidate();
	}

	// ---- size and scroll ----

	private void recalculateLayout() {
		Context context = getContext();
		Resources res = getResources();
		int cellWidth = getCellWidth(context, res);
		int hourHeight = getBaseCellSize(context, res);
		this.scaledCellWidth = Math.max(1, (int) (cellWidth * scale));
		this.scaledHourHeight = Math.max(1, (int) (hourHeight * scale));
		this.scaledBorderWidth = Math.max(1, cellBorderWidth * scale);
		// Rounded like StationsView and TimelineView, so the scroll limits match theirs.
		this.contentWidth = (int) (cellWidth * getColumnCount() * scale + 0.5);
		this.contentHeight = (int) (hourHeight * 24 * scale + 0.5);
		// Text shrinks with the zoom at three-quarter rate and never grows past its set size.
		float fontFactor = Math.min(1f, 1f + (scale - 1f) * 0.75f);
		this.fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				pick(res.getIntArray(R.array.pglist_font_size_values),
						AppPreferences.getProgramListFontSizeId(context)),
				res.getDisplayMetrics()) * fontFactor;
		this.nowLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				AppPreferences.getCurrentTimeLineWidth(context), res.getDisplayMetrics());
	}

	private int getMaxScrollY() {
		return Math.max(0, contentHeight - viewHeight);
	}

	private void clampScroll(boolean allowOverScroll) {
		int x = posX;
		int y = posY;
		if (x > contentWidth - viewWidth) x = contentWidth - viewWidth;
		if (x < 0) x = 0;
		int margin = allowOverScroll ? AppConstants.PULL_THRESHOLD_PX : 0;
		if (y > getMaxScrollY() + margin) y = getMaxScrollY() + margin;
		if (y < -margin) y = -margin;
		posX = x;
		posY = y;
	}

	/**
	 * Keeps the content point under the view centre fixed, as the neighbour views do.
	 */
	public final void setScale(float scale) {
		double centerX = viewWidth / 2.0;
		double centerY = viewHeight / 2.0;
		double ratioX = (posX + centerX) / contentWidth;
		double ratioY = (posY + centerY) / contentHeight;
		this.scale = scale;
		recalculateLayout();
		posX = (int) (ratioX * contentWidth - centerX);
		posY = (int) (ratioY * contentHeight - centerY);
		clampScroll(false);
		postInvalidate();
	}

	public final void moveBy(int dx, int dy) {
		posX += dx;
		posY += dy;
		clampScroll(dragging);
		postInvalidate();
	}

	public final void scrollToPosition(int x, int y) {
		posX = x;
		posY = y;
		clampScroll(false);
		postInvalidate();
	}

	public final Point getScrollPosition() {
		return new Point(posX, posY);
	}

	/**
	 * Scroll y that puts the given time at the top, counted from 05:00 of its broadcast day.
	 */
	public final int getScrollYForTime(long time) {
		Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
		day.setTimeInMillis(time);
		ProgramList.normalizeDate(day);
		return minutesToY((time - day.getTimeInMillis()) / 60000L);
	}

	/** Scroll y of the last page, where the end of the day is at the bottom. */
	public final int getLastPageScrollY() {
		return getMaxScrollY();
	}

	// ---- pulling past the top or bottom ----

	public final boolean isOverScrolled() {
		return getOverScrollSide() != 0;
	}

	/** 1 when pulled past the top, 2 past the bottom, 0 otherwise. */
	public final int getOverScrollSide() {
		int y = posY;
		return y < 0 ? 1 : y > getMaxScrollY() ? 2 : 0;
	}

	/** How far the list is pulled down past its top: 0 or negative. */
	public final int getTopOverScroll() {
		return Math.min(0, posY);
	}

	/** How far the list is pulled up past its bottom: 0 or positive. */
	public final int getBottomOverScroll() {
		return Math.max(0, posY - getMaxScrollY());
	}

	/** True when the pull reaches the distance at which the owner offers the day change. */
	public final boolean isPullComplete() {
		return Math.max(-getTopOverScroll(), getBottomOverScroll()) >= AppConstants.PULL_THRESHOLD_PX - 30;
	}

	public final void resetOverScroll() {
		clampScroll(false);
		postInvalidate();
	}

	public final void finishDrag() {
		dragging = false;
		resetOverScroll();
	}

	// ---- selection and lookup ----

	public final void setSelectedProgram(ProgramId id) {
		this.selectedId = id;
		postInvalidate();
	}

	public final void setDescriptionVisible(boolean visible) {
		this.descriptionVisible = visible;
		postInvalidate();
	}

	/**
	 * The program under a point given in this view's coordinates, or null.
	 */
	public final ProgramItem findProgramAt(PointF pos) {
		int x = (int) (pos.x + posX);
		int y = (int) (pos.y + posY);
		if (x < 0 || y < 0) {
			return null;
		}
		int column = x / scaledCellWidth;
		if (column >= getColumnCount()) {
			return null;
		}
		int hour = Math.min(23, y / scaledHourHeight);
		for (ProgramItem item : getItems(hour, hour, column, column)) {
			if (item.id != null && getCellRect(item).contains(x, y)) {
				return item;
			}
		}
		return null;
	}

	private int minutesToY(long minutes) {
		return (int) (minutes * scaledHourHeight / 60);
	}

	/**
	 * Cell of a program in content pixels. ProgramId.start counts minutes from 05:00 of the day its
	 * column shows, and the cell is cut at the ends of that day.
	 */
	private Rect getCellRect(ProgramItem item) {
		long start = item.id.start;
		long end = start + (item.end - item.start) / 60000L;
		int left = item.id.stationIndex * scaledCellWidth;
		return new Rect(left, minutesToY(Math.max(0, start)), left + scaledCellWidth,
				minutesToY(Math.min(24 * 60, end)));
	}

	private boolean hasAlarm(ProgramItem item) {
		TvAlarmItem[] list = alarms;
		if (list != null) {
			for (TvAlarmItem a : list) {
				if (a.stationId == item.stationId && a.start == item.start) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- drawing ----

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
		clampScroll(dragging);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(defaultBgColor);
		int count = getColumnCount();
		if (count == 0) {
			return;
		}
		int x = posX;
		int y = posY;
		int firstColumn = Math.max(0, x / scaledCellWidth);
		int lastColumn = Math.min(count - 1, (x + viewWidth) / scaledCellWidth);
		int firstHour = Math.max(0, Math.min(23, y / scaledHourHeight));
		int lastHour = Math.max(0, Math.min(23, (y + viewHeight) / scaledHourHeight));
		if (lastColumn < firstColumn) {
			return;
		}

		// The user's genre colours, by genre id.
		SparseArray<PgColorGene> genes = new SparseArray<PgColorGene>();
		AppController app = AppController.getInstance();
		ArrayList<PgColorGene> geneList = app == null ? null : app.getColorGenes();
		if (geneList != null) {
			for (PgColorGene gene : geneList) {
				genes.put(gene.getId(), gene);
			}
		}

		canvas.save();
		canvas.translate(-x, -y);
		// A program lies in every hour slot it covers, so it can come back more than once.
		HashSet<ProgramItem> drawn = new HashSet<ProgramItem>();
		for (ProgramItem item : getItems(firstHour, lastHour, firstColumn, lastColumn)) {
			if (item.id == null || !drawn.add(item)) {
				continue;
			}
			try {
				drawCell(canvas, item, genes.get(item.genre));
			} catch (Throwable t) {
				// a cell with a colour that cannot be parsed is left as it is
			}
		}
		drawNowLine(canvas, firstColumn, lastColumn);
		canvas.restore();
	}

	private void drawCell(Canvas canvas, ProgramItem item, PgColorGene gene) {
		Rect r = getCellRect(item);
		if (r.height() <= 0) {
			return;
		}
		// A genre the user set up wins over the colours sent with the program; a genre whose colour
		// is switched off gets none.
		String labelColor = item.color;
		int bgColor = parseColor(item.bgColor, cellBgColor);
		if (gene != null) {
			labelColor = gene.getActiveColor() == AppConstants.GENE_ACTIVE ? gene.getColorCode() : "#transparent";
			bgColor = gene.getActive() == AppConstants.GENE_ACTIVE ? parseColor(gene.getBgCode(), cellBgColor) : cellBgColor;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bgColor);
		canvas.drawRect(r, paint);

		if (item.imgBmp != null) {
			// an ad cell shows its picture
			canvas.drawBitmap(item.imgBmp, null, r, null);
		} else {
			Rect inner = TextRenderer.insetRect(r, padding);
			if (inner != null) {
				canvas.save();
				canvas.clipRect(inner);
				canvas.translate(inner.left, inner.top);
				textPaint.setTextSize(fontSize);
				textPaint.setColor(textColor);
				Calendar start = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
				start.setTimeInMillis(item.start);
				String minute = String.format("%02d", start.get(Calendar.MINUTE));
				float width = inner.width() - 10f;
				float bottom = TextRenderer.drawLabel(minute, canvas, textPaint,
						item.title == null ? "" : item.title, 5f, 5f, width, inner.height() - 5f, labelColor);
				if (descriptionVisible && item.description != null && item.description.length() > 0
						&& bottom < inner.height()) {
					textPaint.setColor(descriptionColor);
					TextRenderer.drawWrappedText(canvas, textPaint, item.description, 5f, bottom, width,
							inner.height() - bottom);
				}
				canvas.restore();
			}
		}

		if (hasAlarm(item)) {
			// a corner mark on programs with an alarm
			float size = Math.min(fontSize, Math.min(r.width(), r.height()));
			Path mark = new Path();
			mark.moveTo(r.right - size, r.top);
			mark.lineTo(r.right, r.top);
			mark.lineTo(r.right, r.top + size);
			mark.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(alarmColor);
			canvas.drawPath(mark, paint);
		}

		if (selectedId != null && selectedId.equals(item.id)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(selectedColor);
			canvas.drawRect(r, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scaledBorderWidth);
		paint.setColor(borderColor);
		canvas.drawRect(r, paint);
	}

	/**
	 * Marks the current time in each column whose day contains it.
	 */
	private void drawNowLine(Canvas canvas, int firstColumn, int lastColumn) {
		long now = System.currentTimeMillis();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(nowLineWidth);
		paint.setColor(nowLineColor);
		for (int column = firstColumn; column <= lastColumn; column++) {
			long dayStart = getColumnDayStart(column);
			if (dayStart >= 0 && now >= dayStart && now < dayStart + 86400000L) {
				float lineY = minutesToY((now - dayStart) / 60000L);
				canvas.drawLine(column * scaledCellWidth, lineY, (column + 1) * scaledCellWidth, lineY, paint);
			}
		}
	}

	private static int parseColor(String color, int fallback) {
		if (color == null || color.length() == 0) {
			return fallback;
		}
		try {
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
