/*
 * Shows one channel's week of TV programs in a zoomable, scrollable grid, with a details panel for
 * the touched program and controls to add or remove alarms. The arguments pick the channel.
 * loadPrograms starts a background fetch whose callbacks fill programList; on completion the list
 * is handed to channelProgramList and then to the list, date-header and timeline views through
 * handler. Gestures from TouchGestureDetector drive scrolling, pinch zoom and a held-touch
 * selection, and FlingThread animates flings. Zoom can also be changed with buttons and a seek
 * bar, and is saved to preferences. Alarm data is merged from several TvAlarmStorage stores and
 * reloaded whenever the setup-alarm broadcast arrives.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import net.nend.android.NendAdInterstitial;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

import tv.calleza.AppConstants;
import tv.calleza.MyAreaEditorScreen;
import tv.calleza.WidgetUpdaterService;
import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.IndexedValueCallback;
import unnamed.PostLoaderThread;
import unnamed.ProgramFetchThread;

import vn.dralevia.android.tv.common.AdTicker;
import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.common.TouchGestureDetector;
import vn.dralevia.android.tv.model.ProgramChannelList;
import vn.dralevia.android.tv.model.ProgramId;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramItemAdInfoChannel;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListDateOfWeek;
import vn.dralevia.android.tv.model.TvListIntentUtility;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ChannelPickerDialog;
import vn.dralevia.android.tv.widget.DateOfWeekView;
import vn.dralevia.android.tv.widget.ProgramListChannelView;
import vn.dralevia.android.tv.widget.StationDialog;
import vn.dralevia.android.tv.widget.TimelineView;
import vn.dralevia.android.tv.widget.VerticalSeekBar;

/**
 * Serves as its own ad completion listener, value callback and gesture listener. Many methods wrap
 * their work in catch-all blocks, so a failure inside one of them skips the rest of that block
 * instead of propagating.
 */
