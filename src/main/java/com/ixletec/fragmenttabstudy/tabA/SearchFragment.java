/*
 * Runs the keyword search of a tab. Filter choices live in fields mirrored to preferences, and
 * performSearch turns them into a search URL plus a pending TvAlarmCondition. A StationFetchThread
 * then fills a pending SearchResult on its own thread. Its callbacks post to the handler, and only
 * the fetch still held in searchThread may publish: showResult swaps the pending pair into
 * searchResult and shownCondition and rebuilds the static results and the ResultAdapter rows.
 * Package callback classes call the static methods here to change filters, add alarms or save the
 * shown condition. Saving continues in SearchAutoAlarmRebuild and PostLoadCallback.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

import tv.belteren.AppController;
import tv.belteren.R;
import tv.calleza.AppConstants;
import tv.calleza.WidgetUpdaterService;

import unnamed.DayListDialog;
import unnamed.LoadingDialog;
import unnamed.PostLoaderThread;
import unnamed.StationFetchThread;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.OneSegReservation;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.PgColorGene;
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
import vn.dralevia.android.tv.widget.AreaListDialog;
import vn.dralevia.android.tv.widget.ChannelLabels;
import vn.dralevia.android.tv.widget.GridCheckDialog;
import vn.dralevia.android.tv.widget.GridSelectDialog;
import vn.dralevia.android.tv.widget.MultiSelectGridDialog;

/**
 * Search tab (tab 4): keyword search over the main area and the satellite waves, filtered by genre,
 * search conditions and left-out days. Results are listed by day with a native ad row every
 * numberItemShowAd programs; a row opens the details, from which an alarm can be added. The
 * keyword with its filters can be saved as an automatic-alarm condition, after which the automatic
 * alarms are fetched again (SearchAutoAlarmRebuild).
 *
 * Area codes follow the tab host's scheme: custom areas are 1001 and up, AppConstants.ALL_AREAS_ID
 * is "all", ids 101 to 105 are the satellite waves (101 BS1, 102 BS2, 103 BS3, 105 BS4, 104 CS).
 * Arguments (tab bundle): SearchKeyword, SearchMainArea, SearchTargetArea, and from the automatic
 * alarm tab FromAlarmSettingView, EditConditionCode and the condition's filters (SearchGenre,
 * SearchExactly, SearchExclude, SearchConditions, SearchExcludeDay, SearchExcludeStation).
 */
public final class SearchFragment extends BaseTabFragment {

    /**
     * Programs of the last completed search, in the order the rows show them. The tab host clears
     * it when it is destroyed.
     */
    public static ArrayList<ProgramItem> results = new ArrayList<>();

    /**
     * A native ad row follows every numberItemShowAd program rows (app setting
     * number_item_show_ad); 0 shows no ad rows.
     */
    public static int numberItemShowAd = 10;

    /**
     * numberItemShowAd + 1. In a list with an ad row after every numberItemShowAd rows, row
     * position p holds item p - p / indexDivisor (TvAlarmConditionStorage.editCondition).
     */
    public static int indexDivisor = 11;

    /** The program whose details are shown (or about to be). */
    ProgramItem selectedProgram;

    /**
     * Created once in setUpViews and rebuilt by showResult. Its rows come from the static results
     * list, so the two change together.
     */
    ResultAdapter adapter;

    /** Days of the week (0 Sunday to 6 Saturday) left out of the search. */
    ArrayList<Integer> selectedDayList = new ArrayList<>();

    /** Shown while the automatic alarms are fetched again after saving the keyword. */
    Dialog dialog;

    /**
     * Made in onCreate, on the main thread, so the runnables that fetch and post callbacks send
     * through it can touch views.
     */
    Handler handler;

    /**
     * Kept for as long as the fragment lives. A non-null value means the views and the filter
     * fields have already been set up, so onCreateView only re-parents the view.
     */
    View rootView;

    /**
     * Main area code; 0 means none was chosen. onCreateView and applyArguments then fall back to
     * the last selected area in preferences.
     */
    private int mainArea;
    /**
     * Keyword from the constructor, searched at most once, on the first onViewStateRestored, and
     * only when the arguments bring no keyword.
     */
    private final String initialKeyword;
    private boolean initialKeywordUsed = false;
    /**
     * The last bundle taken over, compared by identity. When the same bundle is handed again, its
     * filters do not overwrite choices the user made since.
     */
    private Bundle appliedArguments;
    /**
     * From FromAlarmSettingView. It picks the second button's label in the added dialog and
     * whether that button pops back or switches to tab 3.
     */
    private boolean fromAlarmSetting = false;
    /**
     * Index of the stored condition being edited, or -1 for none. onDialogConfirmed uses it once
     * and resets it, so a second save appends a new condition.
     */
    private int editConditionCode = -1;
    /**
     * Station exclusions taken from the arguments. They go unchanged into both the URL and the
     * condition, and no control on this screen edits them.
     */
    private String excludeStations = "";

    /**
     * Wave switches, loaded from preferences on first inflation and overwritten by
     * SearchTargetArea. landChecked only counts while landAvailable(mainArea) is true.
     */
    private boolean landChecked;
    private boolean bs1Checked;
    private boolean bs2Checked;
    private boolean bs3Checked;
    private boolean bs4Checked;
    private boolean csChecked;
    /**
     * Selected genre ids. Selecting every known genre shows the "all" label on the button.
     */
    private ArrayList<Integer> genreIds;
    /**
     * Positions in search_condition_labels. Position 0 is the exactly flag, which performSearch
     * stores in cond.exactly.
     */
    private ArrayList<Integer> conditionIds;

    /**
     * One ad view per ad row; AdRow.index and loadNativeAd's index both point into it. It only
     * grows, so a view keeps its loaded ad across rebuilds.
     */
    private final ArrayList<UnifiedNativeAdView> nativeAdViews = new ArrayList<>();

    /**
     * The running fetch, or null when none runs. Posted callbacks compare their fetcher with it,
     * and any other fetcher's results are dropped.
     */
    private StationFetchThread searchThread = null;
    /**
     * Set by the abort button and cleared by performSearch. While it is set, showSearchError only
     * hides the loading view.
     */
    private boolean aborted = false;
    /**
     * Written from the fetch thread by onEnd, onStation and onProgram, and read on the main thread
     * by showResult only after onComplete has been posted.
     */
    private SearchResult pendingResult = null;
    /**
     * Condition built for the running search; it becomes shownCondition only together with a
     * completed result.
     */
    private TvAlarmCondition pendingCondition = null;
    /**
     * filterSignature taken when the last search started. The focus listener searches again only
     * when the current signature differs from it.
     */
    private String lastSearchSignature = null;
    /** The search shown: its result and its keyword with area ids and filters. */
    private SearchResult searchResult = null;
    /**
     * Null until a first result is shown. The add-word button and onDialogConfirmed do nothing
     * without it.
     */
    private TvAlarmCondition shownCondition = null;
    /**
     * True from the start of the show animation until hideDetails starts the hide animation. It
     * gates showDetails, hideDetails, Back and the title search.
     */
    private boolean detailsShown = false;

