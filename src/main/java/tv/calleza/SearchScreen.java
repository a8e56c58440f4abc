/*
 * Runs a keyword search over TV program listings for the chosen land area and satellite waves, and
 * lets the user act on any result. performSearch checks the input, records it in the search
 * history and builds a query with buildSearchParams, which also fills targetAreaIds. It then
 * starts a StationFetchThread whose ResultListener collects stations and programs into
 * pendingResult and posts progress and completion to uiHandler. onComplete moves the pending
 * fields into the current ones and binds ResultAdapter, and tapping a row opens a details panel
 * with alarm, calendar, send, title search and one-seg actions. Wave choices persist in
 * AppPreferences, and results survive a configuration change through SavedState.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tv.belteren.R;

import unnamed.StationFetchThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.OneSegReservation;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.SearchHistoryStorage;
import vn.dralevia.android.tv.model.SearchResult;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListIntentUtility;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

public class SearchScreen extends Activity {
    /**
     * Snapshot handed across a configuration change by onRetainNonConfigurationInstance and read
     * back in onCreate through getLastNonConfigurationInstance. It holds only the last completed
     * search and never the pending fields, so a fetch still running is not carried over. The
     * exact-match flag is not stored here; onCreate reads it again from AppPreferences.
     */
    private static final class SavedState {
        public int mainArea;
        public boolean landChecked;
        public boolean bs1Checked;
        public boolean bs2Checked;
        public boolean bs3Checked;
        public boolean bs4Checked;
        public boolean csChecked;
        public int[] areaIds;
        public SearchResult searchResult;
        public String keyword;
        public boolean detailsShown;
        public ProgramItem selectedProgram;
        public int scrollPosition;
        public int scrollOffset;
    }
    
    /**
     * List adapter over the programs of one SearchResult, plus one trailing footer row while
     * showFooter is true. setResult must run before the list asks for views, because getItem,
     * getItemViewType and getView index programs without a null check.
     */
    private final class ResultAdapter extends BaseAdapter {
        private TvListStation[] stations;
        private ProgramItem[] programs;
        private int colorDefault;
        private int colorFade60;
        private int colorFade30;
        private int colorFade00;
        private LayoutInflater layoutInflater = null;
        /**
         * Reference time for the row shading, taken when setResult runs, so row colors stay fixed
         * while scrolling and only change with the next setResult.
         */
        private long loadedAt = 0;
        private boolean showFooter = true;
        
        /**
         * Takes the station and program arrays from the result and reloads the four background
         * colors, so a later result also picks up current resources.
         */
        public void setResult(SearchResult result) {
            stations = result.getStations();
            programs = result.get();
            loadedAt = System.currentTimeMillis();
            Resources r = getResources();
            colorDefault = r.getColor(R.color.widget_item_bg_default);
            colorFade60 = r.getColor(R.color.widget_item_bg_60);
            colorFade30 = r.getColor(R.color.widget_item_bg_30);
            colorFade00 = r.getColor(R.color.widget_item_bg_00);
        }
        
        @Override
        public int getCount() {
            // Counts the footer as one extra row; for example 5 programs give 6 rows, and a null
            // program array gives only the footer row.
            return (programs == null ? 0 : programs.length) + (showFooter ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Positions past the programs, which means the footer, return null; the item click
            // handler then stores null in selectedProgram and showDetails returns early.
            return position >= 0 && position < programs.length ? programs[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types keep two recycle pools, so a convertView passed for a program
            // row is always an inflated search_item and never the footer.
            return position >= 0 && position < programs.length ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (layoutInflater == null) {
                layoutInflater = getLayoutInflater();
            }
            // The footer is the single view inflated in onCreate and is returned as is, without
            // using convertView.
            if (position >= programs.length) {
                return footerView;
            } else {
                View v = convertView;
                if (v == null) {
                    v = layoutInflater.inflate(R.layout.search_item, null);
                }
                ProgramItem prog = programs[position];
                {
                    TextView title = (TextView)v.findViewById(R.id.title);
                    title.setText(prog.title);
                }
                {
                    TextView status = (TextView)v.findViewById(R.id.status);
                    // The station label is looked up by the program's stationIndex in the station
                    // array of the same result, so the two arrays must come from one SearchResult.
                    String stationName = stations[prog.id.stationIndex].label;
                    Calendar start = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    start.setTimeInMillis(prog.start);
                    Calendar Ending = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    Ending.setTimeInMillis(prog.end);
                    
                    // Builds "station date H:MM - H:MM" in the Vietnam time zone; hours are not
                    // padded and minutes are padded to two digits, so 9:05 to 10:30 shows as "9:05
                    // - 10:30".
                    status.setText(
                        new StringBuffer()
                            .append(stationName).append(" ")
                            .append(MainScreen.formatDateLabel(getResources(), R.string.search_item_date_format, start)).append(" ")
                            .append(start.get(Calendar.HOUR_OF_DAY)).append(":")
                            .append(String.format("%02d", start.get(Calendar.MINUTE))).append(" - ")
                            .append(Ending.get(Calendar.HOUR_OF_DAY)).append(":")
                            .append(String.format("%02d", Ending.get(Calendar.MINUTE))).toString()
                    );
                }
                
                // Milliseconds from load time to program start pick the shade: at or below zero
                // (already started) gives colorFade00, under 30 minutes colorFade30, under one
                // hour colorFade60, else colorDefault. For example a program 45 minutes ahead
                // gives 2,700,000 ms, which falls into colorFade60.
                long start = prog.start - loadedAt;
                if (start <= 0) {
                    v.setBackgroundColor(colorFade00);
                } else if (start < 1800000L) {
                    v.setBackgroundColor(colorFade30);
                } else if (start < 3600000L) {
                    v.setBackgroundColor(colorFade60);
                } else {
                    v.setBackgroundColor(colorDefault);
                }
                return v;
            }
        }
        
    }
    
    /**
     * Both handlers are created on the UI thread in onCreate; uiHandler carries search callbacks
     * and mainHandler carries the notifier service events.
     */
    private Handler uiHandler;
    private Handler mainHandler;
    private Button areaButton;
    private Button waveButton;
    private View waveSelector;
    private CheckBox landCheckBox;
    private CheckBox bs1CheckBox;
    private CheckBox bs2CheckBox;
    private CheckBox bs3CheckBox;
    private CheckBox bs4CheckBox;
    private CheckBox csCheckBox;
    private CheckBox exactCheckBox;
    private Button closeWaveButton;
    private AutoCompleteTextView wordInput;
    private AutoCompleteTextView dontWantInput;
    private View searchButton;
    private View clearButton;
    private Button addAlarmButton;
    private ListView resultList;
    private View emptyMsgView;
    private View firstMsgView;
    private View loadingView;
    private ProgressBar loadingProgress;
    private View resultView;
    private View detailsView;
    private TextView detailsTitle;
    private TextView detailsTime;
    private View descriptionDivider;
    private View creditsDivider;
    private TextView detailsDescription;
    private TextView detailsCredits;
    private TextView viewMoreActor;
    private TextView viewMoreDetail;
    private Button btnViewMoreDetail;
    private Button btnViewMoreActor;
    private View detailsAlarm;
    private View detailsCalendar;
    private View detailsSend;
    private View detailsTitleSearch;
    private View detailsOneseg;
    private View layoutOneseg;
    private View footerView;
    private ResultAdapter resultAdapter = new ResultAdapter();
    
    /**
     * The fetch that is current; every posted callback compares its fetcher to this field and
     * drops results from a replaced or cancelled fetch.
     */
    private StationFetchThread searchThread = null;
    /**
     * Set by the abort button so that the error caused by cancelling does not open the retry
     * dialog; performSearch clears it for each new search.
     */
    private boolean aborted = false;
    /**
     * Current wave selections, read by updateWaveButton and buildSearchParams and kept in step
     * with the check boxes by their listeners.
     */
    private boolean landChecked;
    private boolean bs1Checked = true;
    private boolean bs2Checked = true;
    private boolean bs3Checked = true;
    private boolean bs4Checked = true;
    private boolean csChecked = true;
    private boolean exactChecked = true;
    /**
     * Copy of the wave selections taken when the wave selector opens; the close button compares
     * against it to decide whether to search again.
     */
    private boolean savedLand;
    private boolean savedBs1;
    private boolean savedBs2;
    private boolean savedBs3;
    private boolean savedBs4;
    private boolean savedCs;
    /**
     * Filled while a search runs (targetAreaIds by buildSearchParams, pendingKeyword by
     * performSearch, pendingResult by onEnd) and promoted to the current fields in onComplete.
     */
    private int[] targetAreaIds = null;
    private SearchResult pendingResult = null;
    private String pendingKeyword = null;
    private boolean detailsShown;
    /**
     * Target area IDs of the last completed search; the keyword alarm stores them and passes them
     * on to AlarmConditionScreen.
     */
    int[] areaIds = null;
    private SearchResult searchResult = null;
    /**
     * Stations seen during fetching, keyed by station id, filled by onStation.
     */
    final SparseArray<TvListStation> stationMap = new SparseArray<TvListStation>();
    String keyword = null;
    private int mainArea;
    private ProgramItem selectedProgram = null;
    
    private NotifierServiceBinder.Stub serviceBinder;
    /**
     * Both events are posted to mainHandler so that unbinding and the widget refresh run on the
     * main thread and not on the binder thread that delivers them.
     */
    private NotifierServiceEvents.Stub updateCallback = new NotifierServiceEvents.Stub() {
        @Override
        public final void onAlarmStopped() throws RemoteException {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    unbindOnFinish();
                }
            });
        }
        
        @Override
        public final void onAlarmStarted() throws RemoteException {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    refreshWidgetAndUnbind();
                }
            });
        }
    };
    
    /**
     * On connection it keeps the binder and starts AutoAlarmUpdateNewService with the auto alarm
     * setup action.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (NotifierServiceBinder.Stub)service;
            Intent intent = new Intent(getApplicationContext(), AutoAlarmUpdateNewService.class).setAction(AppConstants.SETUP_AUTO_ALARM_ACTION);
            startService(intent);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    };
    
    /**
     * Saves one program as a manual alarm and tells the alarm and widget services about it; it is
     * static so any Context can call it. A null item does nothing. If the storage write throws, a
     * failure toast is shown and neither service is started. stations must be the array the item
     * came from, since both the label and channelNumber2 are read through item.id.stationIndex.
     */
    final static void addManualAlarm(Context context, int areaId, TvListStation[] stations, ProgramItem item) {
        if (item == null) {
            return;
        }
        TvAlarmItem alarm = new TvAlarmItem();
        alarm.areaId = areaId;
        alarm.stationId = item.stationId;
        alarm.start = item.start;
        alarm.end = item.end;
        alarm.stationName = stations[item.id.stationIndex].label;
        alarm.title = item.title;
        alarm.credits = item.credits;
        
        // add description
        TvListStation station = stations[item.id.stationIndex];
        alarm.description = item.description;
        alarm.channelNumber = item.channelNumber;
        alarm.channelNumber2 = station.channelNumber2;
        alarm.content = item.content;
        
        TvAlarmStorage storage = new TvAlarmStorage(context.getApplicationContext(), "manual");
        try {
            storage.put(alarm);
        } catch (Throwable t) {
            Toast.makeText(context, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The alarm service is asked to reschedule before the widget refresh, and the success
        // toast comes only after both requests were sent.
        Intent intent = new Intent(AppConstants.SETUP_ALARM_ACTION);
        intent.setClass(context.getApplicationContext(), NotifierService.class);
        context.startService(intent);
        
        intent = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
        intent.setClass(context.getApplicationContext(), WidgetUpdaterService.class);
        context.startService(intent);
        
        Toast.makeText(context, R.string.main_new_alarm_success, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Receives fetch callbacks. onStation and onProgram write to pendingResult directly, while
     * everything that touches views is posted to uiHandler.
     */
    private final class ResultListener implements StationFetchThread.StationFetchCallback {
        @Override
        public void onError(final StationFetchThread fetcher, Throwable t) {
            // Errors from a fetch that has since been replaced are dropped inside the posted
            // runnable, where searchThread is read on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fetcher != searchThread) {
                        return;
                    }
                    showSearchError();
                }
            });
        }

        @Override
        public void onStation(TvListStation station) {
            // Adds to the object created by onEnd, so an onEnd has to arrive before the first
            // station or program.
            pendingResult.addStation(station);
            stationMap.put(station.id, station);
        }

        @Override
        public void onProgram(ProgramItem program) {
            pendingResult.addItem(program);
            // Each program advances the bar by one step toward the maximum set in onCount.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setProgress(loadingProgress.getProgress() + 1);
                }
            });
        }

        @Override
        public void onArea(TvListArea area) {
        }

        @Override
        public void onCount(final int count) {
            // Resets the bar and sets its maximum; for example a count of 40 fills the bar after
            // 40 onProgram posts.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setProgress(0);
                    loadingProgress.setMax(count);
                }
            });
        }

        @Override
        public void onEnd() {
            // Starts a new empty SearchResult stamped with the current time; stations and programs
            // that arrive later go into this object.
            pendingResult = new SearchResult(Calendar.getInstance());
        }

        @Override
        public void onComplete(final StationFetchThread fetcher) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Either value is null when no onEnd ran or when a new performSearch replaced
                    // the pending state. Both cases are shown as a search error. A completion
                    // from a fetch that is no longer current is ignored.
                    if (fetcher != searchThread) {
                        return;
                    }
                    if (targetAreaIds == null || pendingResult == null) {
                        showSearchError();
                        return;
                    }
                    
                    // Moves the pending search into the current fields and clears the pending
                    // ones, so a later onComplete without a new onEnd and buildSearchParams fails
                    // the null check above.
                    areaIds = targetAreaIds;
                    searchResult = pendingResult;
                    keyword = pendingKeyword;
                    targetAreaIds = null;
                    pendingResult = null;
                    pendingKeyword = null;
                    
                    // The first result attaches the adapter; later results reuse it and only
                    // notify and redraw the existing rows.
                    resultAdapter.setResult(searchResult);
                    if (resultList.getAdapter() == null) {
                        resultList.setAdapter(resultAdapter);
                    } else {
                        resultAdapter.notifyDataSetChanged();
                        resultList.invalidateViews();
                    }
                    // Emptiness is judged by the station count, not the program count, and the
                    // list turns invisible rather than gone so the layout keeps its space.
                    if (searchResult.getStationCount() == 0) {
                        resultList.setVisibility(View.INVISIBLE);
                        emptyMsgView.setVisibility(View.VISIBLE);
                    } else {
                        resultList.setVisibility(View.VISIBLE);
                        emptyMsgView.setVisibility(View.GONE);
                    }
                    resultView.setVisibility(View.VISIBLE);
                    
                    // Shortens long keywords for the button label: "abcdefghijklm" (13 characters)
                    // becomes "abcdefghij..." and words of 10 characters or fewer are shown whole.
                    addAlarmButton.setText(
                        getString(R.string.search_add_word_to_alarm)
                        .replace("#word#", keyword.length() > 10 ? keyword.substring(0, 10) + "..." : keyword)
                    );
                    
                    hideLoading();
                }
            });
        }
    }
    
    /**
     * The listener is removed before cancelling so that no callback arriving afterwards runs
     * against the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchThread != null) {
            searchThread.setListener(null);
            searchThread.cancel();
            searchThread = null;
        }
        try {
            // Any exception from this call is swallowed so destruction still completes.
            AdstirTerminate.a(this);
        } catch (Exception e) {
        }
    }
    
    /**
     * Back closes an open details panel before it can leave the screen, and Enter starts a search
     * only while the details panel is hidden; other keys and cases get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (detailsShown) {
                hideDetails();
                return true;
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            if (!detailsShown) {
                performSearch();
                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The whole setup sits in one catch of Throwable, so a failure part way leaves the later views
     * and listeners unset without closing the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try{
        
        // Window features have to be requested before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        //fullscreen
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setTitle(R.string.search_title);
        setContentView(R.layout.search_new);
        mainHandler = new Handler();
        uiHandler = new Handler();
        
        // The keyboard starts hidden even though the word field can take focus.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        areaButton = (Button)findViewById(R.id.area);
        waveButton = (Button)findViewById(R.id.wave);
        waveSelector = findViewById(R.id.wave_selector);
        landCheckBox = (CheckBox)findViewById(R.id.wave_land);
        bs1CheckBox = (CheckBox)findViewById(R.id.wave_bs1);
        bs2CheckBox = (CheckBox)findViewById(R.id.wave_bs2);
        bs3CheckBox = (CheckBox)findViewById(R.id.wave_bs3);
        bs4CheckBox = (CheckBox)findViewById(R.id.wave_bs4);
        csCheckBox = (CheckBox)findViewById(R.id.wave_cs);
        exactCheckBox = (CheckBox)findViewById(R.id.search_exactly);
        closeWaveButton = (Button)findViewById(R.id.close_wave_selector);
        wordInput = (AutoCompleteTextView)findViewById(R.id.word);
        dontWantInput = (AutoCompleteTextView)findViewById(R.id.word_dont_want);
        searchButton = findViewById(R.id.search);
        clearButton = findViewById(R.id.clear);
        addAlarmButton = (Button)findViewById(R.id.add_alarm);
        resultList = (ListView)findViewById(R.id.list);
        resultView = findViewById(R.id.result);
        emptyMsgView = findViewById(R.id.empty_msg);
        firstMsgView = findViewById(R.id.first_msg);
        loadingView = findViewById(R.id.loading);
        loadingProgress = (ProgressBar)findViewById(R.id.loading_progress);
        detailsView = findViewById(R.id.details);
        detailsTitle = (TextView)findViewById(R.id.details_title);
        detailsTime = (TextView)findViewById(R.id.details_time);
        descriptionDivider = findViewById(R.id.details_description_divider);
        creditsDivider = findViewById(R.id.details_credits_divider);
        detailsDescription = (TextView)findViewById(R.id.details_description);
        detailsCredits = (TextView)findViewById(R.id.details_credits);
        
        viewMoreActor = (TextView) findViewById(R.id.tv_view_more_actor);
        viewMoreDetail = (TextView) findViewById(R.id.tv_view_more);
        viewMoreActor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareProgram();
			}
		});
        
        viewMoreDetail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDetailDialog();
			}
		});
        
        btnViewMoreDetail = (Button) findViewById(R.id.btn_view_more_detail);
        btnViewMoreDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetailDialog();
			}
		});
        
        btnViewMoreActor = (Button) findViewById(R.id.btn_view_more_actor);
        btnViewMoreActor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareProgram();
			}
		});
        detailsAlarm = findViewById(R.id.details_alarm);
        detailsCalendar = findViewById(R.id.details_calendar);
        detailsSend = findViewById(R.id.details_send);
        detailsTitleSearch = findViewById(R.id.details_title_search);
        detailsOneseg = findViewById(R.id.details_oneseg);
        layoutOneseg = findViewById(R.id.layout_onseg);
        
        LayoutInflater inflater = getLayoutInflater();
        footerView = inflater.inflate(R.layout.search_footer_limited, null);
        
        // aborted is set before cancel so the error from cancelling is silenced; if cancel itself
        // throws, the flag goes back to false so real errors still show.
        findViewById(R.id.abort).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (searchThread != null) {
                    aborted = true;
                    try {
                        searchThread.cancel();
                    } catch (Throwable t) {
                        aborted = false;
                    }
                }
            }
        });
        
        areaButton.setOnClickListener(new View.OnClickListener() { // area select button
            @Override
                public final void onClick(View v) {
                }
            });
        
        resultList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The footer row yields null here, which showDetails ignores.
                selectedProgram = (ProgramItem)resultAdapter.getItem(position);
                showDetails();
            }
        });
        
        detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hideDetails();
            }
        });
        
        detailsAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View btn) {
                // Values are captured at tap time, so the confirmation dialog adds the alarm for
                // the program shown even if the selection changes before Yes.
                final int area = mainArea;
                final TvListStation[] stations = searchResult.getStations();
                final ProgramItem item = selectedProgram;
                final Context context = SearchScreen.this;
                if (item != null) {
                    new AlertDialog.Builder(context)
                        .setTitle(R.string.main_confirm_alarm_title)
                        .setMessage(
                            context.getString(R.string.main_confirm_alarm_msg)
                            .replace("#title#", item.title)
                            .replace("#time#", ProgramFormatter.formatStationTime(stations, item))
                        )
                        .setPositiveButton(
                            android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    addManualAlarm(context, area, stations, item);
                                }
                            }
                        )
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                }
            }
        });
        
        detailsCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TvListIntentUtility.sendToCalendar(SearchScreen.this, searchResult.getStations(), selectedProgram);
            }
        });
        
        detailsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TvListIntentUtility.sendProgramInfo(SearchScreen.this, searchResult.getStations(), selectedProgram);
            }
        });
        
        // Only works while the panel is open for a program with a non-empty title; it copies the
        // title into the search field, closes the panel and searches.
        detailsTitleSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                ProgramItem program = selectedProgram;
                if (program == null || !detailsShown) {
                    return;
                }
                String title = program.title;
                if (title == null || title.length() == 0) {
                    return;
                }
                wordInput.setText(title);
                hideDetails();
                performSearch();
            }
        });
        
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View arg0) {
                // keyword stays null until a search completes, so the button does nothing before
                // the first result.
                if (keyword == null) {
                    return;
                }
                new AlertDialog.Builder(SearchScreen.this)
                    .setTitle(R.string.search_add_word_to_alarm_title)
                    .setMessage(
                        getString(R.string.search_add_word_to_alarm_confirm)
                        .replace("#word#", keyword)
                    )
                    .setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Stores a condition for the last completed keyword across its
                                    // target areas, flags MainScreen to reload, marks sync as not
                                    // yet successful and starts the auto alarm update service. Any
                                    // failure shows the failure toast and skips the follow-up
                                    // dialog.
                                    TvAlarmConditionStorage storage = new TvAlarmConditionStorage(SearchScreen.this, "default");
                                    TvAlarmCondition cond = new TvAlarmCondition();
                                    for (int areaId : areaIds) {
                                	cond.areaIds.add(areaId);
                                    }
                                    MainScreen.reloadRequested = true;
                                    cond.word = keyword;
                                    storage.put(cond);
                                    AppPreferences.setSyncSuccess(getApplicationContext(), false);
                                    startAlarmUpdateService();
                                } catch (Throwable t) {
                                    Toast.makeText(SearchScreen.this, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The FromAlarmSettingView extra picks the neutral button: coming
                                // from alarm settings it just finishes, otherwise it opens
                                // AlarmConditionScreen with the new keyword and area IDs and then
                                // finishes.
                                final boolean fromAlarmSettingView = getIntent().getBooleanExtra("FromAlarmSettingView", false);
                                
                                String neutralText = fromAlarmSettingView ?
                                		getString(R.string.search_open_alarm2) :  
                                        getString(R.string.search_open_alarm);
                                
                                new AlertDialog.Builder(SearchScreen.this)
                                    .setTitle(R.string.search_added_to_alarm_title)
                                    .setMessage(
                                        getString(R.string.search_added_to_alarm)
                                        .replace("#word#", keyword)
                                    )
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setNeutralButton(
                                        neutralText,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                            	if(fromAlarmSettingView) {
                                            		finish();
                                            	} else {
                                            		Intent intent = new Intent(getApplicationContext(), AlarmConditionScreen.class);
                                                    intent.putExtra("NewKeyword", keyword);
                                                    intent.putExtra("NewAreaIds", areaIds);
                                                    startActivity(intent);
                                                    finish();
                                            	}
                                            }
                                        }
                                    )
                                    .show();
                            }
                        }
                    )
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            }
        });
        
        detailsOneseg.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				// Finds the program's station by stationId; the button is only enabled when that
				// station has a non-zero channelNumber2.
				TvListStation tvListStation = searchResult.getStation(selectedProgram.stationId);
				OneSegReservation.showOneSegMenu(SearchScreen.this, tvListStation, selectedProgram);
			}
		});
        
        // An unreadable history gives an empty suggestion list rather than stopping setup.
        String[] histories;
        try {
            histories = new SearchHistoryStorage(this, "").getAll();
        } catch (IOException e) {
            histories = new String[0];
        }
        wordInput.setAdapter(new ArrayAdapter<String>(
            this,
            R.layout.history_search_item,
            histories
        ));
        wordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable s) {
                // Search is enabled only when trimmed text is non-empty, so "   " disables it.
                searchButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        
        // Every editor action starts a search, whatever its actionId.
        wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	performSearch();
            	return true;
            }
        });
        
        // Touching the field opens the history list; returning false lets the normal touch
        // handling (focus, cursor) go on.
        wordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                wordInput.showDropDown();
                return false;
            }
        });
        // Suggestions appear from the first typed character.
        wordInput.setThreshold(1);
        
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                waveSelector.setVisibility(View.GONE);
                performSearch();
            }
        });
        
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                wordInput.setText("");
            }
        });
        
        // Non-null only when the activity is recreated after a configuration change; otherwise the
        // branch below sets everything up from preferences and the intent.
        Object rawState = getLastNonConfigurationInstance();
        if (rawState != null) {
            final SavedState s = (SavedState)rawState;
            mainArea = s.mainArea;
            landChecked = s.landChecked;
            bs1Checked = s.bs1Checked;
            bs2Checked = s.bs2Checked;
            bs3Checked = s.bs3Checked;
            bs4Checked = s.bs4Checked;
            csChecked = s.csChecked;
            exactChecked = AppPreferences.getSearchExactly(this);
            areaIds = s.areaIds;
            searchResult = s.searchResult;
            keyword = s.keyword;
            detailsShown = s.detailsShown;
            selectedProgram = s.selectedProgram;
            // Without a completed search only the selections are restored and the first message
            // stays visible.
            if (searchResult != null) {
                resultAdapter.setResult(searchResult);
                resultList.setAdapter(resultAdapter);
                resultList.setSelectionFromTop(s.scrollPosition, s.scrollOffset);
                // The flag is cleared first because showDetails returns early when it is already
                // true.
                if (detailsShown) {
                    detailsShown = false;
                    showDetails();
                }
                addAlarmButton.setText(
                    getString(R.string.search_add_word_to_alarm)
                    .replace("#word#", keyword.length() > 10 ? keyword.substring(0, 10) + "..." : keyword)
                );
                firstMsgView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.VISIBLE);
            }
        } else { // 画面が回転されず、もっと根本的に初期化する場合
            // A fresh start takes the last wave choices from preferences, which the intent can
            // then override.
            landChecked = AppPreferences.getLastSearchParamLand(this);
            bs1Checked = AppPreferences.getLastSearchParamBS(this);
            bs2Checked = AppPreferences.getLastSearchParamBS2(this);
            bs3Checked = AppPreferences.getLastSearchParamBS3(this);
            bs4Checked = AppPreferences.getLastSearchParamBS4(this);
            csChecked = AppPreferences.getLastSearchParamCS(this);
            exactChecked = AppPreferences.getSearchExactly(this);
            int[] searchArea = getIntent().getIntArrayExtra("SearchTargetArea");
            mainArea = getIntent().getIntExtra("SearchMainArea", 0);
            
            // With SearchFromZero, land is checked only for an area of 1 to 99. When a target list
            // is given, every satellite wave is cleared and then set from IDs 101 (BS1), 102
            // (BS2), 103 (BS3), 105 (BS4) and 104 (CS), ignoring other values; {101, 104} checks
            // only BS1 and CS. Without a list the satellite choices keep their preference values.
            if (Boolean.valueOf(getIntent().getBooleanExtra("SearchFromZero", false)))
            {
                if(mainArea != 0 && mainArea < 100)
                {
                    landChecked = true;
                }
                else
                {
                    landChecked = false;
                }

                if(searchArea != null)
                {
                    bs1Checked = false;
                    bs2Checked = false;
                    bs3Checked = false;
                    bs4Checked = false;
                    csChecked = false;
                    for (int tArea : searchArea)
                    {
                        if(tArea == 104){
                            csChecked = true;
                        }
                        else if(tArea == 103)
                            bs3Checked = true;
                        else if(tArea == 102)
                            bs2Checked = true;
                        else if(tArea == 101)
                            bs1Checked = true;
                        else if(tArea == 105)
                        {
                            bs4Checked = true;
                        }
                    }
                    
                }
            }
            
            // This local shadows the keyword field; performSearch reads the word from wordInput,
            // and the field is only set when the search completes. The search starts before the
            // mainArea adjustment and check box setup below, using the mainArea from the intent.
            String keyword = getIntent().getStringExtra("SearchKeyword");
            if (keyword != null && keyword.length() > 0) {
                wordInput.setText(keyword);
                performSearch();
            }
        }
        
        try {
            // Area IDs of 100 and above are satellite target IDs, so they are replaced by the last
            // selected area before the label is looked up.
            if (mainArea >= 100) {
                mainArea = AppPreferences.getLastSelectedAreaId(this);
            }
            final String areaName = ChannelLabels.findWaveLabel(this, mainArea);
            areaButton.setText(areaName);
            
            // An area that decodeAreaId resolves gets the custom label on the land check box,
            // matching the label choice in updateWaveButton.
            if (MainScreen.decodeAreaId(mainArea) != -1) { 
            	landCheckBox.setText(R.string.search_wave_custom);
            } else {
            	landCheckBox.setText(R.string.search_wave_land);
            }
        } catch (Throwable t) {
            // ignore
        }
        updateWaveButton();
        
        // States are set before the listeners are attached, so restoring them neither writes
        // preferences nor triggers the listeners.
        landCheckBox.setChecked(landChecked);
        bs1CheckBox.setChecked(bs1Checked);
        bs2CheckBox.setChecked(bs2Checked);
        bs3CheckBox.setChecked(bs3Checked);
        bs4CheckBox.setChecked(bs4Checked);
        csCheckBox.setChecked(csChecked);

        exactCheckBox.setChecked(exactChecked);

        landCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                landChecked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamLand(SearchScreen.this, isChecked);
            }
        });
        bs1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bs1Checked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamBS(SearchScreen.this, isChecked);
            }
        });
        bs2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bs2Checked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamBS2(SearchScreen.this, isChecked);
            }
        });
        bs3CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bs3Checked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamBS3(SearchScreen.this, isChecked);
            }
        });
        bs4CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bs4Checked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamBS4(SearchScreen.this, isChecked);
            }
        });
        csCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                csChecked = isChecked;
                updateWaveButton();
                AppPreferences.setLastSearchParamCS(SearchScreen.this, isChecked);
            }
        });
        exactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	exactChecked = isChecked;
                AppPreferences.setSearchExactly(SearchScreen.this, isChecked);
            }
        });
        // Opening the selector records the current choices for the comparison made when it closes.
        waveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
              waveSelector.setVisibility(View.VISIBLE);
              savedLand = landChecked;
              savedBs1 = bs1Checked;
              savedBs2 = bs2Checked;
              savedBs3 = bs3Checked;
              savedBs4 = bs4Checked;
              savedCs = csChecked;
          }
        });
        closeWaveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
              waveSelector.setVisibility(View.GONE);
              // Closing searches again only when at least one wave choice changed while the
              // selector was open.
              if (savedLand != landChecked || savedBs1 != bs1Checked
                  || savedBs2 != bs2Checked || savedBs3 != bs3Checked
                  || savedBs4 != bs4Checked || savedCs != csChecked) {
                  performSearch();
              }
          }
        });
        
        updateWaveButton();
        
        }catch(Throwable th){
        }
    }
    /**
     * Lists the checked waves in the fixed order land, BS1, BS2, BS3, BS4, CS, joined by ", ";
     * with none checked the button shows the empty-selection string. The land label uses the
     * custom string when decodeAreaId resolves mainArea, the same test onCreate uses.
     */
    private void updateWaveButton() {
        final ArrayList<String> waves = new ArrayList<String>();
        if (landChecked) {
            if (MainScreen.decodeAreaId(mainArea) != -1) {
                waves.add(getString(R.string.search_wave_custom));
            } else {
                waves.add(getString(R.string.search_wave_land));
            }
        }
        if (bs1Checked) {
            waves.add(getString(R.string.search_wave_bs1));
        }
        if (bs2Checked) {
            waves.add(getString(R.string.search_wave_bs2));
        }
        if (bs3Checked) {
            waves.add(getString(R.string.search_wave_bs3));
        }
        if (bs4Checked) {
            waves.add(getString(R.string.search_wave_bs4));
        }
        if (csChecked) {
            waves.add(getString(R.string.search_wave_cs));
        }
        if (waves.size() == 0) {
            waveButton.setText(R.string.search_wave_btn_empty);
        } else {
            final StringBuffer buffer = new StringBuffer();
            for (String wave : waves) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(wave);
            }
            waveButton.setText(buffer.toString());
        }
    }
    private void performSearch() {
        // Ideographic spaces (U+3000) are turned into ASCII spaces after trimming.
        final String word = wordInput.getText().toString().trim().replace("　", " ");
        if (word.length() == 0) {
            return; // empty
        }
        
        // Decodes mainArea, turns it into a string and looks for it in the comma-separated list
        // from getListAreaIdOld; for example a decoded 3 gives "3", which matches the list "1,3".
        // A matching area with no satellite wave checked stops the search with a toast.
        String allCustomAreaName = AppPreferences.getListAreaIdOld(SearchScreen.this);
        String[] allCustomAreaNames = allCustomAreaName.split(",");
        
        String areaname_default = "";
        Boolean iscustom = false;
        areaname_default = "" + MainScreen.decodeAreaId(mainArea);
        for(int i = 0; i< allCustomAreaNames.length;i++) {
            if(allCustomAreaNames[i].equals(areaname_default)) {
                iscustom = true;
            }
        }
        
        if(iscustom && !bs1Checked && !bs2Checked && !bs3Checked && !csChecked && !bs4Checked) {
            Toast.makeText(this, getString(R.string.alert_cannot_edit_old), Toast.LENGTH_LONG).show();
            return;
        }


        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            wordInput.getWindowToken(),
            0
         );
        // At least one wave must be checked; otherwise a toast is shown and nothing is fetched.
        if(landChecked || bs1Checked || bs2Checked || csChecked || bs4Checked || bs3Checked) {
            try {
                // The word is saved before fetching, and the suggestion adapter is rebuilt so it
                // appears in the list at once; history errors do not stop the search.
                SearchHistoryStorage storage = new SearchHistoryStorage(SearchScreen.this, "");
                storage.put(word);
                String[] histories;
                try {
                    histories = new SearchHistoryStorage(this, "").getAll();
                } catch (IOException e) {
                    histories = new String[0];
                }
                wordInput.setAdapter(new ArrayAdapter<String>(
                    this,
                    R.layout.history_search_item,
                    histories
                ));
            } catch (IOException e) {
                // ignore
            }
            // Any earlier fetch is detached and cancelled first so its callbacks cannot mix into
            // the new pending result.
            if (searchThread != null) {
                searchThread.setListener(null);
                searchThread.cancel();
                searchThread = null;
            }
            aborted = false;
            firstMsgView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingProgress.setProgress(0);
            String searchQuery = null;
            try {
                // pendingKeyword and, through buildSearchParams, targetAreaIds are set here, and
                // onComplete needs both; any exception while building the URL or starting the
                // fetch opens the retry dialog.
                pendingKeyword = word;
                searchQuery = buildSearchParams();
                String serviceUrl = SearchUrlBuilder.buildServiceUrl(this, searchQuery, word, null);
                searchThread = new StationFetchThread(serviceUrl);
                searchThread.setListener(new ResultListener());
                searchThread.start();
            } catch (Throwable t) {
                showSearchError();
            }
        } else {
            Toast.makeText(this, R.string.search_empty_wave_message, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds the wave part of the query and, as a side effect, sets targetAreaIds. The result is
     * the wave codes joined by commas followed by "major-minor" pairs of a custom area group.
     * Satellite codes are BS1 1, BS2 2, BS3 3, BS4 5 and CS 4, with target IDs 101, 102, 103, 105
     * and 104. For example mainArea 50 with land, BS1 and CS and stored entries (113, 2) and (5,
     * 1) gives "1,4,13-2,5-1" and targets {50, 101, 104}.
     */
    private String buildSearchParams() {
        final ArrayList<int[]> params = new ArrayList<int[]>();
        final ArrayList<Integer> waves = new ArrayList<Integer>();
        final ArrayList<Integer> targets = new ArrayList<Integer>();
        if (landChecked) {
            targets.add(mainArea);
            if (/* 地域番号の場合 */mainArea < 48) {
                waves.add(PopupDialogs.mapChannelNumber(mainArea));
            } else /* 地域群の場合にエリアIDを読み出す */ if (mainArea < 80) {
                // Group mainArea - 48 selects one ID from the comma-separated list in
                // getListAreaId, whose AreaStorage provides the entries; majors above 100 are
                // reduced by 100. Any failure here leaves the pairs empty without reporting it.
                try {
                    String[] ids = AppPreferences.getListAreaId(SearchScreen.this).split(",");
                    int ii = 0;
                    
                    ii = mainArea - 48;
                    // Custom mainArea
                    AreaStorage areaStorage = new AreaStorage(this, Integer.parseInt(ids[ii]));
                    List<AreaList.AreaEntry> area = areaStorage.readAreaList();
                    
                    for(AreaList.AreaEntry prefsPair : area) {
                        int maj = 0;
                        maj = prefsPair.major;
                        
                        int min = prefsPair.minor;
                        if (maj > 100) {
                            maj = prefsPair.major - 100;
                        }
                        params.add(new int[] { maj, min });
                    }
                } catch (Throwable t) {
                }
            }
        }
        // The order of these checks fixes the order of both wave codes and target IDs, with the
        // land area first in targets.
        if (bs1Checked) {
            waves.add(1);
            targets.add(101);
        }
        if (bs2Checked) {
            waves.add(2);
            targets.add(102);
        }
        if (bs3Checked) {
            waves.add(3);
            targets.add(103);
        }
        if (bs4Checked) {
            waves.add(5);
            targets.add(105);
        }
        if (csChecked) {
            waves.add(4);
            targets.add(104);
        }
        {
            // Copied into an int array because targetAreaIds, the intent extra and the alarm
            // condition use int[].
            final int[] x = new int[targets.size()];
            for (int i = 0; i < x.length; ++i) {
                x[i] = targets.get(i).intValue();
            }
            targetAreaIds = x;
        }
        
        final StringBuffer rc = new StringBuffer();
        for (int val : waves) {
            if (rc.length() > 0) {
                rc.append(",");
            }
            rc.append(val);
        }
        if (params.size() > 0) {
            for (int[] val : params) {
                if (rc.length() > 0) {
                    rc.append(",");
                }
                rc.append(val[0]);
                rc.append("-");
                rc.append(val[1]);
            }
        }
        return rc.toString();
    }
    
    /**
     * Stays silent while finishing or after the user aborted. Retry runs performSearch again,
     * while Cancel or dismissing the dialog only fades out the loading view, which stays visible
     * until one of these happens.
     */
    private void showSearchError() {
        if (isFinishing() || aborted) {
            return;
        }
        try {
            new AlertDialog.Builder(this)
                .setMessage(R.string.dl_error)
                .setPositiveButton(
                    R.string.retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            performSearch();
                        }
                    }
                )
                .setNegativeButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
						public final void onClick(DialogInterface dialog, int which) {
                            hideLoading();
                        }
                    }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
            		public final void onCancel(DialogInterface dialog) {
                        hideLoading();
                    }
                })
                .show();
        } catch (Throwable t) {
            // ignore
        }
    }
    
    /**
     * Fades the loading view and sets it to GONE only when the animation ends; errors while
     * animating are ignored.
     */
    private void hideLoading() {
        if (isFinishing()) {
            return;
        }
        try {
            final Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation a) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public final void onAnimationRepeat(Animation a) {
                }

                @Override
                public final void onAnimationStart(Animation a) {
                }
            });
            loadingView.startAnimation(hideAnim);
        } catch (Throwable t) {
            // ignore
        }
    }
    
    /**
     * Does nothing without a selection or when the panel is already open. The flag is set before
     * the views are filled so a second call cannot re-enter, and the catch resets it and hides the
     * panel.
     */
    private void showDetails() {
        final ProgramItem program = selectedProgram;
        if (program == null || detailsShown) {
            return;
        }
        final String title, description, credits;
        title = program.title;
        // Description and content are joined with no separator, and a null part counts as empty.
        description = (program.description != null ? program.description : "") + (program.content != null ? program.content : "");
        credits = program.credits;
        
        detailsShown = true;
        try {
            detailsTitle.setText(title);
            detailsDescription.setText(description);
            detailsCredits.setVisibility(credits != null ? View.VISIBLE : View.GONE);
            if(credits != null) {
            	 // Credits use "|" between entries, so "A|B" is shown on two lines.
            	 detailsCredits.setText(credits.replace("|", "\n"));
            }
            detailsTime.setText(ProgramFormatter.formatStationTime(searchResult.getStations(), program));
            
            viewMoreActor.setVisibility(credits == null || credits.length() == 0 ? View.GONE : View.VISIBLE);
            descriptionDivider.setVisibility(
                ((program.description == null || program.description.length() == 0) && (credits == null || credits.length() == 0)) ?
                    View.GONE :
                    View.VISIBLE
            );
            creditsDivider.setVisibility(credits == null || credits.length() == 0 ? View.GONE : View.VISIBLE);
            TvListStation tvListStation = searchResult.getStation(selectedProgram.stationId);
            // The one-seg action is shown and enabled only when the station has a non-zero
            // channelNumber2.
            if (tvListStation.channelNumber2 == 0) {
        		detailsOneseg.setEnabled(false);
        		layoutOneseg.setVisibility(View.GONE);
        	} else {
        		detailsOneseg.setEnabled(true);
        		layoutOneseg.setVisibility(View.VISIBLE);
        	}
            
            Animation dispAnim = AnimationUtils.loadAnimation(this, R.anim.show_details);
            // Fill-after keeps the panel at the end state of the show animation.
            dispAnim.setFillAfter(true);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.startAnimation(dispAnim);
        } catch (Throwable t) {
            // ignore
            detailsShown = false;
            detailsView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The flag is cleared at once while the view becomes GONE only when the hide animation ends,
     * so showDetails can open the panel again during that animation.
     */
    private void hideDetails() {
        if (detailsShown) {
        	 final Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.hide_details);
             hideAnim.setAnimationListener(new Animation.AnimationListener() {
                 @Override
                 public final void onAnimationEnd(Animation a) {
                	 detailsView.setVisibility(View.GONE);
                 }

                 @Override
                 public final void onAnimationRepeat(Animation a) {
                 }

                 @Override
                 public final void onAnimationStart(Animation a) {
                 }
             });
             detailsView.startAnimation(hideAnim);
        	
        	detailsShown = false;
        }
    }
    
    /**
     * Unbinds from the notifier service and then asks WidgetUpdaterService to refresh the widget;
     * synchronized with the other service methods.
     */
    private synchronized void refreshWidgetAndUnbind() {
        unbindAlarmService();
        Intent intent = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
        intent.setClass(getApplicationContext(), WidgetUpdaterService.class);
        startService(intent);
        if (isFinishing()) {
            return;
        }
    }
    
    private synchronized void unbindOnFinish() {
        unbindAlarmService();
        if (isFinishing()) {
            return;
        }
    }
    
    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; that and any
     * other error are ignored, so repeated calls are harmless.
     */
    private void unbindAlarmService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (Throwable t) {
            // ignore
        }
    }
    
    /**
     * Skipped while the activity is finishing; otherwise it starts AutoAlarmUpdateNewService with
     * no action set.
     */
    final synchronized void startAlarmUpdateService() {
        if (isFinishing()) {
            return;
        }
        startService(new Intent(SearchScreen.this, AutoAlarmUpdateNewService.class));
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        final SavedState r = new SavedState();
        r.mainArea = mainArea;
        r.landChecked = landChecked;
        r.bs1Checked = bs1Checked;
        r.bs2Checked = bs2Checked;
        r.bs3Checked = bs3Checked;
        r.bs4Checked = bs4Checked;
        r.csChecked = csChecked;
        r.areaIds = areaIds;
        r.searchResult = searchResult;
        r.keyword = keyword;
        r.detailsShown = detailsShown;
        r.selectedProgram = selectedProgram;
        // Scroll is kept as first visible row plus the pixel top of its view; row 12 scrolled up
        // by 30 px is restored by setSelectionFromTop(12, -30).
        r.scrollPosition = resultList.getFirstVisiblePosition();
        final View firstChild = resultList.getChildAt(0);
        r.scrollOffset = firstChild != null ? firstChild.getTop() : 0;
        return r;
    }
    
    /**
     * Shows the selected program in its own dialog with description and content in separate
     * fields, unlike the panel, which joins them; content is set only when non-empty. It needs a
     * selected program, which the details panel controls that open it guarantee.
     */
    public final void showDetailDialog() {
    	final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_detail);
		
		final ProgramItem program = selectedProgram;
		final TextView detailsTitle = (TextView)dialog.findViewById(R.id.details_title);
		detailsTitle.setText(program.title);
		
		final TextView detailsTime = (TextView)dialog.findViewById(R.id.details_time);
		detailsTime.setText(ProgramFormatter.formatStationTime(searchResult.getStations(), program));
		
		final TextView detailsDescription = (TextView)dialog.findViewById(R.id.details_description);
		detailsDescription.setText(program.description != null ? program.description : "");
		
		final TextView detailsContent = (TextView)dialog.findViewById(R.id.details_content);
		if(program.content != null && program.content.length() > 0)
			detailsContent.setText(program.content);
		
		dialog.show();
    }
    
    /**
     * Opens the credits dialog for the selected program; both view-more-actor controls in the
     * details panel call it.
     */
    public final void shareProgram() {
    	PopupDialogs.showCreditsDialog(this, selectedProgram);
    }
}