public final class ChannelGuideFragment extends BaseTabFragment
        implements NendAdInterstitial.OnCompletionListener, IndexedValueCallback,
        TouchGestureDetector.OnGestureListener {
    public static Boolean sharedFlag = false;
    public static int selectedAreaIndex = -1;

    /**
     * Width of the zoom range, maxZoom minus minZoom. It is static, so every instance shares it,
     * and onCreateView and updateZoomBar rewrite it. For a range of 0.5 to 2.5 it is 2.0.
     */
    public static double zoomRange = 2.0;
    /**
     * List being filled by the running fetch. The loader callbacks add weeks and programs to it as
     * they arrive.
     */
    public ProgramChannelList programList;
    /**
     * List currently on screen. It is set from programList only when a fetch completes, so a
     * failed or aborted fetch leaves the previous data displayed.
     */
    public ProgramChannelList channelProgramList;
    /**
     * Background fetch for the current channel and date. Each loadPrograms call replaces it.
     */
    private ProgramFetchThread loader = null;
    /**
     * Stations offered by the channel-label dialog, copied from the arguments. It is null when the
     * arguments carried none, and the label tap then does nothing.
     */
    private TvListStation[] stationList;

    private DateOfWeekView dateOfWeekView;
    ProgramListChannelView programListView;
    private TimelineView timelineView;

    View loadingView;
    private ProgressBar loadingProgress;

    private View detailsPanel;
    private LinearLayout centerLayout;
    private TextView detailsTitle;
    private TextView detailsChannel;
    private TextView actorMoreView;
    private TextView viewMoreView;
    private TextView detailsTime;
    private TextView detailsGenre;
    private View genreColorView;
    private View descriptionDivider;
    private View creditsDivider;
    private TextView detailsDescription;
    private TextView detailsCredits;
    private Button viewMoreDetailButton;
    private Button viewMoreActorButton;

    private View alarmView;
    TextView alarmLabel;
    private View calendarView;
    private View sendView;
    private View titleSearchView;

    private View beforeLoadingView;

    private View stationsMarginView;
    private View zoomView;
    private View zoomInView;
    private View zoomOutView;
    private VerticalSeekBar zoomBar;
    private View popupMenuView;

    /**
     * Start of the day being shown, in the AppConstants time zone. It is normally set to 05:00,
     * the start of a program day.
     */
    private Calendar currentDate;

    /**
     * Area code as stored in preferences. Codes from 1001 up are custom areas, which
     * handleAreaSelection checks before applying.
     */
    private int areaIndex;
    private TvListArea currentArea;
    private TvListArea previousArea;
    /**
     * Channel number text. It is copied onto each touched program and shown in the details header.
     */
    private String channelNumber;
    private String areaLabel;

    /**
     * Station id substituted for #channel# in the program-list URL. The station dialog changes it.
     */
    int channelId;
    int channelOneSeg;
    /**
     * Wave code substituted for #bscl# in the URL. It defaults to 100 when the arguments lack it,
     * and updateChannelTitle also reads it.
     */
    private int landChannel = 100;
    String channelLabel;

    private AdTicker overlayHelper;

    /**
     * True until the first onResume. That first resume takes the scroll-restore branch instead of
     * re-checking the area.
     */
    private boolean firstResume = true;
    private float minZoom;
    private float maxZoom;
    /**
     * Zoom and finger distance recorded in onPinchStart. onPinch always scales from this baseline
     * rather than from its previous step, so rounding does not build up during a long pinch.
     */
    private float pinchStartZoom;
    private float pinchStartDistance;
    /**
     * savedPos and initialPosY are only used together. onResume restores the saved horizontal
     * position only when both are non-negative.
     */
    private int savedPos = -1;
    private int initialPosY = -1;

    private TouchGestureDetector touchHandler;
    /**
     * Runs fling animations away from the gesture callbacks. onResume creates it and onPause asks
     * it to exit.
     */
    private FlingThread scrollThread;

    /**
     * pinchActive blocks the zoom buttons and taps while two fingers are down. skipNextTouch makes
     * onSingleTapUp ignore exactly one tap.
     */
    private boolean pinchActive = false;
    private boolean skipNextTouch = false;
    /**
     * Set by the abort button so that an error reported after the cancel does not show the retry
     * dialog. loadPrograms clears it.
     */
    private boolean loadAborted = false;

    /**
     * Current zoom factor. The pinch, the buttons and the seek bar each keep it between minZoom
     * and maxZoom when they change it.
     */
    private float currentZoom;

    ArrayList<TvAlarmItem> alarmList = new ArrayList<>();

    /**
     * Back first closes an open details panel, and only when none is shown does it pop this
     * fragment. It always returns true, so the back press counts as handled either way.
     */
    @Override
    public boolean canGoBack() {
        if (detailsShown) {
            hideDetails();
        } else {
            mainActivity.popFragmentWithoutAnim();
        }
        return true;
    }

    @Override
    public boolean onUp() {
        return false;
    }

    /**
     * The new zoom is the start zoom times the ratio of the current finger distance (passed in as
     * scale) to the start distance, clamped to minZoom and maxZoom. For example, start zoom 1.0,
     * start distance 200 and current distance 300 give 1.5, which becomes 1.2 if maxZoom is 1.2.
     * The result is saved and applied to all three views so the grid, header and timeline stay
     * aligned.
     */
    @Override
    public boolean onPinch(float scale) {
        try {
            // Like every movement gesture here, a pinch cancels a pending held-touch highlight, so
            // it never also selects a program.
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            float threshold = Math.max(Math.min((scale / pinchStartDistance) * pinchStartZoom, maxZoom), minZoom);
            currentZoom = threshold;
            AppPreferences.setProgramListScale(mainActivity, threshold);
            programListView.setScale(threshold);
            dateOfWeekView.setScale(threshold);
            timelineView.setScale(threshold);
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Clears the selection and pinchActive, then re-enables the zoom buttons and syncs the bar to
     * the final zoom.
     */
    @Override
    public boolean onPinchEnd() {
        try {
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            programListView.setSelectedProgram((ProgramId) null);
            pinchActive = false;
            updateZoomButtons();
            updateZoomBar();
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Records the baseline that onPinch scales from. With pinchActive set, updateZoomButtons
     * disables and hides the zoom controls for the whole pinch.
     */
    @Override
    public boolean onPinchStart(float distance) {
        this.programListView.setSelectedProgram((ProgramId) null);
        try {
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            pinchActive = true;
            pinchStartZoom = currentZoom;
            pinchStartDistance = distance;
            programListView.setSelectedProgram((ProgramId) null);
            updateZoomButtons();
            updateZoomBar();
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * True while the details panel is shown or animating in. While it is set, showDetails does not
     * refill the panel, so a program must be hidden before another can be shown.
     */
    private boolean detailsShown = false;

    /**
     * Persists the area, refreshes the title and starts a fresh fetch. onResume compares the
     * persisted value to detect area changes made elsewhere.
     */
    private void applyArea(int areaPos) {
        AppPreferences.setLastSelectedAreaId(mainActivity, areaPos);
        areaIndex = areaPos;
        updateChannelTitle();
        loadPrograms();
    }

    /**
     * Resets the progress bar and shows the loading overlay. It then builds the request URL by
     * putting the channel id, wave code and date into the pglist_channel_url resource, and starts
     * a ProgramFetchThread whose results arrive through ProgramLoadCallback. An exception while
     * building the request is swallowed and leaves the overlay visible.
     */
    final void loadPrograms() {
        loadingProgress.setProgress(0);
        loadingView.setVisibility(View.VISIBLE);
        beforeLoadingView.setVisibility(View.GONE);
        // An earlier fetch is detached from its listener and cancelled before programList is
        // replaced, so only the new fetch is wired to a callback.
        if (loader != null) {
            loader.setListener(null);
            loader.cancel();
            loader = null;
        }
        // A new fetch starts un-aborted, so its own errors can show the retry dialog again.
        loadAborted = false;
        AppPreferences.getSetupUrl(mainActivity).equals("");
        try {
            programList = new ProgramChannelList(currentDate);
            StringBuffer date = new StringBuffer();
            // The program day starts at 05:00, so earlier hours belong to the previous day.
            Calendar day = (Calendar) currentDate.clone();
            // For example, 03:30 on the 10th requests the 9th, while 05:00 on the 10th requests
            // the 10th. currentDate itself is left unchanged because the clone is adjusted.
            if (day.get(Calendar.HOUR_OF_DAY) < 5) {
                day.add(Calendar.DATE, -1);
            }
            // Builds the date as year-month-day with zero padding. Calendar months are zero-based,
            // hence the +1: month index 2 is written as 03.
            date.append(String.format("%04d-", Integer.valueOf(day.get(Calendar.YEAR))));
            date.append(String.format("%02d-", Integer.valueOf(day.get(Calendar.MONTH) + 0 + 1)));
            date.append(String.format("%02d", Integer.valueOf(day.get(Calendar.DATE))));
            mainActivity.getString(R.string.pglist_channel_url).replace("#channel#", "" + channelId)
                    .replace("#bscl#", "" + landChannel).replace("#date#", date.toString());
            String url = mainActivity.getString(R.string.pglist_channel_url).replace("#channel#", "" + channelId)
                    .replace("#bscl#", "" + landChannel).replace("#date#", date.toString());
            // The URL is fixed when the thread is built, so a change to channelId takes effect
            // only after another loadPrograms call, which the station dialog makes.
            loader = new ProgramFetchThread(url);
            loader.setListener(new ProgramLoadCallback());
            loader.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Receives fetch events. onWeek and onProgram add to programList as data arrives, while
     * onError and onComplete post to handler before they touch any view.
     */
    private final class ProgramLoadCallback implements ProgramFetchThread.ProgramFetchCallback {

        @Override
        public void onError(ProgramFetchThread t, Throwable e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // No dialog is shown once the activity is finishing or after the user pressed
                    // abort.
                    if (!mainActivity.isFinishing() && !loadAborted) {
                        try {
                            PopupDialogs.showConfirmDialogWithButtons(mainActivity,
                                    mainActivity.getString(R.string.app_name),
                                    mainActivity.getString(R.string.dl_error), 0, new ConfirmCallback() {
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onConfirm() {
                                            // Retry repeats the whole load with the same channel
                                            // and date.
                                            loadPrograms();
                                        }
                                    }, mainActivity.getString(R.string.retry),
                                    mainActivity.getString(R.string.no));
                        } catch (Throwable e) {
                        }
                    }
                }
            });
        }

        @Override
        public void onComplete(ProgramFetchThread t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Bails out when the activity is finishing or there is no list to publish.
                    if (mainActivity.isFinishing() || programList == null) {
                        return;
                    }
                    previousArea = currentArea;
                    // Publishes the filled list as the displayed one. A later fetch builds a new
                    // programList, so this list stays intact until that fetch completes.
                    channelProgramList = programList;

                    // The ad channel is reset and pointed at the new list before the grid receives
                    // it.
                    if (adInfoChannel != null) {
                        adInfoChannel.resetUsingAd();
                        adInfoChannel.setAdProgram(channelProgramList);
                    }

                    if (channelProgramList != null) {
                        programListView.setPrograms(channelProgramList, alarmItems);
                    }
                    dateOfWeekView.setChannelList(channelProgramList);
                    long now = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
                    currentDate.getTimeInMillis();
                    // Vertical position for the current time. getScrollYForTime maps a time in
                    // milliseconds to a y offset, and the grid scrolls there with x reset to 0.
                    initialPosY = programListView.getScrollYForTime(now);

                    programListView.scrollToPosition(0, initialPosY);
                    // Reads back the position the grid actually took, then copies x to the date
                    // header and y to the timeline so all three line up.
                    Point pos = programListView.getScrollPosition();
                    dateOfWeekView.setScrollPosition(pos.x);
                    timelineView.setScrollPosition(pos.y);

                    if (!mainActivity.isFinishing()) {
                        try {
                            // Fades the loading overlay out and only sets it to GONE when the fade
                            // ends.
                            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            loadingView.startAnimation(anim);
                        } catch (Throwable e) {
                        }
                    }

                }
            });
        }

        @Override
        public void onWeek(TvListDateOfWeek dateOfWeek) {
            programList.addDateOfWeek(dateOfWeek);
        }

        @Override
        public void onProgram(final ProgramItem program) {
            // Each parsed program moves the progress bar forward by one. The increment is posted
            // because it touches a view.
            programList.addItem(program);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setProgress(loadingProgress.getProgress() + 1);
                }
            });
        }

        @Override
        public void onEnd() {
            currentArea = null;
        }

    }

    /**
     * Alarms held in the "undef" store. They are excluded from the merged list and, in
     * showDetails, disable the alarm button for a matching program.
     */
    TvAlarmItem[] storedAlarms;

    /**
     * Builds the alarm list used to mark programs and label the alarm button. If AppController
     * already holds alarms, they are used as they are; otherwise the manual and auto alarms that
     * have not ended are merged. The result is assigned to alarmItems through handler, which must
     * already exist, and when updateUI is true the displayed programs are rebound with it.
     */
    private void loadAlarmList(final Boolean updateUI) {
        if (mainActivity.isFinishing()) {
            return;
        }
        try {
            TvAlarmItem[] items = AppController.getInstance().getAlarms();
            // A cached alarm array from AppController takes priority. In that case the stores are
            // only read to refresh storedAlarms.
            if (items != null) {
                storedAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
            } else {
                // Get all alarms that have not ended yet.
                long cutoffTime = 10000L + System.currentTimeMillis();
                // cutoffTime is ten seconds ahead of now, so an alarm ending within the next ten
                // seconds is already dropped. With now at 1,000,000 ms, an alarm ending at
                // 1,005,000 is excluded and one ending at 1,010,000 is kept.
                TvAlarmStorage customStorage = new TvAlarmStorage(mainActivity, "auto");
                TvAlarmStorage manualStorage = new TvAlarmStorage(mainActivity, "manual");
                storedAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
                TvAlarmItem[] manualAlarms = manualStorage.getAll();
                TvAlarmItem[] autoAlarms = customStorage.getAll();
                // The TreeSet orders alarms by TvAlarmItem's natural ordering and keeps one of any
                // that compare equal, so an alarm present in both the manual and auto stores
                // appears once.
                TreeSet<TvAlarmItem> validAlarms = new TreeSet<TvAlarmItem>();
                for (TvAlarmItem alarm : manualAlarms) {
                    if (alarm.end >= cutoffTime) {
                        validAlarms.add(alarm);
                    }
                }
                for (TvAlarmItem alarm : autoAlarms) {
                    if (alarm.end >= cutoffTime) {
                        validAlarms.add(alarm);
                    }
                }
                if (validAlarms.size() == 0) {
                    // Clear all alarms cache if all were obsolete
                    new TvAlarmStorage(mainActivity, "undef").clear();
                }

                // Leave out alarms already kept in the undefined storage.
                if (storedAlarms != null && storedAlarms.length > 0) {
                    for (final TvAlarmItem i : storedAlarms) {
                        if (validAlarms.contains(i))
                            validAlarms.remove(i);
                    }
                }
                // The array is sized exactly to the set, so an empty set gives a zero-length
                // array, not null.
                items = validAlarms.toArray(new TvAlarmItem[validAlarms.size()]);
            }
            final TvAlarmItem[] alarms = items;
            // alarmItems is only assigned inside this posted runnable, so it always changes on the
            // handler's thread, even when the caller is a worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    alarmItems = alarms;
                    if (updateUI) {
                        programListView.setPrograms(channelProgramList, alarmItems);
                    }
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Merged alarm list from loadAlarmList. It stays null until the first load has posted its
     * result.
     */
    private TvAlarmItem[] alarmItems;

    /**
     * Set while the custom-area prompt is open and cleared when that prompt or the station dialog
     * closes.
     */
    boolean areaDialogShown = false;

    /**
     * Result callback keyed by id. For id 0 the result is a reply string, and "OK" clears the
     * stored setup URL. Id 1 reports a failed download with a toast, and other ids are ignored.
     */
    @Override
    public <T> void onValue(int id, T result) {
        switch (id) {
            case 0:
                String resultStr = (String) result;
                if (resultStr != null && resultStr.equals("OK")) {
                    AppPreferences.setSetupUrl(mainActivity, "");
                }
                break;
            case 1:
                Toast.makeText(mainActivity, mainActivity.getString(R.string.dl_error), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Screen size in pixels, refreshed by updateScreenSize in landscape. screenWidth bounds how
     * far right the menu button can be dragged.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    Boolean menuFirstTouch = true;	// true until the menu button is touched for the first time
    int menuMargin = 90;			// right-hand limit for dragging the menu button

    /**
     * Shows or hides the header and the ad banner together, and the banner stays hidden whenever
     * ads are removed. showAdAndTabs is called in both cases.
     */
    private void setMenuVisible(Boolean b) {
        this.menuVisible = b;
        if (b) {
            headerView.setVisibility(View.VISIBLE);
            adBanner.setVisibility(View.VISIBLE);
            if (AppMainTabActivity.adsRemoved) {
                adBanner.setVisibility(View.GONE);
            }
        } else {
            headerView.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
        }
        mainActivity.showAdAndTabs();
    }

    // Reloads the alarms when an alarm has been set up.
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload reads storage, so it runs on a new thread. loadAlarmList posts its result
            // back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAlarmList(false);
                }
            }).start();
            // Re-hides the banner when ads are removed, because other code may have shown it.
            if (AppMainTabActivity.adsRemoved) {
                adBanner.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Inflated once and kept while the instance is retained. Later onCreateView calls detach it
     * from its old parent and return it.
     */
    View rootView;
    RelativeLayout rootLayout;
    Boolean menuVisible = true;
    ImageView menuButton;
    RelativeLayout.LayoutParams menuButtonParams;
    TextView channelLabelText;
    private ImageView backImage;
    private View headerView;		// to set header visible when menu visible
    private View adBanner;			// default banner, set same value header visible

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps its fields, including rootView and the program and alarm
        // data, when the activity is recreated. onCreateView relies on this to reuse the inflated
        // view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {

        // Registered on every onCreateView and paired with the unregister in onDestroyView.
        IntentFilter intentFilter = new IntentFilter(AppConstants.SETUP_ALARM_ACTION);
        (getActivity()).registerReceiver(alarmReceiver, intentFilter);

        // The arguments select the channel. Missing int keys read as 0, except the wave code,
        // which defaults to 100.
        Bundle getData = getArguments();
        if (getData != null) {
            channelId = getData.getInt("channel_id");
            channelOneSeg = getData.getInt("channel_one_seg");
            landChannel = getData.getInt("channel_land", 100);
            channelLabel = getData.getString("channel_label");
            channelNumber = getData.getString("channel_channel");
            areaLabel = getData.getString("area_label");
            Parcelable[] pl = getData.getParcelableArray("channel_station_list");
            if (pl != null) {
                // The parcelables are copied one by one into a typed array because
                // getParcelableArray returns Parcelable[], which cannot be cast to TvListStation[]
                // directly.
                TvListStation[] st = new TvListStation[pl.length];
                for (int i = 0; i < pl.length; i++) {
                    st[i] = (TvListStation) pl[i];
                }
                stationList = st;
            }
        }

        // 50 dp in pixels: at densityDpi 320 the factor is 2, so the height is 100.
        itemHeight = (int) (50 * (getResources().getDisplayMetrics().densityDpi / 160f));
        // Only the first call builds the view and wires its listeners; later calls take the else
        // branch.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_new_channel, container, false);
            mainActivity.showAdAndTabs();
            // handler is created here, before the first loadAlarmList thread starts, because that
            // method posts to it.
            handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAlarmList(false);
                }
            }).start();

            try {
                // The schedule flag and InitialDateTime come from the host activity's intent, not
                // from the fragment arguments.
                final Intent intent = this.mainActivity.getIntent();
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    fromMySchedule = bundle.getBoolean("from_my_schedule");
                }

                headerView = rootView.findViewById(R.id.header);
                adBanner = rootView.findViewById(R.id.appc_ad_banner);
                backImage = (ImageView) rootView.findViewById(R.id.img_back);
                channelLabelText = (TextView) rootView.findViewById(R.id.text_channel_label);

                channelLabelText.setText(channelLabel + "");
                // Tapping the channel name opens a station picker when a station list was
                // supplied. A chosen station replaces the channel id, label and numbers and
                // reloads that station's programs.
                channelLabelText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (stationList != null) {
                            try {
                                new StationDialog(mainActivity, channelId, new ArrayList<TvListStation>(
                                        Arrays.asList(stationList)), areaLabel + "")
                                        .setListener(new StationDialog.OnStationSelectListener() {

                                            @Override
                                            public void onStationSelected(TvListStation station) {
                                                areaDialogShown = false;
                                                new StringBuilder().append(station.label).append("--").append(station.id);
                                                if (station != null) {
                                                    channelId = station.id;
                                                    channelLabel = station.label;
                                                    channelOneSeg = station.channelNumber2;
                                                    channelNumber = station.channelNumber;
                                                    channelLabelText.setText(channelLabel + "");
                                                    loadPrograms();
                                                }
                                            }
                                        }).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Init menu button
                rootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_root_main);
                // The menu button is a 50 dp square added in code at the bottom center of the root
                // layout. It is only made visible in landscape.
                float dpi = mainActivity.getResources().getDisplayMetrics().densityDpi / 160f;
                int buttonSize = (int)(50 * dpi);
                menuButton = new ImageView(mainActivity);
                menuButton.setImageResource(R.drawable.button_show_menu);
                if (isLandscape == false) {
                    menuButton.setVisibility(View.INVISIBLE);
                }
                menuButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                menuButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                menuButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                rootLayout.addView(menuButton, menuButtonParams);
                // Dragging moves the button within screen limits. A release within 200 ms in
                // landscape counts as a tap and toggles the menu.
                menuButton.setOnTouchListener(new OnTouchListener() {

                    private float startRawX;
                    private float startRawY;
                    private int startX;
                    private int startY;
                    private long startTime;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // menuStartY records the button's y at its first touch. That value
                                // caps how far down the button can later be dragged.
                                if (menuFirstTouch) {
                                    menuFirstTouch = false;
                                    menuStartY = (int)menuButton.getY();
                                }
                                startX = (int)menuButton.getX();
                                startY = (int)menuButton.getY();
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                startTime = Calendar.getInstance().getTimeInMillis();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // x follows the finger only while the raw x stays between 50 and
                                // screenWidth minus menuMargin. menuMargin starts at 90, and
                                // onResume replaces it with the navigation bar height in portrait.
                                if (event.getRawX() < screenWidth - menuMargin && event.getRawX() > 50)
                                    menuButton.setX(startX + (int)(event.getRawX() - startRawX));
                                // y follows only while the raw y stays between 100 and menuStartY
                                // plus 70. Moves are offsets from the button's position at
                                // touch-down, so with startY 800 and a 30-pixel upward drag the
                                // button goes to 770.
                                if (event.getRawY() < menuStartY + 70 && event.getRawY() > 100)
                                    menuButton.setY(startY + (int)(event.getRawY() - startRawY));
                                rootLayout.updateViewLayout(menuButton, menuButtonParams);
                                break;
                            case MotionEvent.ACTION_UP:
                                long endTime = Calendar.getInstance().getTimeInMillis();
                                // A short tap toggles the menu in landscape.
                                if (endTime - startTime < 200 && isLandscape) {
                                    // The toggle is posted so that it runs after this touch event.
                                    // Afterwards the icon switches between the show and hide
                                    // drawables to match menuVisible.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setMenuVisible(!menuVisible);
                                            if (menuVisible) {
                                                menuButton.setImageResource(R.drawable.button_show_menu);
                                            } else {
                                                menuButton.setImageResource(R.drawable.button_hide_menu);
                                            }
                                        }
                                    });
                                }
                                break;
                            default:
                                // Other actions are not consumed, so they reach other handlers.
                                return false;
                        }
                        return true;
                    }
                });

                programListView = (ProgramListChannelView) rootView.findViewById(R.id.pg_list);
                dateOfWeekView = (DateOfWeekView) rootView.findViewById(R.id.stations);

                // The anonymous listener overrides nothing, so the fragment does not react to the
                // date header's scroll events.
                weekListener = new DateOfWeekView.ScrollListener() {
                };
                dateOfWeekView.setScrollListener(weekListener);

                timelineView = (TimelineView) rootView.findViewById(R.id.timeline);

                loadingView = rootView.findViewById(R.id.loading);
                loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);

                detailsPanel = rootView.findViewById(R.id.details);
                detailsTitle = (TextView) rootView.findViewById(R.id.details_title);
                centerLayout = (LinearLayout) rootView.findViewById(R.id.layout_center);
                detailsChannel = (TextView) rootView.findViewById(R.id.details_channel);

                actorMoreView = (TextView) rootView.findViewById(R.id.tv_view_more_actor);
                viewMoreView = (TextView) rootView.findViewById(R.id.tv_view_more);
                // The text links and the two buttons below open the same credits and detail
                // dialogs.
                actorMoreView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActorDialog();
                    }
                });
                viewMoreView.setOnClickListener(new OnClickListener() {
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
                viewMoreDetailButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDetailDialog();
                    }
                });

                viewMoreActorButton = (Button) rootView.findViewById(R.id.btn_view_more_actor);
                viewMoreActorButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showActorDialog();
                    }
                });

                alarmView = rootView.findViewById(R.id.details_alarm);
                alarmLabel = (TextView) rootView.findViewById(R.id.txt_detail_alarm);
                calendarView = rootView.findViewById(R.id.details_calendar);
                sendView = rootView.findViewById(R.id.details_send);
                titleSearchView = rootView.findViewById(R.id.details_title_search);

                beforeLoadingView = rootView.findViewById(R.id.beforeloading);

                stationsMarginView = rootView.findViewById(R.id.stations_margin);

                zoomView = rootView.findViewById(R.id.zoom);
                zoomInView = rootView.findViewById(R.id.zoom_in);
                zoomOutView = rootView.findViewById(R.id.zoom_out);
                zoomBar = (VerticalSeekBar) rootView.findViewById(R.id.zoom_bar);
                popupMenuView = rootView.findViewById(R.id.popup_menu);

                // The scale limits come from a resource array in hundredths: the first element is
                // the minimum and the last is the maximum. Values 50 and 250 give 0.5 and 2.5.
                final int[] SCALE_RANGE_X100 = getResources().getIntArray(R.array.scale_range_x100);
                this.minZoom = SCALE_RANGE_X100[0] / 100.0f;
                this.maxZoom = SCALE_RANGE_X100[(SCALE_RANGE_X100.length - 1)] / 100.0f;
                zoomRange = this.maxZoom - this.minZoom;
                // The saved zoom is applied to all three views so the rows, the date header and
                // the time ruler share one scale.
                currentZoom = AppPreferences.getProgramListScale(mainActivity);
                programListView.setScale(currentZoom);
                dateOfWeekView.setScale(currentZoom);
                timelineView.setScale(currentZoom);

                // The back icon depends on which tab hosts this fragment.
                String tabId = mainActivity.getCurrentTabId();
                if (tabId.equals("tab_a_identifier")) {
                    backImage.setImageResource(R.drawable.item1_focus);
                } else {
                    backImage.setImageResource(R.drawable.item2_focus);
                }

                // Only releasing the seek bar applies a zoom, so dragging the thumb does not
                // rescale the views at every step.
                zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Maps progress 0 to 100 linearly onto the zoom range. With minZoom 0.5
                        // and range 2.0, progress 25 gives 0.5 + 0.5 = 1.0.
                        float z = (float) (zoomRange * seekBar.getProgress() / 100 + minZoom);
                        currentZoom = z;
                        AppPreferences.setProgramListScale(mainActivity, z);
                        programListView.setScale(z);
                        dateOfWeekView.setScale(z);
                        timelineView.setScale(z);
                    }
                });
                // The inverse mapping: zoom 1.5 with minZoom 0.5 and range 2.0 sets progress 50.
                zoomBar.setProgress((int) ((100.0f * (this.currentZoom - this.minZoom)) / zoomRange));

                final ChannelGuideFragment self = this;
                // Abort marks the load as aborted before cancelling it. If cancel throws, the flag
                // is undone so that later errors still offer a retry.
                rootView.findViewById(R.id.abort).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loader != null) {
                            loadAborted = true;
                            try {
                                loader.cancel();
                            } catch (Throwable e) {
                                loadAborted = false;
                            }
                        }
                    }
                });

                // Gesture detector that reports back to this fragment's onDown, onScroll, onFling,
                // pinch and tap methods.
                this.touchHandler = new TouchGestureDetector(mainActivity, this);

                popupMenuView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenuView.setVisibility(View.GONE);
                    }
                });
                detailsPanel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        self.hideDetails();
                    }
                });
                backImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        canGoBack();
                    }
                });
                // Tapping the margin above the station column jumps back to the current program
                // day and reloads both the alarms and the programs.
                stationsMarginView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The program day starts at 05:00.
                        currentDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                        if (currentDate.get(Calendar.HOUR_OF_DAY) < 5) {
                            currentDate.add(Calendar.DATE, -1);
                        }
                        // Moves currentDate to 05:00, the start of the program day. For example,
                        // 02:00 on the 10th becomes 05:00 on the 9th.
                        currentDate.set(Calendar.HOUR_OF_DAY, 5);
                        currentDate.set(Calendar.MINUTE, 0);
                        currentDate.set(Calendar.SECOND, 0);
                        currentDate.set(Calendar.MILLISECOND, 0);
                        // Here loadAlarmList runs on the UI thread, whereas the receiver and
                        // onCreateView call it from worker threads.
                        loadAlarmList(false);
                        loadPrograms();
                    }
                });
                // The alarm button toggles. For a program still in the future it either removes
                // the matching alarm or offers to add one; a program that has already started only
                // gets a toast.
                alarmView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // start minus now must be positive, so a program that has already begun
                        // can neither gain nor lose an alarm here.
                        if (selectedProgram.start - System.currentTimeMillis() > 0) {
                            // Determine whether the alarm already exists.
                            boolean exists = false;
                            TvAlarmItem delTarget = null;
                            if (alarmItems != null) {
                                // A match needs the same station id and start time. If several
                                // alarms match, the last one found becomes the delete target.
                                for (final TvAlarmItem i : alarmItems) {
                                    if (i.stationId == selectedProgram.stationId
                                            && i.start == selectedProgram.start) {
                                        exists = true;
                                        delTarget = i;
                                    }
                                }
                            }
                            if (exists) {
                                // Show dialog - confirm alarm removal.
                                final TvAlarmItem deleteItem = delTarget;
                                boolean isFinishing = mainActivity.isFinishing();
                                try {
                                    if (!isFinishing) {
                                        TvAlarmStorage customStorage = new TvAlarmStorage(mainActivity, "auto");
                                        // Alarms in the auto store cannot be deleted here, so the
                                        // user gets an explanation instead of a confirm dialog.
                                        if (customStorage.contains(deleteItem)) {
                                            PopupDialogs.showAlertDialog(mainActivity, getString(R.string.alarm_delete_title),
                                                    mainActivity.getString(R.string.alarm_delete_cannot_from_auto));
                                        }
                                        else {
                                            PopupDialogs.showConfirmDialog(mainActivity,
                                                    getString(R.string.alarm_delete_title),
                                                    mainActivity
                                                            .getString(R.string.alarm_delete_confirm).replace(
                                                            "#title#", deleteItem.title),
                                                    0, new ConfirmCallback() {

                                                        @Override
                                                        public void onConfirm() {

                                                            // Remove alarm.
                                                            try {

                                                                // The alarm is removed from AppController first and
                                                                // then from the manual store. If either step throws,
                                                                // no toast, broadcast or refresh follows.
                                                                AppController.getInstance().removeAlarm(
                                                                        deleteItem);
                                                                // Remove alarm from cache.
                                                                new TvAlarmStorage(mainActivity, "manual")
                                                                        .remove(deleteItem);
                                                            } catch (Throwable e) {
                                                                return;
                                                            }
                                                            if (!mainActivity.isFinishing()) {
                                                                Toast.makeText(
                                                                        mainActivity,
                                                                        mainActivity
                                                                                .getString(R.string.alarm_deleted)
                                                                                .replace(
                                                                                        "#title#",
                                                                                        deleteItem.title),
                                                                        Toast.LENGTH_SHORT).show();
                                                                // Call to start broadcast receiver for UI
                                                                // refresh.
                                                                Intent intent = new Intent(
                                                                        AppConstants.SETUP_ALARM_ACTION);
                                                                // This broadcast also reaches this fragment's own
                                                                // alarmReceiver, which reloads alarms on a worker
                                                                // thread. The widget service is also asked to
                                                                // update.
                                                                mainActivity.sendBroadcast(intent);

                                                                Intent widgetIntent = new Intent(
                                                                        AppConstants.UPDATE_WIDGET_ACTION);
                                                                widgetIntent.setClass(
                                                                        mainActivity,
                                                                        WidgetUpdaterService.class);
                                                                mainActivity
                                                                        .startService(widgetIntent);

                                                                // Reloads alarms at once with a view refresh and
                                                                // resets the button label to the add-alarm text.
                                                                loadAlarmList(true);
                                                                alarmLabel.setText(mainActivity
                                                                        .getString(R.string.details_alarm));
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                        }
                                                    });
                                        }
                                    }
                                } catch (final Throwable e) {
                                }
                            } else {
                                // Show dialog - confirm new alarm.
                                final Context context = mainActivity;
                                // The area and program are captured now, so a later touch that
                                // changes selectedProgram does not change what the confirm dialog
                                // adds.
                                final int area = areaIndex;
                                channelProgramList.getStations();
                                final ProgramItem program = selectedProgram;
                                if (program != null) {
                                    PopupDialogs.showConfirmDialog(mainActivity,
                                            mainActivity.getString(R.string.main_confirm_alarm_title),
                                            context.getString(R.string.main_confirm_alarm_msg)
                                                    .replace("#title#", program.title)
                                                    .replace("#time#", ProgramFormatter.formatProgramTime(program)),
                                            0, new ConfirmCallback() {

                                                @Override
                                                public void onConfirm() {
                                                    addAlarm(context, area, program);
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                }
                            }
                        } else {
                            Toast.makeText(mainActivity,
                                    mainActivity.getString(R.string.message_alarm_over_time), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
                calendarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Passes the selected program and the channel label to
                        // TvListIntentUtility, which builds the calendar entry.
                        TvListIntentUtility.sendToCalendar(mainActivity, channelLabel, selectedProgram);
                    }
                });
                sendView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Sharing uses the same program and label as the calendar action.
                        TvListIntentUtility.sendProgramInfo(mainActivity, channelLabel, selectedProgram);
                    }
                });
                titleSearchView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String tabId = mainActivity.getCurrentTabId();
                        // The search app id is 1 on tab B and 0 otherwise.
                        int appId = tabId.equals("tab_b_identifier") ? 1 : 0;
                        TvListIntentUtility.searchByWord(mainActivity, selectedProgram.title, appId);
                    }
                });

                zoomInView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!pinchActive) {
                            // Each zoom-in multiplies by 4.05 / 3 = 1.35, capped at maxZoom: 1.0
                            // becomes 1.35, and with maxZoom 1.2 it becomes 1.2. The button is
                            // ignored during a pinch.
                            currentZoom = Math.min(maxZoom,
                                    currentZoom * 4.05f / 3.0f);
                            AppPreferences.setProgramListScale(mainActivity, currentZoom);
                            programListView.setScale(currentZoom);
                            dateOfWeekView.setScale(currentZoom);
                            timelineView.setScale(currentZoom);
                            updateZoomButtons();
                            updateZoomBar();
                        }
                    }
                });
                zoomOutView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!pinchActive) {
                            // Zoom-out divides by the same 1.35 and stops at minZoom, so one
                            // zoom-in followed by one zoom-out returns to the starting zoom unless
                            // a limit was hit.
                            currentZoom = Math.max(minZoom,
                                    currentZoom * 3.0f / 4.05f);
                            AppPreferences.setProgramListScale(mainActivity, currentZoom);
                            programListView.setScale(currentZoom);
                            dateOfWeekView.setScale(currentZoom);
                            timelineView.setScale(currentZoom);
                            updateZoomButtons();
                            updateZoomBar();
                        }
                    }
                });
                // An InitialDateTime extra in milliseconds opens that moment as it is. Otherwise
                // the 05:00 start of the current program day is used.
                currentDate = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                long initialDateTime = intent.getLongExtra("InitialDateTime", 0);
                if (initialDateTime > 0) {
                    currentDate.setTimeInMillis(initialDateTime);
                } else {
                    if (currentDate.get(Calendar.HOUR_OF_DAY) < 5) {
                        currentDate.add(Calendar.DATE, -1);
                    }
                    currentDate.set(Calendar.HOUR_OF_DAY, 5);
                    currentDate.set(Calendar.MINUTE, 0);
                    currentDate.set(Calendar.SECOND, 0);
                    currentDate.set(Calendar.MILLISECOND, 0);
                }

                long now = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
                currentDate.getTimeInMillis();
                // Initial vertical position for the current time. onComplete recomputes it once
                // the programs are bound.
                int pos = programListView.getScrollYForTime(now);
                initialPosY = pos;
                // Area code saved last. onResume compares against it to notice changes made
                // elsewhere.
                areaIndex = AppPreferences.getLastSelectedAreaId(mainActivity);
                updateChannelTitle();
                // A list already held is shown again without a new fetch; otherwise loading
                // starts.
                if (channelProgramList != null) {
                    // detailsShown is cleared first because showDetails does nothing while it is
                    // set.
                    if (detailsShown) {
                        detailsShown = false;
                    }
                    showDetails();
                    loadingView.setVisibility(View.GONE);
                    beforeLoadingView.setVisibility(View.INVISIBLE);
                } else {
                    loadPrograms();
                }
                // The tutorial dialog for screen 2 is shown when this preference check returns
                // true.
                if (AppPreferences.isDialogTutorialShown(mainActivity,2)) {
                    PopupDialogs.showTutorialDialog(mainActivity, 2,getString(R.string.tut_main_screen));
                }
                overlayHelper = new AdTicker(mainActivity, rootView);
            } catch (Throwable e) {
            }

            // Gestures are ignored while beforeLoadingView is visible, which is the state
            // handleAreaSelection sets while a custom area still needs editing.
            rootView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (beforeLoadingView.getVisibility() != View.VISIBLE) {
                        try {
                            return touchHandler.onTouchEvent(e);
                        } catch (Throwable t) {
                        }
                    }
                    return false;
                }
            });
            // Any key press cancels a pending held-touch highlight. The key itself is never
            // consumed.
            rootView.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int k, KeyEvent e) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            scrollCancelled = true;
                            tapPending = false;
                            if (fetchThread != null) {
                                fetchThread.interrupt();
                            }
                        } catch (Throwable t) {
                        }
                    }
                    return false;
                }
            });
        } else {
            // A reused view must be removed from its old parent before it is returned, because a
            // view can have only one parent.
            if (rootView != null)
                if (rootView.getParent() != null)
                    ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode statusCode) {

    }

    /**
     * A touch first stops any running fling. If it lands in the grid, the program under it becomes
     * selectedProgram. With no touch wait it is highlighted and detailed at once; otherwise a
     * worker waits touchWaitMs and highlights it only if no scroll, fling, pinch, key or tap
     * interrupted the wait.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        try {
            if (this.scrollThread != null) {
                if (this.scrollThread.isFlinging()) {
                    this.scrollThread.stopFling();
                }
            }
            PointF pos = new PointF(e.getX(), e.getY());
            // isPointInList shifts pos into list coordinates in place, so findProgramAt receives
            // view-relative coordinates.
            if (isPointInList(pos)) {
                this.selectedProgram = programListView.findProgramAt(pos);
                // Setting program channelNumber.
                if (selectedProgram != null) {
                    // The fragment's channel number is written onto the selected item, which the
                    // details panel and addAlarm later read.
                    selectedProgram.channelNumber = channelNumber;
                    if (touchWaitMs == 0) {
                        programListView.setSelectedProgram(this.selectedProgram == null ? null : this.selectedProgram.id);
                        showDetails();
                    } else {
                        // Highlight the program only if the touch is held for the wait time.
                        this.fetchThread = new Thread(new Runnable() {

                            private List<Object> waitTouchDelay() {
                                try {
                                    ChannelGuideFragment.this.tapPending = false;
                                    Thread.sleep(touchWaitMs);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                                return new ArrayList<Object>();
                            }

                            @Override
                            public void run() {
                                // Starting the wait clears both flags. A movement gesture during
                                // the sleep sets scrollCancelled and interrupts this thread.
                                ChannelGuideFragment.this.scrollCancelled = false;
                                ChannelGuideFragment.this.tapPending = false;
                                waitTouchDelay();
                                // Thread.interrupted is static and tests the running thread, which
                                // is this worker. The catch in waitTouchDelay restores the flag,
                                // so an interrupt during the sleep is seen here and the highlight
                                // is cleared instead.
                                if (ChannelGuideFragment.this.fetchThread.interrupted()) {
                                    ChannelGuideFragment.this.mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            programListView.setSelectedProgram((ProgramId) null);
                                        }
                                    });
                                } else {
                                    ChannelGuideFragment.this.mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // tapPending tells onSingleTapUp that the hold
                                            // completed. The highlight is skipped if a scroll
                                            // began after the sleep.
                                            ChannelGuideFragment.this.tapPending = true;
                                            if (!scrollCancelled) {
                                                programListView.setSelectedProgram(selectedProgram == null ? null : selectedProgram.id);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        this.fetchThread.start();
                    }
                }
            }
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Cancels the selection and hands the velocity, truncated to int, to FlingThread. A fling that
     * arrives while no thread exists, between onPause and onResume, is dropped.
     */
    @Override
    public boolean onFling(float vx, float vy) {
        try {
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            this.programListView.setSelectedProgram((ProgramId) null);
            if (this.scrollThread != null) {
                this.scrollThread.startFling((int) vx, (int) vy);
            }
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Moves the grid by the scroll distance and applies the same x and y to the date header and
     * the y to the timeline, so the three stay in step.
     */
    @Override
    public boolean onScroll(MotionEvent e, float dx, float dy) {
        try {
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            this.programListView.setSelectedProgram((ProgramId) null);

            int deltaX = (int) dx;
            int deltaY = (int) dy;

            this.programListView.moveBy(deltaX, deltaY);
            this.timelineView.moveScrollY(deltaY);
            this.dateOfWeekView.scrollByOffset(deltaX, deltaY);

            // When ads are removed, the scroll direction drives the tab bar and banner. With the
            // tab widget showing, a positive deltaY calls showAdAndTabs while the menu is visible.
            // With it hidden, a negative deltaY does the same, and a positive deltaY with the menu
            // hidden hides the banner.
            if (AppMainTabActivity.adsRemoved) {
                if (mainActivity.isTabWidgetVisible()) {
                    if (deltaY > 0) {
                        if(menuVisible) {
                            mainActivity.showAdAndTabs();
                        }
                    }
                } else {
                    if (deltaY < 0) {
                        if(menuVisible) {
                            mainActivity.showAdAndTabs();
                        }
                    }
                    if (deltaY > 0 && !menuVisible) {
                        mainActivity.setAdBannerVisible(false);
                    }
                }
            }
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * A quick tap only records the program under the finger. Details open only if the held-touch
     * worker set tapPending and nothing scrolled. Taps during a pinch, and the one marked by
     * skipNextTouch, are ignored.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        this.programListView.setSelectedProgram((ProgramId) null);
        try {
            // A held touch that was not scrolled opens the details.
            if (tapPending && !scrollCancelled) {
                showDetails();
                tapPending = false;
                return false;
            }
            this.scrollCancelled = true;
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
            }
            if (pinchActive) {
                return false;
            }
            if (skipNextTouch) {
                skipNextTouch = false;
                return false;
            }
            programListView.setSelectedProgram((ProgramId) null);
            PointF pos = new PointF(e.getX(), e.getY());
            if (isPointInList(pos)) {
                selectedProgram = programListView.findProgramAt(pos);
                return true;
            }
        } catch (Throwable e2) {
        }
        return true;
    }

    /**
     * Checks whether a root-view point falls inside the list's visible rectangle. It shifts pos by
     * the list's global top-left corner and then 12 dp downward, changing the caller's point. At
     * densityDpi 480 that downward shift is 3 × 12 = 36 pixels. It returns false when the list has
     * no visible area.
     */
    private boolean isPointInList(PointF pos) {
        Rect localRect = new Rect();
        if (programListView.getGlobalVisibleRect(localRect, null)) {
            // Translated to match the view.
            float f = getResources().getDisplayMetrics().densityDpi / 160.0f * 12.0f;
            pos.offset(0 - localRect.left, f + (0 - localRect.top));
            if (pos.x >= 0 && pos.y >= 0 && pos.x < localRect.width()
                    && pos.y < localRect.height()) {
                return true;
            }

        }
        return false;
    }

    DateOfWeekView.ScrollListener weekListener;

    /**
     * Copies the program into a new TvAlarmItem with this fragment's channel label and second
     * channel number, then registers it with AppController and the manual store. On success it
     * broadcasts, updates the widget, relabels the button and reloads alarms. If registering or
     * storing throws, only a failure toast is shown, and a null item is ignored.
     */
    final void addAlarm(Context context, int area, ProgramItem item) {
        if (item != null) {
            TvAlarmItem newAlarm = new TvAlarmItem();
            {
                newAlarm.areaId = area;
                newAlarm.stationId = item.stationId;
                newAlarm.start = item.start;
                newAlarm.end = item.end;
                newAlarm.stationName = channelLabel;
                newAlarm.title = item.title;
                newAlarm.credits = item.credits;
                newAlarm.genre = item.genre;
                newAlarm.genreColor = item.color;
                newAlarm.description = item.description;
                newAlarm.channelNumber = item.channelNumber;
                newAlarm.channelNumber2 = channelOneSeg;
                newAlarm.content = item.content;
            }

            TvAlarmStorage storage = new TvAlarmStorage(context.getApplicationContext(), "manual");
            try {
                AppController.getInstance().addAlarm(newAlarm);
                // Put to storage for display.
                storage.put(newAlarm);
            } catch (Throwable e) {
                Toast.makeText(context, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
                return;
            }

            // Call to start broadcast receiver for UI refresh.
            context.sendBroadcast(new Intent(AppConstants.SETUP_ALARM_ACTION));
            Intent intent = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
            intent.setClass(context.getApplicationContext(), WidgetUpdaterService.class);
            context.startService(intent);

            Toast.makeText(context, R.string.main_new_alarm_success, Toast.LENGTH_SHORT).show();
            alarmLabel.setText(mainActivity.getString(R.string.registed_alarm));
            loadAlarmList(true);
        }
    }

    /**
     * Opens a dialog without a title showing the selected program's title, time, description and
     * content, with null text shown as empty. It reads selectedProgram directly, so a program must
     * already be selected.
     */
    public void showDetailDialog() {
        final Dialog dialog = new Dialog(mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detail);

        ProgramItem info = this.selectedProgram;
        ((TextView) dialog.findViewById(R.id.details_title)).setText(info.title + "");
        TextView timeView = (TextView) dialog.findViewById(R.id.details_time);
        channelProgramList.getStations();
        timeView.setText("" + ProgramFormatter.formatProgramTime(info));

        ((TextView) dialog.findViewById(R.id.details_description)).setText(info.description != null ? info.description : "");
        ((TextView) dialog.findViewById(R.id.details_content)).setText(info.content != null ? info.content : "");
        dialog.show();
    }

    public void showActorDialog() {
        PopupDialogs.showCreditsDialog(mainActivity, this.selectedProgram);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 8888 is the area editor that handleAreaSelection starts, and -1 is
        // Activity.RESULT_OK.
        if (requestCode == 8888 && resultCode == -1) {
            int areaId = data.getIntExtra("MyAreaEditor.AreaID", 0);
            // The editor returns the area's position in the stored id list, encoded like the
            // other custom area codes by adding 1001.
            handleAreaSelection(areaId + 1001);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Landscape shows the draggable menu button and refreshes the screen size. Portrait hides the
     * button, restores its icon and forces the menu back on. Both resize the details panel.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            updateScreenSize();
            if (menuButton != null) menuButton.setVisibility(View.VISIBLE);
            updateDetailsLayout();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
            if (menuButton != null) {
                menuButton.setVisibility(View.INVISIBLE);
                menuButton.setImageResource(R.drawable.button_show_menu);
            }
            setMenuVisible(true);
            updateDetailsLayout();
        }
    }

    // Size the details panel for the current orientation.
    private void updateDetailsLayout() {

        // In landscape the panel gets a fixed width of PopupDialogs.dialogWidth plus 200 pixels
        // and full height; in portrait it gets full width and content height. Both center it with
        // 40-pixel margins.
        if (isLandscape) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(PopupDialogs.dialogWidth + 200, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(40, 40, 40, 40);
            centerLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(40, 40, 40, 40);
            centerLayout.setLayoutParams(layoutParams);
        }

    }

    /**
     * Fills the details panel for selectedProgram and slides it in, unless nothing is selected or
     * a panel is already shown. A program with a bitmap is handled differently: its description is
     * parsed as a URI and opened with an ACTION_VIEW activity. On any failure the flag is reset
     * and the panel hidden, so the next touch can try again.
     */
    private void showDetails() {
        updateDetailsLayout();
        ProgramItem programItem = selectedProgram;
        if (programItem != null && !detailsShown) {
            if(programItem.imgBmp == null) {
                // The flag is set before the panel is filled so that the failure path can reset
                // it.
                detailsShown = true;
                try {
                    detailsTitle.setText(programItem.title);
                    // Description and content are joined with no separator. Credits are split onto
                    // separate lines at each '|'.
                    detailsDescription.setText((programItem.description != null ? programItem.description : "")
                            + (programItem.content != null ? programItem.content : ""));
                    detailsCredits.setVisibility(programItem.credits != null ? View.VISIBLE : View.GONE);
                    if (programItem.credits != null) {
                        detailsCredits.setText(programItem.credits.replace("|", "\n"));
                    }

                    // Determine alarm button label.
                    boolean exists = false;
                    TvAlarmItem exItem = null;
                    // An alarm in the "undef" store keeps the add label but disables the button.
                    // Otherwise the button is enabled and shows the registered label when
                    // alarmItems holds an alarm with the same station and start.
                    storedAlarms = new TvAlarmStorage(mainActivity, "undef").getAll();
                    if (storedAlarms != null) {
                        for (final TvAlarmItem i : storedAlarms) {
                            if (i.stationId == programItem.stationId && i.start == programItem.start) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists) {
                        alarmLabel.setText(mainActivity.getString(R.string.details_alarm));
                        alarmView.setEnabled(false);
                    } else {
                        alarmView.setEnabled(true);
                        if (alarmItems != null) {
                            for (final TvAlarmItem i : alarmItems) {
                                if (i.stationId == programItem.stationId && i.start == programItem.start) {
                                    exists = true;
                                    exItem = i;
                                }
                            }
                        }
                        if (exItem != null) {
                            alarmLabel.setText(mainActivity.getString(R.string.registed_alarm));
                        } else {
                            alarmLabel.setText(mainActivity.getString(R.string.details_alarm));
                        }
                    }
                    channelProgramList.getStations();
                    detailsTime.setText("" + ProgramFormatter.formatProgramTime(programItem));
                    // The header is the channel number followed by "ch", two spaces and the label;
                    // channel 5 gives "5ch" before the spaces.
                    detailsChannel.setText(channelNumber + "ch" + "  " + channelLabel);
                    actorMoreView
                            .setVisibility((programItem.credits != null && programItem.credits
                                    .length() > 0) ? View.VISIBLE : View.GONE);
                    // The description divider shows when either the description or the credits
                    // have text. The credits divider and the actor link show only when the credits
                    // have text.
                    descriptionDivider
                            .setVisibility(((programItem.description != null && programItem.description
                                    .length() != 0) || (programItem.credits != null && programItem.credits
                                    .length() != 0)) ? View.VISIBLE : View.GONE);
                    creditsDivider
                            .setVisibility((programItem.credits == null || programItem.credits.length() == 0) ? View.GONE
                                    : View.VISIBLE);

                    channelProgramList.getStation(programItem.stationIndx);

                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.show_details);
                    // fillAfter keeps the panel at the animation's end state.
                    anim.setFillAfter(true);
                    detailsPanel.setVisibility(View.VISIBLE);
                    detailsPanel.startAnimation(anim);
                } catch (Throwable e) {
                    detailsShown = false;
                    detailsPanel.setVisibility(View.GONE);
                }
            }
            else {
                Uri uri = Uri.parse(programItem.description);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Plays the hide animation and clears detailsShown at once, so a new showDetails can start
     * before the panel has finished hiding. GONE is set only when the animation ends.
     */
    private void hideDetails() {
        if (detailsShown) {
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_details);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    detailsPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
            detailsPanel.startAnimation(anim);
            detailsShown = false;
        }
    }

    /**
     * A custom area (code from 1001) is applied only when its stored area list has entries and its
     * myarea data file exists and is non-empty. Otherwise the selection is still saved, gestures
     * are blocked by showing beforeLoadingView, and a dialog offers to open the area editor.
     */
    private void handleAreaSelection(int areaPos2) {
        // Check if the area can be selected.
        final int areaPos = areaPos2;
        // A code below 1001 is applied directly, without checking a stored area.
        final int pos = AppConstants.decodeAreaId(areaPos);
        if (areaPos >= 1001) {
            try {
                // pos indexes the comma-separated id list from preferences. For the list "12,7,30"
                // and pos 1 the id is 7, and the file checked is myarea_7.dat in the app's files
                // directory.
                String[] idList = AppPreferences.getListAreaId(mainActivity).split(",");
                AreaList entries = new AreaStorage(mainActivity, Integer.parseInt(idList[pos]))
                        .readAreaList();
                boolean updated = false;
                final File file = new File(mainActivity.getFilesDir().getAbsolutePath() + "/"
                        + "myarea_#id#.dat".replace("#id#", idList[pos] + ""));
                // updated is true when the file is missing or empty.
                updated = file.exists() && file.length() > 0 ? false : true;
                if (entries.size() != 0 && !updated) {
                    applyArea(areaPos);
                } else {
                    AppPreferences.setLastSelectedAreaId(mainActivity, areaPos);
                    areaIndex = areaPos;
                    updateChannelTitle();
                    beforeLoadingView.setVisibility(View.VISIBLE);
                    areaDialogShown = true;

                    View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_confirm_custom, null);
                    AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(mainActivity);
                    alertdialogbuilder.setView(dialogView);
                    TextView dlgTitle = (TextView) dialogView.findViewById(R.id.details_description);
                    dlgTitle.setText(mainActivity.getString(R.string.myarea_confirm_edit_new_area_message));
                    TextView tvTitlePopup = (TextView) dialogView.findViewById(R.id.popup_title);
                    tvTitlePopup.setText(mainActivity.getString(R.string.app_name));
                    Button btnConfirm;
                    Button btnCancel;
                    btnConfirm = (Button) dialogView.findViewById(R.id.btn_ok);
                    btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                    // Cancelling with back clears areaDialogShown; the two buttons clear it
                    // themselves.
                    final AlertDialog dialog = alertdialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            areaDialogShown = false;
                        }
                    }).show();
                    // The dialog window is given width PopupDialogs.dialogWidth and centered; this
                    // happens after show because the window is only available then.
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = PopupDialogs.dialogWidth;
                    lp.gravity = Gravity.CENTER;
                    window.setAttributes(lp);
                    btnConfirm.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An area whose id also appears in the old-id list cannot be edited.
                            // Any other area opens MyAreaEditorScreen with its position and id,
                            // and the editor's result comes back through onActivityResult.
                            String listAreaId = AppPreferences.getListAreaId(mainActivity);
                            String listAreaOld = AppPreferences.getListAreaIdOld(mainActivity);
                            String[] areaId = listAreaId.split(",");
                            String[] oldAreaId = listAreaOld.split(",");
                            Boolean isOld = false;
                            for (int i = 0; i < oldAreaId.length; i++) {
                                if (oldAreaId[i].equals(areaId[pos] + "")) {
                                    isOld = true;
                                }
                            }
                            if (!isOld) {
                                final Intent intent = new Intent(mainActivity, MyAreaEditorScreen.class);
                                intent.putExtra("MyAreaEditor.AreaPos", pos);
                                intent.putExtra("MyAreaEditor.AreaID", Integer.parseInt(areaId[pos]));
                                mainActivity.startActivityForResult(intent, 8888);
                            } else
                                Toast.makeText(mainActivity, mainActivity.getString(R.string.alert_cannot_edit_old), Toast.LENGTH_LONG).show();
                            areaDialogShown = false;
                            dialog.dismiss();
                        }
                    });
                    btnCancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            areaDialogShown = false;
                        }
                    });
                }
            } catch (Throwable e) {
            }
        } else {
            applyArea(areaPos);
        }
    }

    /**
     * Measures the area label from ChannelPickerDialog.getLabel2 with
     * ProgramFormatter.displayWidth. Labels wider than 10 units get left-aligned layout params and
     * are scanned to find a prefix; narrower ones get centered params. Exceptions in this part are
     * swallowed.
     */
    private void updateChannelTitle() {
        String guideLabel2;
        try {
            guideLabel2 = ChannelPickerDialog.getLabel2(mainActivity, areaIndex);
            int widthDisplay = ProgramFormatter.displayWidth(guideLabel2);
            if (widthDisplay > 10) {
                LinearLayout.LayoutParams callezaText_lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                callezaText_lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                String s1 = "";
                char[] arr = guideLabel2.toCharArray();
                int i = 0;
                // i counts characters until the prefix's display width first exceeds 10. If every
                // character has width 2, the sixth character pushes the width to 12, so i ends at
                // 5.
                for (char ch : arr) {
                    s1 += Character.toString(ch);
                    if (ProgramFormatter.displayWidth(s1) > 10)
                        break;
                    else
                        i++;
                }
                String str1 = guideLabel2.substring(0, i);
                String str2 = guideLabel2.substring(5, guideLabel2.length());
            } else {
                LinearLayout.LayoutParams callezaText_lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                callezaText_lp.gravity = Gravity.CENTER;
            }
        } catch (Throwable e) {
        }
        guideLabel2 = null;
        // Picks a wave label. An area code above 47 with wave code 0 uses the custom label;
        // otherwise a wave code inside the short-label array indexes it, and an out-of-range code
        // leaves the label null.
        if (areaIndex > 47 && landChannel == 0) {
            guideLabel2 = mainActivity.getString(R.string.wave_label_custom);
        } else {
            String[] waveLabels = AppPreferences.getListWaveShort(mainActivity);
            if (landChannel >= 0 && landChannel < waveLabels.length)
                guideLabel2 = waveLabels[landChannel];
        }
    }

    /**
     * During a pinch both buttons are disabled and the zoom group is hidden. Otherwise each button
     * is enabled only while the zoom can still move in its direction, and the group's visibility
     * follows the show-zoom-button preference.
     */
    private void updateZoomButtons() {
        if (pinchActive) {
            zoomInView.setEnabled(false);
            zoomOutView.setEnabled(false);
            zoomView.setVisibility(View.GONE);
        } else {
            zoomInView.setEnabled(currentZoom < maxZoom);
            zoomOutView.setEnabled(currentZoom > minZoom);
            zoomView.setVisibility(AppPreferences.getShowZoomButton(mainActivity) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Recomputes the range, then sets progress to the percentage of the way from minZoom to
     * maxZoom, truncated. Zoom 1.0 with a range of 0.5 to 2.5 gives 25.
     */
    private void updateZoomBar() {
        zoomRange = maxZoom - minZoom;
        zoomBar.updateProgress((int) ((currentZoom - minZoom) * 100.0f / zoomRange));
    }

    Handler handler;
    ProgramItem selectedProgram = null;
    private ProgramItemAdInfoChannel adInfoChannel;


    /**
     * Hold time in milliseconds before a touched program is highlighted; 0 shows details on
     * touch-down. It is reloaded from preferences on every resume.
     */
    int touchWaitMs = 300;

    /**
     * Worker of the latest held touch. Movement gestures and key presses interrupt it.
     */
    Thread fetchThread;

    /**
     * Both flags are written by the hold worker and read by the gesture callbacks on another
     * thread, hence volatile.
     */
    volatile Boolean scrollCancelled = false;
    volatile Boolean tapPending = false;

    Boolean isLandscape = false;
    private boolean fromMySchedule;

    /**
     * Stops the fling thread. onResume creates a new one, since a Java thread that has finished
     * cannot be started again.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (this.scrollThread != null) {
                this.scrollThread.requestExit();
                this.scrollThread = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Re-reads the zoom, touch-wait and description preferences, restarts the fling thread and
     * reapplies the scale. On later resumes it reloads when the saved area changed or the area
     * editor changed the current custom area. It also refreshes alarms when the host activity has
     * flagged changes for this tab.
     */
    @Override
    public void onResume() {
        // currentZoom is read before super.onResume and before the views are rescaled further
        // down.
        currentZoom = AppPreferences.getProgramListScale(mainActivity);
        if (mainActivity.getCurrentTabId().equals("tab_a_identifier")) {
            mainActivity.setTabIndicator(0, mainActivity.getString(R.string.tab_one_week), R.drawable.tab_seven_state_btn);
        }
        else {
            mainActivity.setTabIndicator(1, mainActivity.getString(R.string.tab_one_week), R.drawable.tab_seven_state_bangumi_btn);
        }
        super.onResume();
        try {
            if (AppMainTabActivity.adsRemoved) {
                adBanner.setVisibility(View.GONE);
            }
            // Orientation is re-read on every resume, and screen size is refreshed only in
            // landscape.
            isLandscape = DeviceUtils.isLandscape(mainActivity);
            if (isLandscape) updateScreenSize();
            if (menuVisible && isLandscape && menuButton != null) {
                menuButton.setImageResource(R.drawable.button_show_menu);
                menuButton.setVisibility(View.VISIBLE);
            }
            if (isLandscape == false) {
                if (menuButton != null) {
                    menuButton.setVisibility(View.INVISIBLE);
                    menuButton.setImageResource(R.drawable.button_show_menu);
                }
                setMenuVisible(true);
                // Height of the navigation bar, if any.
                int mStatusBarHeight = 0;
                // getRealMetrics needs API 17. The navigation bar height is the real height minus
                // the usable height, for example 1920 − 1794 = 126 pixels; on older versions it
                // stays 0.
                if (Build.VERSION.SDK_INT >= 17) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int usableHeight = metrics.heightPixels;
                    mainActivity.getWindowManager()
                            .getDefaultDisplay()
                            .getRealMetrics(metrics);
                    int realHeight = metrics.heightPixels;
                    if (realHeight > usableHeight)
                        mStatusBarHeight = realHeight - usableHeight;
                    else
                        mStatusBarHeight = 0;
                }
                // In portrait this height replaces menuMargin, the right-hand limit for dragging
                // the menu button.
                menuMargin = mStatusBarHeight;
            }

            this.scrollThread = new FlingThread();
            this.scrollThread.start();

            this.timelineView.rescale(currentZoom, mainActivity, getResources());
            this.programListView.setScale(currentZoom);
            this.dateOfWeekView.setScale(currentZoom);

            boolean hideText = AppPreferences.getHideProgramDescription(mainActivity);
            this.programListView.setDescriptionVisible(!hideText);
            touchWaitMs = AppPreferences.getTouchWaitTime(mainActivity);
            updateZoomButtons();
            updateZoomBar();

            // The first resume only restores the scroll position; later resumes check for area
            // changes instead.
            if (firstResume) {
                firstResume = false;
                if (savedPos >= 0 && initialPosY >= 0) {
                    long now = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE).getTimeInMillis();
                    currentDate.getTimeInMillis();
                    int pos = programListView.getScrollYForTime(now);
                    initialPosY = pos;
                    programListView.scrollToPosition(savedPos, initialPosY);
                    Point p = programListView.getScrollPosition();
                    dateOfWeekView.setScrollPosition(p.x);
                    timelineView.setScrollPosition(p.y);
                }
            } else {
                int tempId = AppPreferences.getLastSelectedAreaId(mainActivity);
                // A different saved area means it changed while this fragment was paused.
                // handleAreaSelection applies it or prompts for editing.
                if (tempId != areaIndex) {
                    areaIndex = tempId;
                    handleAreaSelection(areaIndex);
                } else {
                    int pos = AppConstants.decodeAreaId(areaIndex);
                    // For the same custom area, programs reload only if the area editor saved this
                    // exact id and flagged a change. The flag is cleared so the reload happens
                    // once.
                    if (areaIndex >= 1001) {
                        String areaList = AppPreferences.getListAreaId(mainActivity);
                        String[] ids = areaList.split(",");
                        if (ids[pos].equals(String.valueOf(MyAreaEditorFragment.savedAreaId))
                                && MyAreaEditorFragment.selectionChanged) {
                            MyAreaEditorFragment.selectionChanged = false;
                            loadPrograms();
                        }
                    }
                }
            }
            // Each tab has its own pair of flags. A reset request takes precedence and also clears
            // the change flag, since refreshAutoAlarms already ends in an alarm reload.
            if (mainActivity.getCurrentTabId().equals("tab_a_identifier")) {
                if (AppMainTabActivity.resetAutoAlarmsTabA) {
                    AppMainTabActivity.resetAutoAlarmsTabA = false;
                    AppMainTabActivity.alarmsChangedTabA = false;
                    refreshAutoAlarms();
                } else if (AppMainTabActivity.alarmsChangedTabA) {
                    AppMainTabActivity.alarmsChangedTabA = false;
                    loadAlarmList(true);
                }
            } else {
                if (AppMainTabActivity.resetAutoAlarmsTabB) {
                    AppMainTabActivity.resetAutoAlarmsTabB = false;
                    AppMainTabActivity.alarmsChangedTabB = false;
                    refreshAutoAlarms();
                } else if (AppMainTabActivity.alarmsChangedTabB) {
                    AppMainTabActivity.alarmsChangedTabB = false;
                    loadAlarmList(true);
                }
            }
            // The zoom bar update is posted so it runs after onResume returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateZoomBar();
                }
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An exception from unregistering is ignored.
        try {
            // Registered by onCreateView on the same activity.
            getActivity().unregisterReceiver(alarmReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from this teardown call is ignored.
        try {
            AdstirTerminate.a(mainActivity);
        } catch (Exception e) {
        }
    }

    /*
     * Refresh alarms of auto-alerts when changed.
     */
    private void refreshAutoAlarms() throws Throwable {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long from = c.getTimeInMillis();
        long to = System.currentTimeMillis();
        // The work runs on a new thread. Conditions are read from the "default" condition store;
        // when they yield search parameters, those are posted to the search URL, and
        // SearchResultCallback handles the reply. With no conditions or no parameters, the auto
        // store and the AppController cache are cleared and alarms are reloaded with a view
        // refresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    TvAlarmCondition[] conds = (new TvAlarmConditionStorage(mainActivity,
                            "default")).getAll().toArray(
                            new TvAlarmCondition[0]);
                    if (conds != null && conds.length > 0) {
                        List<NameValuePair> params = SearchUrlBuilder.getKeywordConditions(
                                mainActivity, conds);
                        if (params != null) {
                            PostLoaderThread t = new PostLoaderThread(mainActivity
                                    .getString(R.string.search_url_new_post), params, false);
                            t.setCallback(new SearchResultCallback());
                            t.start();
                        } else {
                            new TvAlarmStorage(mainActivity, "auto").clear();
                            AppController.getInstance().setAlarms(null);
                            loadAlarmList(true);
                        }
                    } else {
                        new TvAlarmStorage(mainActivity, "auto").clear();
                        AppController.getInstance().setAlarms(null);
                        loadAlarmList(true);
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Only onResult acts. It hands the XML parser to ProgramGuideFragment.importAutoAlarms, sets
     * the AppController alarm cache to null, and reloads alarms with a view refresh after 500 ms.
     */
    private final class SearchResultCallback implements PostLoaderThread.PostCallback {

        SearchResultCallback() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public <T> void onResult(T data) {
            XmlPullParser p = (XmlPullParser) data;
            ProgramGuideFragment.importAutoAlarms(p, mainActivity);
            AppController.getInstance().setAlarms(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAlarmList(true);
                }
            }, 500);
        }
    }

    /**
     * Long-lived worker that sleeps until startFling, then steps a Scroller every 20 ms and
     * applies each position change to the grid, date header and timeline. It continues until the
     * fling ends, is stopped, or exit is requested. Its state is guarded by the thread object's
     * monitor: run holds it throughout, and its wait calls release it so the other methods can
     * enter.
     */
    private final class FlingThread extends Thread {

        private boolean flinging = false;
        private boolean exitRequested = false;
        private int lastX = 0;
        private int lastY = 0;
        private final Scroller scroller = new Scroller(mainActivity);

        public FlingThread() {
            super();
        }

        public synchronized void startFling(int vx, int vy) {
            this.flinging = true;
            this.lastX = 0;
            this.lastY = 0;
            // The fling starts from 0,0 with the full int range as bounds, so only friction ends
            // it. Positions are relative to that start, which is why lastX and lastY are reset to
            // 0.
            this.scroller.fling(0, 0, vx, vy, -2147483648, 2147483647, -2147483648,
                    2147483647);
            try {
                // Waits briefly, releasing the monitor, then wakes run with notifyAll.
                wait(20);
            } catch (InterruptedException e) {
            }
            notifyAll();
        }

        /**
         * Read without the monitor; onDown uses it only to decide whether to stop the fling.
         */
        public boolean isFlinging() {
            return this.flinging;
        }

        public synchronized void requestExit() {
            this.exitRequested = true;
            notifyAll();
        }

        public synchronized void stopFling() {
            this.flinging = false;
            this.scroller.forceFinished(true);
            notifyAll();
        }

        @Override
        public synchronized void run() {
            try {
                final DateOfWeekView weekView = ChannelGuideFragment.this.dateOfWeekView;
                final TimelineView timeline = ChannelGuideFragment.this.timelineView;
                final ProgramListChannelView list = ChannelGuideFragment.this.programListView;

                while (!this.exitRequested) {
                    if (!this.exitRequested) {
                        // Idle wait until a fling starts or exit is requested.
                        while (!this.flinging && !this.exitRequested) {
                            try {
                                wait();
                            } catch (InterruptedException ex) {
                            }
                        }

                        // Move the views step by step until the fling ends.
                        while (this.flinging && !this.exitRequested) {
                            // computeScrollOffset returns false once the scroller has finished. A
                            // step with no movement also ends the fling.
                            boolean finished = this.scroller.computeScrollOffset();
                            int newX = this.scroller.getCurrX();
                            int newY = this.scroller.getCurrY();
                            // The step is the previous position minus the current one: with lastY
                            // 0 and newY 40, deltaY is -40.
                            int deltaX = this.lastX - newX;
                            int deltaY = this.lastY - newY;
                            if (!finished || (deltaX == 0 && deltaY == 0)) {
                                this.flinging = false;
                                this.scroller.forceFinished(true);
                                break;
                            }
                            list.moveBy(deltaX, deltaY);
                            weekView.scrollByOffset(deltaX, deltaY);
                            timeline.moveScrollY(deltaY);
                            this.lastX = newX;
                            this.lastY = newY;
                            try {
                                // About 50 steps per second. stopFling and requestExit wake this
                                // wait early through notifyAll.
                                wait(20);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * 50 dp in pixels, set in onCreateView.
     */
    int itemHeight = 0;
    /**
     * The menu button's y at its first touch. The drag's lower limit is this value plus 70 pixels.
     */
    int menuStartY = 0;

    /**
     * Stores the display's current width and height in pixels. It is called when the screen is in
     * landscape.
     */
    private void updateScreenSize(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }
}
