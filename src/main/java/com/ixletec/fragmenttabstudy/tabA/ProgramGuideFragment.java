/*
 * Shows a zoomable grid of TV programs for one area and broadcast day. A station header and a
 * timeline scroll in step with the grid, and a details panel offers alarm actions. loadPrograms
 * builds a listing URL from currentDate and the area fields and starts a StationFetchThread. Its
 * DownloadCallback fills programs and posts the swap into displayedPrograms to the UI thread.
 * Gestures move the three views together, and pinches, zoom buttons and the seek bar share
 * zoomLevel; over-scroll and edge pulls change the day when onUp runs. refreshAlarms merges stored
 * alarms into alarmItems, which both the grid and the details panel read.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import net.nend.android.NendAdInterstitial;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.calleza.AppConstants;
import tv.calleza.MyAreaEditorScreen;
import tv.calleza.WidgetUpdaterService;
import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.IndexedValueCallback;
import unnamed.ParseFailureException;
import unnamed.PostLoaderThread;
import unnamed.StationFetchThread;

import vn.dralevia.android.tv.common.AdTicker;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.common.TouchGestureDetector;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.ProgramId;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramItemAdInfo;
import vn.dralevia.android.tv.model.ProgramList;
import vn.dralevia.android.tv.model.SearchResult;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListIntentUtility;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.model.TvListWave;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;
import vn.dralevia.android.tv.widget.ChannelPickerDialog;
import vn.dralevia.android.tv.widget.ProgramListView;
import vn.dralevia.android.tv.widget.StationsView;
import vn.dralevia.android.tv.widget.TimelineView;
import vn.dralevia.android.tv.widget.VerticalSeekBar;
import vn.dralevia.android.tv.widget.WaveDialog;

/**
 * Listens to the gesture detector, to indexed value codes delivered to onValue, and to
 * interstitial completion, which it ignores. The instance is retained across configuration
 * changes, so fields such as rootView and the loaded program lists outlive the activity's view
 * hierarchy.
 */
