/*
 * Lists scheduled program alarms, merged from a "manual" store and an "auto" store, and lets the
 * user open program details, delete manual alarms and refresh the auto alarms from a server.
 * loadAlarms reads both stores on the calling thread, drops ended entries and posts the sorted
 * result to the UI thread, where AlarmListAdapter turns it into date header rows and alarm rows. A
 * refresh, started by a swipe or from the popup menu, joins every saved alarm condition into
 * tab-separated POST parameters and sends them with PostLoaderThread. AutoAlarmCallback parses the
 * XML reply, joins programs to stations, replaces the auto store and reloads the list. State
 * shared across these paths includes the syncing and syncFailed flags that loadAlarms reads,
 * selectedItem and detailsShown for the details panel (kept across configuration changes), and the
 * adapter's "undef" store of unticked alarms.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.calleza.NotifierServiceBinder;
import tv.calleza.NotifierServiceEvents;
import tv.belteren.R;

import unnamed.ParseFailureException;
import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.OneSegReservation;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.ProgramItem;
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

/**
 * 予約一覧画面.
 */
public class AlarmManagerScreen extends Activity {

    /**
     * Screen coordinates of the menu button, recomputed in onWindowFocusChanged every time the
     * window gains or loses focus.
     */
    private Point menuLocation;

    private View menuButton;

    private TextView autoLabel;

    private ListView listView;

    /**
     * The only call that stops its spinner is in postRefreshDone, which posts it so that
     * background threads can end a refresh.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Progress overlay, made visible when a popup-menu refresh starts and hidden by each posted
     * loadAlarms result.
     */
    View updatingView;

    /**
     * Takes the list's place to show either the empty message, centred, or the update error,
     * centred vertically, depending on which case loadAlarms or onSyncFailed hit.
     */
    private TextView emptyView;

    /**
     * Cover view that is faded out once, after the first load finishes, and then stays gone.
     */
    private View loadingView;

    /**
     * Overlay panel filled by showDetails; its visibility follows detailsShown, except while the
     * hide animation runs.
     */
    private View detailsView;

    private TextView detailsTitleView;

    private TextView detailsTimeView;

    private TextView detailsDescriptionView;

    private View creditsDivider;

    private TextView creditsView;

    private TextView moreActorLink;

    private TextView moreLink;

    private Button moreDetailButton;

    private Button moreActorButton;

    private View alarmButton;

    private View calendarButton;

    private View sendButton;

    private View searchTitleButton;

    private View onesegButton;

    private View onesegLayout;

    private Resources resources;

    /**
     * Created in onCreate on the UI thread; background threads and binder callbacks post every
     * view change through it, so it must exist before the first loadAlarms call.
     */
    private Handler handler;

    /**
     * Created lazily by the first successful posted load and reused afterwards, so later loads
     * only swap its rows.
     */
    private AlarmListAdapter adapter;

    /**
     * True until the first posted load result, success or error, has removed the loading cover.
     */
    private boolean firstLoad = true;

    /**
     * 詳細表示中か.
     */
    private boolean detailsShown = false;

    /**
     * 選択番組.
     */
    TvAlarmItem selectedItem;

    /**
     * Cleared by every sync or refresh outcome; the refresh menu item reloads only while it is
     * false.
     */
    private boolean syncing = false;

    /**
     * When true, the next posted loadAlarms result shows the error text instead of the list, even
     * if rows were loaded.
     */
    private boolean syncFailed = false;

    /**
     * Assigned when the service connects.
     */
    private NotifierServiceBinder syncBinder;

    /**
     * Read from preferences in onCreate and copied into the adapter's allChecked on every posted
     * load.
     */
    private Boolean checkAll = true;

    /**
     * Service callbacks run on a binder thread, so each one only posts its work to the UI thread:
     * onAlarmStarted leads to onSyncFailed and onAlarmStopped leads to onSyncSucceeded.
     */
    private final NotifierServiceEvents syncCallback = new NotifierServiceEvents.Stub() {

        @Override
        public final void onAlarmStarted() throws RemoteException {
            handler.post(new Runnable() {

                public void run() {
                    onSyncFailed();
                }
            });
        }

        @Override
        public final void onAlarmStopped() throws RemoteException {
            handler.post(new Runnable() {

                public void run() {
                    onSyncSucceeded();
                }
            });
        }
    };

    /**
     * Keeps the binder handed over on connection; a disconnect leaves syncBinder unchanged.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            syncBinder = (NotifierServiceBinder) binder;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Returns 0 when the attribute is missing, which showDetails reads as "no one-seg channel" for
     * channel2; a non-numeric value throws NumberFormatException, which onResult catches and
     * routes to onError.
     */
    private static int parseIntAttribute(XmlPullParser parser, String name) throws NumberFormatException {
        String attr = parser.getAttributeValue(null, name);
        return attr == null ? 0 : Integer.valueOf(attr);
    }

    /**
     * Turns a value shaped like "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-ddTHH:mm:ss+0700" before
     * parsing, so it is read at a fixed +0700 offset. A missing or empty attribute gives 1 ms
     * after the epoch, so a program whose end is missing is dropped by the end-time filter in
     * onResult.
     */
    private static long parseDateAttribute(XmlPullParser parser, String name) throws ParseFailureException {
        try {
            String attr = parser.getAttributeValue(null, name);
            if (attr != null && attr.length() > 0) {
                return AppConstants.ISO_DATE_FORMAT.parse(attr.replace(" ", "T") + "+0700").getTime();
            }
            return 1;
        } catch (ParseException e) {
            throw new ParseFailureException("Datetime decode error: " + name, e);
        }
    }

    /**
     * 設定画面を開く.
     */
    final void openPreferences() {
        // Skipped while finishing, so a late menu tap cannot start the settings screen on top of
        // an activity that is closing.
        if (!isFinishing()) {
            startActivity(new Intent(getApplicationContext(), PreferencesAlarmScreen.class));
        }
    }