    /**
     * View references found in setUpViews. They belong to rootView and are set only once, because
     * rootView is inflated only once.
     */
    private Button areaButton;
    private Button waveButton;
    private Button genreButton;
    private Button conditionButton;
    private Button dayButton;
    private AutoCompleteTextView wordInput;
    private AutoCompleteTextView dontWantInput;
    private View searchButton;
    private Button addAlarmButton;
    private ListView resultList;
    private View resultView;
    private View emptyMsgView;
    private View firstMsgView;
    private View loadingView;
    private ProgressBar loadingProgress;
    private View detailsView;
    private TextView detailsTitle;
    private TextView detailsTime;
    private View descriptionDivider;
    private View creditsDivider;
    private TextView detailsDescription;
    private TextView detailsCredits;
    private TextView viewMoreActor;
    private View detailsOneseg;
    private View layoutOneseg;

    /**
     * Constructor without arguments: main area 0, which falls back to the saved area, and no
     * initial keyword.
     */
    public SearchFragment() {
        this(0, null);
    }

    /**
     * searchArea 0 leaves the choice to the saved preference; a null or empty keyword starts no
     * search by itself.
     */
    public SearchFragment(int searchArea, String keyword) {
        super();
        this.mainArea = searchArea;
        this.initialKeyword = keyword;
    }

    /**
     * Stores a manual alarm for the program, as the program guide does. stations must come from
     * the same result as item (item.id.stationIndex indexes it).
     */
    static void addAlarm(Context context, int areaId, TvListStation[] stations, ProgramItem item) {
        // A null item returns without a toast, broadcast or widget update.
        if (item == null) {
            return;
        }
        TvAlarmItem alarm = new TvAlarmItem();
        alarm.areaId = areaId;
        alarm.stationId = item.stationId;
        alarm.start = item.start;
        alarm.end = item.end;
        // The station comes from stations by the item's stationIndex, so the array must belong to
        // the result that produced the item; its label and channel numbers go into the alarm.
        TvListStation station = stations[item.id.stationIndex];
        alarm.stationName = station.label;
        alarm.title = item.title;
        alarm.credits = item.credits;
        alarm.genre = item.genre;
        alarm.genreColor = item.color;
        alarm.description = item.description;
        alarm.channelNumber = station.channelNumber;
        alarm.channelNumber2 = station.channelNumber2;
        alarm.content = item.content;
        try {
            // The alarm is registered with AppController before it is written to the manual
            // storage. A failure in either step shows the failure toast and skips the broadcast,
            // the widget update and the success toast.
            AppController.getInstance().addAlarm(alarm);
            new TvAlarmStorage(context.getApplicationContext(), "manual").put(alarm);
        } catch (Throwable t) {
            Toast.makeText(context, R.string.main_new_alarm_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        // The program guides reload their alarm marks on this broadcast.
        context.sendBroadcast(new Intent(AppConstants.SETUP_ALARM_ACTION));
        // The widget update goes to WidgetUpdaterService by explicit class, with the update
        // action, through the application context.
        Intent it = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
        it.setClass(context.getApplicationContext(), WidgetUpdaterService.class);
        context.startService(it);
        Toast.makeText(context, R.string.main_new_alarm_success, Toast.LENGTH_SHORT).show();
    }

    /** AreaListDialog pick: a custom area (1001 and up), a wave id or ALL_AREAS_ID (all). */
    static void onAreaSelected(SearchFragment fragment, int code) {
        // A code of -1 leaves the area, its preference and the labels unchanged.
        if (code == -1) {
            return;
        }
        // The wave switches are kept as they are. Whether land still counts is decided later by
        // landAvailable for the new area, for example none after picking a satellite wave.
        fragment.mainArea = code;
        AppPreferences.setLastSelectedSearchAreaId(fragment.mainActivity, code);
        fragment.refreshFilterLabels();
    }

    /** GridCheckDialog (genres): index is the genre id. */
    static void onGridChecked(SearchFragment fragment, int genreId, Boolean checked) {
        // Checking adds the id only once. Unchecking removes it by value: Integer.valueOf selects
        // remove(Object), whereas remove(int) would drop the element at that position.
        if (checked) {
            if (!fragment.genreIds.contains(genreId)) {
                fragment.genreIds.add(genreId);
            }
        } else {
            fragment.genreIds.remove(Integer.valueOf(genreId));
        }
        // Each change is saved at once, so the next inflation starts with the same genres.
        AppPreferences.setLastSelectedGenreIds(fragment.mainActivity, fragment.genreIds);
        fragment.refreshFilterLabels();
    }

    /**
     * GridSelectDialog (waves): position 0 is the main area's land entry when it has one, then
     * BS1, BS2, BS3, BS4 and CS.
     */
    static void onGridSelected(SearchFragment fragment, int index, Boolean selected) {
        // Without a land entry the dialog lists five waves, so its positions move up by one. For
        // example, with main area 102, position 0 is wave 1 (BS1) and position 4 is wave 5 (CS).
        int wave = fragment.landAvailable(fragment.mainArea) ? index : index + 1;
        boolean on = selected;
        // Each case sets the field and its preference together, so the switches survive the next
        // inflation.
        switch (wave) {
            case 0:
                fragment.landChecked = on;
                AppPreferences.setLastSearchParamLand(fragment.mainActivity, on);
                break;
            case 1:
                fragment.bs1Checked = on;
                AppPreferences.setLastSearchParamBS(fragment.mainActivity, on);
                break;
            case 2:
                fragment.bs2Checked = on;
                AppPreferences.setLastSearchParamBS2(fragment.mainActivity, on);
                break;
            case 3:
                fragment.bs3Checked = on;
                AppPreferences.setLastSearchParamBS3(fragment.mainActivity, on);
                break;
            case 4:
                fragment.bs4Checked = on;
                AppPreferences.setLastSearchParamBS4(fragment.mainActivity, on);
                break;
            case 5:
                fragment.csChecked = on;
                AppPreferences.setLastSearchParamCS(fragment.mainActivity, on);
                break;
        }
        fragment.refreshFilterLabels();
    }

    /** MultiSelectGridDialog (search conditions): a position of search_condition_labels. */
    static void onMultiGridChecked(SearchFragment fragment, int index, Boolean checked) {
        // Same add-once, remove-by-value rules as the genres. Position 0, the exactly flag, is
        // handled like any other position here.
        if (checked) {
            if (!fragment.conditionIds.contains(index)) {
                fragment.conditionIds.add(index);
            }
        } else {
            fragment.conditionIds.remove(Integer.valueOf(index));
        }
        AppPreferences.setLastSelectedConditionIds(fragment.mainActivity, fragment.conditionIds);
        fragment.refreshFilterLabels();
    }

    /**
     * Entry point for showDetails; it shows nothing unless selectedProgram has been set beforehand
     * and a result is shown.
     */
    static void openSelectedProgram(SearchFragment fragment) {
        fragment.showDetails();
    }

    /** "Add the keyword to the automatic alarms?" confirmed: store it and fetch the alarms again. */
    static void onDialogConfirmed(SearchFragment fragment) {
        TvAlarmCondition cond = fragment.shownCondition;
        // Nothing is stored without a shown search, or once the activity is gone or finishing.
        if (cond == null || fragment.mainActivity == null || fragment.mainActivity.isFinishing()) {
            return;
        }
        try {
            TvAlarmConditionStorage storage = new TvAlarmConditionStorage(fragment.mainActivity, "default");
            // An edit replaces the condition at editConditionCode and clears the code; otherwise
            // the condition is appended to the default storage.
            if (fragment.editConditionCode >= 0) {
                storage.editCondition(fragment.editConditionCode, cond);
                fragment.editConditionCode = -1;
            } else {
                storage.put(cond);
            }
            // Any change to the stored conditions marks the last sync as not successful.
            AppPreferences.setSyncSuccess(fragment.mainActivity, false);
        } catch (Throwable t) {
            Toast.makeText(fragment.mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog stays until SearchAutoAlarmRebuild dismisses it, or until
        // PostLoadCallback dismisses it and shows the added dialog.
        fragment.dialog = new LoadingDialog.Builder(fragment.mainActivity).withDefaultStyle()
                .withDefaultMessage().withDefaultCancelable().build();
        fragment.dialog.show();
        // Rebuilding runs on a new thread; a network reply returns through PostLoadCallback, which
        // reaches the views through the handler.
        new Thread(new SearchAutoAlarmRebuild(fragment)).start();
    }

    /**
     * The second button of the "added" dialog: back to the automatic alarm list it came from, or
     * open the automatic alarm tab.
     */
    static void onDialogCancelled(SearchFragment fragment) {
        // A finished activity can still call this from a late dialog; the check keeps popFragment
        // and selectTab from running then.
        if (fragment.mainActivity == null || fragment.mainActivity.isFinishing()) {
            return;
        }
        if (fragment.fromAlarmSetting) {
            fragment.mainActivity.popFragment();
        } else {
            fragment.mainActivity.selectTab(3);
        }
    }

    /** Loads native ad number index into its row, if the results have that many ad rows. */
    static void loadNativeAd(SearchFragment fragment, int index) {
        // No ad is requested when ads are removed, the activity is gone, or index has no view. For
        // example, 25 programs with numberItemShowAd 10 make two ad views, so index 2 is ignored.
        if (AppMainTabActivity.adsRemoved || fragment.mainActivity == null
                || index < 0 || index >= fragment.nativeAdViews.size()) {
            return;
        }
        UnifiedNativeAdView adView = fragment.nativeAdViews.get(index);
        // Each call builds its own AdLoader. The target view and its index go to
        // SearchNativeAdLoadedListener, so a reply fills the row it was asked for.
        AdLoader adLoader = new AdLoader.Builder(fragment.mainActivity, "YOUR_NATIVE_AD_UNIT_ID")
                .forUnifiedNativeAd(new SearchNativeAdLoadedListener(fragment, adView, index))
                .withAdListener(new SearchNativeAdListener(fragment))
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /** Puts the ad's texts into its row and shows it. */
    static void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_headline);
        headlineView.setText(nativeAd.getHeadline());
        // The headline and body views are registered on the ad view before setNativeAd is called,
        // so the ad view knows its asset views when the ad is attached.
        adView.setHeadlineView(headlineView);
        TextView bodyView = (TextView) adView.findViewById(R.id.ad_body);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);
        adView.setNativeAd(nativeAd);
        // The content becomes visible only after the texts and the ad are in place.
        adView.findViewById(R.id.ad_content).setVisibility(View.VISIBLE);
    }

    /**
     * Reply of search_url_new_post after the keyword was saved: the automatic alarms are imported
     * and the alarm lists refreshed.
     */
    final class PostLoadCallback implements PostLoaderThread.PostCallback {

        @Override
        public void onComplete() {
        }

        @Override
        public <T> void onResult(T result) {
            // The reply is read as an XML parser by ProgramGuideFragment.importAutoAlarms before
            // the alarms are refreshed.
            ProgramGuideFragment.importAutoAlarms((XmlPullParser) result, mainActivity);
            AppController.getInstance().refreshAlarms(true);
            // Both static flags mark the alarm lists as changed.
            AppMainTabActivity.alarmsChangedTabA = true;
            AppMainTabActivity.alarmsChangedTabB = true;
            // Dialog work is posted to the handler, so it runs on the main thread whichever thread
            // delivers the reply.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    showAddedDialog();
                }
            });
        }

