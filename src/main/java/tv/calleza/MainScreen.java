/*
 * Drives the main program-guide screen. It picks an area, a broadcast class and a date, then
 * builds a listing URL and starts a StationFetchThread. That thread's ProgramLoadListener
 * callbacks fill a ProgramList, and on completion the list is handed through uiHandler to the
 * program grid, the station header and the timeline. Those three views share one zoom scale and
 * one scroll position, so each zoom, drag or fling updates all three, and flings are stepped by a
 * ScrollThread that lives from onResume to onPause. A tap selects a program; after the configured
 * touch wait a tap opens a details panel where alarms are added to or removed from TvAlarmStorage,
 * and state survives configuration changes through RetainedState.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.nend.android.NendAdInterstitial;

import tv.belteren.R;

import unnamed.IndexedValueCallback;
import unnamed.StationFetchThread;

import vn.dralevia.android.tv.common.AdTicker;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.OneSegReservation;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.common.TouchGestureDetector;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.ProgramId;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramItemAdInfo;
import vn.dralevia.android.tv.model.ProgramList;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListIntentUtility;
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
 * Registered as the interstitial completion listener (ignored), the receiver of
 * IndexedValueCallback results in onValue, and the target of every TouchGestureDetector callback.
 */
public class MainScreen extends Activity implements NendAdInterstitial.OnCompletionListener,IndexedValueCallback,TouchGestureDetector.OnGestureListener{
	
	/**
	 * Static, so it can be raised without an instance; onCreate clears it, and onResume, on seeing
	 * it true, clears it again and reloads alarms into the grid.
	 */
	public static Boolean reloadRequested;
	
	/**
	 * Selected area index. On creation, 0 only labels the header and starts no fetch. Values 48 to
	 * 79 are custom areas (see decodeAreaId), and other values go through
	 * PopupDialogs.mapChannelNumber when the class has no code of its own.
	 */
	int areaIndex;
	
	/**
	 * Holds the broadcast class or stored wave id chosen in WaveDialog, not a count of days;
	 * reloadPrograms maps it to an area code, and 0 selects the stored-entry URL for custom areas.
	 */
	int dayOffset;

	/**
	 * Start of the shown broadcast day in AppConstants.VIETNAM_TIME_ZONE. Fresh starts set it to
	 * 5:00, and both URL builders count any time before 5:00 as the previous day.
	 */
	private Calendar selectedDate;
	
	private Button areaButton;
	private View dateButtonView;
	private TextView dateText;
	private TextView waveText;
	private ImageView waveImage;
	private View searchButtonView;
	private View sendButtonView;
	private View calendarButtonView;
	
	/**
	 * Read from the launching intent's from_my_schedule extra; it decides which result extra
	 * onBackPressed returns.
	 */
	private boolean fromMySchedule;
	
	private Button btnDetailMore;
	private Button btnActorMore;
	
	/**
	 * Program grid whose scroll position leads: after each scroll its position is copied to
	 * stationsView horizontally and to timelineView vertically.
	 */
	ProgramListView programListView;
	
	private StationsView stationsView;
	
	private TimelineView timelineView;
	
	/**
	 * Overlay with a progress bar, shown while a fetch runs and faded out by onComplete.
	 */
	View loadingView;
	private ProgressBar loadingProgress;
	
	private View detailsView;
	private TextView detailsTitle;
	private TextView detailsTime;
	private View descriptionDivider;
	private View creditsDivider;
	private TextView detailsDescription;
	private TextView detailsCredits;
	private View alarmContainer;
	private View titleSearchView;
	private View oneSegButtonView;
	private View oneSegLayout;
	/**
	 * Overlay menu opened by the menu button; each action, or a tap on the overlay itself, hides
	 * it again.
	 */
	View popupMenuView;
	
	/**
	 * List on screen. It is replaced on the UI thread in onComplete, or restored from
	 * RetainedState after a configuration change.
	 */
	public ProgramList programList;
	
	/**
	 * Placeholder shown instead of the grid while a custom area has no entries; onTouchEvent
	 * ignores gestures while it is visible.
	 */
	private View beforeLoadingView;
	
	private VerticalSeekBar zoomBar;

	
	/**
	 * Zoom factor shared by grid, header and timeline and saved to preferences on each change; the
	 * buttons and pinch clamp it to minZoomScale..maxZoomScale.
	 */
	private float zoomScale;
	/**
	 * Read as percentages from R.array.scale_range_x100, so values of 50 and 250 would give 0.5
	 * and 2.5.
	 */
	private float minZoomScale;
	private float maxZoomScale;
	
	/**
	 * Header corner; tapping it returns to the current broadcast day and reloads.
	 */
	private View stationsMarginView;
	
	/** Touch handling */

	private TouchGestureDetector gestureHandler;
	private View zoomLayout;
	private View zoomInButtonView;
	private View zoomOutButtonView;
	
	private View menuButtonView;
	
	/**
	 * Future alarms merged from the manual and auto storages. Only reloadAlarms assigns it, always
	 * on the UI thread, and it stays null until the first load posts.
	 */
	private TvAlarmItem[] alarms;
	
	/**
	 * Created on the main thread in onCreate, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler uiHandler;
	private StationFetchThread fetchThread = null;
	
	/**
	 * List the fetch fills; it becomes programList only when onComplete runs.
	 */
	public ProgramList loadedPrograms;
	/**
	 * Area reported during a fetch; copied to loadedArea only on completion, so an aborted load
	 * leaves loadedArea unchanged.
	 */
	private TvListArea pendingArea;
	private TvListArea loadedArea;
	
	private boolean firstResume = true;
	/**
	 * -1 means no saved position; onResume restores only when both values are non-negative.
	 */
	private int savedScrollX = -1;
	private int savedScrollY = -1;
	
	/**
	 * True between onPinchStart and onPinchEnd; meanwhile the zoom buttons ignore clicks and taps
	 * are dropped.
	 */
	private boolean zooming = false;
	/**
	 * When set, the next tap is swallowed once and onSingleTapUp clears it.
	 */
	private boolean skipNextTap = false;
	/**
	 * Raised by the abort button so the onError caused by cancelling shows no retry dialog; reset
	 * at each reload.
	 */
	private boolean loadCancelled = false;
	
	/**
	 * Program under the last touch. It is null when the touch missed every program; showDetails
	 * accepts null, but the detail buttons need it set.
	 */
	ProgramItem selectedProgram = null;
	
	/**
	 * Snapshot passed to the next instance across a configuration change; onCreate copies every
	 * field back and can show the saved list without fetching.
	 */
	private static final class RetainedState {
		public int areaIndex;
		public TvListArea area;
		public int dayOffset;
		public Calendar date;
		public boolean detailsVisible;
		public ProgramItem selectedProgram;
		public ProgramList programs;
		public int scrollX;
		public int scrollY;
		public float zoomScale;
	}
	
	/**
	 * Receives fetch callbacks. onEnd, onArea, onStation and onProgram change fields without
	 * posting. onCount, onComplete, onError and the progress step each post their UI work to
	 * uiHandler.
	 */
	private final class ProgramLoadListener implements StationFetchThread.StationFetchCallback {
		@Override
		public void onEnd() {
			// Starts a fresh list dated selectedDate; later onStation and onProgram calls add to
			// whichever list this created last.
			loadedPrograms = new ProgramList(selectedDate);
		}