public final class ProgramGuideFragment extends BaseTabFragment
		implements
		NendAdInterstitial.OnCompletionListener,
		IndexedValueCallback, TouchGestureDetector.OnGestureListener {
	public static Boolean sInitialized = false;
	/**
	 * Last id passed to showMyAreaPrograms; being static, it is shared by every instance.
	 */
	public static int sSelectedArea = -1;
	/**
	 * Width of the zoom range, maxZoom minus minZoom, used to map a scale onto the 0..100 seek
	 * bar; with limits 0.5 and 2.5 it is 2.0, and a scale of 1.5 maps to 50.
	 */
	public static double sScaleRange = 2.0;
	ImageView menuButton;
	private View headerView;
	private View adBannerView;
	Handler handler;
	private Button areaButton;
	private ImageView waveButton;
	private View dateView;
	private View backDateButton;
	private View nextDateButton;
	private TextView dateText;
	private TextView waveText;
	ProgramListView programListView;
	private StationsView stationsView;
	private TimelineView timelineView;
	View loadingView;
	private ProgressBar loadingProgress;
	private View detailsView;
	private LinearLayout detailsCenterLayout;
	private TextView detailsTitle;
	private TextView detailsChannel;
	/**
	 * Day being shown. Broadcast days start at 05:00, so times before 05:00 count toward the
	 * previous day whenever the date is set or a URL is built from it.
	 */
	private Calendar currentDate;
	/**
	 * Scale and finger distance captured by onPinchStart; onPinch scales startZoom by the ratio of
	 * the current distance to startDistance.
	 */
	private float startZoom;
	private float startDistance;
	/**
	 * Current scale shared by the grid, station header and timeline, clamped to [minZoom, maxZoom]
	 * by the zoom steps and pinches and saved to preferences on each change.
	 */
	private float zoomLevel;
	private float minZoom;
	private float maxZoom;
	/**
	 * Area reported by the running download; it moves into displayedArea only when that download
	 * completes.
	 */
	private TvListArea pendingArea;
	private TvListArea displayedArea;
	private ProgramItemAdInfo adInfo;
	private AdTicker tutorialHelper;
	private View popupMenu;
	/**
	 * Worker started on touch-down to decide a long press; any later scroll, fling, pinch or tap
	 * interrupts it.
	 */
	Thread longPressThread;
	/**
	 * Worker that arms a pull after the release wait; a new one starts only when the previous one
	 * is no longer alive.
	 */
	Thread pullThread;
	private TextView viewMoreActorText;
	private TextView viewMoreText;
	private TextView detailsTime;
	private TextView detailsGenre;
	private View genreColorView;
	private View descriptionDivider;
	private View creditsDivider;
	private TextView detailsDescription;
	private TextView detailsCredits;
	private Button viewMoreDetailButton;
	private Button viewMoreActorButton;
	private View alarmButton;
	TextView alarmText;
	private View calendarButton;
	private View sendButton;
	private View titleSearchButton;
	private View zoomLayout;
	private View zoomInButton;
	private View zoomOutButton;
	private View beforeLoadingView;
	private VerticalSeekBar zoomBar;
	private View stationsMarginView;
	private TouchGestureDetector gestureHandler;
	/**
	 * Fling animator thread, created in onResume and stopped and dropped in onPause, because a
	 * stopped thread cannot restart.
	 */
	private ScrollThread scrollThread;
	RelativeLayout.LayoutParams menuButtonParams;
	/**
	 * Alarms drawn on the grid; refreshAlarms writes it only from a runnable posted to handler.
	 */
	private TvAlarmItem[] alarmItems;
	private boolean fromMySchedule;
	TextView pullDownText;
	TextView pullUpText;
	TextView pullLeftText;
	TextView pullRightText;
	private View waveLayout;
	private View myListLayout;
	private View myBangumiLayout;
	/**
	 * Scroll position captured before a day change and reapplied by DownloadCallback when
	 * restoreScroll or pendingDayShift asks for it.
	 */
	private Point savedScroll;
	RelativeLayout rootLayout;
	StationsView.OnStationClickListener stationListener;
	public ProgramList programs;
	public ProgramList displayedPrograms;
	/**
	 * Alarms from the undef storage; refreshAlarms removes them from the merged list and
	 * showDetails disables the alarm button for them.
	 */
	TvAlarmItem[] undefAlarms;
	View rootView;
	View pullTopView;
	View pullBottomView;
	View pullLeftView;
	View pullRightView;
	ImageView pullUpArrow;
	ImageView pullLeftArrow;
	ImageView pullRightArrow;
	ImageView pullDownArrow;
	DisplayMetrics metrics;
	Boolean headerVisible = true;
	/**
	 * Fires on SETUP_ALARM_ACTION, which this fragment also sends after adding or deleting an
	 * alarm. Alarms reload off the UI thread with refresh false, so alarmItems changes without
	 * repainting the grid.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							ProgramGuideFragment.this.refreshAlarms(false);
						}
					}).start();
			if (AppMainTabActivity.adsRemoved) {
				adBannerView.setVisibility(View.GONE);
			}
		}
	};
	Boolean landscape = false;
	/**
	 * 0 for the wave tab, any other value for the custom area tab; read from the
	 * current_tab_program argument in onCreateView.
	 */
	private int tabMode = 0;
	private Boolean scrollToNow = false;
	/**
	 * Download in progress, if any; loadPrograms cancels the previous one before starting another,
	 * so only the latest request delivers results.
	 */
	private StationFetchThread areaDownloader = null;
	/**
	 * Ids of 1001 and above denote custom areas; 1001 is the fallback when the stored id is not in
	 * the id list.
	 */
	int areaId = 100;
	int waveAreaId = 0;
	/**
	 * Broadcast class; values of 100 and above pick the pglist_bscs_url template, lower values
	 * pick pglist_url.
	 */
	int areaCode = 100;
	private boolean firstResume = true;
	/**
	 * Scroll target reapplied after a load; -1 means unset, and the first resume restores it only
	 * when both coordinates are at least 0.
	 */
	private int savedX = -1;
	private int savedY = -1;
	private boolean zooming = false;
	private boolean skipNextTouch = false;
	/**
	 * Set by the abort button so the download's onError skips the retry dialog.
	 */
	private boolean downloadAborted = false;
	ProgramItem selectedProgram = null;
	private boolean detailsShown = false;
	/**
	 * Keeps the header buttons from opening a second picker while one is showing; each dialog
	 * clears it when it closes.
	 */
	boolean dialogOpen = false;
	/**
	 * Long-press delay read from preferences; 0 selects a program and opens its details right on
	 * touch-down.
	 */
	int touchWaitTime = 300;
	/**
	 * Pull arming delay read from preferences; 0 arms a day change as soon as a pull passes the
	 * threshold.
	 */
	int releaseWaitTime = 500;
	ArrayList<TvAlarmItem> alarmList = new ArrayList<TvAlarmItem>();
	/**
	 * Flags shared between the UI thread and the long-press and pull workers, hence volatile.
	 */
	volatile Boolean touchActive = false;
	volatile Boolean longPressPending = false;
	volatile Boolean touchEnded = false;
	volatile Boolean pullTriggered = false;
	int buttonSize = 0;
	int pendingTab = 0;
	Boolean visibleFlag = true;
	int statusBarHeight = 90;
	int screenWidth = 0;
	int screenHeight = 0;
	Boolean menuOpen = false;
	/**
	 * Where the current touch started: 1 near the left edge, 2 near the right edge, 3 elsewhere.
	 * It mirrors programListView.scrollMode.
	 */
	private int touchSide = 3;
	/**
	 * Resting positions of the four pull indicators, captured on the first scroll move and used as
	 * the origin of their offsets.
	 */
	private float pullTopStartY = 0.0F;
	private float pullBottomStartY = 0.0F;
	private float pullLeftStartX = 0.0F;
	private float pullRightStartX = 0.0F;
	private Boolean firstMove = true;
	/**
	 * Pull indicator states: idle while below the threshold, active once a release will change the
	 * day.
	 */
	public int stateIdle = 0;
	public int stateActive = 1;
	int verticalPullState = stateIdle;
	int horizontalPullState = stateIdle;
	private Boolean restoreScroll = false;
	int retryCount = 1;
	/**
	 * Set by a vertical pull in onUp: 1 for the previous day, 2 for the next. DownloadCallback
	 * consumes it and resets it to 0.
	 */
	private int pendingDayShift = 0;

	/**
	 * A missing attribute yields 0. A present but non-numeric value such as "12a" throws
	 * NumberFormatException to the caller.
	 */
	private static int parseIntAttribute(XmlPullParser pullParser, String attrName) throws NumberFormatException {
		String attrVal = pullParser.getAttributeValue(null, attrName);
		return attrVal == null ? 0 : Integer.valueOf(attrVal);
	}

	/**
	 * Fills the #year#, #month#, #day# and #dow# placeholders of main_date_format. Calendar.MONTH
	 * counts from 0, so + JANUARY + 1 turns 0 into 1. DAY_OF_WEEK counts Sunday as 1, so the label
	 * array is indexed from Sunday at 0.
	 */
	static String formatDateLabel(Resources res, Calendar date) {
		String[] dayOfWeekLabels = res.getStringArray(R.array.day_of_week_labels);
		return res.getString(R.string.main_date_format)
				.replace("#year#", String.format("%04d", date.get(Calendar.YEAR)))
				.replace("#month#", String.valueOf(date.get(Calendar.MONTH) + Calendar.JANUARY + 1))
				.replace("#day#", String.valueOf(date.get(Calendar.DAY_OF_MONTH)))
				.replace("#dow#", dayOfWeekLabels[date.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	/**
	 * A custom area (id 1001 and above) is applied only if its list is non-empty and its
	 * myarea_N.dat file exists with data. Otherwise the user is sent to set it up, and the result
	 * comes back through onActivityResult with request code 8888.
	 */
	void selectArea(final int areaId) {
		final int areaNo = AppConstants.decodeAreaId(areaId);
		if (areaId >= 1001) {
			try {
				AreaList areaIds = new AreaStorage(mainActivity, areaNo).readAreaList();
				File filesDir = mainActivity.getFilesDir();
				File chosenAreaFile = new File(filesDir.getAbsolutePath() + "/"
						+ "myarea_#id#.dat".replace("#id#", String.valueOf(areaNo)));
				// An empty file counts as missing, the same as an absent one.
				boolean areaFileMissing = !(chosenAreaFile.exists() && chosenAreaFile.length() > 0L);
				if (areaIds.size() != 0 && !areaFileMissing) {
					applyArea(areaId);
				} else {
					// The selection is persisted even though nothing loads, so onResume treats it
					// as current after the editor returns.
					if (this.tabMode == 0) {
						AppPreferences.setLastSelectedAreaId(mainActivity, areaId);
					} else {
						AppPreferences.setLastSelectedMyBangumiId(mainActivity, areaId);
					}
					this.areaId = areaId;
					areaCode = 100;
					refreshAreaLabels();
					// The placeholder replaces the grid until the area is set up, and the root
					// touch listener ignores gestures while it is visible.
					beforeLoadingView.setVisibility(View.VISIBLE);
					stationsView.setVisibility(View.INVISIBLE);
					dialogOpen = true;

					final View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_confirm_custom, null);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
					dialogBuilder.setView(layout);
					((TextView) layout.findViewById(R.id.details_description))
							.setText(mainActivity.getString(R.string.myarea_confirm_edit_new_area_message));
					((TextView) layout.findViewById(R.id.popup_title))
							.setText(mainActivity.getString(R.string.app_name));
					Button okView = (Button) layout.findViewById(R.id.btn_ok);
					Button cancelView = (Button) layout.findViewById(R.id.btn_cancel);
					// The window is sized after show(), and setCancelable(false) leaves only the
					// two buttons to close the dialog.
					final AlertDialog dialog = dialogBuilder.setOnCancelListener(new DialogCancelListener(this, this)).show();
					Window window = dialog.getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();
					wlp.width = PopupDialogs.dialogWidth;
					dialog.setCancelable(false);
					wlp.gravity = Gravity.CENTER;
					window.setAttributes(wlp);
					okView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(mainActivity, MyAreaEditorScreen.class);
							it.putExtra("MyAreaEditor.Type", 1);
							it.putExtra("MyAreaEditor.AreaID", areaNo);
							// Position of this area number in the comma-separated id list, or -1
							// when it is absent.
							it.putExtra("MyAreaEditor.AreaPos", Arrays.asList(AppPreferences.getListAreaId(mainActivity).split(",")).indexOf(String.valueOf(areaNo)));
							mainActivity.startActivityForResult(it, 8888);
							dialog.dismiss();
							dialogOpen = false;
						}
					});
					cancelView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel opens the search screen instead of the editor; both report
							// back under request code 8888.
							Intent it = new Intent(mainActivity, MyAreaSearch.class);
							it.putExtra("MyAreaSearch.AreaID", areaNo);
							it.putExtra("MyAreaSearch.Type", 1);
							mainActivity.startActivityForResult(it, 8888);
							dialog.dismiss();
							dialogOpen = false;
						}
					});
				}
			} catch (Throwable t) {
			}
		} else {
			applyArea(areaId);
		}
	}

	/**
	 * Decodes the resource and sets a copy turned 180 degrees, with filtering on, so one arrow
	 * asset also serves for the opposite direction.
	 */
	private void setRotatedImage(ImageView imageView, int res) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), res);
		Matrix matrix = new Matrix();
		matrix.postRotate(180.0F);
		imageView.setImageBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true));
	}

	// Moves to the given day if it lies within a week of today.
	private void changeDate(Calendar date) {
		// The range is inclusive, from seven days before through seven days after today's
		// normalized date, fifteen days in all. Dates outside it, or equal to the shown day,
		// change nothing.
		Calendar today = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
		ProgramList.normalizeDate(today);
		Calendar minDate = (Calendar) today.clone();
		minDate.add(Calendar.DAY_OF_MONTH, -7);
		long calTime = date.getTimeInMillis();
		Calendar maxDate = (Calendar) today.clone();
		maxDate.add(Calendar.DAY_OF_MONTH, 7);
		if (calTime <= maxDate.getTimeInMillis() && calTime >= minDate.getTimeInMillis()
				&& !currentDate.equals(date)) {
			currentDate = date;
			updateDateLabel();
			// Tells DownloadCallback to put the grid back at savedScroll once the new day arrives.
			restoreScroll = true;
			loadPrograms();
		}
	}

	/**
	 * Alarms found in the auto storage, which importAutoAlarms fills from search results, only get
	 * an explanatory alert. Any other alarm is confirmed first and then removed by AlarmCallback.
	 */
	private void confirmDeleteAlarm(TvAlarmItem alarm) {
		boolean finishing = mainActivity.isFinishing();
		try {
			if (!finishing) {
				if (new TvAlarmStorage(mainActivity, "auto").contains(alarm)) {
					PopupDialogs.showAlertDialog(mainActivity,
							mainActivity.getString(R.string.alarm_delete_title),
							mainActivity.getString(R.string.alarm_delete_cannot_from_auto));
				} else {
					PopupDialogs.showConfirmDialog(mainActivity, getString(R.string.alarm_delete_title),
							mainActivity.getString(R.string.alarm_delete_confirm)
									.replace("#title#", alarm.title),
							0,
							new AlarmCallback(this, alarm));
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Opens the single-channel guide in the tab this fragment belongs to; a null station does
	 * nothing.
	 */
	private void showStationPrograms(TvListStation station) {
		Bundle bundle = new Bundle();
		if (station != null) {
			bundle.putInt("channel_id", station.id);
			ArrayList<TvListWave> list = new TvListDatabase(mainActivity).loadAll();
			String waveLabel = null;
			for (int i = 0; i < list.size(); i++) {
				TvListWave wave = list.get(i);
				// The wave label is looked up by areaCode; when no wave matches, null goes out as
				// area_label.
				if (areaCode == wave.getId()) {
					waveLabel = wave.getLabel();
					break;
				}
			}
			bundle.putString("area_label", waveLabel);
			bundle.putParcelableArray("channel_station_list", displayedPrograms.getStations());
			bundle.putString("channel_label", "" + station.label);
			bundle.putString("channel_channel", station.channelNumber);
			bundle.putInt("channel_one_seg", station.channelNumber2);
			// channel_land is 0 only for area code 0 and 1 for every other code.
			if (areaCode == 0) {
				bundle.putInt("channel_land", 0);
			} else {
				bundle.putInt("channel_land", 1);
			}
			if (tabMode == 0) {
				mainActivity.showFragmentWithArgs("tab_a_identifier", new ChannelGuideFragment(), bundle);
				return;
			}
			mainActivity.showFragmentWithArgs("tab_b_identifier", new ChannelGuideFragment(), bundle);
		}
	}

	/**
	 * Also drives the activity's ad and tab bar; when ads are removed, the banner stays gone even
	 * while the header shows.
	 */
	void setHeaderVisible(Boolean visible) {
		headerVisible = visible;
		if (visible) {
			headerView.setVisibility(View.VISIBLE);
			adBannerView.setVisibility(View.VISIBLE);
			if (AppMainTabActivity.adsRemoved) {
				adBannerView.setVisibility(View.GONE);
			}
		} else {
			headerView.setVisibility(View.GONE);
			adBannerView.setVisibility(View.GONE);
		}
		mainActivity.showAdAndTabs();
	}

	/**
	 * Resets the button to fill its parent and centers the text before setting it.
	 */
	private void setAreaLabel(String printArea) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		areaButton.setLayoutParams(lp);
		areaButton.setGravity(Gravity.CENTER);
		areaButton.setText(printArea);
	}

	/**
	 * Parses a keyword search response and replaces the auto alarm storage with the programs that
	 * have not ended. Stations are collected by id so each program can take its channel numbers
	 * and station name, and programs whose station is absent are skipped. Success clears the
	 * last-update error flag. An ErrorResponse or any other exception sets it, while number and
	 * XML parse errors only print a trace.
	 */
	public static void importAutoAlarms(XmlPullParser parser, Context context) {
		// Midnight today in the default time zone; together with now it forms the cut-off for
		// ended programs.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long todayStart = today.getTimeInMillis();
		long now = System.currentTimeMillis();
		try {
			TvAlarmStorage autoAlarmStorage = new TvAlarmStorage(context, "auto");
			new TvAlarmConditionStorage(context, "default").getAll().toArray(new TvAlarmCondition[0]);
			SparseArray<TvListStation> stations = new SparseArray<TvListStation>();
			SearchResult result = new SearchResult(Calendar.getInstance());
			List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();
			TvListStation station = null;
			ProgramItem program = null;
			String tagName = null;
			// Which element the parser is inside: 1 Area, 2 Station, 3 Program, 0 none. Text is
			// read only in section 3.
			int section = 0;
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// tagName remembers the last opened element, so the following TEXT event knows
					// which field it fills.
					tagName = parser.getName();
					if ("Program".equals(tagName)) {
						program = new ProgramItem();
						program.stationId = parseIntAttribute(parser, "station");
						program.start = parseDateAttribute(parser, "start");
						program.end = parseDateAttribute(parser, "end");
						program.genre = parseIntAttribute(parser, "genre");
						program.color = parser.getAttributeValue(null, "color");
						program.keyword = parser.getAttributeValue(null, "keyword");
						program.exclude = parser.getAttributeValue(null, "exclude");
						section = 3;
					} else if ("Station".equals(tagName)) {
						station = new TvListStation();
						station.id = parseIntAttribute(parser, "id");
						station.channelNumber = parser.getAttributeValue(null, "channel");
						station.channelNumber2 = parseIntAttribute(parser, "channel2");
						station.label = parser.getAttributeValue(null, "label");
						section = 2;
					} else if ("Area".equals(tagName)) {
						TvListArea area = new TvListArea();
						area.id = parseIntAttribute(parser, "id");
						area.label = parser.getAttributeValue(null, "label");
						section = 1;
					}
					break;
				case XmlPullParser.END_TAG:
					// Each program is added when its closing tag arrives; a failure while adding
					// drops only that program.
					if ("Program".equals(parser.getName())) {
						try {
							result.addItem(program);
						} catch (Throwable t) {
						}
						program = null;
						section = 0;
					} else if ("Station".equals(parser.getName())) {
						try {
							stations.put(station.id, station);
							result.addStation(station);
						} catch (Throwable t) {
						}
						station = null;
						section = 0;
					} else if ("Area".equals(parser.getName())) {
						section = 0;
					} else if ("Error".equals(parser.getName())) {
						// Error elements are counted with null placeholders, and the closing
						// ErrorResponse throws. That exception lands in the generic catch, which
						// sets the error flag.
						errors.add(null);
					} else if ("ErrorResponse".equals(parser.getName())) {
						throw new TvListServiceException(errors.toArray(new TvListServiceException.ErrorItem[0]));
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					if (section == 3) {
						if ("title".equals(tagName)) {
							if (text != null && text.length() > 0) {
								// Line breaks of any style become single spaces, so "A\r\nB" reads
								// "A B".
								program.title = text.replaceAll("\\r\\n|\\r|\\n", " ");
							}
							// Reading the title resets the other text fields to empty. A program
							// without description, credits or content children after its title
							// therefore ends with empty strings rather than null.
							program.description = "";
							program.credits = "";
							program.content = "";
							// Clearing tagName keeps later whitespace text from overwriting the
							// value just read.
							tagName = null;
						} else if ("description".equals(tagName)) {
							program.description = text;
							if (program.description != null && program.description.length() > 0) {
								program.description = text.replaceAll("\\r\\n|\\r|\\n", " ");
							}
							tagName = null;
						} else if ("credits".equals(tagName)) {
							program.credits = text;
							if (text != null && text.length() > 0) {
								program.credits = text.replaceAll("\\r\\n|\\r|\\n", " ");
							}
							tagName = null;
						} else if ("content".equals(tagName)) {
							program.content = text;
							if (text != null && text.length() > 0) {
								program.content = text.replaceAll("\\r\\n|\\r|\\n", " ");
							}
							tagName = null;
						} else if ("genre".equals(tagName)) {
							if (text != null && text.length() > 0) {
								// A non-numeric genre text throws NumberFormatException and ends
								// the whole import.
								program.genre = Integer.valueOf(text);
							}
							tagName = null;
						} else if ("keyword".equals(tagName)) {
							// Null or empty keyword text is stored as an empty string; exclude
							// below follows the same rule.
							program.keyword = text;
							if (program.keyword != null && program.keyword.length() > 0) {
								program.keyword = text;
							} else {
								program.keyword = "";
							}
							tagName = null;
						} else if ("exclude".equals(tagName)) {
							program.exclude = text;
							if (program.exclude != null && program.exclude.length() > 0) {
								program.exclude = text;
							} else {
								program.exclude = "";
							}
							tagName = null;
						}
					}
					break;
				default:
					break;
				}
			}
			ArrayList<TvAlarmItem> autoAlarms = new ArrayList<TvAlarmItem>();
			// Turns each program that passes the checks into an alarm carrying its station's
			// channel numbers and label.
			for (ProgramItem item : result.get()) {
				TvListStation itemStation = stations.get(item.stationId);
				if (itemStation == null) {
					// station of this program is not in the response
				} else if (item.end >= now && item.end >= todayStart) {
					TvAlarmItem alarm = new TvAlarmItem();
					alarm.stationId = item.stationId;
					alarm.start = item.start;
					alarm.end = item.end;
					alarm.channelNumber = itemStation.channelNumber;
					alarm.channelNumber2 = itemStation.channelNumber2;
					alarm.stationName = itemStation.label;
					alarm.title = item.title;
					alarm.description = item.description;
					alarm.credits = item.credits;
					alarm.content = item.content;
					alarm.genre = item.genre;
					alarm.genreColor = item.color;
					alarm.keyword = item.keyword;
					alarm.exclude = item.exclude;
					autoAlarms.add(alarm);
				} else {
					Calendar startTime = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
					startTime.setTimeInMillis(item.start);
					new StringBuffer().append(startTime.get(Calendar.YEAR)).append(":")
							.append(startTime.get(Calendar.MONTH)).append(":")
							.append(startTime.get(Calendar.DAY_OF_MONTH)).append(":")
							.append(startTime.get(Calendar.HOUR_OF_DAY)).append(":")
							.append(String.format("%02d", startTime.get(Calendar.MINUTE)));
				}
			}
			// The whole auto set is written at once from the newly built list.
			autoAlarmStorage.putAllUpdate(autoAlarms);
			AppPreferences.setErrorAtLastAutoAlarmUpdate(context, false);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			AppPreferences.setErrorAtLastAutoAlarmUpdate(context, true);
		}
	}

	/**
	 * Converts pos in place to coordinates relative to the grid's visible rectangle, shifted down
	 * by 12dp, and reports whether the point falls inside. Callers pass the converted pos on to
	 * findProgramAt.
	 */
	private boolean isPointOnProgramList(PointF pos) {
		boolean result = false;
		Rect rc = new Rect();
		if (programListView.getGlobalVisibleRect(rc, null)) {
			// 12dp in pixels: at densityDpi 320 this is 320 / 160 * 12 = 24.
			float reductionOffset = getResources().getDisplayMetrics().densityDpi / 160.0F * 12.0F;
			pos.offset(0 - rc.left, reductionOffset + (0 - rc.top));
			if (pos.x >= 0.0F && pos.y >= 0.0F && pos.x < rc.width() && pos.y < rc.height()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reads a date attribute as UTC+7: the space between date and time becomes "T" and "+0700" is
	 * appended before parsing. A missing or empty attribute yields 1, and a malformed one throws
	 * ParseFailureException naming the attribute.
	 */
	private static long parseDateAttribute(XmlPullParser pullParser, String attrName) throws ParseFailureException {
		try {
			String attrVal = pullParser.getAttributeValue(null, attrName);
			if (attrVal != null && attrVal.length() > 0) {
				return AppConstants.ISO_DATE_FORMAT.parse(attrVal.replace(" ", "T") + "+0700").getTime();
			} else {
				return 1L;
			}
		} catch (ParseException e) {
			throw new ParseFailureException("Datetime decode error: " + attrName, e);
		}
	}

	/**
	 * Same as formatDateLabel without the year, using main_new_date_format.
	 */
	public static String formatNewDateLabel(Resources res, Calendar date) {
		String[] dayOfWeekLabels = res.getStringArray(R.array.day_of_week_labels);
		return res.getString(R.string.main_new_date_format)
				.replace("#month#", String.valueOf(date.get(Calendar.MONTH) + Calendar.JANUARY + 1))
				.replace("#day#", String.valueOf(date.get(Calendar.DAY_OF_MONTH)))
				.replace("#dow#", dayOfWeekLabels[date.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	/**
	 * Makes areaId current, persists it for the tab, refreshes the labels and reloads the grid. In
	 * tab 0 the id also becomes areaCode and the stored broadcast class.
	 */
	void applyArea(int areaId) {
		if (tabMode == 0) {
			// In tab 0 an area is a wave, and its id is the code the grid is loaded with.
			this.areaCode = areaId;
			AppPreferences.setLastSelectedAreaId(mainActivity, areaId);
			AppPreferences.setLastSelectedBroadcastClass(mainActivity, this.areaCode);
		} else {
			AppPreferences.setLastSelectedMyBangumiId(mainActivity, areaId);
			int areaNo = AppConstants.decodeAreaId(areaId);
			String listAreaId = AppPreferences.getListAreaId(mainActivity);
			String[] areaIdString = listAreaId.split(",");
			// An area id missing from the comma-separated list falls back to the first entry, and
			// the stored selection is reset to 1001.
			if (areaIdString != null && !Arrays.asList(areaIdString).contains(String.valueOf(areaNo))) {
				areaNo = 0;
				AppPreferences.setLastSelectedMyBangumiId(mainActivity, 1001);
			}
			waveAreaId = areaNo;
		}
		this.areaId = areaId;
		refreshAreaLabels();
		loadPrograms();
	}

	/**
	 * Turns the view half a turn about its center in 150 ms, and fillAfter keeps it turned.
	 * Setting the opposite arrow image and then rotating shows the pull state flipping.
	 */
	static void rotateArrow(ImageView imageView) {
		RotateAnimation ra = new RotateAnimation(
				0.0F, 180.0F,
				Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		ra.setDuration(150L);
		ra.setFillAfter(true);
		imageView.startAnimation(ra);
	}

	/**
	 * Removes the alarm from the controller and the manual storage; if either throws, nothing else
	 * happens. Otherwise the user is told, the grid repaints, and the SETUP_ALARM_ACTION broadcast
	 * and the widget update inform the rest of the app.
	 */
	void deleteAlarm(TvAlarmItem alarm) {
		try {
			AppController.getInstance().removeAlarm(alarm);
			new TvAlarmStorage(mainActivity, "manual").remove(alarm);
		} catch (Throwable t) {
			return;
		}
		if (!mainActivity.isFinishing()) {
			Toast.makeText(mainActivity,
					mainActivity.getString(R.string.alarm_deleted).replace("#title#", alarm.title),
					Toast.LENGTH_SHORT).show();
			refreshAlarms(true);
			alarmText.setText(mainActivity.getString(R.string.details_alarm));
			mainActivity.sendBroadcast(new Intent(AppConstants.SETUP_ALARM_ACTION));
			Intent it = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
			it.setClass(mainActivity, WidgetUpdaterService.class);
			mainActivity.startService(it);
		}
	}

	/**
	 * Can run on any thread: storage is read here and the result reaches the UI thread through
	 * handler. When the controller holds alarms they are used as they are; otherwise manual and
	 * auto alarms are merged from storage. Passing refresh true also repaints the grid.
	 */
	void refreshAlarms(final Boolean refresh) {
		if (mainActivity.isFinishing()) {
			return;
		}
		try {
			TvAlarmItem[] result = AppController.getInstance().getAlarms();
			if (result != null) {
				undefAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
			} else {
				// Alarms ending within ten seconds of now are left out, so one ending 5000 ms from
				// now is dropped.
				long timeLimit = 10000L + System.currentTimeMillis();
				TvAlarmStorage autoAlarmStorage = new TvAlarmStorage(mainActivity, "auto");
				TvAlarmStorage manualAlarmStorage = new TvAlarmStorage(mainActivity, "manual");
				undefAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
				TvAlarmItem[] manualItems = manualAlarmStorage.getAll();
				TvAlarmItem[] autoItems = autoAlarmStorage.getAll();
				// The TreeSet orders the merged alarms and drops any that compare equal, so an
				// alarm found in both storages appears once.
				TreeSet<TvAlarmItem> allItems = new TreeSet<TvAlarmItem>();
				for (TvAlarmItem a : manualItems) {
					if (a.end >= timeLimit) {
						allItems.add(a);
					}
				}
				for (TvAlarmItem a : autoItems) {
					if (a.end >= timeLimit) {
						allItems.add(a);
					}
				}
				// With no live alarms left, the undef list has nothing to hide and is cleared.
				if (allItems.size() == 0) {
					new TvAlarmStorage(mainActivity, "undef").clear();
				}
				if (undefAlarms != null && undefAlarms.length > 0) {
					for (TvAlarmItem a : undefAlarms) {
						if (allItems.contains(a)) {
							allItems.remove(a);
						}
					}
				}
				result = new TvAlarmItem[allItems.size()];
				int i = 0;
				for (TvAlarmItem a : allItems) {
					result[i] = a;
					i++;
				}
			}
			final TvAlarmItem[] param = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					alarmItems = param;
					if (refresh) {
						programListView.setPrograms(displayedPrograms, alarmItems);
					}
				}
			});
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds the custom-area listing URL from the broadcast day as yyyy-MM-dd and up to 50 area
	 * entries written as major-minor and joined by commas. Entries (1,2) and (3,4) give "1-2,3-4".
	 */
	private String buildMyAreaUrl(int areaNo) throws IOException {
		int count = 0;
		StringBuffer date = new StringBuffer();
		Calendar dateCopy = (Calendar) currentDate.clone();
		// Before 05:00 the listing still belongs to the previous day, matching the 05:00 day start
		// used for currentDate.
		if (dateCopy.get(Calendar.HOUR_OF_DAY) < 5) {
			dateCopy.add(Calendar.DAY_OF_MONTH, -1);
		}
		date.append(String.format("%04d", dateCopy.get(Calendar.YEAR))).append("-")
				.append(String.format("%02d", dateCopy.get(Calendar.MONTH) + Calendar.JANUARY + 1)).append("-")
				.append(String.format("%02d", dateCopy.get(Calendar.DAY_OF_MONTH)));
		AreaList areaList = new AreaStorage(mainActivity, areaNo).readAreaList();
		StringBuffer sbAreaList = new StringBuffer();
		for (Object entry : areaList) {
			AreaList.AreaEntry a = (AreaList.AreaEntry) entry;
			if (sbAreaList.length() > 0) {
				sbAreaList.append(",");
			}
			sbAreaList.append(a.major);
			sbAreaList.append("-");
			sbAreaList.append(a.minor);
			count++;
			if (count == 50) {
				break;
			}
		}
		return mainActivity.getString(R.string.myarea_url).replace("#date#", date)
				.replace("#area#", sbAreaList.toString());
	}

	/**
	 * Steps the scale by a factor of 4.05 / 3 = 1.35, clamped to the range, so 1.0 zooms in to
	 * 1.35 and out to about 0.74. The step is ignored while a pinch is in progress.
	 */
	private void zoomStep(boolean zoomIn) {
		if (!zooming) {
			if (zoomIn) {
				zoomLevel = Math.min(maxZoom, zoomLevel * 4.05F / 3.0F);
			} else {
				zoomLevel = Math.max(minZoom, zoomLevel * 3.0F / 4.05F);
			}
			AppPreferences.setProgramListScale(mainActivity, zoomLevel);
			programListView.setScale(zoomLevel);
			stationsView.setScale(zoomLevel);
			timelineView.setScale(zoomLevel);
			updateZoomButtons();
			updateZoomBar();
		}
	}

	/**
	 * Opens the area editor for the given id. The position passed is the id's index in the stored
	 * list, or the id itself when it is absent; a non-numeric list entry throws
	 * NumberFormatException.
	 */
	private void showMyAreaPrograms(int selectedAreaId) {
		String[] areaIdString = AppPreferences.getListAreaId(mainActivity).split(",");
		int position = selectedAreaId;
		if (areaIdString != null) {
			for (int i = 0; i < areaIdString.length; i++) {
				if (Integer.parseInt(areaIdString[i]) == selectedAreaId) {
					position = i;
					break;
				}
			}
		}
		mainActivity.showFragment("tab_b_identifier", new MyAreaEditorFragment(selectedAreaId, position), false, true);
		sSelectedArea = selectedAreaId;
	}

	private void loadScreenMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}

	/**
	 * Shows the placeholder for an empty custom area. Otherwise it shows the loading view and
	 * starts a new download whose results arrive through DownloadCallback.
	 */
	void loadPrograms() {
		if (isEmptyCustomArea()) {
			loadingView.setVisibility(View.GONE);
			beforeLoadingView.setVisibility(View.VISIBLE);
			mainActivity.showAdAndTabs();
		} else {
			loadingView.setVisibility(View.VISIBLE);
			beforeLoadingView.setVisibility(View.GONE);
			if (areaDownloader != null) {
				// The old download's listener is detached before cancelling, so its late callbacks
				// never reach this fragment.
				areaDownloader.setListener(null);
				areaDownloader.cancel();
				areaDownloader = null;
			}
			// A new request clears any earlier abort, so its errors are reported again.
			downloadAborted = false;
			AppPreferences.getSetupUrl(mainActivity).equals("");
			try {
				int areaCode = this.areaCode;
				String url = null;
				// Custom areas use the my-area URL. When none is built, the standard list URL is
				// formed from the date as yyyyMMdd and from areaCode.
				if (tabMode == 1) {
					int areaNo = AppConstants.decodeAreaId(areaId);
					if (areaNo != -1) {
						url = buildMyAreaUrl(areaNo);
					}
				}
				if (url == null) {
					StringBuffer date = new StringBuffer();
					Calendar dateCopy = (Calendar) currentDate.clone();
					// A currentDate at 03:00 fetches the previous calendar day, which owns the
					// hours before 05:00.
					if (dateCopy.get(Calendar.HOUR_OF_DAY) < 5) {
						dateCopy.add(Calendar.DAY_OF_MONTH, -1);
					}
					date.append(String.format("%04d", dateCopy.get(Calendar.YEAR)));
					date.append(String.format("%02d", dateCopy.get(Calendar.MONTH) + Calendar.JANUARY + 1));
					date.append(String.format("%02d", dateCopy.get(Calendar.DAY_OF_MONTH)));
					// areaCode 120 uses pglist_bscs_url and 20 uses pglist_url; both get the code
					// in place of #area#.
					if (areaCode >= 100) {
						url = mainActivity.getString(R.string.pglist_bscs_url)
								.replace("#date#", date.toString()).replace("#area#", String.valueOf(areaCode));
					} else {
						url = mainActivity.getString(R.string.pglist_url)
								.replace("#date#", date.toString()).replace("#area#", String.valueOf(areaCode));
					}
				}
				areaDownloader = new StationFetchThread(url);
				areaDownloader.setListener(new DownloadCallback());
				areaDownloader.start();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Acts only when the code differs, so picking the current wave does not reload.
	 */
	void setAreaCode(int newAreaCode) {
		if (areaCode != newAreaCode) {
			AppPreferences.setLastSelectedBroadcastClass(mainActivity, newAreaCode);
			areaCode = newAreaCode;
			refreshAreaLabels();
			loadPrograms();
		}
	}

	/**
	 * Shows the interstitial 20 ms after it reports loaded, unless ads are removed; otherwise it
	 * checks again every 300 ms. retryCount starts at 1 and is raised before each recheck, which
	 * stops once it reaches 15. It is never reset, so later calls share that budget.
	 */
	private void showInterstitialWhenReady() {
		if (mainActivity != null && mainActivity.interstitialAd.isLoaded() && !AppMainTabActivity.adsRemoved) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mainActivity.interstitialAd.show();
				}
			}, 20L);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					retryCount++;
					if (retryCount < 15) {
						showInterstitialWhenReady();
					}
				}
			}, 300L);
		}
	}

	/**
	 * Refreshes the date, area and wave texts; the wave text is empty when no stored wave has
	 * areaCode as its id.
	 */
	void refreshAreaLabels() {
		updateDateLabel();
		updateAreaLabel();
		ArrayList<TvListWave> list = new TvListDatabase(mainActivity).loadAll();
		String waveLabel = null;
		for (int i = 0; i < list.size(); i++) {
			TvListWave wave = list.get(i);
			if (this.areaCode == wave.getId()) {
				waveLabel = wave.getLabel();
				break;
			}
		}
		waveText.setText(waveLabel == null ? "" : waveLabel);
	}

	/**
	 * Tab 0 passes the index of the wave whose id equals areaId, the last match if several; tab 1
	 * passes areaId itself. ChannelPickerListener receives the choice.
	 */
	private void showAreaPicker() {
		int areaId = this.areaId;
		if (tabMode != 1) {
			refreshAreaLabels();
			// The tab-0 list marks the row of the current wave.
			ArrayList<TvListWave> waves = new TvListDatabase(mainActivity).loadAll();
			for (int i = 0; i < waves.size(); i++) {
				if (waves.get(i).getId() == this.areaId) {
					areaId = i;
				}
			}
		}
		try {
			new ChannelPickerDialog(mainActivity, areaId,
					mainActivity.getString(R.string.enquete_area_string), tabMode)
					.setListener(new ChannelPickerListener(this, this))
					.showDialog();
		} catch (Throwable t) {
		}
	}

	private void updateDateLabel() {
		dateText.setText(formatNewDateLabel(mainActivity.getResources(), currentDate));
	}

	private void showWaveDialog() {
		new WaveDialog(mainActivity, areaId, areaCode).setListener(new PickerListener(this)).show();
	}

	private void updateAreaLabel() {
		try {
			String area = ChannelLabels.findWaveLabel(mainActivity, areaId);
			setAreaLabel(area);
		} catch (Throwable t) {
		}
	}

	private void showDateDialog() {
		new DateSelector(currentDate).showDateDialog();
	}

	/**
	 * Landscape gives the panel a fixed width of dialogWidth + 200 and full height, while portrait
	 * gives full width and content height. Both center it with a 40px margin.
	 */
	private void updateDetailsLayout() {
		if (landscape) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(PopupDialogs.dialogWidth + 200,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.setMargins(40, 40, 40, 40);
			detailsCenterLayout.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.setMargins(40, 40, 40, 40);
			detailsCenterLayout.setLayoutParams(params);
		}
	}

	/**
	 * Fills the details panel for selectedProgram and animates it in, doing nothing when none is
	 * selected or the panel is already up. Items carrying an image are not shown in the panel:
	 * their description is parsed as a URI and opened in a viewer.
	 */
	private void showDetails() {
		updateDetailsLayout();
		ProgramItem program = selectedProgram;
		if (program == null || detailsShown) {
			return;
		}
		if (program.imgBmp == null) {
			// Set before filling and reset in the catch, so a failure leaves the panel hidden and
			// ready to open again.
			detailsShown = true;
			try {
				detailsTitle.setText(program.title);
				// Description and content are joined without a separator, and a null part counts
				// as empty.
				detailsDescription.setText((program.description != null ? program.description : "")
						+ (program.content != null ? program.content : ""));
				detailsCredits.setVisibility(program.credits != null ? View.VISIBLE : View.GONE);
				if (program.credits != null) {
					// Credits separate entries with |, which are shown as separate lines.
					detailsCredits.setText(program.credits.replace("|", "\n"));
				}
				// Reread here so an alarm marked undef since the last refresh also disables the
				// button.
				undefAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
				boolean undefined = false;
				if (undefAlarms != null) {
					for (TvAlarmItem a : undefAlarms) {
						if (a.stationId == program.stationId && a.start == program.start) {
							undefined = true;
							break;
						}
					}
				}
				// An undef alarm for this program keeps the default label and disables the alarm
				// button.
				if (undefined) {
					alarmText.setText(mainActivity.getString(R.string.details_alarm));
					alarmButton.setEnabled(false);
				} else {
					alarmButton.setEnabled(true);
					TvAlarmItem registeredAlarm = null;
					if (alarmItems != null) {
						// Matches by station and start time; the last matching alarm wins.
						for (TvAlarmItem a : alarmItems) {
							if (a.stationId == program.stationId && a.start == program.start) {
								registeredAlarm = a;
							}
						}
					}
					if (registeredAlarm != null) {
						alarmText.setText(mainActivity.getString(R.string.registed_alarm));
					} else {
						alarmText.setText(mainActivity.getString(R.string.details_alarm));
					}
				}
				detailsTime.setText(
						"" + ProgramFormatter.formatStationTime(displayedPrograms.getStations(), program));
				detailsChannel.setText(
						"" + ProgramFormatter.formatStationLabel(displayedPrograms.getStations(), program));
				viewMoreActorText.setVisibility(
						program.credits != null && program.credits.length() > 0 ? View.VISIBLE : View.GONE);
				descriptionDivider.setVisibility(
						((program.description != null && program.description.length() != 0)
								|| (program.credits != null && program.credits.length() != 0))
										? View.VISIBLE : View.GONE);
				creditsDivider.setVisibility(
						program.credits != null && program.credits.length() != 0 ? View.VISIBLE : View.GONE);
				displayedPrograms.getStation(program.stationId);
				Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.show_details);
				a.setFillAfter(true);
				detailsView.setVisibility(View.VISIBLE);
				detailsView.startAnimation(a);
			} catch (Throwable t) {
				detailsShown = false;
				detailsView.setVisibility(View.GONE);
			}
		} else {
			Uri uri = Uri.parse(program.description);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * Clears detailsShown at once so the next tap can open details again, while the view itself
	 * goes away when the hide animation ends.
	 */
	private void hideDetails() {
		if (detailsShown) {
			Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_details);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					detailsView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			detailsView.startAnimation(a);
			detailsShown = false;
		}
	}

	/**
	 * During a pinch both buttons are disabled and the zoom controls hidden. Otherwise each button
	 * is enabled only while it can still move the scale, and the controls show only if the
	 * preference asks for them.
	 */
	private void updateZoomButtons() {
		if (zooming) {
			zoomInButton.setEnabled(false);
			zoomOutButton.setEnabled(false);
			zoomLayout.setVisibility(View.GONE);
		} else {
			zoomInButton.setEnabled(zoomLevel < maxZoom);
			zoomOutButton.setEnabled(zoomLevel > minZoom);
			zoomLayout.setVisibility(AppPreferences.getShowZoomButton(mainActivity) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps the scale onto 0..100: with minZoom 0.5, maxZoom 2.5 and zoomLevel 1.0 the progress is
	 * 25.
	 */
	private void updateZoomBar() {
		sScaleRange = maxZoom - minZoom;
		zoomBar.updateProgress((int) ((zoomLevel - minZoom) * 100.0F / sScaleRange));
	}

	/**
	 * True for a custom area whose stored list is empty or cannot be read; ids below 1001 never
	 * count as empty.
	 */
	private boolean isEmptyCustomArea() {
		if (areaId >= 1001) {
			try {
				int areaNo = areaId - 1001;
				AppPreferences.getListAreaId(mainActivity).split(",");
				if (new AreaStorage(mainActivity, areaNo).readAreaList().size() == 0) {
					return true;
				}
			} catch (Throwable e) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reruns the saved search conditions on a background thread. Conditions that yield keyword
	 * parameters start a POST search whose result SearchCallback imports. With none, the auto
	 * storage and the controller's alarms are cleared and the grid refreshed.
	 */
	private void resetAutoAlarms() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TvAlarmCondition[] conditions = new TvAlarmConditionStorage(mainActivity, "default").getAll()
							.toArray(new TvAlarmCondition[0]);
					if (conditions != null && conditions.length > 0) {
						List<NameValuePair> keywordConditions = SearchUrlBuilder.getKeywordConditions(mainActivity,
								conditions);
						if (keywordConditions != null) {
							PostLoaderThread loader = new PostLoaderThread(
									mainActivity.getString(R.string.search_url_new_post), keywordConditions, false);
							loader.setCallback(new SearchCallback());
							loader.start();
						} else {
							new TvAlarmStorage(mainActivity, "auto").clear();
							AppController.getInstance().setAlarms((TvAlarmItem[]) null);
							refreshAlarms(true);
						}
					} else {
						new TvAlarmStorage(mainActivity, "auto").clear();
						AppController.getInstance().setAlarms((TvAlarmItem[]) null);
						refreshAlarms(true);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Code 0 carries a result string, and "OK" clears the stored setup URL. Code 1 reports a
	 * download failure with a toast, and other codes are ignored.
	 */
	@Override
	public <T> void onValue(int code, T value) {
		switch (code) {
		case 0: {
			String result = (String) value;
			if (result != null && result.equals("OK")) {
				AppPreferences.setSetupUrl(mainActivity, "");
			}
			break;
		}
		case 1:
			Toast.makeText(mainActivity, getString(R.string.dl_error), Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates a manual alarm from the program and its station, found at program.id.stationIndex in
	 * stations. If storing fails, a failure toast appears and nothing is broadcast. On success the
	 * alarm service and the widget are told and the details label switches to registered. A null
	 * program does nothing.
	 */
	final void registerManualAlarm(Context context, int areaId, TvListStation[] stations, ProgramItem program) {
		if (program != null) {
			TvAlarmItem manualAlarm = new TvAlarmItem();
			manualAlarm.areaId = areaId;
			manualAlarm.stationId = program.stationId;
			manualAlarm.start = program.start;
			manualAlarm.end = program.end;
			manualAlarm.stationName = stations[program.id.stationIndex].label;
			manualAlarm.title = program.title;
			manualAlarm.credits = program.credits;
			TvListStation station = stations[program.id.stationIndex];
			manualAlarm.genre = program.genre;
			manualAlarm.genreColor = program.color;
			manualAlarm.description = program.description;
			manualAlarm.channelNumber = program.channelNumber;
			manualAlarm.channelNumber2 = station.channelNumber2;
			manualAlarm.content = program.content;
			TvAlarmStorage manualAlarmStorage =
					new TvAlarmStorage(context.getApplicationContext(), "manual");
			try {
				AppController.getInstance().addAlarm(manualAlarm);
				manualAlarmStorage.put(manualAlarm);
			} catch (Throwable e) {
				Toast.makeText(context, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
				return;
			}
			context.sendBroadcast(new Intent(AppConstants.SETUP_ALARM_ACTION));
			Intent it = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
			it.setClass(context.getApplicationContext(), WidgetUpdaterService.class);
			context.startService(it);
			Toast.makeText(context, R.string.main_new_alarm_success, Toast.LENGTH_SHORT).show();
			alarmText.setText(mainActivity.getString(R.string.registed_alarm));
			refreshAlarms(true);
		}
	}

	/**
	 * Back closes the details panel first; only when it is not showing does the default back
	 * handling run.
	 */
	@Override
	public boolean canGoBack() {
		if (detailsShown) {
			hideDetails();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts a pinch: cancels pending long-press and pull work and records the scale and finger
	 * distance the pinch is measured from.
	 */
	@Override
	public boolean onPinchStart(float currentDistance) {
		programListView.setSelectedProgram(null);
		try {
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			if (pullThread != null) {
				pullThread.interrupt();
			}
			zooming = true;
			startZoom = zoomLevel;
			startDistance = currentDistance;
			programListView.setSelectedProgram(null);
			updateZoomButtons();
			updateZoomBar();
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Hands the fling to ScrollThread. During a vertical pull the velocity is damped, x by 10 and
	 * y by 100 (3000 px/s becomes 30), and false is returned. Otherwise the pull and drag flags
	 * are cleared and full velocity is used.
	 */
	@Override
	public boolean onFling(float velocityX, float velocityY) {
		try {
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			programListView.setSelectedProgram(null);
			if (scrollThread != null) {
				if (programListView.pullingVertically) {
					scrollThread.startFling((int) velocityX / 10, (int) velocityY / 100);
					return false;
				}
				programListView.pullingVertically = false;
				timelineView.clampToBounds = false;
				programListView.dragging = false;
				scrollThread.startFling((int) velocityX, (int) velocityY);
			}
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Stops any running fling, classifies the touch as near the left edge, near the right edge or
	 * elsewhere, and looks up the program under the finger. With touchWaitTime 0 details open at
	 * once; otherwise DelayedFetchTask waits on a worker thread.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		try {
			if (scrollThread != null && scrollThread.isFlinging()) {
				scrollThread.cancelFling();
			}
			PointF pos = new PointF(event.getX(), event.getY());
			float posx = event.getX();
			touchSide = 3;
			// Edge band of 15dp, which at densityDpi 480 is 15 * 3 = 45 px from either side.
			int horizontalMaxRange = (int) (15.0F * (metrics.densityDpi / 160.0F));
			screenWidth = metrics.widthPixels;
			programListView.scrollMode = 3;
			if (posx <= horizontalMaxRange) {
				touchSide = 1;
				programListView.scrollMode = 1;
			}
			// Checked after the left edge, so on a screen narrower than two bands the right edge
			// wins.
			if (posx >= screenWidth - horizontalMaxRange) {
				touchSide = 2;
				programListView.scrollMode = 2;
			}
			if (isPointOnProgramList(pos)) {
				selectedProgram = programListView.findProgramAt(pos);
				if (selectedProgram != null) {
					// The channel number is resolved from the displayed stations now, for later
					// use by alarm registration.
					selectedProgram.channelNumber = ProgramFormatter.getChannelNumber(displayedPrograms.getStations(),
							selectedProgram);
					if (touchWaitTime == 0) {
						programListView.setSelectedProgram(selectedProgram == null ? null : selectedProgram.id);
						showDetails();
					} else {
						longPressThread = new Thread(new DelayedFetchTask(this, this));
						longPressThread.start();
					}
				}
			}
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Scrolls the three views together for interior touches and drives the pull indicators. A
	 * vertical over-scroll or edge pull past the threshold arms a day change, at once when
	 * releaseWaitTime is 0 and otherwise through a pull worker; onUp applies it. With ads removed,
	 * scroll direction also shows or hides the ad and tabs.
	 */
	@Override
	public boolean onScroll(MotionEvent event, float x, float y) {
		try {
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			programListView.setSelectedProgram(null);
			int intX = (int) x;
			int intY = (int) y;
			// Resting positions are read once per fragment, on the first move, before any
			// indicator has been offset.
			if (firstMove) {
				firstMove = false;
				pullTopStartY = pullTopView.getY();
				pullBottomStartY = pullBottomView.getY();
				pullLeftStartX = pullLeftView.getX();
				pullRightStartX = pullRightView.getX();
			}
			// Edge pulls leave the content in place; only interior touches scroll it.
			if (programListView.scrollMode == 3) {
				programListView.moveBy(intX, intY);
				timelineView.moveScrollY(intY);
				stationsView.scrollContentBy(intX, intY);
			}
			if (programListView.isOverScrolled()) {
				programListView.pullingVertically = true;
				timelineView.clampToBounds = true;
				if (programListView.getOverScrollSide() == 1) {
					pullTopView.setVisibility(View.VISIBLE);
					// The top indicator follows half the over-scroll distance, offset by 30 px.
					pullTopView.animate().x(pullTopView.getX())
							.y(pullTopStartY - programListView.getTopOverScroll() / 2 + 30.0F).setDuration(0L).start();
					// Top over-scroll is negative and arms only once it reaches PULL_THRESHOLD_PX
					// minus 30 px. With a 240 px threshold, anything above -210 stays idle.
					if (programListView.getTopOverScroll() > -AppConstants.PULL_THRESHOLD_PX + 30) {
						pullDownText.setText(mainActivity.getString(R.string.pull_down_to_previous_day));
						if (verticalPullState != stateIdle) {
							verticalPullState = stateIdle;
							pullDownArrow.setImageResource(R.drawable.indicator_arrow_up);
							rotateArrow(pullDownArrow);
						}
					} else if (verticalPullState != stateActive) {
						if (releaseWaitTime == 0) {
							verticalPullState = stateActive;
							pullTriggered = true;
							pullDownText.setText(mainActivity.getString(R.string.release_to_previous_day));
							pullDownArrow.setImageResource(R.drawable.indicator_arrow_down);
							rotateArrow(pullDownArrow);
						} else if (pullThread == null || !pullThread.isAlive()) {
							pullThread = new Thread(new PreviousDayPullTask(this));
							pullThread.start();
						}
					}
				} else {
					pullBottomView.setVisibility(View.VISIBLE);
					pullBottomView.animate().x(pullBottomView.getX())
							.y(pullBottomStartY - programListView.getBottomOverScroll() / 2 - 30.0F).setDuration(0L)
							.start();
					// Bottom over-scroll is positive and arms at PULL_THRESHOLD_PX minus 30 px or
					// more.
					if (programListView.getBottomOverScroll() < AppConstants.PULL_THRESHOLD_PX - 30) {
						pullUpText.setText(mainActivity.getString(R.string.pull_up_to_next_day));
						if (verticalPullState != stateIdle) {
							verticalPullState = stateIdle;
							pullUpArrow.setImageResource(R.drawable.indicator_arrow_down);
							rotateArrow(pullUpArrow);
						}
					} else if (verticalPullState != stateActive) {
						if (releaseWaitTime == 0) {
							verticalPullState = stateActive;
							pullTriggered = true;
							pullUpText.setText(mainActivity.getString(R.string.release_to_next_day));
							pullUpArrow.setImageResource(R.drawable.indicator_arrow_up);
							rotateArrow(pullUpArrow);
						} else if (pullThread == null || !pullThread.isAlive()) {
							pullThread = new Thread(new NextDayPullTask(this));
							pullThread.start();
						}
					}
				}
			} else {
				// Back inside bounds, the pull ends and both vertical indicators return to their
				// resting place, hidden.
				programListView.pullingVertically = false;
				timelineView.clampToBounds = false;
				pullTopView.animate().x(pullTopView.getX()).y(pullTopStartY - 30.0F).setDuration(0L).start();
				pullTopView.setVisibility(View.GONE);
				pullBottomView.animate().x(pullBottomView.getX()).y(pullBottomStartY - 30.0F).setDuration(0L)
						.start();
				pullBottomView.setVisibility(View.GONE);
			}
			if (programListView.scrollMode != 3) {
				float positionX = event.getX();
				if (programListView.scrollMode == 1) {
					pullLeftView.setVisibility(View.VISIBLE);
					pullRightView.setVisibility(View.INVISIBLE);
					// The left indicator's width tracks the finger's x, set through a
					// zero-duration animator.
					ValueAnimator animator = ValueAnimator.ofInt(pullLeftView.getMeasuredWidth(), (int) positionX);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							int val = (Integer) valueAnimator.getAnimatedValue();
							ViewGroup.LayoutParams layoutParams = pullLeftView.getLayoutParams();
							layoutParams.width = val;
							pullLeftView.setLayoutParams(layoutParams);
						}
					});
					animator.setDuration(0L);
					animator.start();
					// Arms once the finger is PULL_THRESHOLD_PX from the left edge, 240 px at 2x
					// density.
					if (positionX < AppConstants.PULL_THRESHOLD_PX) {
						pullLeftText.setVisibility(View.GONE);
						if (horizontalPullState != stateIdle) {
							horizontalPullState = stateIdle;
							pullLeftArrow.setImageResource(R.drawable.indicator_arrow_left);
							rotateArrow(pullLeftArrow);
						}
					} else if (horizontalPullState != stateActive) {
						if (releaseWaitTime == 0) {
							horizontalPullState = stateActive;
							pullLeftText.setVisibility(View.VISIBLE);
							pullTriggered = true;
							pullLeftText.setText(mainActivity.getString(R.string.release_right_to_previous_day));
							pullLeftArrow.setImageResource(R.drawable.indicator_arrow_right);
							rotateArrow(pullLeftArrow);
						} else if (pullThread == null || !pullThread.isAlive()) {
							pullThread = new Thread(new RightPullTask(this));
							pullThread.start();
						}
					}
				} else if (programListView.scrollMode == 2) {
					pullLeftView.setVisibility(View.INVISIBLE);
					pullRightView.setVisibility(View.VISIBLE);
					// The right indicator's width is the distance from the finger to the right
					// edge.
					int newLength = (int) (screenWidth - event.getX());
					ValueAnimator animator = ValueAnimator.ofInt(pullRightView.getMeasuredWidth(), newLength);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							int val = (Integer) valueAnimator.getAnimatedValue();
							ViewGroup.LayoutParams layoutParams = pullRightView.getLayoutParams();
							layoutParams.width = val;
							pullRightView.setLayoutParams(layoutParams);
						}
					});
					animator.setDuration(0L);
					animator.start();
					if (newLength < AppConstants.PULL_THRESHOLD_PX) {
						pullRightText.setVisibility(View.GONE);
						if (horizontalPullState != stateIdle) {
							horizontalPullState = stateIdle;
							pullRightArrow.setImageResource(R.drawable.indicator_arrow_right);
							rotateArrow(pullRightArrow);
						}
					} else if (horizontalPullState != stateActive) {
						if (releaseWaitTime == 0) {
							horizontalPullState = stateActive;
							pullRightText.setVisibility(View.VISIBLE);
							pullTriggered = true;
							pullRightText.setText(mainActivity.getString(R.string.release_left_to_next_day));
							pullRightArrow.setImageResource(R.drawable.indicator_arrow_left);
							rotateArrow(pullRightArrow);
						} else if (pullThread == null || !pullThread.isAlive()) {
							pullThread = new Thread(new LeftPullTask(this));
							pullThread.start();
						}
					}
				}
			} else {
				pullLeftText.setVisibility(View.GONE);
				pullRightText.setVisibility(View.GONE);
			}
			programListView.dragging = true;
			// With ads removed, scroll direction toggles the bars. While the tab widget is
			// visible, a positive dy re-shows them. While it is hidden, a negative dy with the
			// header up shows them, and a positive dy with the header down hides the banner.
			if (AppMainTabActivity.adsRemoved) {
				if (mainActivity.isTabWidgetVisible()) {
					if (intY > 0 && headerVisible) {
						mainActivity.showAdAndTabs();
					}
				} else {
					if (intY < 0 && headerVisible) {
						mainActivity.showAdAndTabs();
					}
					if (intY > 0 && !headerVisible) {
						mainActivity.setAdBannerVisible(false);
					}
				}
			}
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Ends the pinch, re-enables the zoom controls and syncs the seek bar with the final scale.
	 */
	@Override
	public boolean onPinchEnd() {
		try {
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			if (pullThread != null) {
				pullThread.interrupt();
			}
			programListView.setSelectedProgram(null);
			zooming = false;
			updateZoomButtons();
			updateZoomBar();
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Scale follows the ratio of finger distances, clamped to the range: from 1.0 at 200 px apart,
	 * spreading to 300 px gives 1.5. The seek bar syncs only when the pinch ends.
	 */
	@Override
	public boolean onPinch(float currentDistance) {
		try {
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			float newZoom = Math.max(Math.min(currentDistance / startDistance * startZoom, maxZoom), minZoom);
			zoomLevel = newZoom;
			AppPreferences.setProgramListScale(mainActivity, newZoom);
			programListView.setScale(newZoom);
			stationsView.setScale(newZoom);
			timelineView.setScale(newZoom);
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * A pending long press with no other gesture since opens the details. Otherwise the tap ends
	 * the touch and stops the workers. On the grid it only records the program under the finger,
	 * without opening it.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		programListView.setSelectedProgram(null);
		try {
			if (longPressPending && !touchActive) {
				showDetails();
				longPressPending = false;
				return false;
			}
			touchActive = true;
			if (longPressThread != null) {
				longPressThread.interrupt();
			}
			touchEnded = true;
			if (pullThread != null) {
				pullThread.interrupt();
			}
			if (zooming) {
				return false;
			}
			if (skipNextTouch) {
				skipNextTouch = false;
				return false;
			}
			programListView.setSelectedProgram(null);
			PointF pos = new PointF(event.getX(), event.getY());
			// isPointOnProgramList converts pos in place, so findProgramAt receives grid
			// coordinates.
			if (isPointOnProgramList(pos)) {
				selectedProgram = programListView.findProgramAt(pos);
				return true;
			}
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Shows the title, time, description and content of selectedProgram in a separate dialog
	 * without a title bar.
	 */
	public void showDetailDialog() {
		Dialog dialog = new Dialog(mainActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_detail);
		ProgramItem program = selectedProgram;
		((TextView) dialog.findViewById(R.id.details_title)).setText("" + program.title);
		((TextView) dialog.findViewById(R.id.details_time))
				.setText("" + ProgramFormatter.formatStationTime(displayedPrograms.getStations(), program));
		((TextView) dialog.findViewById(R.id.details_description)).setText(program.description != null ? program.description : "");
		((TextView) dialog.findViewById(R.id.details_content)).setText(program.content != null ? program.content : "");
		dialog.show();
	}

	public void searchActors() {
		PopupDialogs.showCreditsDialog(mainActivity, selectedProgram);
	}

	/**
	 * Does its work 200 ms after the finger lifts. A triggered edge pull moves the day by one: the
	 * left edge goes back and the right edge forward. A triggered vertical pull does the same and
	 * sets pendingDayShift, so the new day opens at its end or its start. Every pull indicator,
	 * state and drag flag is then reset.
	 */
	@Override
	public boolean onUp() {
		savedScroll = programListView.getScrollPosition();
		if (pullThread != null && pullThread.isAlive()) {
			pullThread.interrupt();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (horizontalPullState != stateIdle && programListView.scrollMode != 3) {
					if (pullTriggered) {
						Calendar date = (Calendar) currentDate.clone();
						// After the day changes, the station header jumps to the edge the pull
						// started from.
						if (programListView.scrollMode == 1) {
							date.add(Calendar.DAY_OF_MONTH, -1);
						}
						if (programListView.scrollMode == 2) {
							date.add(Calendar.DAY_OF_MONTH, 1);
						}
						changeDate(date);
						if (touchSide == 1) {
							stationsView.scrollToEdge(1);
						} else if (touchSide == 2) {
							stationsView.scrollToEdge(2);
						}
					}
				} else if (programListView.pullingVertically) {
					if (pullTriggered) {
						Calendar date = (Calendar) currentDate.clone();
						// A top pull means the previous day, which opens at its last page; a
						// bottom pull means the next day, which opens at the top.
						if (programListView.getOverScrollSide() == 1) {
							date.add(Calendar.DAY_OF_MONTH, -1);
							pendingDayShift = 1;
						}
						if (programListView.getOverScrollSide() == 2) {
							date.add(Calendar.DAY_OF_MONTH, 1);
							pendingDayShift = 2;
						}
						// The day changes only if the list reports the pull complete.
						if (programListView.isPullComplete()) {
							changeDate(date);
						}
						if (currentDate != date) {
							pendingDayShift = 0;
						}
					}
					// Clears the over-scroll and reapplies the timeline scroll whether or not the
					// day changed.
					programListView.resetOverScroll();
					timelineView.applyScroll();
				}
				touchSide = 3;
				programListView.scrollMode = 3;
				if (programListView.dragging) {
					programListView.finishDrag();
				}
				verticalPullState = stateIdle;
				horizontalPullState = stateIdle;
				pullDownArrow.setImageResource(R.drawable.indicator_arrow_up);
				rotateArrow(pullDownArrow);
				pullUpArrow.setImageResource(R.drawable.indicator_arrow_down);
				rotateArrow(pullUpArrow);
				pullLeftArrow.setImageResource(R.drawable.indicator_arrow_left);
				rotateArrow(pullLeftArrow);
				pullRightArrow.setImageResource(R.drawable.indicator_arrow_right);
				rotateArrow(pullRightArrow);
				pullTopView.animate().x(pullTopView.getX()).y(pullTopStartY - 30.0F)
						.setDuration(AppConstants.PULL_RESET_DURATION).start();
				pullTopView.setVisibility(View.GONE);
				pullBottomView.animate().x(pullBottomView.getX()).y(pullBottomStartY - 30.0F)
						.setDuration(AppConstants.PULL_RESET_DURATION).start();
				pullBottomView.setVisibility(View.GONE);
				pullLeftView.animate().y(pullLeftView.getY()).x(pullLeftStartX)
						.setDuration(AppConstants.PULL_RESET_DURATION).start();
				pullLeftView.setVisibility(View.GONE);
				ValueAnimator animator = ValueAnimator.ofInt(pullLeftView.getMeasuredWidth(), 0);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						int val = (Integer) valueAnimator.getAnimatedValue();
						ViewGroup.LayoutParams layoutParams = pullLeftView.getLayoutParams();
						layoutParams.width = val;
						pullLeftView.setLayoutParams(layoutParams);
					}
				});
				animator.setDuration(0L);
				animator.start();
				pullRightView.setVisibility(View.GONE);
				programListView.pullingVertically = false;
				timelineView.clampToBounds = false;
				programListView.dragging = false;
				pullTriggered = false;
			}
		}, 200L);
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 8888 && resultCode == Activity.RESULT_OK) {
			int editedAreaId = intent.getIntExtra("MyAreaEditor.AreaID", 0);
			// The editor returns the area's position in the stored id list; that id plus 1001 is the
			// custom area id.
			String[] ids = AppPreferences.getListAreaId(mainActivity).split(",");
			selectArea((editedAreaId >= 0 && editedAreaId < ids.length ? Integer.parseInt(ids[editedAreaId]) : editedAreaId) + 1001);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode statusCode) {
	}

	/**
	 * Landscape shows the floating menu button and refreshes the screen size; portrait hides it
	 * and brings the header back. Either way the edge-pull mode is reset because the edges moved.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			loadScreenMetrics();
			if (menuButton != null) {
				menuButton.setVisibility(View.VISIBLE);
			}
			updateDetailsLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
			if (menuButton != null) {
				menuButton.setVisibility(View.INVISIBLE);
				menuButton.setImageResource(R.drawable.button_show_menu);
			}
			setHeaderVisible(true);
			updateDetailsLayout();
		}
		touchSide = 3;
		programListView.scrollMode = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation, and with it rootView, the loaded program
		// lists and the download; onCreateView relies on this to reuse rootView.
		setRetainInstance(true);
	}

	/**
	 * Inflates and wires the layout only the first time; later calls reuse the retained rootView
	 * after detaching it from its old parent. The alarm receiver is registered on every call,
	 * matching the unregister in onDestroyView. On first creation it restores the date, area and
	 * scale, then either reloads or reuses retained programs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		IntentFilter filter = new IntentFilter(AppConstants.SETUP_ALARM_ACTION);
		getActivity().registerReceiver(refreshReceiver, filter);
		if (bundle != null) {
			tabMode = bundle.getInt("current_tab_program", 0);
		}
		Resources resources = getResources();
		metrics = resources.getDisplayMetrics();
		buttonSize = (int) (50.0F * (metrics.densityDpi / 160.0F));
		// Global pull threshold of 120dp (240 px on a 2x screen), shared with the pull checks in
		// onScroll.
		AppConstants.PULL_THRESHOLD_PX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.0F,
				resources.getDisplayMetrics());
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.main_new_fragment, container, false);
			mainActivity.showAdAndTabs();
			handler = new Handler();
			// Initial alarm load off the UI thread; handler already exists, so the result can be
			// posted back.
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							ProgramGuideFragment.this.refreshAlarms(false);
						}
					}).start();
			try {
				Intent it = mainActivity.getIntent();
				Bundle b = it.getExtras();
				if (b != null) {
					fromMySchedule = b.getBoolean("from_my_schedule");
				}
				rootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_root_main);
				int dLength = (int) (mainActivity.getResources().getDisplayMetrics().densityDpi / 160.0F * 50.0F);
				menuButton = new ImageView(mainActivity);
				menuButton.setImageResource(R.drawable.button_show_menu);
				if (!landscape) {
					menuButton.setVisibility(View.INVISIBLE);
				}
				menuButtonParams = new RelativeLayout.LayoutParams(dLength, dLength);
				// Floating menu button, 50dp square at the bottom center, visible only in
				// landscape and dragged through DragTouchListener.
				menuButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				menuButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				rootLayout.addView(menuButton, menuButtonParams);
				menuButton.setOnTouchListener(new DragTouchListener(this));

				pullTopView = rootView.findViewById(R.id.text_pull2refresh);
				pullBottomView = rootView.findViewById(R.id.text_pull2refresh_bottom);
				pullLeftView = rootView.findViewById(R.id.text_pull2refresh_left);
				pullRightView = rootView.findViewById(R.id.text_pull2refresh_right);
				pullUpArrow = (ImageView) rootView.findViewById(R.id.img_pull_up);
				pullLeftArrow = (ImageView) rootView.findViewById(R.id.img_pull_left);
				pullRightArrow = (ImageView) rootView.findViewById(R.id.img_pull_right);
				pullDownArrow = (ImageView) rootView.findViewById(R.id.img_pull_down);
				pullDownText = (TextView) rootView.findViewById(R.id.text_pull_down);
				pullUpText = (TextView) rootView.findViewById(R.id.text_pull_up);
				pullLeftText = (TextView) rootView.findViewById(R.id.txt_pull_left);
				pullRightText = (TextView) rootView.findViewById(R.id.txt_pull_right);
				waveLayout = rootView.findViewById(R.id.layout_wave);
				myListLayout = rootView.findViewById(R.id.layout_my_list);
				myBangumiLayout = rootView.findViewById(R.id.layout_my_bangumi);
				if (tabMode == 0) {
					myListLayout.setVisibility(View.GONE);
					myBangumiLayout.setVisibility(View.GONE);
					waveLayout.setVisibility(View.VISIBLE);
				} else {
					myListLayout.setVisibility(View.VISIBLE);
					myBangumiLayout.setVisibility(View.VISIBLE);
					waveLayout.setVisibility(View.GONE);
				}
				myListLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.showAdAndTabs();
						mainActivity.showFragment("tab_b_identifier", new AreaEditorFragment(), false, true);
					}
				});
				// pullUpArrow and pullLeftArrow start as half-turned copies of the down and left
				// arrow assets.
				setRotatedImage(pullUpArrow, R.drawable.indicator_arrow_down);
				setRotatedImage(pullLeftArrow, R.drawable.indicator_arrow_left);

				headerView = rootView.findViewById(R.id.header);
				adBannerView = rootView.findViewById(R.id.appc_ad_banner);
				areaButton = (Button) rootView.findViewById(R.id.area);
				dateView = rootView.findViewById(R.id.date);
				backDateButton = rootView.findViewById(R.id.img_back_date);
				nextDateButton = rootView.findViewById(R.id.img_next_date);
				dateText = (TextView) rootView.findViewById(R.id.date_text);
				waveText = (TextView) rootView.findViewById(R.id.wave_text);
				waveButton = (ImageView) rootView.findViewById(R.id.wave);
				programListView = (ProgramListView) rootView.findViewById(R.id.pg_list);
				stationsView = (StationsView) rootView.findViewById(R.id.stations);
				stationListener = new StationsView.OnStationClickListener() {
					@Override
					public void onStationClick(TvListStation station) {
						showStationPrograms(station);
					}
				};
				stationsView.setOnStationClickListener(stationListener);
				timelineView = (TimelineView) rootView.findViewById(R.id.timeline);
				loadingView = rootView.findViewById(R.id.loading);
				loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
				detailsView = rootView.findViewById(R.id.details);
				detailsTitle = (TextView) rootView.findViewById(R.id.details_title);
				detailsChannel = (TextView) rootView.findViewById(R.id.details_channel);
				detailsCenterLayout = (LinearLayout) rootView.findViewById(R.id.layout_center);
				viewMoreActorText = (TextView) rootView.findViewById(R.id.tv_view_more_actor);
				viewMoreText = (TextView) rootView.findViewById(R.id.tv_view_more);
				viewMoreActorText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchActors();
					}
				});
				viewMoreText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDetailDialog();
					}
				});
				detailsTime = (TextView) rootView.findViewById(R.id.details_time);
				detailsGenre = (TextView) rootView.findViewById(R.id.details_genre);
				genreColorView = rootView.findViewById(R.id.details_genre_color);
				descriptionDivider = rootView.findViewById(R.id.details_description_divider);
				creditsDivider = rootView.findViewById(R.id.details_credits_divider);
				detailsDescription = (TextView) rootView.findViewById(R.id.details_description);
				detailsCredits = (TextView) rootView.findViewById(R.id.details_credits);
				viewMoreDetailButton = (Button) rootView.findViewById(R.id.btn_view_more_detail);
				viewMoreDetailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDetailDialog();
					}
				});
				viewMoreActorButton = (Button) rootView.findViewById(R.id.btn_view_more_actor);
				viewMoreActorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchActors();
					}
				});
				alarmButton = rootView.findViewById(R.id.details_alarm);
				alarmText = (TextView) rootView.findViewById(R.id.txt_detail_alarm);
				calendarButton = rootView.findViewById(R.id.details_calendar);
				sendButton = rootView.findViewById(R.id.details_send);
				titleSearchButton = rootView.findViewById(R.id.details_title_search);
				beforeLoadingView = rootView.findViewById(R.id.beforeloading);
				stationsMarginView = rootView.findViewById(R.id.stations_margin);
				zoomLayout = rootView.findViewById(R.id.zoom);
				zoomInButton = rootView.findViewById(R.id.zoom_in);
				zoomOutButton = rootView.findViewById(R.id.zoom_out);
				zoomBar = (VerticalSeekBar) rootView.findViewById(R.id.zoom_bar);
				popupMenu = rootView.findViewById(R.id.popup_menu);
				// Zoom limits are stored times 100, so resource values 50 and 250 give 0.5 and
				// 2.5.
				int[] rangeValues = getResources().getIntArray(R.array.scale_range_x100);
				minZoom = rangeValues[0] / 100.0F;
				maxZoom = rangeValues[1] / 100.0F;
				sScaleRange = maxZoom - minZoom;
				zoomLevel = AppPreferences.getProgramListScale(mainActivity);
				programListView.setScale(zoomLevel);
				stationsView.setScale(zoomLevel);
				timelineView.setScale(zoomLevel);
				zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Inverse of updateZoomBar: progress 25 over a range of 2.0 from 0.5 gives
						// 25 * 2.0 / 100 + 0.5 = 1.0. It applies only when the user lets go of the
						// bar.
						float f = (float) (seekBar.getProgress() * sScaleRange / 100.0 + minZoom);
						zoomLevel = f;
						AppPreferences.setProgramListScale(mainActivity, f);
						programListView.setScale(f);
						stationsView.setScale(f);
						timelineView.setScale(f);
						updateZoomButtons();
					}
				});
				zoomBar.setProgress((int) ((zoomLevel - minZoom) * 100.0F / sScaleRange));

				rootView.findViewById(R.id.abort).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Marks the abort before cancelling so the error callback it may trigger
						// stays quiet; if cancel throws, errors are reported again.
						if (areaDownloader != null) {
							downloadAborted = true;
							try {
								areaDownloader.cancel();
							} catch (Throwable t) {
								downloadAborted = false;
							}
						}
					}
				});

				gestureHandler = new TouchGestureDetector(mainActivity, this);

				areaButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!dialogOpen) {
							dialogOpen = true;
							hideDetails();
							showAreaPicker();
						}
					}
				});
				waveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!dialogOpen) {
							dialogOpen = true;
							hideDetails();
							showWaveDialog();
						}
					}
				});
				waveText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!dialogOpen) {
							dialogOpen = true;
							hideDetails();
							showWaveDialog();
						}
					}
				});
				dateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!dialogOpen) {
							dialogOpen = true;
							hideDetails();
							showDateDialog();
						}
					}
				});
				// Day buttons are ignored while loading; the scroll is saved so the new day opens
				// at the same position.
				backDateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!loadingView.isShown()) {
							Calendar calendar = (Calendar) currentDate.clone();
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							savedScroll = programListView.getScrollPosition();
							changeDate(calendar);
						}
					}
				});
				nextDateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!loadingView.isShown()) {
							Calendar calendar = (Calendar) currentDate.clone();
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							savedScroll = programListView.getScrollPosition();
							changeDate(calendar);
						}
					}
				});
				popupMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupMenu.setVisibility(View.GONE);
					}
				});
				detailsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideDetails();
					}
				});
				stationsMarginView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Jumps to the current broadcast day starting at 05:00 and asks the load
						// to scroll to the present time.
						currentDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
						if (currentDate.get(Calendar.HOUR_OF_DAY) < 5) {
							currentDate.add(Calendar.DAY_OF_MONTH, -1);
						}
						currentDate.set(Calendar.HOUR_OF_DAY, 5);
						currentDate.set(Calendar.MINUTE, 0);
						currentDate.set(Calendar.SECOND, 0);
						currentDate.set(Calendar.MILLISECOND, 0);
						scrollToNow = true;
						updateDateLabel();
						refreshAlarms(false);
						loadPrograms();
					}
				});
				alarmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only programs that have not started can take an alarm. An existing alarm
						// with the same station and start is offered for deletion; otherwise
						// registration is confirmed and carried out by StationLoadCallback.
						if (selectedProgram.start - System.currentTimeMillis() > 0L) {
							TvAlarmItem registeredAlarm = null;
							if (alarmItems != null) {
								for (TvAlarmItem a : alarmItems) {
									if (a.stationId == selectedProgram.stationId && a.start == selectedProgram.start) {
										registeredAlarm = a;
									}
								}
							}
							if (registeredAlarm != null) {
								confirmDeleteAlarm(registeredAlarm);
							} else {
								int alarmAreaId = areaId;
								TvListStation[] stations = displayedPrograms.getStations();
								ProgramItem program = selectedProgram;
								if (program != null) {
									PopupDialogs.showConfirmDialog(mainActivity,
											mainActivity.getString(R.string.main_confirm_alarm_title),
											mainActivity.getString(R.string.main_confirm_alarm_msg)
													.replace("#title#", program.title)
													.replace("#time#", ProgramFormatter.formatStationTime(stations, program)),
											0,
											new StationLoadCallback(ProgramGuideFragment.this, mainActivity, alarmAreaId, stations, program));
								}
							}
						} else {
							Toast.makeText(mainActivity, mainActivity.getString(R.string.message_alarm_over_time),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				calendarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TvListIntentUtility.sendToCalendar(mainActivity, displayedPrograms.getStations(), selectedProgram);
					}
				});
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TvListIntentUtility.sendProgramInfo(mainActivity, displayedPrograms.getStations(), selectedProgram);
					}
				});
				titleSearchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TvListIntentUtility.searchByWord(mainActivity, selectedProgram.title, tabMode);
					}
				});
				zoomInButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						zoomStep(true);
					}
				});
				zoomOutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						zoomStep(false);
					}
				});
				// Start date is the InitialDateTime extra when given, else the current broadcast
				// day at 05:00; at 03:00 that is the previous calendar day.
				currentDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
				long initialDateTime = it.getLongExtra("InitialDateTime", 0L);
				if (initialDateTime > 0L) {
					currentDate.setTimeInMillis(initialDateTime);
				} else {
					if (currentDate.get(Calendar.HOUR_OF_DAY) < 5) {
						currentDate.add(Calendar.DAY_OF_MONTH, -1);
					}
					currentDate.set(Calendar.HOUR_OF_DAY, 5);
					currentDate.set(Calendar.MINUTE, 0);
					currentDate.set(Calendar.SECOND, 0);
					currentDate.set(Calendar.MILLISECOND, 0);
				}
				// Initial vertical scroll at the present time, applied on the first resume only if
				// savedX is also set.
				savedY = programListView.getScrollYForTime(
						Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis());
				areaCode = AppPreferences.getLastSelectedBroadcastClass(mainActivity);
				// Tab 1 falls back to id 1001 and area number 0 when the stored id is not in the
				// list, as applyArea does.
				if (tabMode == 0) {
					areaId = AppPreferences.getLastSelectedAreaId(mainActivity);
				} else {
					areaId = AppPreferences.getLastSelectedMyBangumiId(mainActivity);
					int areaNo = AppConstants.decodeAreaId(areaId);
					String listAreaId = AppPreferences.getListAreaId(mainActivity);
					String[] areaIdString = listAreaId.split(",");
					if (areaIdString != null && !Arrays.asList(areaIdString).contains(String.valueOf(areaNo))) {
						AppPreferences.setLastSelectedMyBangumiId(mainActivity, 1001);
						areaNo = 0;
					}
					waveAreaId = areaNo;
				}
				refreshAreaLabels();
				// A retained instance already holds programs, so the panel is redrawn instead of
				// downloading again.
				if (displayedPrograms != null) {
					if (detailsShown) {
						detailsShown = false;
					}
					showDetails();
					loadingView.setVisibility(View.GONE);
					beforeLoadingView.setVisibility(View.INVISIBLE);
				} else {
					loadPrograms();
				}
				if (AppPreferences.isDialogTutorialShown(mainActivity, 2)) {
					PopupDialogs.showTutorialDialog(mainActivity, 2,
							mainActivity.getString(R.string.tut_main_screen));
				}
				tutorialHelper = new AdTicker(mainActivity, rootView);
			} catch (Throwable t) {
			}

			// Gestures reach the detector only while the placeholder for an unset area is hidden.
			rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					boolean handled = false;
					if (beforeLoadingView.getVisibility() != View.VISIBLE) {
						try {
							if (gestureHandler.onTouchEvent(motionEvent)) {
								handled = true;
							}
						} catch (Throwable t) {
						}
					}
					return handled;
				}
			});
			// Any key press clears the touch and long-press flags and stops the long-press worker;
			// the key itself passes through.
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						try {
							touchActive = false;
							longPressPending = false;
							if (longPressThread != null) {
								longPressThread.interrupt();
							}
						} catch (Throwable t) {
						}
					}
					return false;
				}
			});
		} else if (rootView != null && rootView.getParent() != null) {
			// the retained view must be detached from its previous parent
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Failures such as a receiver that is not registered are ignored.
		try {
			// onCreateView registers it again each time the tab shows this fragment.
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			AdstirTerminate.a(mainActivity);
		} catch (Exception e) {
		}
	}

	/**
	 * Ends the fling loop; the thread cannot be reused, so onResume starts a new one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (scrollThread != null) {
				scrollThread.stopFling();
				scrollThread = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Reapplies preferences that may have changed elsewhere, restarts the fling thread and
	 * reconciles the area with the stored one. The first resume only restores a saved scroll.
	 * Later resumes reselect a changed area, or reload when the custom area's selection or station
	 * count changed. Alarm flags set by the activity are consumed last.
	 */
	@Override
	public void onResume() {
		zoomLevel = AppPreferences.getProgramListScale(mainActivity);
		if (tabMode == 0) {
			mainActivity.setTabIndicator(0, mainActivity.getString(R.string.tab_program_list),
					R.drawable.tab_a_state_btn);
		} else {
			AppMainTabActivity.myBangumiUpdated = false;
			mainActivity.setTabIndicator(1, mainActivity.getString(R.string.tab_my_bangumi),
					R.drawable.tab_b_state_btn);
		}
		super.onResume();
		try {
			if (AppMainTabActivity.adsRemoved) {
				adBannerView.setVisibility(View.GONE);
			}
			landscape = DeviceUtils.isLandscape(mainActivity);
			if (landscape) {
				loadScreenMetrics();
			}
			if (headerVisible && landscape && menuButton != null) {
				menuButton.setImageResource(R.drawable.button_show_menu);
				menuButton.setVisibility(View.VISIBLE);
			}
			if (!landscape) {
				if (menuButton != null) {
					menuButton.setVisibility(View.INVISIBLE);
					menuButton.setImageResource(R.drawable.button_show_menu);
				}
				setHeaderVisible(true);
				int startHeight;
				// On API 17 and above, the gap between the real and usable display heights becomes
				// statusBarHeight: 1920 real and 1794 usable give 126. Older versions use 0.
				if (Build.VERSION.SDK_INT >= 17) {
					DisplayMetrics metrics = new DisplayMetrics();
					Display display = mainActivity.getWindowManager().getDefaultDisplay();
					display.getMetrics(metrics);
					int usableHeight = metrics.heightPixels;
					display.getRealMetrics(metrics);
					int realHeight = metrics.heightPixels;
					startHeight = realHeight > usableHeight ? realHeight - usableHeight : 0;
				} else {
					startHeight = 0;
				}
				statusBarHeight = startHeight;
			}
			scrollThread = new ScrollThread();
			scrollThread.start();
			timelineView.rescale(zoomLevel, mainActivity, getResources());
			programListView.setScale(zoomLevel);
			stationsView.setScale(zoomLevel);
			programListView.setDescriptionVisible(!AppPreferences.getHideProgramDescription(mainActivity));
			touchWaitTime = AppPreferences.getTouchWaitTime(mainActivity);
			releaseWaitTime = AppPreferences.getPullWaitTime(mainActivity);
			updateZoomButtons();
			updateZoomBar();
			if (firstResume) {
				firstResume = false;
				if (savedX >= 0 && savedY >= 0) {
					savedY = programListView.getScrollYForTime(
							Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis());
					programListView.scrollToPosition(savedX, savedY);
					Point pos = programListView.getScrollPosition();
					stationsView.setContentScrollX(pos.x);
					timelineView.setScrollPosition(pos.y);
				}
			} else {
				int oldArea;
				if (tabMode == 0) {
					oldArea = AppPreferences.getLastSelectedAreaId(mainActivity);
				} else {
					oldArea = AppPreferences.getLastSelectedMyBangumiId(mainActivity);
				}
				// The stored area differs when another screen picked a new one, so it is selected
				// through the usual path.
				if (oldArea != this.areaId) {
					this.areaId = oldArea;
					selectArea(this.areaId);
				} else {
					int areaNo = AppConstants.decodeAreaId(this.areaId);
					if (areaNo != -1) {
						if (tabMode == 1 && this.areaId >= 1001) {
							int printAreaId = this.areaId;
							int printAreaNo = AppConstants.decodeAreaId(this.areaId);
							waveAreaId = this.areaId - 1001;
							if (printAreaNo == -1) {
								waveAreaId = 0;
							} else {
								try {
									setAreaLabel(ChannelPickerDialog.getLabel2(mainActivity, printAreaId));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						AppPreferences.getListAreaId(mainActivity).split(",");
						if (MyAreaEditorFragment.selectionChanged) {
							MyAreaEditorFragment.selectionChanged = false;
							loadPrograms();
							updateAreaLabel();
						} else if (tabMode == 1) {
							// A station count that differs from the stored entry count means the
							// custom list changed, so the grid reloads.
							TvListStation[] currentItems = programs == null ? null : programs.getStations();
							AreaList selectedItems = new AreaStorage(mainActivity, areaNo).readAreaList();
							if (currentItems == null || selectedItems.size() != currentItems.length) {
								loadPrograms();
							}
						}
					}
				}
			}
			// Each flag is cleared as it is handled; a reset also clears the changed flag for tab
			// A.
			if (tabMode == 0) {
				// Each flag is consumed once. resetAutoAlarmsTabA also clears alarmsChangedTabA, since
				// resetAutoAlarms ends in a refresh of its own.
				if (AppMainTabActivity.resetAutoAlarmsTabA) {
					AppMainTabActivity.resetAutoAlarmsTabA = false;
					AppMainTabActivity.alarmsChangedTabA = false;
					resetAutoAlarms();
				} else if (AppMainTabActivity.alarmsChangedTabA) {
					AppMainTabActivity.alarmsChangedTabA = false;
					refreshAlarms(true);
				}
			} else if (AppMainTabActivity.resetAutoAlarmsTabB) {
				AppMainTabActivity.resetAutoAlarmsTabB = false;
				resetAutoAlarms();
			} else if (AppMainTabActivity.alarmsChangedTabB) {
				AppMainTabActivity.alarmsChangedTabB = false;
				refreshAlarms(true);
			}
			MyAreaEditorFragment.selectionChanged = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateZoomBar();
				}
			});
		} catch (Throwable t) {
		}
	}

	/**
	 * Receives the auto-alarm search result. The import runs on the callback's thread. The
	 * controller's alarm list is then cleared so refreshAlarms merges from storage, with the
	 * refresh posted 500 ms later.
	 */
	private final class SearchCallback implements PostLoaderThread.PostCallback {
		public SearchCallback() {
		}

		@Override
		public void onComplete() {
		}

		@Override
		public <T> void onResult(T result) {
			importAutoAlarms((XmlPullParser) result, mainActivity);
			AppController.getInstance().setAlarms((TvAlarmItem[]) null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshAlarms(true);
				}
			}, 500L);
		}

		@Override
		public void onError() {
		}
	}

	/**
	 * Download events. onEnd, onProgram and onStation write programs directly on the calling
	 * thread, and anything touching views is posted to handler. onComplete publishes the finished
	 * list and picks the scroll target.
	 */
	private final class DownloadCallback implements StationFetchThread.StationFetchCallback {
		private DownloadCallback() {
		}

		@Override
		public void onEnd() {
			// Starts an empty list dated currentDate; program and station events then add to
			// whichever list is current.
			programs = new ProgramList(currentDate);
		}

		/**
		 * Resets the progress bar to the document count, and each onProgram adds one.
		 */
		@Override
		public void onCount(final int documentCount) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadingProgress.setProgress(0);
					loadingProgress.setMax(documentCount);
				}
			});
		}

		@Override
		public void onComplete(StationFetchThread task) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mainActivity.isFinishing()) {
						return;
					}
					if (AppMainTabActivity.showAdOnStart) {
						AppMainTabActivity.showAdOnStart = false;
						showInterstitialWhenReady();
					}
					// programs stays null until onEnd creates it; without it nothing is published.
					if (programs != null) {
						displayedArea = pendingArea;
						displayedPrograms = programs;
						if (adInfo != null) {
							adInfo.resetUsingAd();
							adInfo.setAdProgram(displayedPrograms);
						}
						if (displayedPrograms != null) {
							programListView.setPrograms(displayedPrograms, alarmItems);
						}
						stationsView.setVisibility(View.VISIBLE);
						stationsView.setProgramList(displayedPrograms);
						// Scroll target order: savedScroll from a day change, then the present
						// time, then a pull shift, each later step overriding earlier ones. A
						// shift of 1 opens the previous day at its last page and 2 opens the next
						// day at the top, both keeping x.
						if (restoreScroll) {
							savedX = savedScroll.x;
							savedY = savedScroll.y;
							restoreScroll = false;
						}
						if (scrollToNow) {
							scrollToNow = false;
							savedY = programListView.getScrollYForTime(
									Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis());
						}
						switch (pendingDayShift) {
						case 1:
							savedY = programListView.getLastPageScrollY();
							savedX = savedScroll.x;
							break;
						case 2:
							savedY = 0;
							savedX = savedScroll.x;
							break;
						default:
							break;
						}
						programListView.scrollToPosition(savedX, savedY);
						Point pos = programListView.getScrollPosition();
						stationsView.setContentScrollX(pos.x);
						timelineView.setScrollPosition(pos.y);
						pendingDayShift = 0;
						// Otherwise a fling started on the old day would keep moving the new grid.
						if (scrollThread != null && scrollThread.isFlinging()) {
							scrollThread.cancelFling();
						}
						if (!mainActivity.isFinishing()) {
							try {
								Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
								// The loading view fades out, and AnimationEndListener handles the
								// end of the animation.
								a.setAnimationListener(new AnimationEndListener(ProgramGuideFragment.this));
								loadingView.startAnimation(a);
							} catch (Throwable t) {
							}
						}
					}
				}
			});
		}

		@Override
		public void onError(StationFetchThread task, Throwable error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closing activities and user aborts get no retry dialog; otherwise
					// ReloadListener handles the retry choice.
					if (mainActivity.isFinishing() || downloadAborted) {
						return;
					}
					try {
						PopupDialogs.showConfirmDialogWithButtons(
								mainActivity,
								mainActivity.getString(R.string.app_name),
								mainActivity.getString(R.string.dl_error), 0,
								new ReloadListener(ProgramGuideFragment.this), mainActivity.getString(R.string.retry),
								mainActivity.getString(R.string.no));
					} catch (Throwable t) {
					}
				}
			});
		}

		@Override
		public void onProgram(ProgramItem program) {
			programs.addItem(program);
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadingProgress.setProgress(loadingProgress.getProgress() + 1);
				}
			});
		}

		@Override
		public void onArea(TvListArea area) {
			pendingArea = area;
		}

		@Override
		public void onStation(TvListStation station) {
			programs.addStation(station);
		}
	}

	/**
	 * Date picker offering fifteen broadcast days, from seven days before today through seven days
	 * after, matching the range changeDate accepts. maxDate holds the first day of the list.
	 */
	private final class DateSelector {
		private int selectedIndex = 0;
		private final Calendar baseDate;
		private final Calendar maxDate;

		public DateSelector(Calendar date) {
			baseDate = (Calendar) date.clone();
			ProgramList.normalizeDate(baseDate);
			maxDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
			maxDate.add(Calendar.DAY_OF_MONTH, -7);
			ProgramList.normalizeDate(maxDate);
		}

		public void showDateDialog() {
			Resources res = mainActivity.getResources();
			Calendar date = (Calendar) maxDate.clone();
			ArrayList<String> itemArray = new ArrayList<String>();
			for (int i = 0; i < 15; i++) {
				itemArray.add(formatDateLabel(res, date));
				// Marks the row equal to the shown day; when the shown day is today, that is index
				// 7.
				if (date.equals(baseDate)) {
					selectedIndex = i;
				}
				date.add(Calendar.DAY_OF_MONTH, 1);
			}
			final Dialog dialog = new Dialog(mainActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.transparent)));
			((TextView) dialog.findViewById(R.id.tvTitle))
					.setText(mainActivity.getString(R.string.main_dlg_title_date));
			final ListView itemList = (ListView) dialog.findViewById(R.id.lstItem);
			itemList.setAdapter(new ArrayAdapter<String>(mainActivity, R.layout.selector_item, itemArray));
			itemList.setItemChecked(selectedIndex, true);
			itemList.setSelection(selectedIndex);
			Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
			itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					selectedIndex = position;
					dialogOpen = false;
					// Advances the first listed day by the picked index, so index 0 is seven days
					// ago and 14 is seven days ahead.
					maxDate.add(Calendar.DAY_OF_MONTH, selectedIndex);
					savedScroll = programListView.getScrollPosition();
					changeDate(maxDate);
				}
			});
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					selectedIndex = itemList.getCheckedItemPosition();
					dialogOpen = false;
					maxDate.add(Calendar.DAY_OF_MONTH, selectedIndex);
					savedScroll = programListView.getScrollPosition();
					changeDate(maxDate);
				}
			});
			((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					dialogOpen = false;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialogOpen = false;
				}
			});
			dialog.show();
		}
	}

	/**
	 * Animates flings off the UI thread. The thread waits on its own monitor until startFling sets
	 * running. Then every 20 ms it steps the Scroller and moves the grid, stations and timeline by
	 * the change. The loop ends for good once stopFling is called.
	 */
	private final class ScrollThread extends Thread {
		private boolean running = false;
		private boolean stopRequested = false;
		private int lastX = 0;
		private int lastY = 0;
		private final Scroller scroller = new Scroller(mainActivity);

		public ScrollThread() {
		}

		/**
		 * Sets up the Scroller from the origin with no bounds, so only frame-to-frame changes
		 * matter, then wakes the run loop.
		 */
		public synchronized void startFling(int velocityX, int velocityY) {
			running = true;
			lastX = 0;
			lastY = 0;
			scroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
					Integer.MAX_VALUE);
			try {
				wait(20L);
			} catch (InterruptedException e) {
			}
			notifyAll();
		}

		public boolean isFlinging() {
			return running;
		}

		/**
		 * Ends the run loop permanently; onPause uses it.
		 */
		public synchronized void stopFling() {
			stopRequested = true;
			notifyAll();
		}

		/**
		 * Stops the current fling but keeps the thread alive for the next one.
		 */
		public synchronized void cancelFling() {
			running = false;
			scroller.forceFinished(true);
			notifyAll();
		}

		@Override
		public synchronized void run() {
			try {
				StationsView stationsView = ProgramGuideFragment.this.stationsView;
				TimelineView timelineView = ProgramGuideFragment.this.timelineView;
				ProgramListView programListView = ProgramGuideFragment.this.programListView;
				while (!stopRequested) {
					while (!running && !stopRequested) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
					while (running && !stopRequested) {
						boolean bMore = scroller.computeScrollOffset();
						int currentX = scroller.getCurrX();
						int currentY = scroller.getCurrY();
						// Deltas are last minus current, so a Scroller moving from 0 to 30 moves
						// the content by -30.
						int deltaX = lastX - currentX;
						int deltaY = lastY - currentY;
						// A fling ends when the Scroller finishes or stops producing motion.
						if (!bMore || (deltaX == 0 && deltaY == 0)) {
							running = false;
							scroller.forceFinished(true);
							break;
						}
						programListView.moveBy(deltaX, deltaY);
						stationsView.scrollContentBy(deltaX, deltaY);
						timelineView.moveScrollY(deltaY);
						lastX = currentX;
						lastY = currentY;
						try {
							wait(20L);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Throwable t) {
			}
		}
	}
}