        @Override
        public void onError() {
            // On error the loading dialog closes. The condition was already stored, so only the
            // alarm fetch failed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        Toast.makeText(mainActivity, R.string.alarm_update_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showAddedDialog() {
        // A late reply after the activity closed, or with no shown condition, shows no dialog.
        if (mainActivity == null || mainActivity.isFinishing() || shownCondition == null) {
            return;
        }
        // The label matches what onDialogCancelled will do: go back to the alarm settings, or open
        // the alarm tab.
        String neutralText = fromAlarmSetting ? getString(R.string.search_open_alarm2) : getString(R.string.search_open_alarm);
        // The callback is built with silent false, so its second button reaches onDialogCancelled.
        PopupDialogs.showConfirmDialogWithButtons(mainActivity, getString(R.string.search_added_to_alarm_title),
                getString(R.string.search_added_to_alarm).replace("#word#", shownCondition.word), 0,
                new SearchAddedDialogCallback(this, false), getString(android.R.string.ok), neutralText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainActivity is filled only when it is not already set.
        if (mainActivity == null) {
            mainActivity = (AppMainTabActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_new, container, false);
            setUpViews(inflater);
            // Wave, genre and condition choices are read from preferences only on the first
            // inflation; later calls keep whatever the dialogs or arguments set.
            landChecked = AppPreferences.getLastSearchParamLand(mainActivity);
            bs1Checked = AppPreferences.getLastSearchParamBS(mainActivity);
            bs2Checked = AppPreferences.getLastSearchParamBS2(mainActivity);
            bs3Checked = AppPreferences.getLastSearchParamBS3(mainActivity);
            bs4Checked = AppPreferences.getLastSearchParamBS4(mainActivity);
            csChecked = AppPreferences.getLastSearchParamCS(mainActivity);
            genreIds = AppPreferences.getLastSelectedGenreIds(mainActivity);
            conditionIds = AppPreferences.getLastSelectedConditionIds(mainActivity);
            // An area given to the constructor wins over the saved one.
            if (mainArea == 0) {
                mainArea = AppPreferences.getLastSelectedSearchAreaId(mainActivity);
            }
        } else if (rootView.getParent() != null) {
            // The view is kept while the fragment waits in its tab; it is detached from its old
            // parent before it is handed back.
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * The fields get back the texts they had when the tab was left; a keyword handed to the tab
     * (or the initial one) then replaces the word and is searched.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // applyArguments runs after super has restored the field texts, so SearchExclude from a
        // new bundle is not overwritten by the restored text.
        String word = applyArguments(getArguments());
        // The constructor keyword is used only the first time, and only if the bundle brings none.
        // Later visits search again only when a new bundle carries a keyword.
        if (!initialKeywordUsed && word == null) {
            word = initialKeyword;
        }
        initialKeywordUsed = true;
        refreshFilterLabels();
        // An empty or missing keyword leaves the fields as they are and starts no search.
        if (word != null && word.length() > 0) {
            wordInput.setText(word);
            performSearch();
        }
    }

    /**
     * Takes over a bundle the fragment has not seen yet and returns its keyword (null when none).
     * The tab host hands the same bundle again when the tab is shown again, or null.
     */
    private String applyArguments(Bundle args) {
        // A null bundle, or the bundle already taken over, changes nothing and returns null.
        if (args == null || args == appliedArguments) {
            return null;
        }
        appliedArguments = args;
        if (args.containsKey("SearchMainArea")) {
            int area = args.getInt("SearchMainArea");
            // A SearchMainArea of 0 keeps the last selected area from preferences.
            mainArea = area != 0 ? area : AppPreferences.getLastSelectedSearchAreaId(mainActivity);
            int[] targets = args.getIntArray("SearchTargetArea");
            if (targets != null) {
                // The waves come from the caller: the land entry only for a land main area, each
                // satellite wave when its id is in the list.
                landChecked = area != 0 && landAvailable(area);
                // Example: targets {101, 104} with a land main area turn on land, BS1 and CS and
                // turn the rest off. With SearchMainArea 0, land stays off even though mainArea
                // falls back to an area with land.
                bs1Checked = false;
                bs2Checked = false;
                bs3Checked = false;
                bs4Checked = false;
                csChecked = false;
                for (int target : targets) {
                    if (target == 101) {
                        bs1Checked = true;
                    } else if (target == 102) {
                        bs2Checked = true;
                    } else if (target == 103) {
                        bs3Checked = true;
                    } else if (target == 104) {
                        csChecked = true;
                    } else if (target == 105) {
                        bs4Checked = true;
                    }
                }
            }
        }
        if (args.containsKey("FromAlarmSettingView")) {
            fromAlarmSetting = args.getBoolean("FromAlarmSettingView");
        }
        if (args.containsKey("EditConditionCode")) {
            editConditionCode = args.getInt("EditConditionCode");
        }
        if (args.containsKey("SearchGenre")) {
            genreIds = AppPreferences.parseGenreIds(args.getString("SearchGenre"));
        }
        if (args.containsKey("SearchConditions")) {
            conditionIds = AppPreferences.parseConditionIds(args.getString("SearchConditions"));
            // SearchExactly is read only together with SearchConditions; "1" adds position 0, the
            // same flag performSearch writes back as cond.exactly.
            if ("1".equals(args.getString("SearchExactly"))) {
                conditionIds.add(0);
            }
        }
        if (args.containsKey("SearchExclude")) {
            dontWantInput.setText(args.getString("SearchExclude"));
        }
        if (args.containsKey("SearchExcludeDay")) {
            // A new list object replaces the old one, so the next day dialog starts from these
            // days.
            selectedDayList = AppPreferences.parseIdList(args.getString("SearchExcludeDay"));
        }
        if (args.containsKey("SearchExcludeStation")) {
            excludeStations = args.getString("SearchExcludeStation");
        }
        // Null when the bundle has no keyword; the caller then may use the initial keyword.
        return args.getString("SearchKeyword");
    }

    private void setUpViews(LayoutInflater inflater) {
        areaButton = (Button) rootView.findViewById(R.id.area);
        waveButton = (Button) rootView.findViewById(R.id.wave);
        genreButton = (Button) rootView.findViewById(R.id.search_genre);
        conditionButton = (Button) rootView.findViewById(R.id.search_condition);
        dayButton = (Button) rootView.findViewById(R.id.search_day);
        wordInput = (AutoCompleteTextView) rootView.findViewById(R.id.word);
        dontWantInput = (AutoCompleteTextView) rootView.findViewById(R.id.word_dont_want);
        searchButton = rootView.findViewById(R.id.search);
        addAlarmButton = (Button) rootView.findViewById(R.id.add_alarm);
        resultList = (ListView) rootView.findViewById(R.id.list);
        resultView = rootView.findViewById(R.id.result);
        emptyMsgView = rootView.findViewById(R.id.empty_msg);
        firstMsgView = rootView.findViewById(R.id.first_msg);
        loadingView = rootView.findViewById(R.id.loading);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        detailsView = rootView.findViewById(R.id.details);
        detailsTitle = (TextView) rootView.findViewById(R.id.details_title);
        detailsTime = (TextView) rootView.findViewById(R.id.details_time);
        descriptionDivider = rootView.findViewById(R.id.details_description_divider);
        creditsDivider = rootView.findViewById(R.id.details_credits_divider);
        detailsDescription = (TextView) rootView.findViewById(R.id.details_description);
        detailsCredits = (TextView) rootView.findViewById(R.id.details_credits);
        viewMoreActor = (TextView) rootView.findViewById(R.id.tv_view_more_actor);
        detailsOneseg = rootView.findViewById(R.id.details_oneseg);
        layoutOneseg = rootView.findViewById(R.id.layout_onseg);

        adapter = new ResultAdapter();
        // The footer is added before setAdapter and is not selectable. Older platforms accept
        // footers only before an adapter is set.
        resultList.addFooterView(inflater.inflate(R.layout.search_footer_limited, null), null, false);
        resultList.setAdapter(adapter);

        // Both "view more" controls open the detail dialog for selectedProgram.
        View.OnClickListener moreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailDialog();
            }
        };
        rootView.findViewById(R.id.tv_view_more).setOnClickListener(moreListener);
        rootView.findViewById(R.id.btn_view_more_detail).setOnClickListener(moreListener);
        // Both actor controls open the credits of selectedProgram, and do nothing without one.
        View.OnClickListener actorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedProgram != null) {
                    PopupDialogs.showCreditsDialog(mainActivity, selectedProgram);
                }
            }
        };
        viewMoreActor.setOnClickListener(actorListener);
        rootView.findViewById(R.id.btn_view_more_actor).setOnClickListener(actorListener);

        rootView.findViewById(R.id.abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchThread != null) {
                    // aborted keeps the error dialog of the cancelled fetch away.
                    aborted = true;
                    try {
                        searchThread.cancel();
                    } catch (Throwable t) {
                        // If cancel throws, aborted is cleared again, so an error from that fetch
                        // still offers a retry.
                        aborted = false;
                    }
                }
            }
        });

        // One listener serves all five filter buttons and picks the dialog by view id.
        FilterClickListener filterListener = new FilterClickListener();
        areaButton.setOnClickListener(filterListener);
        waveButton.setOnClickListener(filterListener);
        genreButton.setOnClickListener(filterListener);
        conditionButton.setOnClickListener(filterListener);
        dayButton.setOnClickListener(filterListener);

        // A tap on the panel itself hides it; its buttons act on selectedProgram and the shown
        // result.
        DetailsClickListener detailsListener = new DetailsClickListener();
        detailsView.setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_alarm).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_calendar).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_send).setOnClickListener(detailsListener);
        rootView.findViewById(R.id.details_title_search).setOnClickListener(detailsListener);
        detailsOneseg.setOnClickListener(detailsListener);

        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to save before the first search has completed.
                if (shownCondition == null) {
                    return;
                }
                PopupDialogs.showConfirmDialog(mainActivity, getString(R.string.search_add_word_to_alarm_title),
                        getString(R.string.search_add_word_to_alarm_confirm).replace("#word#", shownCondition.word),
                        0, new SearchAddWordCallback(SearchFragment.this));
            }
        });

        // Suggestions come from the stored history and are replaced after each saved word.
        refreshHistory();
        wordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Search is enabled only while the word field holds a non-blank character.
                searchButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Any editor action, not only the search key, starts a search; it returns true, so the
        // keyboard does not act on it as well.
        wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                performSearch();
                return true;
            }
        });
        // A touch opens the history drop-down. Returning false lets the field still take focus and
        // place the cursor.
        wordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                wordInput.showDropDown();
                return false;
            }
        });
        // History suggestions appear after a single character.
        wordInput.setThreshold(1);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        rootView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the word disables the search button through the text watcher.
                wordInput.setText("");
            }
        });

        // The filter dialogs report each change as it is made; when one closes and the window
        // has the focus again, the labels are redrawn and a shown result is searched again with
        // the new filters.
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Focus that comes back while the fragment is not resumed, for example on another
                // tab, is ignored.
                if (!hasFocus || !isResumed()) {
                    return;
                }
                refreshFilterLabels();
                // A new search runs only with a shown result, no fetch running, and a changed
                // filter. For example, unchecking BS2 changes the target ids in the signature; a
                // change of the word alone does not.
                if (shownCondition != null && searchThread == null
                        && !filterSignature().equals(lastSearchSignature)) {
                    performSearch();
                }
            }
        });
    }

    /** Opens the filter dialogs. */
    private final class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No dialog opens while the activity is missing or finishing.
            if (mainActivity == null || mainActivity.isFinishing()) {
                return;
            }
            try {
                int id = v.getId();
                if (id == R.id.area) {
                    new AreaListDialog(mainActivity, mainArea, getString(R.string.search_area_title))
                            .setListener(new SearchAreaListener(SearchFragment.this)).show();
                } else if (id == R.id.wave) {
                    // The label array always has six entries; the land label is passed on its own
                    // only when the main area has land.
                    String[] items = new String[] {landLabel(), getString(R.string.search_wave_bs1),
                            getString(R.string.search_wave_bs2), getString(R.string.search_wave_bs3),
                            getString(R.string.search_wave_bs4), getString(R.string.search_wave_cs)};
                    boolean[] flags = {landChecked, bs1Checked, bs2Checked, bs3Checked, bs4Checked, csChecked};
                    boolean land = landAvailable(mainArea);
                    ArrayList<Integer> positions = new ArrayList<>();
                    // Checked positions shift down by one without land, mirroring onGridSelected.
                    // For example, main area 102 with BS1 and CS on gives positions 0 and 4.
                    for (int i = land ? 0 : 1; i < flags.length; i++) {
                        if (flags[i]) {
                            positions.add(land ? i : i - 1);
                        }
                    }
                    new GridSelectDialog(mainActivity, items, positions, getString(R.string.search_wave_title),
                            land ? items[0] : null, true)
                            .setListener(new SearchWaveListener(SearchFragment.this)).show();
                } else if (id == R.id.search_genre) {
                    // The genre, condition and day dialogs are given the fragment's own list
                    // objects.
                    new GridCheckDialog(mainActivity, AppController.getInstance().getColorGenes(),
                            getString(R.string.search_genre_title), genreIds, true)
                            .setListener(new SearchGenreListener(SearchFragment.this)).show();
                } else if (id == R.id.search_condition) {
                    new MultiSelectGridDialog(mainActivity, getResources().getStringArray(R.array.search_condition_labels),
                            conditionIds, getString(R.string.search_condition_title))
                            .setListener(new SearchConditionListener(SearchFragment.this)).show();
                } else if (id == R.id.search_day) {
                    DayListDialog dayDialog = new DayListDialog(mainActivity,
                            new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.day_of_week_labels))),
                            selectedDayList, getString(R.string.search_exclude_day_title), true);
                    dayDialog.setCallback(new SearchDaysCallback(SearchFragment.this));
                    dayDialog.show();
                }
            } catch (IOException e) {
            }
        }
    }

    /** The details panel and its buttons. */
    private final class DetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The program is read once, so every branch works on the same one even if the
            // selection changes.
            final ProgramItem program = selectedProgram;
            int id = v.getId();
            if (id == R.id.details) {
                hideDetails();
            } else if (program == null || searchResult == null) {
                return;
            } else if (id == R.id.details_alarm) {
                TvListStation[] stations = searchResult.getStations();
                // The alarm callback receives mainArea as the alarm's area id and the shown
                // result's stations for the label and channel lookup.
                PopupDialogs.showConfirmDialog(mainActivity, getString(R.string.main_confirm_alarm_title),
                        getString(R.string.main_confirm_alarm_msg).replace("#title#", program.title)
                                .replace("#time#", ProgramFormatter.formatStationTime(stations, program)),
                        0, new SearchAddAlarmCallback(SearchFragment.this, mainActivity, mainArea, stations, program));
            } else if (id == R.id.details_calendar) {
                TvListIntentUtility.sendToCalendar(mainActivity, searchResult.getStations(), program);
            } else if (id == R.id.details_send) {
                TvListIntentUtility.sendProgramInfo(mainActivity, searchResult.getStations(), program);
            } else if (id == R.id.details_title_search) {
                // Searches the program's title in place of the word.
                if (detailsShown && program.title != null && program.title.length() > 0) {
                    wordInput.setText(program.title);
                    hideDetails();
                    performSearch();
                }
            } else if (id == R.id.details_oneseg) {
                // The one-seg menu gets the result's station for the program; showDetails enabled
                // this button only for a station with a non-zero channelNumber2.
                OneSegReservation.showOneSegMenu(mainActivity, searchResult.getStation(program.stationId), program);
            }
        }
    }

    private void refreshHistory() {
        String[] histories;
        try {
            // A history that cannot be read gives an empty suggestion list.
            histories = new SearchHistoryStorage(mainActivity, "").getAll();
        } catch (IOException e) {
            histories = new String[0];
        }
        // A new adapter replaces the old one each time, so a word just saved is offered at once.
        wordInput.setAdapter(new ArrayAdapter<String>(mainActivity, R.layout.history_search_item, histories));
    }

    /** Land (the main area's own stations) can be searched unless the main area is a satellite wave. */
    private boolean landAvailable(int area) {
        // Examples: 0 and 103 give false; 1002 gives true.
        return area != 0 && !(area >= 101 && area <= 105);
    }

    private boolean isCustomArea(int area) {
        // ALL_AREAS_ID is excluded by name, whatever its numeric value.
        return area >= 1001 && area != AppConstants.ALL_AREAS_ID;
    }

    private String landLabel() {
        // A custom area calls its own stations by the custom label; any other area with land uses
        // the land label.
        return getString(isCustomArea(mainArea) ? R.string.search_wave_custom : R.string.search_wave_land);
    }

    /** Land first, then BS1, BS2, BS3, BS4 and CS. */
    private int[] buildTargetAreaIds() {
        // For example, land on with area 1002, plus BS1 and CS, gives {1002, 101, 104}. BS4 (105)
        // is added before CS (104), which follows the wave order, not the numbers.
        ArrayList<Integer> targets = new ArrayList<>();
        if (landChecked && landAvailable(mainArea)) {
            targets.add(mainArea);
        }
        if (bs1Checked) {
            targets.add(101);
        }
        if (bs2Checked) {
            targets.add(102);
        }
        if (bs3Checked) {
            targets.add(103);
        }
        if (bs4Checked) {
            targets.add(105);
        }
        if (csChecked) {
            targets.add(104);
        }
        int[] ids = new int[targets.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = targets.get(i);
        }
        return ids;
    }

    private String filterSignature() {
        // Holds every filter except the word and excludeStations. For example, area 1002, targets
        // [1002, 101], genres [1, 3], conditions [], days [0] and exclude "news" give "1002|[1002,
        // 101]|[1, 3]|[]|[0]|news".
        return mainArea + "|" + Arrays.toString(buildTargetAreaIds()) + "|" + genreIds + "|" + conditionIds + "|"
                + selectedDayList + "|" + dontWantInput.getText().toString().trim();
    }

    final void refreshFilterLabels() {
        // Calls that arrive before the first inflation return here without touching views.
        if (rootView == null) {
            return;
        }
        try {
            // If the wave label cannot be found, the button keeps its previous text.
            areaButton.setText(ChannelLabels.findWaveLabel(mainActivity, mainArea));
        } catch (Throwable t) {
        }
        ArrayList<String> waves = new ArrayList<>();
        if (landChecked && landAvailable(mainArea)) {
            waves.add(landLabel());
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
        // With no wave on, the button shows the empty-wave text; otherwise it shows the labels
        // joined with ", ".
        waveButton.setText(waves.size() == 0 ? getString(R.string.search_wave_btn_empty) : StringJoiner.join(waves.toArray(new String[0]), ", "));

        ArrayList<String> genres = new ArrayList<>();
        // allGenres stays true only if every known genre is selected. For example, known genres 1,
        // 2 and 3 with ids [1, 3] show the two labels; an empty genre list from AppController also
        // shows "all".
        boolean allGenres = true;
        for (PgColorGene gene : AppController.getInstance().getColorGenes()) {
            if (genreIds.contains(gene.getId())) {
                genres.add(gene.getGene());
            } else {
                allGenres = false;
            }
        }
        genreButton.setText(allGenres ? getString(R.string.search_all) : StringJoiner.join(genres.toArray(new String[0]), ", "));

        // Labels follow array order, not the order in which the conditions were checked.
        String[] conditionLabels = getResources().getStringArray(R.array.search_condition_labels);
        ArrayList<String> conditions = new ArrayList<>();
        for (int i = 0; i < conditionLabels.length; i++) {
            if (conditionIds.contains(i)) {
                conditions.add(conditionLabels[i]);
            }
        }
        conditionButton.setText(StringJoiner.join(conditions.toArray(new String[0]), ", "));

        // Days are shown through ProgramFormatter.formatWeekdays, or the "none" text for an empty
        // list.
        dayButton.setText(selectedDayList.size() == 0 ? getString(R.string.search_exclude_day_none)
                : ProgramFormatter.formatWeekdays(mainActivity, selectedDayList));
    }

    final void performSearch() {
        // Ideographic spaces become ASCII spaces so the query uses one kind of separator.
        final String word = wordInput.getText().toString().trim().replace("\u3000", " ");
        // An empty word returns before anything changes, and any running search keeps going.
        if (word.length() == 0) {
            return;
        }
        boolean anySatellite = bs1Checked || bs2Checked || bs3Checked || bs4Checked || csChecked;
        // A custom area of the old list can only be searched together with a satellite wave.
        if (isCustomArea(mainArea) && !anySatellite) {
            // The custom area code is turned back into its stored id by AppConstants.decodeAreaId
            // and looked up in the old id list.
            String oldId = "" + AppConstants.decodeAreaId(mainArea);
            for (String id : AppPreferences.getListAreaIdOld(mainActivity).split(",")) {
                if (id.equals(oldId)) {
                    Toast.makeText(mainActivity, R.string.alert_cannot_edit_old, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
        // A search with no target at all stops with a toast, before the history or the running
        // fetch are touched.
        final int[] targets = buildTargetAreaIds();
        if (targets.length == 0) {
            Toast.makeText(mainActivity, R.string.search_empty_wave_message, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The word is saved before the fetch, so a failed search still appears in the history.
            new SearchHistoryStorage(mainActivity, "").put(word);
            refreshHistory();
        } catch (IOException e) {
        }
        // Only one fetch runs at a time; the old one is detached before the new one starts.
        if (searchThread != null) {
            // With its listener removed, the old fetch can no longer add to pendingResult, which
            // onStation and onProgram write without checking which fetch is calling.
            searchThread.setListener(null);
            searchThread.cancel();
            searchThread = null;
        }
        // Cleared so that errors of this fetch show the retry dialog again.
        aborted = false;
        firstMsgView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The bar restarts at 0; onCount later sets its maximum.
        loadingProgress.setProgress(0);
        // The signature is taken at start, so filters changed during the fetch trigger a new
        // search on the next focus gain after it ends.
        lastSearchSignature = filterSignature();
        try {
            // The condition that would be saved for this search: its keyword, area ids and filters.
            TvAlarmCondition cond = new TvAlarmCondition();
            cond.word = word;
            for (int id : targets) {
                cond.areaIds.add(id);
            }
            cond.genreId = AppPreferences.toCsv(genreIds);
            // Example: conditionIds [0, 2] make exactly "1". cond.conditions is built from a copy,
            // so the helper cannot change conditionIds.
            cond.exactly = conditionIds.contains(0) ? "1" : "0";
            cond.conditions = AppPreferences.toCsvStringWithoutZero(new ArrayList<>(conditionIds));
            cond.exclude = dontWantInput.getText().toString().trim().replace("\u3000", " ");
            cond.excludeSt = excludeStations;
            cond.excludeDay = AppPreferences.toCsv(selectedDayList);
            pendingCondition = cond;
            // pendingResult stays null until the fetch reports onEnd.
            pendingResult = null;

            // The search URL takes a land area by the code PopupDialogs.mapChannelNumber gives it, as SearchScreen sends it.
            int[] codes = new int[targets.length];
            for (int i = 0; i < codes.length; i++) {
                // Each target id, land or satellite, goes through PopupDialogs.mapChannelNumber
                // before the download area id is built.
                codes[i] = PopupDialogs.mapChannelNumber(targets[i]);
            }
            // The URL gets the same exclude, conditions and day strings that the condition stores,
            // so saving the condition describes this search.
            String url = SearchUrlBuilder.buildServiceUrl(mainActivity, SearchUrlBuilder.getDownloadAreaId(mainActivity, codes),
                    word, genreIds, cond.exactly, cond.exclude, cond.conditions,
                    SearchUrlBuilder.listStationFromString(excludeStations), cond.excludeDay);
            searchThread = new StationFetchThread(url);
            searchThread.setListener(new ResultListener());
            searchThread.start();
        } catch (Throwable t) {
            // Any failure while building the URL or starting the thread clears searchThread and
            // offers a retry.
            searchThread = null;
            showSearchError();
        }
    }

    /**
     * Receives the fetch into the pending result; everything that touches views is posted to the
     * handler.
     */
    private final class ResultListener implements StationFetchThread.StationFetchCallback {
        @Override
        public void onError(final StationFetchThread fetcher, Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An error from a replaced fetch is ignored; only the current fetch clears
                    // searchThread.
                    if (fetcher != searchThread) {
                        return;
                    }
                    searchThread = null;
                    showSearchError();
                }
            });
        }

        @Override
        public void onStation(TvListStation station) {
            // Runs on the fetch thread. Stations and programs must arrive after onEnd, because
            // pendingResult is null before it.
            pendingResult.addStation(station);
        }

        @Override
        public void onProgram(ProgramItem program) {
            pendingResult.addItem(program);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each program moves the bar by one, on the main thread, within the maximum
                    // that onCount set.
                    loadingProgress.setProgress(loadingProgress.getProgress() + 1);
                }
            });
        }

        @Override
        public void onArea(TvListArea area) {
        }

        @Override
        public void onCount(final int count) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A new count restarts the bar at 0 with that maximum.
                    loadingProgress.setProgress(0);
                    loadingProgress.setMax(count);
                }
            });
        }

        @Override
        public void onEnd() {
            // A new result starts here; onComplete publishes what is added after it.
            pendingResult = new SearchResult(Calendar.getInstance());
        }

        @Override
        public void onComplete(final StationFetchThread fetcher) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A replaced fetch that still completes does nothing; only the current one
                    // publishes its result.
                    if (fetcher != searchThread) {
                        return;
                    }
                    searchThread = null;
                    showResult();
                }
            });
        }
    }

    private void showResult() {
        // A fetch that completes without onEnd leaves pendingResult null, and that is handled as
        // an error.
        if (pendingCondition == null || pendingResult == null) {
            showSearchError();
            return;
        }
        // Result and condition are swapped in together, so the add-word button and the details
        // refer to the same search.
        searchResult = pendingResult;
        shownCondition = pendingCondition;
        pendingResult = null;
        pendingCondition = null;

        // The static list is refilled in the order of searchResult.get(), and the adapter rows are
        // built from it.
        results.clear();
        results.addAll(Arrays.asList(searchResult.get()));
        adapter.rebuild();
        // The list scrolls back to the top for each new result.
        resultList.setSelection(0);
        if (searchResult.getItemCount() == 0) {
            // INVISIBLE keeps the list's place in the layout while the empty message is shown.
            resultList.setVisibility(View.INVISIBLE);
            emptyMsgView.setVisibility(View.VISIBLE);
        } else {
            resultList.setVisibility(View.VISIBLE);
            emptyMsgView.setVisibility(View.GONE);
        }
        resultView.setVisibility(View.VISIBLE);
        String word = shownCondition.word;
        // Words longer than 10 characters are cut; for example, "documentaries" (13) shows as
        // "documentar...".
        addAlarmButton.setText(mainActivity.getString(R.string.search_add_word_to_alarm)
                .replace("#word#", word.length() > 10 ? word.substring(0, 10) + "..." : word));
        hideLoading();
        if (!AppMainTabActivity.adsRemoved) {
            // Ad loading is posted, so it starts after the rows have been laid out.
            handler.post(new SearchNativeAdStart(this));
        }
    }

    private void showSearchError() {
        // A user abort or a closing screen shows no dialog; retry searches the word field again.
        if (mainActivity == null || mainActivity.isFinishing() || aborted) {
            hideLoading();
            return;
        }
        PopupDialogs.showConfirmDialogWithButtons(mainActivity, "", getString(R.string.dl_error), 0,
                new RetryCallback(), getString(R.string.retry), getString(android.R.string.cancel));
    }

    private final class RetryCallback implements ConfirmCallback {
        @Override
        public void onConfirm() {
            performSearch();
        }

        @Override
        public void onCancel() {
            // Cancelling the retry only hides the loading view; the previous result, if any, stays
            // on screen.
            hideLoading();
        }
    }

    private void hideLoading() {
        // Nothing is animated when the view is already hidden or the activity is closing.
        if (mainActivity == null || mainActivity.isFinishing() || loadingView.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation hideAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
        hideAnim.setAnimationListener(new GoneAtEnd(loadingView));
        loadingView.startAnimation(hideAnim);
    }

    /** Makes a view GONE when its animation ends, so the animation is not cut short. */
    private static final class GoneAtEnd implements Animation.AnimationListener {
        private final View view;

        GoneAtEnd(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /** Nothing happens without a selected program or while the panel is already shown. */
    private void showDetails() {
        final ProgramItem program = selectedProgram;
        if (program == null || detailsShown || searchResult == null) {
            return;
        }
        String credits = program.credits;
        boolean hasCredits = credits != null && credits.length() > 0;
        // The flag is set before the fields are filled, so a second tap during the animation does
        // nothing; a failure clears it and hides the panel.
        detailsShown = true;
        try {
            detailsTitle.setText(program.title);
            // Description and content are joined with no separator; a missing part counts as
            // empty.
            detailsDescription.setText((program.description != null ? program.description : "")
                    + (program.content != null ? program.content : ""));
            // An empty credits string still shows the credits view, while the actor link and the
            // credits divider stay hidden.
            detailsCredits.setVisibility(credits != null ? View.VISIBLE : View.GONE);
            if (credits != null) {
                // Each "|" becomes a line break.
                detailsCredits.setText(credits.replace("|", "\n"));
            }
            detailsTime.setText(ProgramFormatter.formatStationTime(searchResult.getStations(), program));
            viewMoreActor.setVisibility(hasCredits ? View.VISIBLE : View.GONE);
            // The description divider is hidden only when there is neither a description nor
            // credits.
            descriptionDivider.setVisibility(
                    (program.description == null || program.description.length() == 0) && !hasCredits ? View.GONE : View.VISIBLE);
            creditsDivider.setVisibility(hasCredits ? View.VISIBLE : View.GONE);
            // A station without a one-seg channel hides the one-seg option.
            TvListStation station = searchResult.getStation(program.stationId);
            boolean oneseg = station != null && station.channelNumber2 != 0;
            detailsOneseg.setEnabled(oneseg);
            layoutOneseg.setVisibility(oneseg ? View.VISIBLE : View.GONE);

            Animation dispAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.show_details);
            // fillAfter keeps the panel where the show animation leaves it.
            dispAnim.setFillAfter(true);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.startAnimation(dispAnim);
        } catch (Throwable t) {
            detailsShown = false;
            detailsView.setVisibility(View.GONE);
        }
    }

    private void hideDetails() {
        if (!detailsShown) {
            return;
        }
        Animation hideAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_details);
        hideAnim.setAnimationListener(new GoneAtEnd(detailsView));
        detailsView.startAnimation(hideAnim);
        // The flag clears at once, but the view becomes GONE only when the hide animation ends.
        detailsShown = false;
    }

    private void showDetailDialog() {
        final ProgramItem program = selectedProgram;
        if (program == null || searchResult == null) {
            return;
        }
        // Each tap builds a new dialog from dialog_detail, without a title bar.
        final Dialog detailDialog = new Dialog(mainActivity);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_detail);
        ((TextView) detailDialog.findViewById(R.id.details_title)).setText(program.title);
        ((TextView) detailDialog.findViewById(R.id.details_time))
                .setText(ProgramFormatter.formatStationTime(searchResult.getStations(), program));
        ((TextView) detailDialog.findViewById(R.id.details_description)).setText(program.description != null ? program.description : "");
        // The content is filled only when the program has some; otherwise the layout's text stays.
        if (program.content != null && program.content.length() > 0) {
            ((TextView) detailDialog.findViewById(R.id.details_content)).setText(program.content);
        }
        detailDialog.show();
    }

    /** Back first closes the details panel. */
    @Override
    public boolean canGoBack() {
        // Returning true tells the caller that Back was used here; false leaves Back to the
        // caller.
        if (detailsShown) {
            hideDetails();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are redrawn each time the fragment resumes, from the current fields.
        refreshFilterLabels();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fetch loses its listener and is cancelled, so it adds no more results, and the
        // loading dialog is dismissed.
        if (searchThread != null) {
            searchThread.setListener(null);
            searchThread.cancel();
            searchThread = null;
        }
        dismissDialog();
    }

    /** A day header. */
    private static final class DateRow {
        final String label;

        DateRow(String label) {
            this.label = label;
        }
    }

    /** The ad row number index. */
    private static final class AdRow {
        final int index;

        AdRow(int index) {
            this.index = index;
        }
    }

    /**
     * Rows of the result: a header for each day, the programs of that day, and an ad row after
     * every numberItemShowAd programs. getItem gives the ProgramItem of a program row.
     */
    final class ResultAdapter extends BaseAdapter {
        /**
         * Each entry is a DateRow, a ProgramItem or an AdRow; positions here are list positions,
         * headers and ads included.
         */
        private final ArrayList<Object> rows = new ArrayList<>();
        /**
         * Time of the last rebuild. Row colours measure from it, not from the moment a row is
         * drawn.
         */
        private long loadedAt = 0;

        void rebuild() {
            rows.clear();
            // The activity's resources: a reply can come in after the tab was left and this fragment detached.
            Resources res = mainActivity.getResources();
            String[] dowLabels = res.getStringArray(R.array.day_of_week_labels);
            // Days are compared in AppConstants.VIETNAM_TIME_ZONE, so a program just after
            // midnight in that zone goes under the next day.
            Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            boolean first = true;
            // No ad rows when ads are removed or numberItemShowAd is 0 or less.
            boolean ads = !AppMainTabActivity.adsRemoved && numberItemShowAd > 0;
            int sinceAd = 0;
            int adCount = 0;
            for (ProgramItem program : results) {
                cal.setTimeInMillis(program.start);
                // A header is added for the first program and whenever the year or day of year
                // changes. Programs out of date order would give a day two headers.
                if (first || cal.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                        || cal.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                    first = false;
                    day.setTimeInMillis(program.start);
                    rows.add(new DateRow(res.getString(R.string.alarm_date_format)
                            .replace("#year#", String.format("%04d", cal.get(Calendar.YEAR)))
                            .replace("#month#", String.valueOf(cal.get(Calendar.MONTH) + 1))
                            .replace("#day#", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                            .replace("#dow#", dowLabels[(cal.get(Calendar.DAY_OF_WEEK) - 1) % dowLabels.length])));
                }
                rows.add(program);
                // The count runs across days, not per day. For example, numberItemShowAd 10 and 23
                // programs give ad rows after the 10th and 20th programs and adCount 2.
                if (ads && ++sinceAd == numberItemShowAd) {
                    sinceAd = 0;
                    rows.add(new AdRow(adCount++));
                }
            }
            // Ad views are kept, so an ad already loaded into a row stays when the rows change.
            while (nativeAdViews.size() < adCount) {
                UnifiedNativeAdView adView = new UnifiedNativeAdView(mainActivity);
                adView.addView(mainActivity.getLayoutInflater().inflate(R.layout.search_native_ad_item, adView, false));
                nativeAdViews.add(adView);
            }
            // indexDivisor follows the current setting; for example, 10 gives 11.
            indexDivisor = numberItemShowAd + 1;
            loadedAt = System.currentTimeMillis();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            Object row = rows.get(position);
            // Headers and ad rows give null.
            return row instanceof ProgramItem ? row : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two recycled types, programs and headers; ad rows opt out through
            // ITEM_VIEW_TYPE_IGNORE.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof ProgramItem) {
                return 0;
            }
            if (row instanceof DateRow) {
                return 1;
            }
            // Each ad row has its own view, which is never recycled for another row.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only program rows can be selected or clicked.
            return rows.get(position) instanceof ProgramItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            if (row instanceof AdRow) {
                // convertView is ignored for ad rows; the same kept view is returned for that ad
                // each time.
                return nativeAdViews.get(((AdRow) row).index);
            }
            if (row instanceof DateRow) {
                TextView header = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.section_header, parent, false));
                header.setText(((DateRow) row).label);
                return header;
            }
            ProgramItem program = (ProgramItem) row;
            View v = convertView != null ? convertView : inflater.inflate(R.layout.search_item, parent, false);
            ((TextView) v.findViewById(R.id.title)).setText(program.title);
            Calendar start = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            start.setTimeInMillis(program.start);
            Calendar end = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            end.setTimeInMillis(program.end);
            // A station missing from the shown result leaves its name out of the status line.
            TvListStation station = searchResult.getStation(program.stationId);
            ((TextView) v.findViewById(R.id.status)).setText(
                    (station != null ? station.label : "") + " "
                    + start.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", start.get(Calendar.MINUTE)) + " - "
                    + end.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", end.get(Calendar.MINUTE)));
            // With the "background in search" setting, the row colour tells how soon the program
            // starts, measured when the result was loaded.
            Resources r = getResources();
            // Example: a program 20 minutes after loading (1,200,000 ms) gets bg_30, one 45
            // minutes after gets bg_60, one already started gets bg_00, and one an hour or more
            // after keeps the default.
            long toStart = program.start - loadedAt;
            int color = r.getColor(R.color.widget_item_bg_default);
            if (AppPreferences.getDisplayBgInSearch(mainActivity)) {
                if (toStart <= 0) {
                    color = r.getColor(R.color.widget_item_bg_00);
                } else if (toStart < 1800000L) {
                    color = r.getColor(R.color.widget_item_bg_30);
                } else if (toStart < 3600000L) {
                    color = r.getColor(R.color.widget_item_bg_60);
                }
            }
            v.setBackgroundColor(color);
            // Each bind sets a new listener with the list position, which counts header and ad
            // rows, not the program's index in results.
            v.setOnClickListener(new SearchResultClickListener(SearchFragment.this, position));
            return v;
        }
    }
}