		@Override
		public void onCount(final int count) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Resets the bar so its maximum equals the announced count; onProgram then
					// steps it by one per item.
					loadingProgress.setProgress(0);
					loadingProgress.setMax(count);
				}
			});
		}
		@Override
		public void onComplete(StationFetchThread fetcher) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null loadedPrograms means no list was ever started, so nothing is
					// published; a finishing activity is skipped too.
					if (isFinishing() || loadedPrograms == null) {
						return;
					}
					loadedArea = pendingArea;
					programList = loadedPrograms;
					// The ad helper is reset and pointed at the new list before the views receive
					// it.
					if (adInfo != null){
						adInfo.resetUsingAd();
						adInfo.setAdProgram(programList);
					}
					if (programList != null)
						programListView.setPrograms(programList, alarms);
					
					stationsView.setProgramList(programList);
					
					// Scrolls the grid to the current time rather than to any saved position, then
					// copies the grid's actual position to header and timeline so all three line
					// up.
					long currentTime = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
					selectedDate.getTimeInMillis();
					savedScrollY = programListView.getScrollYForTime(currentTime);
					
					programListView.scrollToPosition(0, savedScrollY);
					
					Point p = programListView.getScrollPosition();
					stationsView.setContentScrollX(p.x);
					timelineView.setScrollPosition(p.y);

					// Fades the loading overlay, which becomes GONE only when the animation ends;
					// any failure leaves it as it is.
					if (!isFinishing() ) {
						try{
							Animation a = AnimationUtils.loadAnimation(MainScreen.this, R.anim.hide_alpha);
							a.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation a) {
									loadingView.setVisibility(View.GONE);
								}
		
								@Override
								public void onAnimationStart(Animation a) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
							});
							loadingView.startAnimation(a);
						}catch(Throwable ignore){}
					}
				}
			});
		}

		@Override
		public void onError(StationFetchThread fetcher, Throwable t) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// A user abort also ends up here, and loadCancelled keeps that case silent.
					if (isFinishing() || loadCancelled) {
						return;
					}
		    		// Retry starts a new fetch; cancel or back closes the screen.
		    		try{
						new AlertDialog.Builder(MainScreen.this)
						.setMessage(R.string.dl_error)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								reloadPrograms();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								finish();
							}
						})
						.show();
		    		}catch(Throwable ignore){}
				}
			});
		}

		@Override
		public void onProgram(ProgramItem item) {
			// Adds on the calling thread and posts only the progress step.
			loadedPrograms.addItem(item);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingProgress.setProgress(loadingProgress.getProgress() + 1);
				}
			});
		}

		@Override
		public void onArea(TvListArea area) {
			// Held as pending and published in onComplete.
			pendingArea = area;
		}

		@Override
		public void onStation(TvListStation station) {
			loadedPrograms.addStation(station);
		}
	}
	
	/**
	 * Date picker listing 14 consecutive days, starting 7 days before today, with the current
	 * selection checked.
	 */
	private final class DateSelectDialog
	{
	    private final Calendar startDate;
	    private final Calendar minDate;
	    private int selectedIndex = 0;
	    
	    public DateSelectDialog(Calendar date)
	    {
	        // Cloned so normalizing does not alter the caller's selectedDate.
	        startDate = (Calendar)date.clone();
	        ProgramList.normalizeDate(startDate);
	        
	        // The list starts one week before today
	        minDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
	        minDate.add(Calendar.DAY_OF_MONTH, -7);
	        ProgramList.normalizeDate(minDate);
	    }

	    public void show4()
	    {
	        Resources resources = getResources();
	        
	        Calendar calendar = (Calendar)minDate.clone();
	        minDate.clone();
	        
	        final ArrayList<String> labels = new ArrayList<String>();
	         
	        // Row 7 is today, row 0 a week ago and row 13 six days ahead.
	        for (int i = 0; i < 14; ++i)
	        {
	        	// Each row uses main_date_format filled by formatDateLabel.
	        	labels.add(MainScreen.formatDateLabel(resources, R.string.main_date_format, calendar));
	            
	            // Update current index
	            if (calendar.equals(startDate))
	                selectedIndex = i;
	            
	            calendar.add(Calendar.DAY_OF_MONTH, 1);
	        }
	         
	        
	        
	        final Dialog d = new Dialog(MainScreen.this);
	        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        d.setContentView(R.layout.custom_dialog);

	        d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	        
	        TextView tvTitle = (TextView) d.findViewById(R.id.tvTitle);
	        tvTitle.setText(getString(R.string.main_dlg_title_date));

	         
	        final ListView listView = (ListView)d.findViewById(R.id.lstItem);
	        listView.setAdapter(new ArrayAdapter<String>(MainScreen.this,
	        		R.layout.selector_item, labels));
	        
	        // Checks and scrolls to the selected day; if no row equals startDate, row 0 stays
	        // checked.
	        listView.setItemChecked(selectedIndex, true);
	        listView.setSelection(selectedIndex);

	        Button btnYes = (Button) d.findViewById(R.id.btn_yes);
	        btnYes.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	d.dismiss();
	            	
	            	// Retrieve selected item from the list
	            	selectedIndex = listView.getCheckedItemPosition();
	            	dialogOpen = false;
	            	// Moves minDate forward by the checked row, so row 9 gives two days after
	            	// today; minDate itself then becomes the new selectedDate.
	            	minDate.add(Calendar.DAY_OF_MONTH, selectedIndex);

	            	long selectedMinTime = minDate.getTimeInMillis();
            		
	                Calendar now = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
	                ProgramList.normalizeDate(now);
	                long nowTime = now.getTimeInMillis();
	                
            		
	                Calendar maxDate = (Calendar)now.clone();
		            // AppConstants.getHourSlot() is added as a number of days. A choice past today
		            // plus that many days is dropped without a message, since the dialog is
		            // already dismissed.
		            maxDate.add(Calendar.DAY_OF_MONTH, AppConstants.getHourSlot());
				    if(selectedMinTime <= maxDate.getTimeInMillis()){
				    	//Changed date
		            	if (!selectedDate.equals(minDate))
		            	{
		            		// Only a different day updates the label and reloads.
		            		selectedDate = minDate;
		            		updateDateLabel();
		            		reloadPrograms();
		            	}
				    }
	            }
	        });

	        Button btnNo = (Button) d.findViewById(R.id.btn_no);
	        btnNo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Both dismiss paths, and cancel, clear dialogOpen so the header buttons
	            	// respond again.
	            	dialogOpen = false;
	                d.dismiss();
	            }
	        });
	        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogOpen = false;
				}
			});
	        d.show();
	    }
	}

	
	/**
	 * Full-text dialog built from selectedProgram and programList; it is reached from the details
	 * panel, so both are set by then.
	 */
	public final void showDetailDialog () {
		final Dialog d = new Dialog(MainScreen.this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_detail);
        ProgramItem item = selectedProgram;
        TextView detailsTitle = (TextView) d.findViewById(R.id.details_title);
        detailsTitle.setText(item.title);
        
        TextView detailsTime = (TextView) d.findViewById(R.id.details_time);
        detailsTime.setText(ProgramFormatter.formatStationTime(programList.getStations(), item));
        TextView detailsDescription = (TextView) d.findViewById(R.id.details_description);
        
        detailsDescription.setText(item.description);
        
        TextView detailsContent = (TextView) d.findViewById(R.id.details_content);
        
        detailsContent.setText(item.content);
        d.show();
	}
	
	/**
	 * Hands selectedProgram to PopupDialogs.showCreditsDialog.
	 */
	public final void showStationInfo(){
		PopupDialogs.showCreditsDialog(this, selectedProgram);
	}
	
	/**
	 * Logical panel state; hideDetails clears it before the hide animation has finished.
	 */
	private boolean detailsVisible = false;
    /**
     * Pending highlight thread started by onDown; every other gesture and any key interrupts it.
     */
    private Thread touchThread ;
    /**
     * Milliseconds before a touched program is highlighted. With 0, onDown highlights and opens
     * details at once; the value is reloaded from preferences on each resume.
     */
    int touchWaitMs = 300;
    /**
     * Raised by scroll, fling, pinch, key and tap so a pending highlight is skipped; the highlight
     * thread lowers it when it starts.
     */
    volatile Boolean touchCancelled = false;
    /**
     * Set on the UI thread once the wait has passed without interruption; onSingleTapUp then opens
     * details.
     */
    volatile Boolean longPressFired = false;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Adds the fullscreen flag in every orientation except landscape.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} 
		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Builds the exit confirmation; yes returns is_finish true to the caller, then finishes.
		final View dialogView = inflater.inflate(R.layout.dialog_exist_app, (ViewGroup)findViewById(R.id.dialog_root_layout));

		exitDialogBuilder = new AlertDialog.Builder(this);
		exitDialogBuilder.setTitle(getString(R.string.app_name));
		exitDialogBuilder.setView(dialogView);
		TextView detailsDescription = (TextView) dialogView.findViewById(R.id.details_description);
        detailsDescription.setText(getString(R.string.confirm_exist_app));
		exitDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent iReceive = new Intent();
				iReceive.putExtra("is_finish", true);
				setResult(RESULT_OK, iReceive);
				finish();
			}
		});
		exitDialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
	        
		// Cleared at creation so only requests raised after this point trigger the alarm reload in
		// onResume.
		reloadRequested = false;
		
		uiHandler = new Handler();
		
		// First alarm load runs off the UI thread; reloadAlarms posts its result, and refreshList
		// false leaves the grid untouched.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				reloadAlarms(false);
			}
		}).start();
		
		
		// All view setup is in one try whose catch is empty, so an exception stops the rest of
		// setup without closing the screen.
		try {
			Intent myIntent = getIntent();
			Bundle getBundle = myIntent.getExtras();
			if (getBundle != null) {
				fromMySchedule = getBundle.getBoolean("from_my_schedule");	
			}
			
			setContentView(R.layout.main_new);
			
			areaButton = (Button)findViewById(R.id.area);

			dateButtonView = findViewById(R.id.date);
			dateText = (TextView)findViewById(R.id.date_text);
			waveText = (TextView) findViewById(R.id.wave_text);
			waveImage = (ImageView) findViewById(R.id.wave);
			
			searchButtonView = findViewById(R.id.search);
			
			programListView = (ProgramListView)findViewById(R.id.pg_list);

			stationsView = (StationsView)findViewById(R.id.stations);
			timelineView = (TimelineView)findViewById(R.id.timeline);
			loadingView = findViewById(R.id.loading);
			loadingProgress = (ProgressBar)findViewById(R.id.loading_progress);
			
			detailsView = findViewById(R.id.details);
			detailsTitle = (TextView) findViewById(R.id.details_title);
			
			moreActorText = (TextView) findViewById(R.id.tv_view_more_actor);
			moreText = (TextView) findViewById(R.id.tv_view_more);
			moreActorText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showStationInfo();
				}
			});
			moreText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetailDialog();
				}
			});
			detailsTime = (TextView) findViewById(R.id.details_time);
			descriptionDivider = findViewById(R.id.details_description_divider);
			creditsDivider = findViewById(R.id.details_credits_divider);
			this.detailsDescription = (TextView) findViewById(R.id.details_description);
			detailsCredits = (TextView) findViewById(R.id.details_credits);
			btnDetailMore = (Button)findViewById(R.id.btn_view_more_detail);
			btnDetailMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetailDialog();
				}
			});
			
			btnActorMore = (Button)findViewById(R.id.btn_view_more_actor);
			btnActorMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showStationInfo();
				}
			});
			alarmContainer = findViewById(R.id.details_alarm);
			alarmLabel = (TextView) findViewById(R.id.txt_detail_alarm);

			calendarButtonView = findViewById(R.id.details_calendar);
			sendButtonView = findViewById(R.id.details_send);
			titleSearchView = findViewById(R.id.details_title_search);
			oneSegButtonView = findViewById(R.id.details_oneseg);
			oneSegLayout = findViewById(R.id.layout_onseg);
			
			beforeLoadingView = findViewById(R.id.beforeloading);
			
			stationsMarginView = findViewById(R.id.stations_margin);
			
			zoomLayout = findViewById(R.id.zoom);
			zoomInButtonView = findViewById(R.id.zoom_in);
			zoomOutButtonView = findViewById(R.id.zoom_out);
			
			zoomBar = (VerticalSeekBar) findViewById(R.id.zoom_bar);
			popupMenuView = findViewById(R.id.popup_menu);
			{
				// Percentages from resources turned into scale factors.
				int[] scaleRange = getResources().getIntArray(R.array.scale_range_x100);
				minZoomScale = scaleRange[0] * 1.0f / 100;
				maxZoomScale = scaleRange[1] * 1.0f / 100;
			}
			zoomScale = AppPreferences.getProgramListScale(this);
			programListView.setScale(zoomScale);
			stationsView.setScale(zoomScale);
			timelineView.setScale(zoomScale);
			
			menuButtonView = findViewById(R.id.menu);
			
			zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Maps progress 0..100 linearly to scale 0.2..2.5, so 50 gives 1.35. It is
					// applied only when the drag ends.
					float newScale = (float) (((float) seekBar.getProgress()) * 2.3f / 100 + 0.2);
					zoomScale = newScale;
					AppPreferences.setProgramListScale(MainScreen.this, newScale);
					programListView.setScale(newScale);
					stationsView.setScale(newScale);
					timelineView.setScale(newScale);
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});
			// Inverse mapping: scale 1.35 gives (1.35 - 0.2) / 2.3 * 100 = 50.
			int zoomProgress = (int) (100 * (zoomScale- 0.2) / 2.3);
			zoomBar.setProgress( zoomProgress );
			
			menuButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Listeners are attached each time the menu opens, replacing those from the
					// last opening.
					popupMenuView.setVisibility(View.VISIBLE);
					

					final View searchButton = findViewById(R.id.popup_search);
					final View alarmButton = findViewById(R.id.popup_alarm);
					final View areaButton = findViewById(R.id.popup_area);
					final View preferenceButton = findViewById(R.id.popup_preferences);
					final View editAreaButton = findViewById(R.id.popup_edit_area);
					final View backToTopButton = findViewById(R.id.popup_back_to_top);
					final View helpButton = findViewById(R.id.popup_help);
					final MainScreen self = MainScreen.this;
					
					// Edit is offered only for custom areas 48 to 79.
					if (areaIndex > 47 && areaIndex < 80) {
						editAreaButton.setVisibility(View.VISIBLE);
					} else {
						editAreaButton.setVisibility(View.GONE);
					}
					
					searchButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<Integer> areas = new ArrayList<Integer>();
							areas.add(101);
							areas.add(102);
							areas.add(103);
							areas.add(104);
							
							int[] container = new int[areas.size()];
							for (int i = 0; i < container.length; i++) {
								container[i] = areas.get(i);
							}
							// Search opens SearchScreen with the current areaIndex under
							// SearchMainArea.
							Intent intent = new Intent(getApplicationContext(), SearchScreen.class);
							intent.putExtra("SearchMainArea", areaIndex);
							startActivity(intent);
							popupMenuView.setVisibility(View.GONE);
						}
					});
					
					alarmButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity( new Intent(getApplicationContext(), AlarmConditionScreen.class));
							
							popupMenuView.setVisibility(View.GONE);
							
						}
					});
					
					areaButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The area entry here only refreshes the header text.
							updateAreaTitle();
							
							popupMenuView.setVisibility(View.GONE);
						}
					});
					
					preferenceButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							startActivity(new Intent(getApplicationContext(), PreferencesMainScreen.class));
							popupMenuView.setVisibility(View.GONE);
						}
					});
					
					editAreaButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Position in the comma-separated stored id list. Ids also found in
							// the old list cannot be edited, and request code 1 routes the
							// editor's result to onActivityResult.
							int aid = decodeAreaId(areaIndex);
							if (aid != -1) {
								String[] listAreaId = AppPreferences.getListAreaId(MainScreen.this).split(",");
								String[] oldListAreaId = AppPreferences.getListAreaIdOld(MainScreen.this).split(",");
								Boolean flagOldArea = false;
									
								for(int i=0;i<oldListAreaId.length;i++){
									if(oldListAreaId[i].equals("" + listAreaId[aid])){
										flagOldArea = true;
									}
								}	
								if(!flagOldArea){
									Intent i = new Intent(self, MyAreaEditorScreen.class);
									i.putExtra("MyAreaEditor.AreaPos", aid);
									i.putExtra("MyAreaEditor.AreaID", Integer.parseInt(listAreaId[aid]));
									self.startActivityForResult(i, 1);
								}else{
									Toast.makeText(MainScreen.this, MainScreen.this.getString(R.string.alert_cannot_edit_old), Toast.LENGTH_LONG).show();
								}
								
							}
							popupMenuView.setVisibility(View.GONE);
							 
						}
					});
					
					backToTopButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Back to top returns is_finish false together with
							// is_finish_my_schedule true.
							Intent iReceive = new Intent();
							iReceive.putExtra("is_finish", false);
							iReceive.putExtra("is_finish_my_schedule", true);
							setResult(RESULT_OK, iReceive);
							finish();
						}
					});
					
					helpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getApplicationContext(), HelpWebActivity.class));
							popupMenuView.setVisibility(View.GONE);
						}
					});
				}
			});

			findViewById(R.id.abort).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// loadCancelled is raised before cancelling so the resulting onError stays
					// silent; if cancel throws, it is lowered again.
					if (fetchThread != null) {
						loadCancelled = true;
						try {
							fetchThread.cancel();
						} catch (Throwable ignore) {
							loadCancelled = false;
						}
					}
				}
			});
			// This activity receives the detector's down, scroll, fling, pinch and tap callbacks.
			gestureHandler = new TouchGestureDetector(MainScreen.this, MainScreen.this);
			areaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialogOpen stops a second dialog from opening while one is up.
					if(!dialogOpen){
						dialogOpen = true;
						
						hideDetails();
						updateAreaTitle();
					}
				}
			});
			
			waveImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!dialogOpen){
						dialogOpen = true;
						hideDetails();
						// WaveDialog reports the chosen class; a change is saved as the last
						// class, then the header is relabelled and the list reloaded.
						new WaveDialog(MainScreen.this, areaIndex, dayOffset).setListener(new WaveDialog.WaveSelectionListener() {
							@Override
							public void onSelected(int dow) {
								dialogOpen = false;
								if (dayOffset != dow)
								{
									AppPreferences.setLastSelectedBroadcastClass(MainScreen.this, dow);
									dayOffset = dow;
									updateAreaTitle();
									reloadPrograms();
								}
							}

							@Override
							public void onCancelled() {
								dialogOpen = false;
							}
						}).show();
					}
				}
			});
			
			waveText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!dialogOpen){
						dialogOpen = true;
						hideDetails();
						// Same handling as the wave image.
						new WaveDialog(MainScreen.this, areaIndex, dayOffset).setListener(new WaveDialog.WaveSelectionListener() {
							@Override
							public void onSelected(int dow) {
								dialogOpen = false;
								if (dayOffset != dow)
								{
									AppPreferences.setLastSelectedBroadcastClass(MainScreen.this, dow);
									dayOffset = dow;
									updateAreaTitle();
									reloadPrograms();
								}
							}

							@Override
							public void onCancelled() {
								dialogOpen = false;
							}
						}).show();
					}
				}
			});
			
			//Date button
			dateButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!dialogOpen){
						dialogOpen = true;
						hideDetails();
						// DateSelectDialog clears dialogOpen on confirm, cancel and back.
						new DateSelectDialog(selectedDate).show4();

					}
				}
			});
			
			searchButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!dialogOpen){
						ArrayList<Integer> areas = new ArrayList<Integer>();
						areas.add(101);
						areas.add(102);
						areas.add(103);
						areas.add(104);
						
						int[] container = new int[areas.size()];
						for (int i = 0; i < container.length; i++) {
							container[i] = areas.get(i);
						}
						Intent intent = new Intent(getApplicationContext(), SearchScreen.class);
						intent.putExtra("SearchMainArea", areaIndex);
						startActivity(intent);
					}
				}
			});
			
			// Tapping the overlay outside its buttons closes the menu.
			popupMenuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenuView.setVisibility(View.GONE);
				}
			});
			
			detailsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDetails();
				}
			});


			stationsMarginView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// Jumps to the broadcast day containing now: before 5:00 that is yesterday.
		    		// The time is then set to 5:00:00.000.
		    		selectedDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
		    		if (selectedDate.get(Calendar.HOUR_OF_DAY) < 5)
		    			selectedDate.add(Calendar.DAY_OF_MONTH, -1);
		    		
		    		selectedDate.set(Calendar.HOUR_OF_DAY, 5);
		    		selectedDate.set(Calendar.MINUTE, 0);
		    		selectedDate.set(Calendar.SECOND, 0);
		    		selectedDate.set(Calendar.MILLISECOND, 0);
		    		updateDateLabel();
		    		
		    		reloadPrograms();
				}
			});
			
			alarmContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Alarms apply only to programs that have not yet started; a past start shows
					// a toast instead.
					if( (selectedProgram.start - System.currentTimeMillis())  > 0 ){
						{
							TvAlarmItem hasAlarm = null;
							
							// Matches an alarm by station and start time; when several match, the
							// last one wins.
							if (alarms != null) {
								for (TvAlarmItem alarm : alarms) {
									if ((alarm.stationId == selectedProgram.stationId &&
											alarm.start == selectedProgram.start) 
											) {
										hasAlarm = alarm;
									}
								}
							}
							final TvAlarmItem delAlarm = hasAlarm;

							if (delAlarm != null) {
								// No dialog is shown while the activity is finishing.
								boolean async = isFinishing();
								try {
									if (!async)
									if (new TvAlarmStorage(MainScreen.this, "auto").contains(delAlarm)) {
										new AlertDialog.Builder(MainScreen.this)
										.setTitle(R.string.alarm_delete_title)
										.setMessage(R.string.alarm_delete_cannot_from_auto)
										.setPositiveButton(android.R.string.ok, null)
										.show();
									} else {
										new AlertDialog.Builder(MainScreen.this)
										.setTitle(R.string.alarm_delete_title)
										.setMessage(getString(R.string.alarm_delete_confirm).replace("#title#", delAlarm.title))
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													// A failed removal ends silently, with no toast or
													// refresh.
													new TvAlarmStorage(MainScreen.this, "manual").remove(delAlarm);
												} catch (Throwable ignore) {
													return;
												}
												if (!isFinishing()) {
													Toast.makeText(MainScreen.this, getString(R.string.alarm_deleted)
														.replace("#title#", delAlarm.title), Toast.LENGTH_SHORT).show();
													
													{
														// After removal the notifier and widget services are
														// restarted, the alarms are reloaded into the grid
														// and the label reverts.
														Intent iSetup = new Intent(AppConstants.SETUP_ALARM_ACTION);
														iSetup.setClass(getApplicationContext(), NotifierService.class);
														startService(iSetup);
														
														Intent iUpdate = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
														iUpdate.setClass(getApplicationContext(), WidgetUpdaterService.class);
														startService(iUpdate);
													}
													reloadAlarms(true);
													alarmLabel.setText(getString(R.string.details_alarm));
												}
											}
										})
										.setNegativeButton(android.R.string.no, null)
										.show();
								}
								} catch (Throwable ignore) {}
							} else {
								// No alarm yet: the values are captured now, so the confirm dialog
								// saves the program that was shown when it opened.
								final Context context = MainScreen.this;
								final int alarmAreaId = areaIndex;
								final TvListStation[] stations = programList.getStations();
								final ProgramItem programItem = selectedProgram;
								if (programItem != null) {
									new AlertDialog.Builder(context)
									.setTitle(R.string.main_confirm_alarm_title)
									.setMessage(context.getString(R.string.main_confirm_alarm_msg)
											.replace("#title#", programItem.title).replace("#time#", ProgramFormatter.formatStationTime(stations, programItem)))
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											saveManualAlarm(context, alarmAreaId, stations, programItem);
										}
									})
									.setNegativeButton(android.R.string.no, null)
									.show();
								}
							}
						}
					}
					else{
						 Toast.makeText(MainScreen.this, MainScreen.this.getString(R.string.message_alarm_over_time), Toast.LENGTH_LONG).show();
					}
				}
			});
			
			calendarButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calendar export and sharing use the station list to format the program's
					// time.
					TvListIntentUtility.sendToCalendar(MainScreen.this, programList.getStations(), selectedProgram);
				}
			});
			
			sendButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TvListIntentUtility.sendProgramInfo(MainScreen.this, programList.getStations(), selectedProgram);
				}
			});
			
			titleSearchView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			oneSegButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The OneSegReservation menu is built for the selected program's station.
					final TvListStation station = programList.getStation(selectedProgram.stationId);
					OneSegReservation.showOneSegMenu(MainScreen.this, station, selectedProgram);
				}
			});

	        final View screen2zoomin = MainScreen.this.zoomInButtonView;
	        final View screen2zoomout = MainScreen.this.zoomOutButtonView;
	        screen2zoomin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (zooming)
					{
						return;
					}
					// Each step multiplies by 4.05 / 3 = 1.35, capped at maxZoomScale, so 1.0
					// becomes 1.35. Clicks are ignored during a pinch.
					zoomScale = Math.min(maxZoomScale, zoomScale * 4.05f / 3.0f);
					AppPreferences.setProgramListScale(MainScreen.this, zoomScale);
					programListView.setScale(zoomScale);
					stationsView.setScale(zoomScale);
					timelineView.setScale(zoomScale);
					updateZoomButtons();
					updateZoomBar();
				}
			});
	        screen2zoomout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (zooming)
					{
						return;
					}
					// Divides by 1.35 with minZoomScale as the floor, so 1.35 returns to 1.0.
					zoomScale = Math.max(minZoomScale, zoomScale * 3.0f / 4.05f);
					AppPreferences.setProgramListScale(MainScreen.this, zoomScale);
					programListView.setScale(zoomScale);
					stationsView.setScale(zoomScale);
					timelineView.setScale(zoomScale);
					updateZoomButtons();
					updateZoomBar();
				}
			});
			
			{
				// A retained snapshot restores the previous instance's state and list. Without
				// one, the date comes from the intent, and the area and class from preferences.
				Object savedData = getLastNonConfigurationInstance();
				if (savedData != null) {
				    /* may be null on first creation */
					RetainedState s = (RetainedState)savedData;
					areaIndex = s.areaIndex;
					loadedArea = s.area;
					dayOffset = s.dayOffset;
					selectedDate = s.date;
					detailsVisible = s.detailsVisible;
					selectedProgram = s.selectedProgram;
					programList = s.programs;
					zoomScale = s.zoomScale;
					if (programList != null){
						// alarms can still be null here, before the background load has posted.
						programListView.setPrograms(programList, alarms);
						stationsView.setProgramList(programList);
					}
					
						
					savedScrollX = s.scrollX;
					savedScrollY = s.scrollY;
				}
				else {
					selectedDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);

		    		// InitialDateTime in milliseconds is used when positive; otherwise the current
		    		// broadcast day at 5:00 is used.
		    		long dt = myIntent.getLongExtra("InitialDateTime", 0);
		    		if (dt > 0)
		    		{
		    			selectedDate.setTimeInMillis(dt);
		    		}
		    		else
		    		{
		    			// The broadcast day starts at 5:00
		    			if (selectedDate.get(Calendar.HOUR_OF_DAY) < 5)
			    			selectedDate.add(Calendar.DAY_OF_MONTH, -1);
			    		
			    		selectedDate.set(Calendar.HOUR_OF_DAY, 5);
			    		selectedDate.set(Calendar.MINUTE, 0);
			    		selectedDate.set(Calendar.SECOND, 0);
			    		selectedDate.set(Calendar.MILLISECOND, 0);
		    		}
		    		
		    		long currentDat = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
		    		selectedDate.getTimeInMillis();
		    		// Vertical target for the current time. savedScrollX stays -1 on this path, so
		    		// onResume skips its restore.
		    		savedScrollY = programListView.getScrollYForTime(currentDat);
					dayOffset = AppPreferences.getLastSelectedBroadcastClass(MainScreen.this);
		    		areaIndex = AppPreferences.getLastSelectedAreaId(this);
				}
			}
			
			// The ad list is downloaded only when no list is shown and no helper exists yet.
			if (programList == null && adInfo==null)
	        {
	        	adInfo = new ProgramItemAdInfo(this);
	        	
	        	String url            = getString(R.string.ad_long_url);
				String shortenAdUrl   = getString(R.string.ad_short_url);
				
				adInfo.executeDL(url, shortenAdUrl);
	        }
			updateAreaTitle();
			// Area 0 only labels the header. Custom areas go through switchToArea, and an empty
			// area on class 0 leaves the placeholder. Any other area reuses a retained list or
			// fetches.
			if (areaIndex == 0)
			{
				updateAreaTitle();
				
			}
			else if (areaIndex > 47 && areaIndex < 80) {
				switchToArea(areaIndex);
			} else if (isAreaEmpty() && dayOffset == 0) {
				updateAreaTitle();
			} else {
				if (programList != null) {
				    /* may be absent on first creation */
					
					if (detailsVisible) {
						// Cleared so that showDetails, which returns early when the panel is
						// visible, redraws it for the retained program.
						detailsVisible = false;
					}
					showDetails();
					// A retained list is shown directly, with the overlay gone and the placeholder
					// hidden.
					loadingView.setVisibility(View.GONE);
					beforeLoadingView.setVisibility(View.INVISIBLE);
				}
				else {
					reloadPrograms();
					
				}
			}
			
			// Tutorial 2 is shown whenever isDialogTutorialShown returns true.
			if (AppPreferences.isDialogTutorialShown(this, 2))
			{
				PopupDialogs.showTutorialDialog(this, 2, getString(R.string.tut_main_screen));
			}
	        
	        analyticsLogger = new AdTicker(this);
		}
		catch(Throwable ex) {
			
		}
    }
	
	/**
	 * Raised while a header dialog is open so further header taps do not stack dialogs.
	 */
	boolean dialogOpen = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Teardown call whose Exception is ignored.
			AdstirTerminate.a(this);
		} catch (Exception e) {
		}
	}

	private void updateDateLabel() {
		Resources resources = getResources();
		Calendar calendar = selectedDate;
		String[] labels = resources.getStringArray(R.array.day_of_week_labels);
		// Calendar months start at 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7, so it
		// indexes labels 0 to 6.
		dateText.setText(resources.getString(R.string.main_new_date_format)
			.replace("#month#", String.valueOf(calendar.get(Calendar.MONTH) + 0 + 1))
			.replace("#day#", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
			.replace("#dow#", labels[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
	}
	private void showDetails() {
		// Does nothing when no program is selected or the panel is already showing.
		if (selectedProgram == null || detailsVisible) {
			return;
		}
		// A program carrying an image bitmap opens its description as a URI in a viewer instead of
		// the panel.
		if(selectedProgram.imgBmp == null){
			detailsVisible = true;
			try {
				detailsTitle.setText(selectedProgram.title);
				// Description and content are joined with no separator, and nulls become empty.
				detailsDescription.setText((selectedProgram.description != null ? selectedProgram.description : "")
						+ (selectedProgram.content != null ? selectedProgram.content : ""));
				detailsCredits.setVisibility(selectedProgram.credits != null ? View.VISIBLE : View.GONE);
				if (selectedProgram.credits != null) {
					// Credits separate entries with |, which are shown one per line.
					detailsCredits.setText(selectedProgram.credits.replace("|", "\n"));
				}
				TvAlarmItem hasAlarm = null;
				 
				if (alarms != null) {
					for (TvAlarmItem alarm : alarms) {
						
						if ((alarm.stationId == selectedProgram.stationId &&
								alarm.start == selectedProgram.start)
							) {
							hasAlarm = alarm;
						}
					}
				}
				if (hasAlarm != null) {
					alarmLabel.setText(getString(R.string.registed_alarm));
				} else {
					alarmLabel.setText(getString(R.string.details_alarm));
				}
				detailsTime.setText(ProgramFormatter.formatStationTime(programList.getStations(), selectedProgram));
				moreActorText.setVisibility((selectedProgram.credits != null && selectedProgram.credits.length() > 0) ? View.VISIBLE : View.GONE);
				descriptionDivider.setVisibility((selectedProgram.description != null && selectedProgram.description.length() != 0) || (selectedProgram.credits != null && selectedProgram.credits.length() != 0) ? View.VISIBLE : View.GONE);
				creditsDivider.setVisibility((selectedProgram.credits != null && selectedProgram.credits.length() != 0) ? View.VISIBLE : View.GONE);
				final TvListStation s = programList.getStation(selectedProgram.stationId);
				
				// The OneSegReservation control is shown and enabled only when the station's
				// channelNumber2 is non-zero. A null station makes this dereference throw into the
				// catch.
				oneSegButtonView.setEnabled(s.channelNumber2 != 0);
				oneSegLayout.setVisibility(s.channelNumber2 != 0 ? View.VISIBLE : View.GONE);
				
				
				// Fill-after keeps the panel at its end position once the animation finishes.
				Animation a = AnimationUtils.loadAnimation(this, R.anim.show_details);
				a.setFillAfter(true);
				detailsView.setVisibility(View.VISIBLE);
				detailsView.startAnimation(a);
			} catch (Throwable t) {
				// Any failure while filling leaves the panel hidden and the flag cleared, so a
				// later tap can try again.
				detailsVisible = false;
				detailsView.setVisibility(View.GONE);
			}
		}
		else{
			Uri uri = Uri.parse(selectedProgram.description);
		    Intent wv = new Intent(Intent.ACTION_VIEW, uri);

		    startActivity(wv);
		}
	}
	private void hideDetails() {
		// The flag drops at once, so showDetails may start again before the hide animation sets
		// GONE.
		if (detailsVisible) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.hide_details);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}
				
				@Override
				public void onAnimationRepeat(Animation a) {
				}
				
				@Override
				public void onAnimationEnd(Animation a) {
					detailsView.setVisibility(View.GONE);
				}
			});
			detailsView.startAnimation(a);
			detailsVisible = false;
		}
	}
	
	/**
	 * Steps a fling on its own thread. startFling seeds a Scroller from the origin, and run
	 * applies each step's change to grid, header and timeline about every 20 ms until the Scroller
	 * stops. One instance exists per resume, and pauseThread ends it.
	 */
	private final class ScrollThread extends Thread {
		private boolean flinging;
		private boolean stopped;
		private final Scroller scroller;
		
		private int lastX, lastY;
		public ScrollThread() {
			this.flinging = false;
			this.stopped = false;
			this.lastX = this.lastY = 0;
			this.scroller = new Scroller(MainScreen.this);
		}
		/**
		 * Wakes run so its loops see stopped and exit.
		 */
		public final synchronized void pauseThread() {
			this.stopped = true;
			this.notifyAll();
		}
		public final synchronized void startFling(int xVelocity, int yVelocity) {
			this.flinging = true;
			// Starting at 0,0 with unbounded limits makes each Scroller position an offset from
			// the fling's start.
			this.lastX = this.lastY = 0;
			this.scroller.fling(0, 0, xVelocity, yVelocity,
					Integer.MIN_VALUE, Integer.MAX_VALUE,
					Integer.MIN_VALUE, Integer.MAX_VALUE
			);
			this.notifyAll();
		}
		public final synchronized void stopFling() {
			this.flinging = false;
			this.scroller.forceFinished(true);
			this.notifyAll();
		}
		@Override
		public final synchronized void run() {
			try {
			final StationsView stationsView = MainScreen.this.stationsView;
			final TimelineView timelineView = MainScreen.this.timelineView;
			final ProgramListView programListView = MainScreen.this.programListView;
			try {
				while (!stopped) {
					if (stopped) {
						break;
					}
					while (!flinging && !stopped) {
						try {
							this.wait();
						} catch (InterruptedException ignore) {
						}
					}
					while (flinging && !stopped) {
						if (stopped) {
							break;
						}
	
						final boolean moved = scroller.computeScrollOffset();
						final int x = scroller.getCurrX();
						final int y = scroller.getCurrY();
		
						// Deltas are last minus current, so a Scroller step from 0 to -30 moves
						// the views by dx = 30.
						int dx = lastX - x;
						int dy = lastY - y;
						// A step with no movement ends the fling even if the Scroller had not
						// finished.
						if (moved && (dx != 0 || dy != 0)) {
							programListView.moveBy(dx, dy);
							stationsView.scrollContentBy(dx, dy);
							timelineView.moveScrollY(dy);
							lastX = x;
							lastY = y;
							try {
								this.wait(20l);
							} catch (InterruptedException ignore) {}
						}
						else {
							flinging = false;
							scroller.forceFinished(true);
							break;
						}
					}
				}
			}
			catch (Throwable ignore) {}
			} catch (Throwable ignore) {
			}
		}
	}

	
	/**
	 * Fills the template with #year# zero-padded to four digits, a 1-based #month#, #day#, and
	 * #dow# from day_of_week_labels.
	 */
	public static String formatDateLabel(Resources resources, int resId, Calendar calendar) {
		String[] labels = resources.getStringArray(R.array.day_of_week_labels);
		return resources.getString(resId)
			.replace("#year#", String.format("%04d", calendar.get(Calendar.YEAR)))
			.replace("#month#", String.valueOf(calendar.get(Calendar.MONTH) + 0 + 1))
			.replace("#day#", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
			.replace("#dow#", labels[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
	}
	/**
	 * A custom area whose stored list is empty, or whose myarea_<id>.dat file is missing or empty,
	 * is selected but not fetched, and the user is asked to edit it. Other areas go straight to
	 * applyArea.
	 */
	private void switchToArea(final int areaId) {
		final int decodedAreaId = decodeAreaId(areaId);
		if (decodedAreaId != -1) {
			try {
				String[] listAreaId = AppPreferences.getListAreaId(this).split(",");
					
				AreaStorage areaStorage = new AreaStorage(this, Integer.parseInt(listAreaId[decodedAreaId]));
				AreaList areaList = areaStorage.readAreaList();
				File areaData = getFilesDir();
				File areaFile = new File(areaData.getAbsolutePath() + "/" + "myarea_#id#.dat".replace("#id#", "" + listAreaId[decodedAreaId]));
				Boolean actDesc = false;
				if (!areaFile.exists() || areaFile.length()<=0) {
					actDesc = true;
				}
				if (areaList.size() == 0 || actDesc) {
					// The custom area has no data yet: ask to edit it
					AppPreferences.setLastSelectedAreaId(this, areaId);
					
					// The class is reset to 0 but, unlike in applyArea, not saved.
					areaIndex = areaId;
					dayOffset = 0;
					
					updateAreaTitle();
					
					beforeLoadingView.setVisibility(View.VISIBLE);
					dialogOpen = true;
					
					LayoutInflater inflater = LayoutInflater.from(MainScreen.this);
					final View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
					

					AlertDialog.Builder detailDialog = new AlertDialog.Builder(MainScreen.this);
					detailDialog.setView(dialogView);
			        TextView detailsDescription = (TextView) dialogView.findViewById(R.id.confirm_delete);
			        detailsDescription.setText(MainScreen.this.getString(R.string.myarea_confirm_edit_new_area_message));
					detailDialog
			        .setTitle(R.string.myarea_confirm_edit_new_area_title)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Yes opens the editor with request code 1 unless the id is in
									// the old list, which shows a toast instead.
									String[] listAreaId = AppPreferences.getListAreaId(MainScreen.this).split(",");
									Boolean flagOldArea = false;
										String[] oldListAreaId = AppPreferences.getListAreaIdOld(MainScreen.this).split(",");
										
										for(int i=0;i<oldListAreaId.length;i++){
											if(oldListAreaId[i].equals("" + listAreaId[decodedAreaId])){
												flagOldArea = true;
											}
										}	
										if(!flagOldArea){
											Intent i = new Intent(MainScreen.this, MyAreaEditorScreen.class);
											i.putExtra("MyAreaEditor.AreaPos", decodedAreaId);
											i.putExtra("MyAreaEditor.AreaID", Integer.parseInt(listAreaId[decodedAreaId]));
											startActivityForResult(i, 1);

										}else{
												Toast.makeText(MainScreen.this, MainScreen.this.getString(R.string.alert_cannot_edit_old), Toast.LENGTH_LONG).show();
										}
									dialogOpen = false;
									
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialogOpen = false;
								
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialogOpen = false;
						
						}
					}).show();
				}
				else
				{
					// The area has data, so it is selected and fetched normally.
					applyArea(areaId);
				}
			} catch (Throwable t) {
			}
		} else {
			applyArea(areaId);
		}
	}
	


	/**
	 * Saves the area and class 0, refreshes the header and fetches.
	 */
	private void applyArea(int areaId) {
		AppPreferences.setLastSelectedAreaId(this, areaId);
		
		areaIndex = areaId;
		dayOffset = 0;
		AppPreferences.setLastSelectedBroadcastClass(this, dayOffset);
		
		updateAreaTitle();
		reloadPrograms();
	}

	/**
	 * Keeps manual and auto alarms that end at least 10 s from now. A TreeSet orders them by
	 * TvAlarmItem's ordering and keeps one of any that compare equal, the manual one since it is
	 * added first. The array is published on the UI thread, and refreshList also pushes it into
	 * the grid.
	 */
	private void reloadAlarms(final Boolean refreshList) {
		if(!isFinishing()){
			try {
				long SHOW_TIME = System.currentTimeMillis() + 10000;
				TvAlarmStorage autoalarmStorage = new TvAlarmStorage(MainScreen.this, "auto");
				TvAlarmStorage autoalarmStorageManual = new TvAlarmStorage(MainScreen.this, "manual");
				TvAlarmItem[] manualAlarms = autoalarmStorageManual.getAll();
				TvAlarmItem[] autoAlarms = autoalarmStorage.getAll();
				SortedSet<TvAlarmItem> uniqueAlarms = new TreeSet<TvAlarmItem>();
				for (TvAlarmItem ii : manualAlarms) {
					if(ii.end >= SHOW_TIME) uniqueAlarms.add(ii);
				}
				for (TvAlarmItem i : autoAlarms) {
					if(i.end >= SHOW_TIME) uniqueAlarms.add(i);
				}
				final TvAlarmItem[] merged = new TvAlarmItem[uniqueAlarms.size()];
				{
					int i = 0;
					for (TvAlarmItem ii : uniqueAlarms) {
						merged[i ++] = ii;
					}
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						alarms = merged;
						if (refreshList) {
							programListView.setPrograms(programList, alarms);
						}
					}
				});
			} catch (Throwable ignore) {
				
			}
		} 
	}
	
	/**
	 * Converts pos in place to grid-local coordinates, which callers then pass to findProgramAt;
	 * returns false when the grid is not on screen.
	 */
	private boolean isTouchInProgramList(PointF pos) {
		boolean inProgramList = false;
		Rect rect = new Rect();
		if (programListView.getGlobalVisibleRect(rect, null)) {
			pos.offset(0 - rect.left, 0 - rect.top);
			inProgramList = (pos.x >= 0 && pos.y >= 0 && pos.x < rect.width() && pos.y < rect.height());
		}
		return inProgramList;
	}
	/**
	 * Builds the custom-area URL from the broadcast day as yyyy-MM-dd and the area's entries as
	 * major-minor pairs. Ids listed in the old list use the old template.
	 */
	private String buildAreaUrl(int area) throws IOException {
		StringBuffer dt = new StringBuffer();
		Calendar c = (Calendar)selectedDate.clone();
		if (c.get(Calendar.HOUR_OF_DAY) < 5) {
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		dt.append(String.format("%04d", c.get(Calendar.YEAR)));
		dt.append("-");
		dt.append(String.format("%02d", c.get(Calendar.MONTH) + 0 + 1));
		dt.append("-");
		dt.append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
		
		String fetchUrl;
		Boolean hasOldData = false;
		String[] listAreaId = AppPreferences.getListAreaId(this).split(",");
		String[] oldListAreaId = AppPreferences.getListAreaIdOld(this).split(",");
		
		for(int i=0;i<oldListAreaId.length;i++){
			if(oldListAreaId[i].equals("" + listAreaId[area])){
				hasOldData = true;
			}
		}	
		AreaStorage areaStorage = new AreaStorage(MainScreen.this, Integer.parseInt(listAreaId[area]));
		AreaList areaList = areaStorage.readAreaList();
		
		// At most 50 "major-minor" entries are sent
		StringBuffer list = new StringBuffer();
		int i = 0;
		for(AreaList.AreaEntry entry : areaList)
		{
			if(list.length() > 0) list.append(",");
			// Majors of 100 and above lose 100, so major 103 with minor 2 is sent as 3-2, and
			// major 5 with minor 1 as 5-1.
			if(entry.major < 100) list.append(entry.major);
			else list.append(entry.major - 100);
			list.append("-");
			list.append(entry.minor);
			if(++i == 50) break;
		}
		if(hasOldData)
			fetchUrl = this.getString(R.string.myarea_url_old)
				.replace("#date#", dt)
				.replace("#area#", list.toString());
		else 
			fetchUrl = this.getString(R.string.myarea_url)
				.replace("#date#", dt)
				.replace("#area#", list.toString());
		
		return fetchUrl;
	}

	final void reloadPrograms() {
		// An empty custom area on class 0 shows the placeholder instead of fetching.
		if (isAreaEmpty() && dayOffset == 0) {
			loadingView.setVisibility(View.GONE);
			beforeLoadingView.setVisibility(View.VISIBLE);
			updateAreaTitle();
		} else {
			loadingView.setVisibility(View.VISIBLE);
			beforeLoadingView.setVisibility(View.GONE);
			
			// The previous fetch has its listener detached before it is cancelled, so this screen
			// no longer receives its callbacks.
			if (fetchThread != null) {
				fetchThread.setListener(null);
				fetchThread.cancel();
				fetchThread = null;
			}
			// Cleared so that errors from the new fetch show the retry dialog.
			loadCancelled = false;
			
			AppPreferences.getSetupUrl(this).equals("");
			try{
				int area = areaIndex;
				int date2 = dayOffset;
				
				// Map the broadcast class to the area code of the list
				int area2 = 100;
				// A stored wave's id (as WaveDialog reports it) is the area code of its list.
				// Broadcast classes above 14 give class + 98, so 15 gives 113. Class 1 gives 5,
				// and 2 to 14 give 100 to 112. Any other value, 0 or negative, takes the code from
				// PopupDialogs.mapChannelNumber for the area.
				if (findWave(date2) != null) {
					area2 = date2;
				} else if (date2 > 14) {
					area2 = (date2 - 2) + 100;
				} else {
					switch (date2) {
					case 1: area2 = 5; break;
					case 2: area2 = 100; break;
					case 3: area2 = 101; break;
					case 4: area2 = 102; break;
					case 5: area2 = 103; break;
					case 6: area2 = 104; break;
					case 7: area2 = 105; break;
					case 8: area2 = 106; break;
					case 9: area2 = 107; break;
					case 10: area2 = 108; break;
					case 11: area2 = 109; break;
					case 12: area2 = 110; break;
					case 13: area2 = 111; break;
					case 14: area2 = 112; break;
					default:
						area2 = PopupDialogs.mapChannelNumber(area);
					}
				}
				String fetchUrl = null;
				// Class 0 on a custom area uses the stored entry list; every other case falls
				// through to the dated list URL.
				if (dayOffset == 0) {
					final int _areaId = decodeAreaId(areaIndex);
					if (_areaId != -1) {
						fetchUrl = buildAreaUrl(_areaId);
					}
				}
				if (fetchUrl == null) {
					StringBuffer dt = new StringBuffer();
					Calendar c = (Calendar)selectedDate.clone();
					if (c.get(Calendar.HOUR_OF_DAY) < 5) {
						c.add(Calendar.DAY_OF_MONTH, -1);
					}
					
					// Here the date is compact yyyyMMdd, unlike the dashed form used by
					// buildAreaUrl.
					dt.append(String.format("%04d", c.get(Calendar.YEAR)));
					dt.append(String.format("%02d", c.get(Calendar.MONTH) + 0 + 1));
					dt.append(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
					
					this.getString(R.string.pglist_url)
						.replace("#date#", dt.toString())
						.replace("#area#", String.valueOf(area2));
					// Codes below 100 other than 5 use pglist_url; 5 and anything from 100 up use
					// pglist_bscs_url, so class 3 gives 101 and the second template.
					if ((area2 != 5) && (area2 < 100)) {
						fetchUrl = this.getString(R.string.pglist_url)
						.replace("#date#", dt.toString())
						.replace("#area#", String.valueOf(area2));
					} else {
						fetchUrl = this.getString(R.string.pglist_bscs_url)
						.replace("#date#", dt.toString())
						.replace("#area#", String.valueOf(area2));
					}
				}
				
				// A new thread per reload; its listener publishes the result through onComplete.
				fetchThread = new StationFetchThread(fetchUrl);
				fetchThread.setListener(new ProgramLoadListener());
				fetchThread.start();
			} catch(Throwable t) {
				
			}
		}
	}
	
    final void updateAreaTitle() {
		updateDateLabel();
		try {
			// A custom area (48-based index) is named from the stored area list.
			String fullLabelText = decodeAreaId(areaIndex) != -1 ? ChannelLabels.getChannelName(this, decodeAreaId(areaIndex))
					: ChannelPickerDialog.getLabel2(this, areaIndex);
			// Labels wider than 10 display units are left-aligned and wrapped onto two lines;
			// shorter ones are centred.
			if (ProgramFormatter.displayWidth(fullLabelText) > 10) {
				// Long labels are split over two lines
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				areaButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				areaButton.setLayoutParams(params);
				
				String current = "";
				// i counts the leading characters that fit within width 10. If the ninth character
				// pushes past 10, i stays 8 and the break goes after the eighth.
				int i = 0;
				for (char ch : fullLabelText.toCharArray()) {
					current += Character.toString(ch);
					if (ProgramFormatter.displayWidth(current) > 10) {
						break;
					}
					i ++;
				}
				fullLabelText = fullLabelText.substring(0, i) + "\n" + fullLabelText.substring(i, fullLabelText.length());
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				areaButton.setLayoutParams(params);
				areaButton.setGravity(Gravity.CENTER);
				
			}
			areaButton.setText (fullLabelText);
		} catch (Throwable ignore) {
		}
		String broadcastClass = null;
		TvListWave wave = findWave(dayOffset);
		// Custom areas on class 0 show the custom label, a stored wave's id that wave's label.
		// Otherwise, a class outside the label array gives an empty label.
		if (areaIndex > 47 && dayOffset == 0) {
			broadcastClass = getString(R.string.wave_label_custom);
		} else if (wave != null) {
			broadcastClass = wave.getLabel();
		} else {
			String[] labels = AppPreferences.getListWaveShort(this);
			if (dayOffset >= 0 && dayOffset < labels.length) {
				broadcastClass = labels[dayOffset];
			}
		}
		waveText.setText ((broadcastClass != null ? broadcastClass :""));
	}

	/**
	 * During a pinch both buttons are disabled and hidden. Otherwise each is enabled only until
	 * its limit is reached, and the group follows the show-zoom preference.
	 */
	private void updateZoomButtons() {
		if (zooming)
		{
			zoomInButtonView.setEnabled(false);
			zoomOutButtonView.setEnabled(false);
			zoomLayout.setVisibility(View.GONE);
		}
		else
		{
			zoomInButtonView.setEnabled(zoomScale < maxZoomScale);
			zoomOutButtonView.setEnabled(zoomScale > minZoomScale);
			zoomLayout.setVisibility(AppPreferences.getShowZoomButton(this) ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateZoomBar() {
		
		// Same mapping as the bar setup: scale 0.2 gives 0 and 2.5 gives 100.
		double progressRate = 100 * (zoomScale- 0.2) / 2.3;
		zoomBar.updateProgress( (int) progressRate	);
	}
	
	/**
	 * Custom areas are indices 48 to 79 here (48 + position in the stored area id list); the
	 * position, or -1 for any other index. SearchScreen's main area uses the same numbering.
	 */
	static int decodeAreaId(int areaIndex) {
		return (areaIndex > 47 && areaIndex < 80) ? areaIndex - 48 : -1;
	}

	/**
	 * The stored wave with this id, or null.
	 */
	private TvListWave findWave(int id) {
		// Loads every stored wave on each call and searches them in turn.
		for (TvListWave wave : new TvListDatabase(this).loadAll()) {
			if (wave.getId() == id) {
				return wave;
			}
		}
		return null;
	}

	/**
	 * True for an index above 47 whose stored list is empty or cannot be read, including an index
	 * beyond the stored id list; false for every index up to 47.
	 */
	private boolean isAreaEmpty() {
		if (areaIndex > 47) {
			try {
				String listAreaId = AppPreferences.getListAreaId(this);
				int aid = areaIndex - 48 ;
				String[] listAreaIdArr = listAreaId.split(",");
				
				if (new AreaStorage(this, Integer.parseInt(listAreaIdArr[aid])).
						readAreaList().size() == 0) {
					return true;
				}
			} catch (Throwable ignore) {
				return true;
			}
		}
		return false;
	}
    
	private TextView alarmLabel;
	private TextView moreActorText;
	private TextView moreText;
	private AlertDialog.Builder exitDialogBuilder;
	private ProgramItemAdInfo adInfo;
	private AdTicker analyticsLogger;
	
	
	/**
	 * Interstitial completion is accepted and ignored.
	 */
	@Override
	public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode arg0) {
	}
	/**
	 * Copies the program into a manual alarm, taking station name and channelNumber2 from stations
	 * at the program's stationIndex. A failed put shows the failure toast and stops; success
	 * restarts the notifier and widget services, marks the label and reloads alarms into the grid.
	 */
	final void saveManualAlarm(Context context, int areaId, TvListStation[] stations, ProgramItem programItem) {		
		if (programItem != null) {
			TvAlarmItem i = new TvAlarmItem();
			i.areaId = areaId;
			i.stationId = programItem.stationId;
			i.start = programItem.start;
			i.end = programItem.end;
			i.stationName = stations[programItem.id.stationIndex].label;
			i.title = programItem.title;
			i.credits = programItem.credits;
			TvListStation station = stations[programItem.id.stationIndex];
			i.description = programItem.description;
			i.channelNumber = programItem.channelNumber;
			i.channelNumber2 = station.channelNumber2;
			i.content = programItem.content;
			
		    TvAlarmStorage alarmStorage = new TvAlarmStorage(context.getApplicationContext(), "manual");
			try {
				alarmStorage.put(i);
			} catch (Throwable suppressed) {
				Toast.makeText(context, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
				return;
			}
			{
				Intent iSetup = new Intent(AppConstants.SETUP_ALARM_ACTION);
				iSetup.setClass(context.getApplicationContext(), NotifierService.class);
				context.startService(iSetup);
				
				Intent iUpdate = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
				iUpdate.setClass(context.getApplicationContext(), WidgetUpdaterService.class);
				context.startService(iUpdate);
			}
			Toast.makeText(context, R.string.main_new_alarm_success, Toast.LENGTH_SHORT).show();
			alarmLabel.setText(getString(R.string.registed_alarm));
			reloadAlarms(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Editor result: its MyAreaEditor.AreaID extra (default 0) plus 48 is switched to as a
		// custom-area index.
		if(requestCode == 1 && resultCode == RESULT_OK){
			int aid = data.getIntExtra("MyAreaEditor.AreaID", 0);
			switchToArea(aid+48);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Returns is_finish_my_schedule false when opened from the schedule screen, otherwise
		// is_finish false.
		if (fromMySchedule) {
			Intent iReceive = new Intent();
			iReceive.putExtra("is_finish_my_schedule", false);
			setResult(RESULT_OK, iReceive);
			finish();
		} else {
			Intent iReceive = new Intent();
			iReceive.putExtra("is_finish", false);
			setResult(RESULT_OK, iReceive);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Any key cancels a pending highlight; back closes the details panel first and is
			// consumed.
			touchCancelled = true;
			longPressFired = false;
			if (touchThread != null) {
				touchThread.interrupt();
			}
			if (keyCode == KeyEvent.KEYCODE_BACK && detailsVisible) {
				hideDetails();
				return true;
			}
		} catch (Throwable ignore) {
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// A new fling thread per resume, ended by pauseThread in onPause.
			scrollThread = new ScrollThread();
			scrollThread.start();
			
			programListView.setScale(zoomScale);
			stationsView.setScale(zoomScale);
			programListView.setDescriptionVisible(!AppPreferences.getHideProgramDescription(this));
			touchWaitMs = AppPreferences.getTouchWaitTime(this);
			
			updateZoomButtons();
			updateZoomBar();
			
			// Runs once per instance. After a rotation it keeps the saved horizontal position but
			// scrolls vertically to the current time.
			if (firstResume) {
				firstResume = false;
				if (savedScrollX >= 0 && savedScrollY >= 0) {
					final ProgramListView programListView = this.programListView;
					long currentTime = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
					selectedDate.getTimeInMillis();
					savedScrollY = programListView.getScrollYForTime(currentTime);
					

					programListView.scrollToPosition(savedScrollX, savedScrollY);
		
					Point p = programListView.getScrollPosition();
					stationsView.setContentScrollX(p.x);
					timelineView.setScrollPosition(p.y);
				}
			}
			
			// The static flag lets a request raised while this screen was hidden refresh alarms
			// here.
			if (reloadRequested) {
				reloadRequested = false;
				{
					reloadAlarms(true);
				}
			}
		} catch (Throwable ignore) {
			
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		try{
			if (scrollThread != null) {
				// Ends the fling thread; onResume starts a new one.
				scrollThread.pauseThread();
				scrollThread = null;
			}
		} catch (Throwable ignore) {
			
		}
		
	}	
	private ScrollThread scrollThread;
	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainedState s = null;
		try {
			Point pos = programListView.getScrollPosition();
			if (pos != null) {
				s = new RetainedState();
				s.areaIndex = areaIndex;
				s.area = loadedArea;
				s.dayOffset = dayOffset;
				s.date = selectedDate;
				s.detailsVisible = detailsVisible;
				s.selectedProgram = selectedProgram;
				s.programs = programList;
				s.scrollX = pos.x;
				s.scrollY = pos.y;
				s.zoomScale = zoomScale;
			}
		} catch (Throwable t) {
		}
		return s;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures are ignored while the empty-area placeholder is shown.
		if (beforeLoadingView.getVisibility() == View.VISIBLE) {
			return false;
		}
		try {
			if (gestureHandler.onTouchEvent(event)) {
				return true;
			}
		} catch (Throwable t) {}
		
		return super.onTouchEvent(event);
	}
	@Override
	public <T> void onValue(int code, final T result) {
		switch (code) {
		case 0:
			String hasNew = (String)result;
			if(hasNew != null && hasNew.equals("OK")){
				AppPreferences.setSetupUrl(this, "");
				 
			}
			 break;
		case 1:
			Toast.makeText(this, getString(R.string.dl_error), Toast.LENGTH_LONG).show();
		default: break;
		}
	}
	@Override
	public boolean onDown(MotionEvent e) {
		try{
			// A new touch stops any running fling.
			scrollThread.stopFling();
			
			{
				PointF pos = new PointF(e.getX(), e.getY());
				if (isTouchInProgramList(pos)) {
					selectedProgram = programListView.findProgramAt(pos);
					// With no wait, the highlight and details follow at once.
					if (touchWaitMs == 0) {
						programListView.setSelectedProgram(selectedProgram == null ? null : selectedProgram.id);
						showDetails();
					} else {
						// Highlight the program only after the touch wait time has passed
						touchThread = new Thread(new Runnable() {
							// Restores the interrupt flag after a sleep is cut short, so run's
							// Thread.interrupted check sees it and clears the highlight.
							private List<Object> waitDelay(){
								try {
									longPressFired = false;
									Thread.sleep(touchWaitMs);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
								return new ArrayList<Object>();
							}
							@Override
							public void run() {
								touchCancelled = false;
								longPressFired = false;
								waitDelay();
								
								// Thread.interrupted also clears the flag it reads.
								if (Thread.interrupted()) {
								    runOnUiThread(new Runnable() {
										@Override
										public void run() {
											programListView.setSelectedProgram((ProgramId)null);
										}
								    	
								    });
								} else {
								    runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Marks the wait as passed even when the touch was
											// cancelled; onSingleTapUp still checks
											// touchCancelled.
											longPressFired = true;
											if (!touchCancelled){
												programListView.setSelectedProgram(selectedProgram == null ? null : selectedProgram.id);
											}
										}
								    });
								}
							}
							
						});
						touchThread.start();
						
					}
					
				}
			}

		} catch (Throwable t) {
		}
		return true;
	}
	@Override
	public boolean onFling(float xVelocity, float yVelocity) {
		try {
			// A fling cancels the pending highlight and clears the selection before the scroller
			// starts.
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}
			
			programListView.setSelectedProgram((ProgramId)null);
			scrollThread.startFling((int)xVelocity, (int)yVelocity);
		} catch (Throwable t) {
		}
		return true;
	}
	@Override
	public boolean onPinch(float scale) {
		try {
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}

			// Scale follows the ratio of the current span to the start span: start scale 1.0, span
			// 200 at start and 300 now gives 1.5, then clamped to the limits.
			float newScale = Math.max(Math.min((scale / touchStartX * zoomStartScale), maxZoomScale), minZoomScale);
			zoomScale = newScale;
			AppPreferences.setProgramListScale(this, zoomScale);
			programListView.setScale(zoomScale);
			stationsView.setScale(zoomScale);
			timelineView.setScale(zoomScale);
		} catch (Throwable t) {
		}
		return true;
	}
	private float zoomStartScale;
	private float touchStartX;
	
	@Override
	public boolean onPinchStart(float scale) {
		programListView.setSelectedProgram((ProgramId)null);
		try {
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}
		
			// Freezes the zoom buttons and records the starting scale and span used by onPinch.
			zooming = true;
			zoomStartScale = zoomScale;
			touchStartX = scale;
			programListView.setSelectedProgram((ProgramId)null);
			updateZoomButtons();
			updateZoomBar();
		} catch (Throwable t) {
		}
		return true;
	}
	@Override
	public boolean onPinchEnd() {
		try {
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}
		
			programListView.setSelectedProgram((ProgramId)null);
			// The buttons return, enabled according to the final scale.
			zooming = false;
			updateZoomButtons();
			updateZoomBar();
			
		} catch (Throwable t) {
		}
		return true;
	}
	@Override
	public boolean onScroll(MotionEvent e1, float dx, float dy) {
		try {
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}
		
			// Drag deltas go to all three views so they stay aligned; the timeline takes only the
			// vertical part.
			programListView.setSelectedProgram((ProgramId)null);
			int idx = (int)dx;
			int idy = (int)dy;
			programListView.moveBy(idx, idy);
			timelineView.moveScrollY(idy);
			stationsView.scrollContentBy(idx, idy);
		} catch (Throwable t) {
		}
		return true;
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Every tap clears the highlight first.
		programListView.setSelectedProgram((ProgramId)null);
		try{
			// A tap after the wait has passed uncancelled opens details for the program chosen in
			// onDown.
			if (longPressFired && !touchCancelled){
				showDetails();
				longPressFired = false;
				return false;
			}
			touchCancelled = true;
			if (touchThread != null) 
			{
				touchThread.interrupt();
			}
		
			// While pinching, or once after skipNextTap, the tap is dropped.
			if (zooming) return false;
			if (skipNextTap) {
				skipNextTap = false;
				return false;
			}
			programListView.setSelectedProgram((ProgramId)null);
			PointF pos = new PointF(e.getX(), e.getY());
			// A quick tap on the grid only updates selectedProgram and opens nothing.
			if (isTouchInProgramList(pos)) {
				selectedProgram = programListView.findProgramAt(pos);
				return true;
			}
			boolean inStationList = false;
			Rect rect = new Rect();
			if (stationsView.getGlobalVisibleRect(rect, null)) {
				// The vertical hit position is shifted down by 32 dp plus 120 px: at 320 dpi
				// spDens is 2, so the shift is 64 + 120 = 184 px. Up to 50 px left of the header
				// still counts.
				float spDens = (float)getResources().getDisplayMetrics().densityDpi / 160;
				float spHasDens = spDens * 32; // 32dp in pixels
				pos.offset(0 - rect.left, spHasDens + (0 - rect.top) + 120);
				if (pos.x >= -50 && pos.x < rect.width() && pos.y >= 0) {
					inStationList = true;
				}
			}
			if (inStationList) {
				final TvListStation station = stationsView.getStationAt(pos);
				if (station != null) {
					final Dialog d = new Dialog(MainScreen.this);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        d.setContentView(R.layout.dialog_station_view);
			        TextView detailsActor = (TextView) d.findViewById(R.id.details_actor);
			        // The station dialog appears only for a non-empty label, prefixed by the
			        // channel number and ch when one exists.
			        if (station.channelNumber != null) 
						{
			        		if(station.label != null && station.label.length() >0)
							{
			        			detailsActor.setText(station.channelNumber + "ch\n" + station.label);
						        d.show();
							}
						}
					else
					{
						if(station.label != null && station.label.length() >0)
						{
							detailsActor.setText(station.label);
							d.show();
						}
					}
				}
			}
			return true;
		}catch(Throwable t){
		}
		return true;
	}
	@Override
	public boolean onUp() {
		// The release is left unconsumed.
		return false;
	}
}
