/*
 * Draws one horizontal row of station cells, one per station of a ProgramList, onto a SurfaceView
 * from a background StationRenderThread. The view keeps scale, scroll offset and scaled content
 * size on the UI thread and clamps the scroll after each change. It pushes scroll, scale, view
 * size, cell size and stations to the thread, which sleeps on its own monitor and redraws only the
 * visible cells after a change. Surface callbacks hand the thread its holder, replace it on
 * surfaceChanged, and stop and join it on surfaceDestroyed. Touches map an X position to a station
 * index for the click listener.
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

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.ProgramList;
import vn.dralevia.android.tv.model.TvListStation;

public class StationsView extends SurfaceView implements SurfaceHolder.Callback {
	
	// quy ước ở đây là tọa độ không bao giờ âm

	private ProgramList programList;
	/**
	 * Pixel size of the view. contentWidth is cellWidth times the station count and contentHeight
	 * one station height, both unscaled; the scaled fields are these times scale, rounded.
	 */
	private int viewWidth;
	private int viewHeight;
	private int contentWidth;
	private int contentHeight;
	private float scale;
	private final int stationHeight;
	private int scaledContentWidth;
	private int scaledContentHeight;
	private int cellWidth;
	private int scaledCellWidth;
	/**
	 * Offset of the visible area into the scaled content, in pixels, which clampScroll keeps
	 * between 0 and the scaled content size minus the view size. Only scrollX reaches the render
	 * thread.
	 */
	private int scrollX;
	private int scrollY;
	private final float cellBorderWidth;
	private float scaledBorderWidth;
	private StationRenderThread renderThread = null;
	
	private OnStationClickListener listener;
	
	/**
	 * The fields shared with the UI thread are guarded by this thread object's monitor, and each
	 * synchronized setter ends with notifyAll to wake run.
	 */
	private final static class StationRenderThread extends Thread {
		private TvListStation[] stations = null;
		private SurfaceHolder holder = null;
		private boolean stopped = false;
		private int viewWidth = 0;
		private int viewHeight = 0;
		private float scale = 0;
		
		private boolean stationsChanged = false;
		
		private final int padding;
		
		private final float baseFontSize;
		private float fontSize;
		
		private int scrollX = 0;
		
		private int cellWidth;
		private float borderWidth;
		
		private int bgColor;
		private int bgColor2;
		private int borderColor;
		private int textColor;
		
		private Context context;
		
		private final Resources resources;
		public StationRenderThread(Context context) {
			super();
			
			resources = context.getResources();
			
			this.context = context;
			
			padding = resources.getDimensionPixelSize(R.dimen.pglist_station_padding);
			
			baseFontSize = resources.getDimension(R.dimen.pglist_stations_fontsize);
			
			fontSize = baseFontSize;
			
			bgColor = resources.getColor(R.color.pglist_st_bg);
			bgColor2 = resources.getColor(R.color.pglist_st_bg2);
			borderColor = resources.getColor(R.color.pglist_st_border);
			textColor = resources.getColor(R.color.pglist_st_text);
		}
		
		/**
		 * The flag is set before taking the lock, so notifyAll wakes a waiting run loop that then
		 * sees stopped and exits.
		 */
		public final void requestStop() {
			this.stopped = true;
			synchronized (this) {
				this.notifyAll();
			}
		}
		
		/**
		 * The font factor is 1 + (scale - 1) * 0.75, capped at 1. Scale 0.6 gives 0.7 of the base
		 * size, while scale 1.5 gives 1.375, which is capped, so labels never grow past the base
		 * size.
		 */
		public final synchronized void setScrollAndScale(int scrollX, float scale) {
			this.scrollX = scrollX;
			this.scale = scale;
			float newFontSize = (1f + (scale - 1f)*0.75f);
			if (newFontSize > 1) {
				newFontSize = 1;
			}
			this.fontSize = this.baseFontSize * newFontSize;
			this.notifyAll();
		}
		
		public final synchronized void setViewSize(int width, int height) {
			this.viewWidth = width;
			this.viewHeight = height;
			this.notifyAll();
		}
		
		public final synchronized void setHolder(SurfaceHolder holder) {
			this.holder = holder;
			this.notifyAll();
		}
		
		/**
		 * A null list leaves stations null, which keeps run in its first wait. stationsChanged
		 * forces a redraw even when scroll and scale are unchanged.
		 */
		public final synchronized void setStations(ProgramList progList) {
			this.stations = progList == null ? null : progList.getStations();
			stationsChanged = true;
			this.notifyAll();
		}
		
		public final void setCellSize(int cellWidth, float borderWidth) {
			this.cellWidth = cellWidth;
			this.borderWidth = borderWidth;
		}
		
		
		@Override
		public final void run() {
			try {
				int lastScrollX = -1;
				float lastScale = 0;
				
				// Waits until holder, nonzero scale, view size and stations have all arrived,
				// whatever order the setters are called in.
				synchronized (this) {
					while (!this.stopped) {
						if (this.holder != null && this.scale != 0 && this.viewWidth != 0 && this.viewHeight != 0 && this.stations != null) {
							break;
						}
						try {
							this.wait();
						} catch (InterruptedException e) { }
					}
				}
	
				while (!this.stopped) {
					
					synchronized (this) {
						// chờ đến lúc cần vẽ
						while (lastScrollX == this.scrollX && lastScale == this.scale && !this.stopped && !this.stationsChanged) {
							try {
								this.wait();
							} catch (InterruptedException e) { }
						}
						lastScrollX = this.scrollX;
						lastScale = this.scale;
						stationsChanged = false;
					}
					
					// nếu đang stop thì quay về, vòng while ở trên sẽ break
					if (this.stopped) {
						break;
					}
					
					// The visible index range is inclusive at both ends. With cellWidth 100,
					// scrollX 250 and viewWidth 300 it covers cells 2 to 5, and cell 2, spanning
					// 200 to 300, is shifted to -50..50 and clipped to 0..50 below.
					int indexStartOriginal = this.scrollX / cellWidth;
					int indexEndOriginal = (this.scrollX + this.viewWidth) / cellWidth;
					Canvas canvas = this.holder.lockCanvas();
					
					// lockCanvas gives null when no surface is available; the frame is skipped and
					// the loop waits for the next change.
					if (canvas == null) {
						try {
							this.holder.unlockCanvasAndPost(canvas);
						} catch (Exception ex) { }
						continue;
					}
					
					try {
						
						canvas.drawColor(bgColor);
						for (int st = indexStartOriginal; st <= indexEndOriginal; st ++) {
							if (this.stopped) {
								break;
							}
							
							// The end index can run past the last station, so out-of-range indices
							// are skipped.
							if (st < 0 || st >= this.stations.length) {
								continue;
							}
							
							TvListStation station = this.stations[st];
							Rect cell = new Rect();
							cell.left = cellWidth * st;
							cell.right = cell.left + cellWidth;
							cell.top = 0;
							cell.bottom = this.viewHeight;
	
							
							// nếu ở bên ngoài thì bỏ qua
							cell.offset(0 - this.scrollX, 0);
							if (!cell.intersect(0, 0, this.viewWidth, this.viewHeight)) {
								continue;
							}
							
							// khung
							canvas.save();
							canvas.clipRect(cell);
							Paint p = new Paint();
							p.setColor(this.borderColor);
							p.setStyle(Paint.Style.STROKE);
							p.setStrokeWidth(this.borderWidth);
							p.setAntiAlias(true);
							canvas.drawRect(cell, p);
							
							{
								// The label is clipped to the cell less padding and centred there;
								// when insetRect returns null only the border is drawn.
								Rect inner = TextRenderer.insetRect(cell, padding);
								if (inner != null) {
									canvas.clipRect(inner);
									p.setColor(this.textColor);
									p.setStyle(Paint.Style.FILL);
									p.setTextSize(fontSize);
									Point centerPoint = TextRenderer.getCenteredTextPoint(p, station.label, inner);
									
									canvas.drawText(station.label, centerPoint.x, centerPoint.y, p);
								}
							}
							canvas.restore();
						}
					} catch (Throwable e) {
					} finally {
						// Drawing errors are swallowed, and the canvas is posted in finally so the
						// surface is unlocked even after an error.
						try {
							this.holder.unlockCanvasAndPost(canvas);
						} catch (Exception ex) { }
					}
				}
			} catch (Throwable ex) {
			}
		}
	}
	
	/**
	 * Each constructor starts a render thread at once, and it blocks until the surface callbacks
	 * and size changes supply what it needs. The scale from AppPreferences replaces the 1 set
	 * above.
	 */
	public StationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.scale = 1;
		this.scaledContentWidth = 0;
		this.scaledContentHeight = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		
		this.getHolder().addCallback(this);
		this.renderThread = new StationRenderThread(this.getContext());
		this.renderThread.start();
		
		this.scale = AppPreferences.getProgramListScale(context);
		
		Resources resources = getResources();
		this.stationHeight = resources.getDimensionPixelSize(R.dimen.pglist_station_height);
		this.cellBorderWidth = resources.getDimension(R.dimen.pglist_cell_border_width);
	}
	
	public StationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.scale = 1;
		this.scaledContentWidth = 0;
		this.scaledContentHeight = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		
		this.getHolder().addCallback(this);
		this.renderThread = new StationRenderThread(this.getContext());
		this.renderThread.start();
		
		this.scale = AppPreferences.getProgramListScale(context);
		
		Resources resources = getResources();
		
		this.stationHeight = resources.getDimensionPixelSize(R.dimen.pglist_station_height);
		this.cellBorderWidth = resources.getDimension(R.dimen.pglist_cell_border_width);
	}
	
	public StationsView(Context context) {
		super(context);
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.scale = 1;
		this.scaledContentWidth = 0;
		this.scaledContentHeight = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		
		this.getHolder().addCallback(this);
		this.renderThread = new StationRenderThread(this.getContext());
		this.renderThread.start();
		
		this.scale = AppPreferences.getProgramListScale(context);

		Resources resources = getResources();
		
		this.stationHeight = resources.getDimensionPixelSize(R.dimen.pglist_station_height);
		this.cellBorderWidth = resources.getDimension(R.dimen.pglist_cell_border_width);
	}
	
	/**
	 * Derives cell and content sizes from scale and station count, with scaled cell and border
	 * widths of at least 1 pixel. cellWidth 120 at scale 0.5 gives 60. Ten stations give
	 * contentWidth 1200, which scales to 900 at 0.75 as 900.5 is truncated. The scaled cell size
	 * goes to the render thread for both index math and drawing.
	 */
	private void recalculateLayout() {
		Resources res = getResources();
		this.cellWidth = ProgramListView.getCellWidth(getContext(), res);
		this.scaledCellWidth = Math.max(1, (int)(this.cellWidth * this.scale));
		this.scaledBorderWidth = Math.max(1, this.cellBorderWidth * this.scale);
		if (this.programList == null) {
			this.contentWidth = 0;
			this.contentHeight = 0;
			this.scaledContentWidth = 0;
			this.scaledContentHeight = 0;
		} else {
			this.contentWidth = this.cellWidth * this.programList.getStationCount();
			this.contentHeight = this.stationHeight;
			this.scaledContentWidth = (int) (this.contentWidth * this.scale + 0.5);
			this.scaledContentHeight = (int) (this.contentHeight * this.scale + 0.5);
		}
		
		if (this.renderThread != null) this.renderThread.setCellSize(this.scaledCellWidth, this.scaledBorderWidth);
	}
	
	/**
	 * The upper bound is applied first and 0 last, so content narrower than the view pins the
	 * scroll at 0: content 900 in a view of 1000 gives -100, raised to 0.
	 */
	private void clampScroll() {
		if (scrollX + viewWidth > scaledContentWidth) scrollX = scaledContentWidth - viewWidth;
		if (scrollY + viewHeight > scaledContentHeight) scrollY = scaledContentHeight - viewHeight;
		
		if (scrollX < 0) scrollX = 0;
		if (scrollY < 0) scrollY = 0;
	}
	
	/**
	 * Adds the scroll offset and divides by the scaled cell width. pos.x 30 with scrollX 250 and
	 * cells of 100 gives index 2, and Y has no effect on the index.
	 */
	public final TvListStation getStationAt(PointF pos) {
		if (programList == null) {
			return null;
		}
		
		float posX = pos.x;
		float posY = pos.y;
		PointF posTv = new PointF(posX, posY);
		
		posTv.offset(scrollX, scrollY);
		int x = (int) Math.floor(posTv.x / scaledCellWidth);
		
		TvListStation station = programList.getStationByIndex(x);
		return station;
	}
	
	/**
	 * Keeps the content point under the view centre fixed. With view width 400, scrollX 300 and
	 * scaled width 1200, the centre sits at ratio 500/1200. At a scaled width of 2400 that point
	 * is 1000, so scrollX becomes 800 before clamping.
	 */
	public final void setScale(float scale) {
		double centerX = (this.viewWidth / 2.0);
		double centerY = (this.viewHeight / 2.0);
		
		double ratioX = (scrollX + centerX) / scaledContentWidth;
		double ratioY = (scrollY + centerY) / scaledContentHeight;
		
		this.scale = scale;
		this.recalculateLayout();
		
		scrollX = (int) (ratioX * scaledContentWidth - centerX);
		scrollY = (int) (ratioY * scaledContentHeight - centerY);
		
		clampScroll();
		
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}

	public final void setContentScrollX(int scrollX) {
		this.scrollX = scrollX;
		clampScroll();
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}
	
	/**
	 * Both offsets move, but only the X offset reaches the render thread, which draws a single
	 * row.
	 */
	public final void scrollContentBy(int scrollX, int scrollY) {
		this.scrollX += scrollX;
		this.scrollY += scrollY;
		clampScroll();
		
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}
	
	/**
	 * recalculateLayout recomputes the content width for the new station count; a null list sets
	 * the content size to 0.
	 */
	public final void setProgramList(ProgramList progList) {
		
		this.programList = progList;
		if (this.renderThread != null) this.renderThread.setStations(this.programList);
		this.recalculateLayout();
		
	}
	
	public final void setOnStationClickListener(OnStationClickListener listener) {
		this.listener = listener;
	}
	
	// edge: 2 = right end, 1 = left end
	public final void scrollToEdge(int edge) {
		if (edge == 2) {
			this.scrollX = this.scaledContentWidth - this.viewWidth;
		}
		if (edge == 1){
			this.scrollX = 0;
		}
		// Any other edge value only re-clamps the current scroll, and the right end clamps to 0
		// when the content is narrower than the view.
		clampScroll();
		
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}

	public interface OnStationClickListener {
		public void onStationClick(TvListStation station);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		
		// Reads the keys written by onSaveInstanceState, and any other Parcelable goes to the
		// superclass unchanged. Scaled sizes are not recomputed here.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("super"));
			this.scale = bundle.getFloat("scale");
			this.scrollX = bundle.getInt("posX");
			this.scrollY = bundle.getInt("posY");
		}
		else
			super.onRestoreInstanceState(state);
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superData = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", superData);
		bundle.putFloat("scale", this.scale);
		bundle.putInt("posX", this.scrollX);
		bundle.putInt("posY", this.scrollY);
		return bundle;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The new size is clamped against the current scaled content and sent to the thread so the
		// visible range follows it.
		this.viewWidth = w;
		this.viewHeight = h;
		if (this.renderThread != null) {
			this.renderThread.setViewSize(w, h);
		}
		
		clampScroll();
		
		
		if (this.renderThread != null) {
			this.renderThread.setScrollAndScale(this.scrollX, this.scale);
		}
	}
	
	/**
	 * Reports once per touch, on its first event, and the station may be null.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event) {

		// The station is looked up on every event, though only ACTION_DOWN reaches the listener.
		PointF pos = new PointF(event.getX(), event.getY());
		
		TvListStation station = this.getStationAt(pos);
		
		if (this.listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			this.listener.onStationClick(station);
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Each surface change replaces the render thread. The old one is asked to stop without
		// waiting for it, and the new one waits until it has stations, holder, size and scale, all
		// supplied below.
		this.viewWidth = width;
		this.viewHeight = height;

		if (this.renderThread != null) {
			this.renderThread.requestStop();
			this.renderThread = null;
		}
		this.renderThread = new StationRenderThread(this.getContext());
		this.renderThread.setStations(this.programList);
		this.renderThread.start();
		
		this.renderThread.setHolder(holder);

		this.renderThread.setViewSize(this.viewWidth, this.viewHeight);
		// Runs after the new thread exists so that the cell size reaches it.
		this.recalculateLayout();

		this.clampScroll();
		this.renderThread.setScrollAndScale(this.scrollX, this.scale);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reuses the thread the constructor started when one is present.
		if (this.renderThread == null) {
			this.renderThread = new StationRenderThread(this.getContext());
			this.renderThread.start();
		}
		this.renderThread.setStations(this.programList);
		this.renderThread.setHolder(holder);
		this.renderThread.setViewSize(this.viewWidth, this.viewHeight);
		this.recalculateLayout();
		
		this.renderThread.setScrollAndScale(this.scrollX, this.scale);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The field is cleared before stopping so UI-thread setters skip the stopping thread. join
		// is retried after interrupts until the thread ends, so drawing has finished once this
		// returns.
		StationRenderThread thread = this.renderThread;
		this.renderThread = null;
		thread.requestStop();
		boolean joined = false;
		while (!joined) {
			try {
				thread.join();
				joined = true;
			} catch (InterruptedException e) { }
		}
	}

}