    /**
     * 録画一覧を読み込む.
     */
    final void loadAlarms() {
        // Does its storage reads on the calling thread, which is the UI thread in onCreate and a
        // worker thread elsewhere; every view change is posted to handler. Any failure in the read
        // phase posts the error view instead.
        if (isFinishing()) {
            return;
        }

        try {
            // An alarm that ends within the next 10 seconds already counts as over: one ending 5 s
            // from now has end < now + 10 s and is left out.
            long current = System.currentTimeMillis() + (10 * 1000);
            TvAlarmStorage itemsAutoAlarmStorage = new TvAlarmStorage(this, "auto");
            TvAlarmStorage itemsManuAlarmStorage = new TvAlarmStorage(this, "manual");
            TvAlarmItem[] itemsManu = itemsManuAlarmStorage.getAll();
            TvAlarmItem[] itemsAuto = itemsAutoAlarmStorage.getAll();
            //remove old alarm
            TreeSet<TvAlarmItem> setAll = new TreeSet<TvAlarmItem>();
            // Add alarm with mannual
            for (TvAlarmItem alarm : itemsManu) {
                if (alarm.end >= current) {
                    // The TreeSet orders entries by TvAlarmItem's own comparison, and entries that
                    // compare equal are kept once. setItems2 starts a new date header whenever two
                    // neighbouring items fall on different days, so this order decides how the
                    // headers group.
                    setAll.add(alarm);
                }
            }
            // Add alarm with auto
            for (TvAlarmItem alarm : itemsAuto) {

                if (alarm.end < current) {
                    // An auto alarm that has already ended is not listed.
                } else {
                    setAll.add(alarm);
                }
            }
            // Convert to array
            final TvAlarmItem[] result = new TvAlarmItem[setAll.size()];
            // Copies in iterator order, so result is in the set's ascending order.
            Iterator itr = setAll.iterator();
            int i = 0;
            while (itr.hasNext()) {
                result[i] = (TvAlarmItem) itr.next();
                i++;
            }
            // The posted runnable uses listView, emptyView and checkAll, which onCreate assigns
            // after its own loadAlarms call; it works because the post runs only after onCreate
            // has returned.
            handler.post(new Runnable() {

                public void run() {
                    updatingView.setVisibility(View.GONE);
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        // The first successful load creates the adapter; later loads refill the
                        // same instance.
                        if (adapter == null) {
                            adapter = new AlarmListAdapter();
                        }
                        // setItems2 also rereads the "undef" store, so a checkbox state changed
                        // since the last load is picked up here.
                        adapter.setItems2(result);
                        adapter.allChecked = checkAll;
                        // The first load attaches the adapter; later loads only notify it and
                        // redraw the visible rows.
                        if (listView.getAdapter() == null) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            listView.setAdapter(adapter);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            listView.invalidateViews();
                        }

                        // The error branch is checked before the empty and found cases, so a
                        // failed sync hides even a non-empty list.
                        if (syncFailed) { // ERROR
                            listView.setVisibility(View.INVISIBLE);

                            emptyView.setText(R.string.alarm_update_error);
                            emptyView.setGravity(Gravity.CENTER_VERTICAL);
                            emptyView.setVisibility(View.VISIBLE);
                        } else if (result.length == 0) {
                            listView.setVisibility(View.INVISIBLE);

                            emptyView.setText(R.string.alarm_empty_message);
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setVisibility(View.VISIBLE);
                        } else { // Found record
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // getCount includes date header rows: 25 alarms spread over 6 days
                            // make 31 rows, which turns fast scrolling on.
                            listView.setFastScrollEnabled(adapter.getCount() > 30);
                        }

                        updatingView.setVisibility(View.GONE);

                        // Runs once: the cover fades out, and its listener hides it when the fade
                        // ends so it no longer covers the list.
                        if (firstLoad) {
                            firstLoad = false;
                            Animation a = AnimationUtils.loadAnimation(AlarmManagerScreen.this, R.anim.hide_alpha);
                            a.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public final void onAnimationEnd(Animation animation) {
                                    loadingView.setVisibility(View.GONE);

                                }

                                @Override
                                public final void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public final void onAnimationStart(Animation animation) {
                                }
                            });
                            loadingView.startAnimation(a);

                            updatingView.setVisibility(View.GONE);

                            new Thread(new Runnable() {

                                public void run() {
                                }
                            }).start();
                        }
                    } catch (Throwable t) {
                    }
                }
            });
        } catch (Throwable t) {
            // A failure while reading either store clears the adapter's rows and shows the error
            // text; the loading cover is removed at once, without the fade.
            handler.post(new Runnable() {

                public void run() {
                    updatingView.setVisibility(View.GONE);
                    if (isFinishing()) {
                        return;
                    }
                    if (adapter != null) {
                        adapter.setItems2(new TvAlarmItem[0]);
                        adapter.notifyDataSetChanged();
                    }
                    listView.setVisibility(View.INVISIBLE);
                    emptyView.setText(R.string.alarm_update_error);
                    emptyView.setGravity(Gravity.CENTER_VERTICAL);
                    emptyView.setVisibility(View.VISIBLE);
                    if (firstLoad) {
                        firstLoad = false;
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Unbinds before the finishing check, so the connection is released even when the activity is
     * closing, then reloads on a new thread because loadAlarms reads storage.
     */
    private synchronized void onSyncSucceeded() {
        unbindSyncService();

        if (isFinishing()) {
            return;
        }
        //Hide Updating
        updatingView.setVisibility(View.GONE);
        syncing = false;
        syncFailed = false;
        new Thread(new Runnable() {

            public void run() {
                loadAlarms();
            }
        }).start();

    }

    /**
     * Shows the error view and a toast directly, without reloading, so the list stays hidden until
     * a later load succeeds.
     */
    private synchronized void onSyncFailed() {
        unbindSyncService();
        if (isFinishing()) {
            return;
        }
        //Hide Updating
        updatingView.setVisibility(View.GONE);
        listView.setVisibility(View.INVISIBLE);
        syncing = false;
        emptyView.setText(R.string.alarm_update_error);
        emptyView.setGravity(Gravity.CENTER_VERTICAL);
        emptyView.setVisibility(View.VISIBLE);
        Toast.makeText(AlarmManagerScreen.this, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();

    }

    /** Ends the refresh indicator from any thread; the refresh threads and callbacks run off the UI thread. */
    private void postRefreshDone() {
        handler.post(new Runnable() {

            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /** Tells the user, from any thread, that the alarm store could not be written. */
    private void postUpdateError() {
        handler.post(new Runnable() {

            public void run() {
                if (!isFinishing()) {
                    Toast.makeText(AlarmManagerScreen.this, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void unbindSyncService() {
        // unbindService throws IllegalArgumentException when the connection is not bound; this
        // swallows that and any other failure, so the method can be called whether or not a bind
        // happened.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        } catch (Throwable e) {
        }
    }

    /**
     * Needs selectedItem set and does nothing while the panel is already open. detailsShown is set
     * before the views are filled, and any exception while filling them resets it and hides the
     * panel, so a failed open does not block the next one.
     */
    final void showDetails() {
        if (isFinishing()) {
            return;
        }

        TvAlarmItem item = selectedItem;
        if (item == null || detailsShown) {
            return;
        }
        detailsShown = true;

        try {
            detailsTitleView.setText(item.title);

            if (item.content != null) {
                // Description and content are joined with no separator; a null description counts
                // as an empty string.
                detailsDescriptionView.setText((item.description != null ? item.description : "") + item.content);
            } else {
                detailsDescriptionView.setText(item.description != null ? item.description : "");
            }

            // A non-null but empty credits string keeps creditsView visible but hides the divider
            // and the actor link, which need length > 0.
            creditsView.setVisibility(item.credits != null ? View.VISIBLE : View.GONE);
            creditsDivider.setVisibility(item.credits != null && item.credits.length() != 0 ? View.VISIBLE : View.GONE);
            if (item.credits != null) {
                // Each "|" becomes a line break, so "A|B" shows as A and B on separate lines.
                creditsView.setText(item.credits.replace("|", "\n"));
            }
            detailsTimeView.setText(ProgramFormatter.formatAlarmTime(item));

            moreActorLink.setVisibility(item.credits != null && item.credits.length() > 0 ? View.VISIBLE : View.GONE);

            // channelNumber2 == 0, which parseIntAttribute gives when channel2 is missing,
            // disables the one-seg button and hides its row.
            onesegButton.setEnabled(item.channelNumber2 != 0);
            onesegLayout.setVisibility(item.channelNumber2 == 0 ? View.GONE : View.VISIBLE);

            // The alarm button is always disabled here, since every item on this screen is already
            // an alarm.
            alarmButton.setEnabled(false);

            Animation a = AnimationUtils.loadAnimation(this, R.anim.show_details);
            // Keeps the panel at the animation's final frame after it ends.
            a.setFillAfter(true);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.startAnimation(a);
        } catch (Throwable e) {
            detailsShown = false;
            detailsView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears detailsShown as soon as the animation starts; the panel becomes GONE only when the
     * animation ends.
     */
    private void hideDetails() {
        if (isFinishing() || !detailsShown) {
            return;
        }
        Animation a = AnimationUtils.loadAnimation(this, R.anim.hide_details);
        a.setAnimationListener(new Animation.AnimationListener() {

            public final void onAnimationEnd(Animation animation) {
                detailsView.setVisibility(View.GONE);
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
            }
        });
        detailsView.startAnimation(a);
        detailsShown = false;
    }

    /**
     * Reads selectedItem's fields directly, so it must be set before the call. A content value
     * that is null, empty or the literal text "null" leaves the content view as the layout defines
     * it.
     */
    public final void showDetailDialog() {
        //initialize
        Dialog detailDialog = new Dialog(AlarmManagerScreen.this);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_detail);
        TvAlarmItem item = selectedItem;

        //set title
        TextView detailTitleView = (TextView) detailDialog.findViewById(R.id.details_title);
        detailTitleView.setText(item.title);
        //set timerange 
        TextView detailTimeView = (TextView) detailDialog.findViewById(R.id.details_time);
        detailTimeView.setText(ProgramFormatter.formatAlarmTime(item));
        //set description
        TextView detailDescriptionView = (TextView) detailDialog.findViewById(R.id.details_description);
        detailDescriptionView.setText(item.description);
        //set content
        TextView detailContentView = (TextView) detailDialog.findViewById(R.id.details_content);
        if (item.content != null && item.content.length() > 0 && !item.content.equals("null")) {
            detailContentView.setText(item.content);
        }
        detailDialog.show();
    }

    /**
     * show program credits popup
     */
    public final void shareProgram() {
        // Opens the credits popup for selectedItem through PopupDialogs.
        PopupDialogs.showCreditsDialog(this, selectedItem);
    }

    /**
     * The order matters: handler is created before loadAlarms posts to it, and the view fields are
     * assigned later in this method, before any posted runnable can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AlarmManagerScreen screen = this;

        handler = new Handler();
        resources = getResources();

        // Any orientation other than portrait runs full screen.
        if (resources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.alarm_new);

        // Shows tutorial dialog 4 when the preference check for that index returns true.
        if (AppPreferences.isDialogTutorialShown(this, 4) && !isFinishing()) {
            PopupDialogs.showTutorialDialog(this, 4, getString(R.string.tut_registed_alarm));
        }

        // The stores are read now, on the UI thread; the posted view update runs after onCreate
        // returns, by which time checkAll and the view fields below are set.
        loadAlarms();

        checkAll = AppPreferences.getShowAlarmAll(screen);

        autoLabel = (TextView) findViewById(R.id.auto);
        listView = (ListView) findViewById(R.id.list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        // Four colours that the swipe spinner cycles through.
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Runs on the UI thread and moves the condition read and the request onto a new
                // thread; the spinner is stopped later by postRefreshDone, from the callback or
                // from the no-conditions branch.
                try {
                    //Get date time for filter
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long currentTime = cal.getTimeInMillis();
                    long deviceTime = System.currentTimeMillis();
                    new Thread(new Runnable() {

                        public void run() {

                            try {
                                final TvAlarmStorage alarmAutoStorage = new TvAlarmStorage(getApplicationContext(), "auto");
                                TvAlarmConditionStorage alarmConditionStorage = new TvAlarmConditionStorage(getApplicationContext(), "default");
                                TvAlarmCondition[] alarmConditions = alarmConditionStorage.getAll().toArray(new TvAlarmCondition[] {});
                                final SparseArray<TvListStation> stationCache = new SparseArray<TvListStation>();
                                final SearchResult searchResult = new SearchResult(Calendar.getInstance());

                                final Boolean showAlerm = false;

                                // With at least one saved condition, a POST request is sent; with
                                // none, the auto alarms are dropped, since nothing remains to
                                // produce them.
                                if (alarmConditions != null && alarmConditions.length > 0) {
                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    String word = "";
                                    String area = "";

                                    int max = alarmConditions.length;

                                    // Each condition contributes one area value and one word,
                                    // joined with tabs so that their positions line up: words "x"
                                    // and "y" give w = "x\ty". A tab is added before a value only
                                    // once the string is already non-empty.
                                    for (int i = 0; i < max; i++) {
                                        TvAlarmCondition condition = alarmConditions[i];
                                        Integer[] idTemp = condition.areaIds.toArray(new Integer[] {});
                                        int ids[] = new int[idTemp.length];
                                        for (int j = 0; j < ids.length; j++) {
                                            ids[j] = idTemp[j].intValue();
                                        }
                                        if (area.equals("")) {
                                            area += SearchUrlBuilder.getDownloadAreaId(getApplicationContext(), ids);
                                        } else {
                                            area += "\t" + SearchUrlBuilder.getDownloadAreaId(getApplicationContext(), ids);
                                        }
                                        if (word.equals("")) {
                                            word += condition.word;
                                        } else {
                                            word += "\t" + condition.word;
                                        }
                                    }

                                    // Request fields: a = areas, w = words, d = stored device id,
                                    // t = the notification setting.
                                    params.add(new BasicNameValuePair("a", area));
                                    params.add(new BasicNameValuePair("w", word));
                                    params.add(new BasicNameValuePair("d", DeviceUtils.getStoredDeviceId(getApplicationContext())));
                                    params.add(new BasicNameValuePair("t", AppPreferences.getSettingNotification(getApplicationContext())));

                                    DeviceUtils.getStoredDeviceId(getApplicationContext());
                                    AppPreferences.getSettingNotification(getApplicationContext());
                                    // The URL comes from a string resource, and the parsed reply
                                    // arrives in AutoAlarmCallback.onResult.
                                    PostLoaderThread pline = new PostLoaderThread(AlarmManagerScreen.this.getString(R.string.search_url_new_post), params, false);
                                    pline.setCallback(new AutoAlarmCallback());
                                    pline.start();
                                } else {
                                    //if no alarm condition and list auto program -> remove
                                    TvAlarmStorage alarmStorage = new TvAlarmStorage(getApplicationContext(), "auto");
                                    // Clearing the auto store, then reloading, leaves only manual
                                    // alarms in the list.
                                    alarmStorage.clear();
                                    loadAlarms();
                                    postRefreshDone();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        });
        // From here the view fields that the first posted loadAlarms result relies on are
        // assigned.
        updatingView = findViewById(R.id.updating);
        emptyView = (TextView) findViewById(R.id.empty_msg);
        loadingView = findViewById(R.id.loading);
        detailsView = findViewById(R.id.details);
        detailsTitleView = (TextView) findViewById(R.id.details_title);
        detailsTimeView = (TextView) findViewById(R.id.details_time);
        detailsDescriptionView = (TextView) findViewById(R.id.details_description);
        creditsDivider = findViewById(R.id.details_credits_divider);
        creditsView = (TextView) findViewById(R.id.details_credits);

        moreActorLink = (TextView) findViewById(R.id.tv_view_more_actor);
        moreLink = (TextView) findViewById(R.id.tv_view_more);
        // The actor link and the actor button both open the credits popup, and the two "more"
        // controls both open the detail dialog.
        moreActorLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareProgram();
            }
        });
        moreLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDetailDialog();
            }
        });

        moreDetailButton = (Button) findViewById(R.id.btn_view_more_detail);
        moreDetailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDetailDialog();
            }
        });
        moreActorButton = (Button) findViewById(R.id.btn_view_more_actor);
        moreActorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareProgram();
            }
        });

        calendarButton = findViewById(R.id.details_calendar);
        sendButton = findViewById(R.id.details_send);
        searchTitleButton = findViewById(R.id.details_title_search);
        onesegButton = findViewById(R.id.details_oneseg);
        onesegLayout = findViewById(R.id.layout_onseg);
        alarmButton = findViewById(R.id.details_alarm);
        // Tapping anywhere on the popup overlay closes it without choosing an item.
        popupMenu = findViewById(R.id.popup_menu);
        popupMenu.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
            }
        });

        // A caller can open this screen with an alarm already selected by passing it as the
        // "tv_alarm_item" serializable extra; the details panel then opens at once.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            TvAlarmItem temp = (TvAlarmItem) extras.getSerializable("tv_alarm_item");
            if (temp != null) {
                selectedItem = temp;
                showDetails();
            }
        }

        // Opens the alarm condition screen and finishes this one, so going back does not return to
        // it.
        autoLabel.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                updatingView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                startActivity(new Intent(getApplicationContext(), AlarmConditionScreen.class));
                finish();
            }
        });

        menuButton = findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                // The popup item listeners are set again on every open; each open replaces the
                // previous listeners.
                popupMenu.setVisibility(View.VISIBLE);

                findViewById(R.id.popup_pref).setOnClickListener(new View.OnClickListener() {

                    public final void onClick(View v) {
                        openPreferences();
                        popupMenu.setVisibility(View.GONE);
                    }
                });

                // Works like the swipe refresh, but also shows updatingView first and closes the
                // popup after starting the worker thread.
                findViewById(R.id.popup_refresh).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updatingView.setVisibility(View.VISIBLE);

                        try {
                            //Get date time for filter
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            long currentTime = cal.getTimeInMillis();
                            long deviceTime = System.currentTimeMillis();
                            new Thread(new Runnable() {

                                public void run() {

                                    try {
                                        final TvAlarmStorage alarmAutoStorage = new TvAlarmStorage(getApplicationContext(), "auto");
                                        TvAlarmConditionStorage alarmConditionStorage = new TvAlarmConditionStorage(getApplicationContext(), "default");
                                        TvAlarmCondition[] alarmConditions = alarmConditionStorage.getAll().toArray(new TvAlarmCondition[] {});
                                        final SparseArray<TvListStation> stationCache = new SparseArray<TvListStation>();
                                        final SearchResult searchResult = new SearchResult(Calendar.getInstance());

                                        final Boolean showAlerm = false;

                                        // Same request building as the swipe path: one tab-joined
                                        // area and word per condition, then the POST with
                                        // AutoAlarmCallback.
                                        if (alarmConditions != null && alarmConditions.length > 0) {
                                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                                            String word = "";
                                            String area = "";

                                            int max = alarmConditions.length;

                                            for (int i = 0; i < max; i++) {
                                                TvAlarmCondition condition = alarmConditions[i];
                                                Integer[] idTemp = condition.areaIds.toArray(new Integer[] {});
                                                int ids[] = new int[idTemp.length];
                                                for (int j = 0; j < ids.length; j++) {
                                                    ids[j] = idTemp[j].intValue();
                                                }
                                                if (area.equals("")) {
                                                    area += SearchUrlBuilder.getDownloadAreaId(getApplicationContext(), ids);
                                                } else {
                                                    area += "\t" + SearchUrlBuilder.getDownloadAreaId(getApplicationContext(), ids);
                                                }
                                                if (word.equals("")) {
                                                    word += condition.word;
                                                } else {
                                                    word += "\t" + condition.word;
                                                }
                                            }

                                            params.add(new BasicNameValuePair("a", area));
                                            params.add(new BasicNameValuePair("w", word));
                                            params.add(new BasicNameValuePair("d", DeviceUtils.getStoredDeviceId(getApplicationContext())));
                                            params.add(new BasicNameValuePair("t", AppPreferences.getSettingNotification(getApplicationContext())));

                                            DeviceUtils.getStoredDeviceId(getApplicationContext());
                                            AppPreferences.getSettingNotification(getApplicationContext());
                                            PostLoaderThread pline = new PostLoaderThread(AlarmManagerScreen.this.getString(R.string.search_url_new_post), params, false);
                                            pline.setCallback(new AutoAlarmCallback());
                                            pline.start();
                                        } else {
                                            //if no alarm condition and list auto program -> remove
                                            TvAlarmStorage alarmStorage = new TvAlarmStorage(getApplicationContext(), "auto");
                                            // Without conditions the auto store is cleared, the
                                            // list reloaded and the spinner stopped on this worker
                                            // thread.
                                            alarmStorage.clear();
                                            loadAlarms();
                                            postRefreshDone();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        popupMenu.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Date header rows are skipped by the instanceof check, so only alarm rows open the
        // context menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isFinishing()) {
                    return;
                }

                try {
                    Object o = adapter.getItem(position);
                    if (!(o instanceof AlarmItemRow)) {
                        return;
                    }
                    final AlarmItemRow r = (AlarmItemRow) o;
                    final TvAlarmItem item = r.alarm;

                    new AlertDialog.Builder(screen)
                            .setTitle(item.title)
                            .setItems(resources.getStringArray(R.array.alarm_manager_context_menu_items), new DialogInterface.OnClickListener() {

                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0: // 番組情報
                                            selectedItem = item;
                                            showDetails();
                                            break;
                                        case 1: // 予約削除
                                            if (isFinishing()) {
                                                return;
                                            }

                                            try {
                                                // 録画一覧から手動予約分を削除
                                                TvAlarmStorage alarmStorage = new TvAlarmStorage(screen, "auto");
                                                // Alarms present in the auto store are refused,
                                                // since the next refresh would write them back; only
                                                // manual alarms reach the confirmation dialog.
                                                if (alarmStorage.contains(item)) {
                                                    AlertDialog.Builder cannotDeleteDialog = new AlertDialog.Builder(screen)
                                                            .setTitle(R.string.alarm_delete_title)
                                                            .setMessage(R.string.alarm_delete_cannot_from_auto)
                                                            .setPositiveButton(android.R.string.ok, null);
                                                    cannotDeleteDialog.show();
                                                } else {
                                                    AlertDialog.Builder b = new AlertDialog.Builder(screen)
                                                            .setTitle(R.string.alarm_delete_title)
                                                            .setMessage(getString(R.string.alarm_delete_confirm).replace(
                                                                    "#title#", item.title))
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                                public final void onClick(DialogInterface dialog, int which) {
                                                                    try {
                                                                        // A write failure shows the error toast and returns
                                                                        // before the success toast and the reload.
                                                                        TvAlarmStorage manualStorage = new TvAlarmStorage(screen, "manual");
                                                                        manualStorage.remove(item);
                                                                    } catch (Throwable t) {
                                                                        if (!isFinishing()) {
                                                                            Toast.makeText(screen, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                        return;
                                                                    }
                                                                    if (!isFinishing()) {
                                                                        Toast.makeText(screen, getString(R.string.alarm_deleted).replace(
                                                                                "#title#", item.title), Toast.LENGTH_SHORT).show();
                                                                        // Sets MainScreen's static reload flag, then rereads
                                                                        // the stores on a new thread because loadAlarms does
                                                                        // storage IO.
                                                                        MainScreen.reloadRequested = true;
                                                                        new Thread(new Runnable() {

                                                                            public void run() {
                                                                                loadAlarms();
                                                                            }
                                                                        }).start();
                                                                    }
                                                                }
                                                            })
                                                            .setNegativeButton(android.R.string.no, null);
                                                    b.show();
                                                }
                                            } catch (Throwable t) {
                                            }
                                            break;
                                    }
                                }
                            }).show();
                } catch (Throwable e) {
                }

            }
        });

        // Tapping the open details panel closes it with the hide animation.
        detailsView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                hideDetails();
            }
        });
        calendarButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                TvListIntentUtility.sendToCalendar(screen, selectedItem);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                TvListIntentUtility.sendProgramInfo(screen, selectedItem);
            }
        });
        searchTitleButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
            }
        });
        // Copies the alarm's station and program fields into fresh TvListStation and ProgramItem
        // objects, the form that OneSegReservation.showOneSegMenu takes.
        onesegButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                TvAlarmItem item = selectedItem;

                TvListStation station = new TvListStation();
                station.id = item.stationId;
                station.label = item.stationName;

                station.channelNumber = item.channelNumber;
                station.channelNumber2 = item.channelNumber2;

                ProgramItem program = new ProgramItem();
                program.start = item.start;
                program.end = item.end;
                program.title = item.title;
                program.description = item.description;
                program.credits = item.credits;

                OneSegReservation.showOneSegMenu(screen, station, program);
            }
        });

        // State from onRetainNonConfigurationInstance survives a rotation; detailsShown is reset
        // to false before showDetails, because showDetails returns early while the flag is set.
        Object retainedState = getLastNonConfigurationInstance();
        if (retainedState != null) {
            RetainedState state = (RetainedState) retainedState;
            detailsShown = state.detailsShown;
            selectedItem = state.selectedItem;

            if (detailsShown) {
                detailsShown = false;
                showDetails();
            }
        }
        new Thread(new Runnable() {

            public void run() {
            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alarm_manager, menu);
        return true;
    }

    /**
     * Receives the server reply for an auto alarm refresh. It does storage work on the thread that
     * calls it and reaches the UI only through handler posts inside loadAlarms, postRefreshDone
     * and onError.
     */
    class AutoAlarmCallback implements PostLoaderThread.PostCallback {

        @Override
        public void onComplete() {
        }

        /**
         * Parses Area, Station and Program elements in one pass, keeping the current element name
         * so that TEXT events can be routed to the matching Program field. It then joins programs
         * to stations by id, keeps the unfinished ones and hands them to the auto store before
         * reloading.
         */
        @Override
        public <T> void onResult(T result) {
            // PostLoaderThread delivers the reply as an XmlPullParser already placed on the
            // document.
            XmlPullParser parser = (XmlPullParser) result;

            // Get date time for filter
            Calendar cal = Calendar.getInstance();
            // currentTime is local midnight today and deviceTime is now; both serve as lower
            // bounds on a program's end below.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long currentTime = cal.getTimeInMillis();
            long deviceTime = System.currentTimeMillis();
            try {
                try {
                    final TvAlarmStorage alarmAutoStorage = new TvAlarmStorage(getApplicationContext(), "auto");
                    TvAlarmConditionStorage alarmConditionStorage = new TvAlarmConditionStorage(getApplicationContext(), "default");
                    TvAlarmCondition[] alarmConditions = alarmConditionStorage.getAll().toArray(new TvAlarmCondition[] {});
                    final SparseArray<TvListStation> stationCache = new SparseArray<TvListStation>();
                    final SearchResult searchResult = new SearchResult(Calendar.getInstance());

                    final Boolean showAlerm = false;

                    List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();

                    TvListArea area = null;
                    TvListStation station = null;
                    ProgramItem p = null;
                    String text = null;

                    int eventType = parser.getEventType();
                    // name of the last start tag, used when reading its text
                    String name = null;
                    // Only section 3 has TEXT handling, so text inside Area and Station elements
                    // is ignored.
                    int section = 0; // 0:none, 1:Areas, 2:Stations, 3:Programs
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Program times are parsed through parseDateAttribute and station
                                // and genre through parseIntAttribute; missing attributes give 1
                                // and 0.
                                if ("Program".equals(name)) {
                                    section = 3;

                                    p = new ProgramItem();
                                    p.stationId = parseIntAttribute(parser, "station");
                                    p.start = parseDateAttribute(parser, "start");
                                    p.end = parseDateAttribute(parser, "end");
                                    p.genre = parseIntAttribute(parser, "genre");
                                } else if ("Station".equals(name)) {
                                    section = 2;

                                    station = new TvListStation();
                                    // channel is kept as the raw string, while channel2 goes
                                    // through parseIntAttribute and becomes 0 when missing.
                                    station.id = parseIntAttribute(parser, "id");
                                    station.channelNumber = parser.getAttributeValue(null, "channel");
                                    station.channelNumber2 = parseIntAttribute(parser, "channel2");
                                    station.label = parser.getAttributeValue(null, "label");
                                } else if ("Area".equals(name)) {
                                    section = 1;

                                    area = new TvListArea();
                                    area.id = parseIntAttribute(parser, "id");
                                    area.label = parser.getAttributeValue(null, "label");

                                }
                                break;
                            case XmlPullParser.END_TAG:
                                String endName = parser.getName();
                                // A program that searchResult rejects is dropped silently; p is
                                // cleared so that stray text cannot reach it.
                                if ("Program".equals(endName)) {
                                    try {
                                        searchResult.addItem(p);
                                    } catch (Throwable t) {

                                    }
                                    section = 0;
                                    p = null;
                                } else if ("Station".equals(endName)) {
                                    try {
                                        // Cached by id so that the join after parsing can find
                                        // each program's station; a later Station with the same id
                                        // replaces the earlier one.
                                        stationCache.put(station.id, station);
                                        searchResult.addStation(station);
                                    } catch (Throwable t) {

                                    }
                                    section = 0;
                                    station = null;
                                } else if ("Area".equals(endName)) {
                                    section = 0;

                                } else if ("Error".equals(endName)) {
                                    // Each Error element adds a null placeholder, so the exception
                                    // thrown at ErrorResponse carries only how many errors there
                                    // were.
                                    errors.add(null);

                                } else if ("ErrorResponse".equals(endName)) {
                                    // An ErrorResponse ends parsing with an exception. Storage
                                    // is left unchanged; the catch below reports the failure.
                                    throw new TvListServiceException(errors.toArray(new TvListServiceException.ErrorItem[] {}));
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // name is set by each start tag and cleared once a field has taken
                                // its text, so whitespace text between later tags cannot overwrite
                                // a field that is already filled.
                                text = parser.getText();
                                switch (section) {

                                    case 3:

                                        // The title handler resets description, credits and
                                        // content to "", so those fields keep their values only
                                        // when their elements follow the title in the reply.
                                        if ("title".equals(name)) {
                                            if (text != null && text.length() > 0) {
                                                // Any CR, LF or CRLF becomes one space: "a\r\nb"
                                                // gives "a b"; the same rule applies to the fields
                                                // below.
                                                p.title = text.replaceAll("\\r\\n|\\r|\\n", " ");
                                            }
                                            p.description = "";
                                            p.credits = "";
                                            p.content = "";
                                            name = null;
                                        } else if ("description".equals(name)) {
                                            p.description = text;
                                            if (p.description != null && p.description.length() > 0) {
                                                p.description = text.replaceAll("\\r\\n|\\r|\\n", " ");
                                            }

                                            name = null;
                                        } else if ("credits".equals(name)) {
                                            p.credits = text;
                                            if (text != null && text.length() > 0) {
                                                p.credits = text.replaceAll("\\r\\n|\\r|\\n", " ");
                                            }
                                            name = null;
                                        } else if ("content".equals(name)) {
                                            p.content = text;
                                            if (text != null && text.length() > 0) {
                                                p.content = text.replaceAll("\\r\\n|\\r|\\n", " ");
                                            }
                                            name = null;
                                        } else if ("genre".equals(name)) {
                                            if (text != null && text.length() > 0) {
                                                // A genre element overrides the genre attribute;
                                                // non-numeric text throws NumberFormatException,
                                                // which leads to onError.
                                                p.genre = Integer.valueOf(text);
                                            }
                                            name = null;
                                        }
                                        break;
                                }
                                break;
                            case XmlPullParser.CDSECT:
                                break;
                        }
                        eventType = parser.next();
                    }
                    List<TvAlarmItem> autoItems = new ArrayList<TvAlarmItem>();
                    // A program whose station id was not seen in the reply is skipped, since
                    // channel and station name come from the station.
                    for (ProgramItem item : searchResult.get()) {
                        TvListStation station2 = stationCache.get(item.stationId);
                        if (station2 == null) {
                            continue;
                        }

                        // Drops programs that have already ended: one that ended a minute ago has
                        // end < deviceTime.
                        if (item.end < deviceTime || item.end < currentTime) {
                            continue;
                        }

                        TvAlarmItem dayItem = new TvAlarmItem();
                        dayItem.stationId = item.stationId;
                        dayItem.start = item.start;
                        dayItem.end = item.end;

                        dayItem.channelNumber = station2.channelNumber;
                        dayItem.channelNumber2 = station2.channelNumber2;
                        dayItem.stationName = station2.label;
                        dayItem.title = item.title;
                        dayItem.description = item.description;
                        dayItem.credits = item.credits;
                        dayItem.content = item.content;
                        autoItems.add(dayItem);

                    }
                    // The stored auto list is updated only after the whole reply has parsed; any
                    // exception before this line leaves it unchanged.
                    alarmAutoStorage.putAllUpdate(autoItems);
                    loadAlarms();

                    // A successful refresh clears the stored error flag and asks the widget
                    // service to redraw from the new data.
                    AppPreferences.setErrorAtLastAutoAlarmUpdate(AlarmManagerScreen.this.getApplicationContext(), false);

                    // update widget
                    WidgetUpdaterService.startUpdateService(getApplicationContext());

                    syncing = false;
                    syncFailed = false;
                    postRefreshDone();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    onError();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    onError();
                } catch (Exception e) {
                    AppPreferences.setErrorAtLastAutoAlarmUpdate(AlarmManagerScreen.this.getApplicationContext(), true);
                    onError();
                }
            } catch (Throwable e) {
                throw e;
            }
        }

        /**
         * Called by onResult's catch blocks and by PostLoaderThread when the request itself fails.
         */
        @Override
        public void onError() {
            // The reload shows the error text, since loadAlarms checks syncFailed first.
            syncing = false;
            syncFailed = true;
            postRefreshDone();
            loadAlarms();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from this teardown call is ignored, so onDestroy always completes.
        try {
            AdstirTerminate.a(this);
        } catch (Exception ex) {
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (detailsShown) {
                    hideDetails();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pref:
                openPreferences();
                return true;
            case R.id.refresh:
                if (!syncing) {
                    loadAlarms();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        RetainedState state = new RetainedState();
        state.detailsShown = detailsShown;
        state.selectedItem = selectedItem;
        return state;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int[] pos = new int[2];
        findViewById(R.id.menu).getLocationOnScreen(pos);
        menuLocation = new Point();
        menuLocation.x = pos[0];
        menuLocation.y = pos[1];
    }

    View popupMenu;

    /**
     * Shows the alarms as date header rows, each followed by the alarms starting on that day.
     * Ticking state is kept in the "undef" store as the set of unticked alarms and mirrored in
     * pendingAlarms, which getView reads to decide each checkbox.
     */
    private final class AlarmListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        private Resources resources = null;

        private ListRow[] rows;

        private int colorDefault;

        private int color60;

        private int color30;

        private int color00;

        /**
         * Mirrors the first header's check-all box; loadAlarms sets it from the shown preference
         * and the box's listener updates it.
         */
        public Boolean allChecked = true;

        /**
         * Holds the alarms the user unticked; it outlives each load, and setItems2 reloads
         * pendingAlarms from it.
         */
        final TvAlarmStorage alarmStorage = new TvAlarmStorage(AlarmManagerScreen.this, "undef");

        TvAlarmItem[] items;


        /**
         * An alarm listed here is shown unticked and any other is shown ticked; membership uses
         * ArrayList.contains, which depends on TvAlarmItem.equals.
         */
        ArrayList<TvAlarmItem> pendingAlarms = new ArrayList<TvAlarmItem>();

        /**
         * アイテムを設定する.
         * 
         * @param items
         */
        public final void setItems2(TvAlarmItem[] items) {
            // add the unchecked alarms kept in the adapter's storage to pendingAlarms
            try {
                // Reads the unticked set before building rows; if the read throws, pendingAlarms
                // keeps its previous contents, since the clear below comes after the read.
                this.items = alarmStorage.getAll();
                // Each load starts again from the stored set, so a re-ticked alarm is not left in
                // pendingAlarms by an earlier load.
                pendingAlarms.clear();
                if (this.items != null && this.items.length > 0) {
                    for (int i = 0; i < this.items.length; i++) {
                        pendingAlarms.add(this.items[i]);
                    }
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            final List<ListRow> temp = new ArrayList<ListRow>(items.length + 1);

            // Both calendars use the same fixed time zone, so day boundaries for headers do not
            // follow the device setting.
            Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            Calendar cal2 = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);

            boolean first = true;
            for (TvAlarmItem item : items) {
                cal2.setTimeInMillis(item.start);
                if (first) {
                    first = false;
                    // A header opens the list and is added again whenever an item's start day
                    // differs from the previous item's. Alarms at 21:00 and 23:00 on one day and
                    // 01:00 on the next give [header, alarm, alarm, header, alarm].
                    temp.add(new DateRow(cal2));
                } else if (cal2.get(Calendar.YEAR) != cal.get(Calendar.YEAR) ||
                        cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH) ||
                        cal2.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) {
                    temp.add(new DateRow(cal2));
                }
                // cal always holds the previous item's start, for the day comparison on the next
                // pass.
                cal.setTimeInMillis(cal2.getTimeInMillis());

                temp.add(new AlarmItemRow(item));
            }

            this.rows = temp.toArray(new ListRow[] {});
        }

        @Override
        public final int getCount() {
            // Zero before the first setItems2 call.
            return rows == null ? 0 : rows.length;
        }

        @Override
        public final Object getItem(int position) {
            return rows[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            // 1 is a date header and 0 an alarm row, matching the two types declared in
            // getViewTypeCount.
            ListRow row = rows[position];
            return row instanceof DateRow ? 1 : 0;
        }

        /**
         * Both row types inflate the same alarm_item layout; a reused view is kept only if it has
         * the child that its type needs, date_item or layout_alarm.
         */
        private View getRowView(View convertView, ListRow row) {
            // 型ごとの Row のレイアウトを設定する
            if (row instanceof DateRow) {
                if (convertView == null || convertView.findViewById(R.id.date_item) == null) {
                    convertView = inflater.inflate(R.layout.alarm_item, null);
                }
            } else if (row instanceof AlarmItemRow) {
                if (convertView == null || convertView.findViewById(R.id.layout_alarm) == null) {
                    convertView = inflater.inflate(R.layout.alarm_item, null);
                }
            } else {
                throw new IllegalStateException("Unknown Item Type");
            }

            return convertView;
        }

        private String formatTimeRange(TvAlarmItem item) {
            StringBuffer str = new StringBuffer();

            Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            cal.setTimeInMillis(item.start);
            str.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(String.format("%02d", cal.get(Calendar.MINUTE)));
            str.append("\uff5e");
            cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            cal.setTimeInMillis(item.end);
            str.append(cal.get(Calendar.HOUR_OF_DAY)).append(":").append(String.format("%02d", cal.get(Calendar.MINUTE)));
            return str.toString();
        }

        /**
         * Fills a header or alarm row; the inflater, resources and the four background colours are
         * looked up once, on the first call.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // レイアウトのインフレータを取得する
            if (inflater == null) {
                inflater = getLayoutInflater();
            }

            if (resources == null) {
                resources = getResources();
                colorDefault = resources.getColor(R.color.widget_item_bg_default);
                color60 = resources.getColor(R.color.widget_item_bg_60);
                color30 = resources.getColor(R.color.widget_item_bg_30);
                color00 = resources.getColor(R.color.widget_item_bg_00);
            }

            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the label index from 0
            // to 6.
            final String[] dowLabels = resources.getStringArray(R.array.day_of_week_labels);
            final Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            // 行を取得する
            ListRow row = rows[position];

            // 型ごとの Row のレイアウトを設定する
            if (row instanceof DateRow) {
                // A new header view shows date_item and takes a holder; a recycled one reuses the
                // holder stored in its tag.
                ViewHolder holder;
                // まだ、View が作られていない場合は作成する
                if (convertView == null) {
                    convertView = this.getRowView(convertView, row);

                    holder = new ViewHolder();
                    holder.timeView = (TextView) convertView.findViewById(R.id.time);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.stationView = (TextView) convertView.findViewById(R.id.station);
                    holder.dateView = (TextView) convertView.findViewById(R.id.date);

                    convertView.findViewById(R.id.date_item).setVisibility(View.VISIBLE);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                    holder.checkAllBox = (CheckBox) convertView.findViewById(R.id.check_all);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                DateRow r = (DateRow) row;

                // DateRow stores a 1-based month, so month 3 is set as Calendar month 2 before
                // reading the weekday.
                cal.set(r.year, r.month - 1, r.day);

                // The format resource holds the #year#, #month#, #day# and #dow# placeholders; the
                // year is padded to four digits.
                holder.dateView.setText(resources.getString(R.string.alarm_date_format)
                        .replace("#year#", String.format("%04d", r.year))
                        .replace("#month#", String.valueOf(r.month))
                        .replace("#day#", String.valueOf(r.day))
                        .replace("#dow#", dowLabels[cal.get(Calendar.DAY_OF_WEEK) - 1]));
                // Only the header at position 0 shows the check-all box, so there is one for the
                // whole list.
                if (position == 0) {
                    holder.checkAllBox.setVisibility(View.VISIBLE);

                    if (allChecked) {

                        holder.checkAllBox.setChecked(true);
                    } else {

                        holder.checkAllBox.setChecked(false);
                    }

                } else {
                    holder.checkAllBox.setVisibility(View.GONE);
                }

                // Ticking clears the unticked set in storage and in memory; unticking adds every
                // alarm row to pendingAlarms and stores that list. Both store writes run on the UI
                // thread, and notifyDataSetChanged redraws the checkboxes from pendingAlarms.
                holder.checkAllBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Boolean check = ((CheckBox) v).isChecked();
                        // The choice is saved as a preference, which onCreate reads back into
                        // checkAll the next time the screen opens.
                        AppPreferences.setShowAlarmAll(getApplicationContext(), check);

                        if (check.booleanValue()) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                }
                            }).start();
                            try {
                                alarmStorage.clear();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            pendingAlarms.clear();
                            allChecked = true;
                            notifyDataSetChanged();

                        } else {
                            if (rows != null && rows.length > 0) {
                                int max = rows.length;
                                for (int i = 0; i < max; i++) {
                                    ListRow obj = rows[i];
                                    if (obj instanceof AlarmItemRow) {
                                        pendingAlarms.add(((AlarmItemRow) obj).alarm);
                                    }
                                }
                            }
                            allChecked = false;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                }
                            }).start();
                            try {
                                alarmStorage.putAll(pendingAlarms);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();

                        }

                    }
                });
            } else if (row instanceof AlarmItemRow) {
                // A new alarm view shows layout_alarm, hides date_item and stores its holder in
                // the tag for reuse.
                ViewHolder holder;
                // まだ、View が作られていない場合は作成する
                if (convertView == null) {
                    convertView = this.getRowView(convertView, row);

                    // ViewHolder に View を保持する
                    holder = new ViewHolder();
                    holder.timeView = (TextView) convertView.findViewById(R.id.time);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.stationView = (TextView) convertView.findViewById(R.id.station);
                    holder.dateView = (TextView) convertView.findViewById(R.id.date);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                    holder.checkAllBox = (CheckBox) convertView.findViewById(R.id.check_all);
                    convertView.findViewById(R.id.layout_alarm).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.date_item).setVisibility(View.GONE);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();

                }

                // タイトルに番組名をセットする
                final AlarmItemRow alarmRow = (AlarmItemRow) row;

                // Time, title and station are set on every bind, because a recycled view still
                // holds the previous row's text.
                holder.timeView.setText(formatTimeRange(alarmRow.alarm));
                holder.titleView.setText(alarmRow.alarm.title);
                holder.stationView.setText(alarmRow.alarm.stationName);
                try {
                    // The item's checked flag is rebuilt from pendingAlarms on every bind, so the
                    // stored state wins over earlier taps on a recycled view.
                    if (pendingAlarms.contains(alarmRow.alarm)) {

                        alarmRow.alarm.checked = false;
                    } else {
                        alarmRow.alarm.checked = true;

                    }

                    holder.checkBox.setChecked(alarmRow.alarm.checked);

                    // The listener is replaced on every bind so that it acts on the alarm shown
                    // now, not on an earlier row that the view displayed.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Ticking removes the alarm from the unticked store and unticking adds
                            // it; pendingAlarms changes at once on the UI thread while the store
                            // write runs on a new thread. A failed write shows the error toast and
                            // reloads the list from storage.
                            alarmRow.alarm.checked = ((CheckBox) v).isChecked();
                            if (alarmRow.alarm.checked) {

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            alarmStorage.remove(alarmRow.alarm);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            postUpdateError();
                                            loadAlarms();
                                        }
                                    }
                                }).start();

                                pendingAlarms.remove(alarmRow.alarm);

                            }

                            else {

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            alarmStorage.put(alarmRow.alarm);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            postUpdateError();
                                            loadAlarms();
                                        }
                                    }
                                }).start();
                                pendingAlarms.add(alarmRow.alarm);

                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 背景色を変える
                long time = ((AlarmItemRow) row).alarm.start - System.currentTimeMillis();
                // Background by time until start: started gives color00, under 30 min color30,
                // under 60 min color60, else the default. An alarm starting in 45 min is 2,700,000
                // ms, under 3,600,000, so color60.
                if (time <= 0) {
                    convertView.setBackgroundColor(color00);
                } else if (time < (30 * 60 * 1000)) {
                    convertView.setBackgroundColor(color30);
                } else if (time < (60 * 60 * 1000)) {
                    convertView.setBackgroundColor(color60);
                } else {
                    convertView.setBackgroundColor(colorDefault);
                }
            } else {
                convertView = null;
            }

            return convertView;
        }

        @Override
        public final int getViewTypeCount() {
            // Two view types, matching the 0 and 1 returned by getItemViewType, so the list
            // recycles header and alarm views separately.
            return 2;
        }

        /**
         * Caches the row's child views in the view tag, so rebinding a recycled row does not look
         * them up again.
         */
        public final class ViewHolder {

            TextView timeView;

            TextView titleView;

            TextView stationView;

            TextView dateView;

            CheckBox checkBox;

            CheckBox checkAllBox;
        }
    }

    /**
     * Common type for adapter rows; getView and getRowView tell the kinds apart with instanceof.
     */
    private abstract static class ListRow {

    }

    /**
     * Holds a calendar day with a 1-based month: the Calendar MONTH value 0 is stored as 1.
     */
    private static final class DateRow extends ListRow {

        public int year;

        public int month;

        public int day;

        public DateRow(Calendar cal) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            month += 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Wraps one alarm; the adapter and the item click handler read the alarm back from it.
     */
    private static final class AlarmItemRow extends ListRow {

        public TvAlarmItem alarm;

        public AlarmItemRow(TvAlarmItem item) {
            super();
            alarm = item;
        }
    }

    /**
     * Carried across a configuration change by onRetainNonConfigurationInstance and read back in
     * onCreate.
     */
    private static final class RetainedState {

        public boolean detailsShown;

        public TvAlarmItem selectedItem;

    }

}
