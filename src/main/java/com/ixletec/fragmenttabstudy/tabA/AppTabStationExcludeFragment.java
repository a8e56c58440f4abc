/*
 * Lets the user build and edit a list of area-and-station pairs. The list is shown with check
 * boxes and saved through ExcludeStorage under startAreaId. On first view build it reads the
 * stored list into the static sharedSelection. It then downloads the BS/CS catalogue through
 * bscsListener and, once that completes, the terrestrial catalogue through this fragment's own
 * TvListCallback methods, filling label, station and per-area tables while a progress bar
 * advances. refreshList turns selectedStations into StationItem rows for SelectedStationAdapter,
 * and a selector panel with two picker dialogs lets the user toggle one area's stations into that
 * list. Each change is handed to a LoaderThread started in onResume, which writes the list in the
 * background.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalreza.AdstirTerminate;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.belteren.R;
import unnamed.TvListLoaderThread;
import unnamed.TvListLoaderThread.TvListCallback;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.MyAreaEntity;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaList.AreaEntry;
import vn.dralevia.android.tv.widget.ExcludeStorage;

/**
 * Several fields are static (sharedSelection, checkedPositions, checkedCount, lastAreaId and the
 * flags), so every instance in the process sees the same values, and handlers in the inner classes
 * read and write them directly.
 */
public class AppTabStationExcludeFragment extends BaseTabFragment implements TvListCallback {

    /**
     * Row holder for SelectedStationAdapter, stored as the row view's tag. A recycled row reuses
     * its looked-up views and its three PositionClickListeners instead of finding or creating them
     * again.
     */
    private static class StationViewHolder {
        public TextView channelText;
        public TextView areaText;
        public TextView stationText;
        public View upButton;
        public View downButton;
        public View deleteButton;
        public CheckBox selectBox;

        public PositionClickListener upListener;
        public PositionClickListener downListener;
        public PositionClickListener deleteListener;
    }

    /**
     * 選択された地域と局
     */
    public static AreaList sharedSelection = null;

    /**
     * Indexes of the ticked rows, matching positions in displayItems and selectedStations. The
     * values are boxed Integers, so removing one has to go through remove(Integer.valueOf(...));
     * remove(int) would drop the element at that list index instead.
     */
    public static ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

    /**
     * Number of ticked rows, kept in step with checkedPositions by the row, check-all and delete
     * handlers. The delete-all confirmation shows it in place of #num_check#.
     */
    public static int checkedCount = 0;

    public static Boolean selectAllFlag = false;
    public static Boolean areaChangedFlag = false;

    /**
     * Seeded from the constructor's start id and overwritten when a terrestrial area is chosen by
     * tapping a row in AreaPickerDialog.
     */
    public static int lastAreaId = 0;

    View rootView;
    private Handler handler;

    public Boolean defaultFlag = true;
    // 読み込みが完了するまでの間表示
    private View loadingView = null;

    /**
     * Driven only through ProgressUpdater, which applies max and progress when the handler runs
     * it.
     */
    private ProgressBar loadingProgress = null;
    // 既に選択した地域・局のリスト
    private ListView stationListView = null;
    // 追加時に局選択UIを表示するView
    private View selectorPanel = null;
    // 地域切り替えボタンのレイアウト
    private LinearLayout switchLayout = null;
    /**
     * Selector panel views. They stay null until the first add click inflates the stub, and
     * applyOrientation checks each one for null before touching it.
     */
    private Button areaButton = null;
    private Button bcsButton = null;
    private TextView selectLabel = null;
    ListView stationsListView = null;
    private View executeButton = null;
    private TextView stationCountText = null;
    private TextView myStationCountText = null;

    /**
     * startAreaId picks the ExcludeStorage entry that is read on first build and written by
     * LoaderThread. resultAreaId is returned in the activity result under the extra
     * AppTabStationExcludeFragment.AreaID when back finishes the activity.
     */
    private int startAreaId = 0;
    private int resultAreaId = 0;
    /**
     * 選択された地域＋局を保存するための利用されるスレッド
     */
    private LoaderThread loaderThread = null;
    /**
     * 初回読み込み時の、進捗表示用のバーを更新するためのrunnable
     */
    private ProgressUpdater progressRunner = new ProgressUpdater();
    /**
     * 選択された地域＋局の表示に利用される情報配列
     */
    StationItem[] displayItems = null;
    /**
     * Terrestrial catalogue filled by this fragment's TvListCallback methods: areas in arrival
     * order for the picker, areaLabels by area id, stationsById, and areaStations listing each
     * area's stations. The bscs fields below hold the same tables for the BS/CS catalogue.
     */
    private ArrayList<TvListArea> areas = null;
    public ArrayList<TvListArea> bscsAreas = null;
    public ArrayList<TvListArea> altAreas = null;
    private SparseArray<String> areaLabels = null;
    public SparseArray<String> bscsAreaLabels = null;
    public SparseArray<String> altAreaLabels = null;
    private SparseArray<TvListStation> stationsById = null;
    private SparseArray<TvListStation> bscsStationsById = null;
    private SparseArray<TvListStation> altStationsById = null;
    private SparseArray<ArrayList<TvListStation>> bscsAreaStations = null;
    private SparseArray<ArrayList<TvListStation>> areaStations = null;
    private SparseArray<ArrayList<TvListStation>> altAreaStations = null;
    /**
     * Channel number per area: area id maps to a map from station id to the number given by that
     * area's relation. refreshList reads the number here instead of from the shared station
     * object.
     */
    private SparseArray<SparseArray<String>> areaChannelNumbers = new SparseArray<SparseArray<String>>();
    ArrayList<TvListStation> allStations = new ArrayList<TvListStation>();
    /**
     * 選択された地域＋局を表示するためのAdapter
     */
    private SelectedStationAdapter selectedAdapter = null;
    /**
     * 局追加時の局選択UIに表示する局を提供するAdapter
     */
    StationAdapter stationAdapter = null;
    /**
     * 局追加時に選択された地域を記録。選ばれた地域に紐づく局を局リストに表示するため
     */
    int currentAreaId = 0;
    /**
     * BS/CS service id used as an entry's major value when a station is toggled while areaMode is
     * false.
     */
    int currentBscsId = 0;
    /**
     * 局追加時の、局選択UIを表示しているかどうか
     */
    private boolean selectorVisible = false;
    Boolean first = true;
    /**
     * 選局順が変化したかどうかを記録するフラグ。
     */
    private boolean changed = false;

    /**
     * Set to true by AreaPickerDialog and to false by BscsPickerDialog. It decides whether a
     * toggled station is paired with currentAreaId or with currentBscsId.
     */
    Boolean areaMode = true;

    int counter = 0;

    /**
     * Leaves startAreaId and resultAreaId at 0, so the list is read from and written to storage
     * under id 0.
     */
    public AppTabStationExcludeFragment() {

    }

    /**
     * startId selects the stored list to edit and also seeds the static lastAreaId; resultId is
     * echoed back in the activity result.
     */
    @SuppressLint("ValidFragment")
    public AppTabStationExcludeFragment(int startId, int resultId) {
        startAreaId = startId;
        lastAreaId = startAreaId;
        this.resultAreaId = resultId;
    }


    /**
     * Background writer for the list. run holds the thread's own monitor and releases it only
     * inside wait(100), so requestStop can take the monitor, set stopped and wake it. Each pass
     * ends by writing pendingSelection if a save was requested, so writes happen at most about
     * every 100 ms.
     */
    private final class LoaderThread extends Thread {
        private boolean stopped;
        /**
         * These are volatile because requestSave runs on the UI thread without taking the monitor,
         * while run reads them while holding it.
         */
        private volatile boolean saveRequested;
        private volatile AreaList pendingSelection;
        /**
         * Must be assigned before start, because run and requestSave both dereference it.
         */
        AppTabStationExcludeFragment fragment;

        public final synchronized void requestStop() {
            stopped = true;
            notifyAll();
        }

        /**
         * Marks the fragment changed, so leaving with back reports RESULT_OK, and stores the clone
         * of sharedSelection as the list to write. Several calls within one 100 ms pass collapse
         * into a single write of the last clone. sharedSelection must be non-null here.
         */
        public final void requestSave() {
            fragment.changed = true;
            pendingSelection = (AreaList) sharedSelection.clone();
            saveRequested = true;
        }

        @Override
        public final synchronized void run() {
            try {
                while (!stopped) {
                    try {
                        // The 100 ms timeout bounds how long a requested save waits. After
                        // requestStop wakes the thread, the rest of the body still runs once
                        // before the loop tests stopped, so a save requested just before stopping
                        // is still written.
                        wait(100L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    ExcludeStorage storage = new ExcludeStorage(fragment.mainActivity, fragment.startAreaId);
                    if (saveRequested) {
                        // The flag is cleared before the write, so a request that arrives during
                        // the write sets it again and causes another write on the next pass.
                        saveRequested = false;
                        try {
                            storage.writeAreas(pendingSelection);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the bar's progress and max and applies them when the handler runs it. The changed
     * flags make each run apply only what was set since the previous run, so posting it many times
     * costs little and a run with nothing new changes nothing.
     */
    private final class ProgressUpdater implements Runnable {
        private int progress = 0;
        private int max = 0;
        private boolean progressChanged = false;
        private boolean maxChanged = false;

        public final void reset() {
            progress = 0;
            progressChanged = true;
        }

        public final void setMax(int max) {
            this.max = max;
            maxChanged = true;
        }

        public final void increment() {
            ++progress;
            progressChanged = true;
        }


        @Override
        public final void run() {
            // Once the activity is finishing, the bar is no longer updated.
            if (!mainActivity.isFinishing()) {
                if (maxChanged) {
                    loadingProgress.setMax(max);
                    maxChanged = false;
                }
                if (progressChanged) {
                    loadingProgress.setProgress(progress);
                    progressChanged = false;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait update the flag; any other orientation value keeps the
        // previous one. The selector layout is re-applied in every case.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        }

        applyOrientation(landscape);
    }

    /**
     * The list that is shown and edited. It starts as the stored AreaList, can be replaced by the
     * update broadcast, and is published by canGoBack. Rows, checkedPositions and the 500 limit
     * all refer to it.
     */
    ArrayList<AreaEntry> selectedStations = new ArrayList<AreaEntry>();

    String label = "";
    private ArrayList<MyAreaEntity> myAreaEntities = new ArrayList<MyAreaEntity>();
    /**
     * Handles the update-list broadcast registered in onCreateView. It adopts
     * MyAreaEditorFragment.stationEntries as the list, rebuilds the rows with all ticks cleared,
     * and closes the selector if it is open.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            selectedStations = MyAreaEditorFragment.stationEntries;
            refreshList(false);
            if (selectorVisible) {
                closeSelector();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered on every onCreateView, including when the cached rootView is reused. It is
        // unregistered in onDestroyView, so the two calls stay paired for each view lifecycle.
        IntentFilter updateFileter = new IntentFilter("tv.click.alarm.condition.update.list");

        getActivity().registerReceiver(updateReceiver, updateFileter);

        // Here only landscape counts; every other orientation value is treated as portrait, unlike
        // in onConfigurationChanged.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }

        // The hierarchy and all listeners are built once per fragment instance. Later calls reuse
        // rootView and only detach it from its old parent.
        if (rootView == null) {
            // Inflate the layout for this fragment
            mainActivity.setTabWidgetEnabled(false);
            rootView = inflater.inflate(R.layout.station_exclude, container, false);

            handler = new Handler();
            // These static fields are reset on the first build so no state carries over from an
            // earlier instance. The stored exclusions are shown again; loaderThread writes the
            // same list back.
            checkedPositions = new ArrayList<Integer>();
            sharedSelection = new ExcludeStorage(mainActivity, startAreaId).readAreas();
            // Until the update broadcast replaces it, selectedStations is this same object, so
            // edits made through it appear in the sharedSelection that requestSave clones.
            selectedStations = sharedSelection;
            try {

                // Any orientation other than portrait puts the activity window into fullscreen
                // mode.
                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    /* Activityをフルスクリーン化する */
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                }

                // The tutorial dialog with id 7 is shown when AppPreferences.isDialogTutorialShown
                // returns true for that id.
                if (AppPreferences.isDialogTutorialShown(mainActivity, 7)) {
                    PopupDialogs.showTutorialDialog(mainActivity, 7, mainActivity.getString(R.string.tut_my_area_edit));
                }
                // 読み込み中画面
                loadingView = rootView.findViewById(R.id.loading);
                loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
                // 選択地域＋局リスト
                stationListView = (ListView) rootView.findViewById(R.id.list);
                stationCountText = (TextView) rootView.findViewById(R.id.myarea_station_count);
                // すべて削除ボタン
                deleteAllButton = rootView.findViewById(R.id.delete_all);
                //すべて選択ボタン
                checkAllBox = (CheckBox) rootView.findViewById(R.id.check_all);
                // 地域＋局追加ボタン
                addStationButton = (TextView) rootView.findViewById(R.id.btn_add_station);
                // Opens the station selector. A ViewStub can be inflated only once, so the panel
                // is inflated and wired on the first click; after that selectorPanel is non-null
                // and this setup is skipped.
                addStationButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (selectorPanel == null) {
                            selectorPanel = ((ViewStub) rootView.findViewById(R.id.stub_selector)).inflate();
                            // 地域切り替えボタンのレイアウト
                            switchLayout = (LinearLayout) selectorPanel.findViewById(R.id.layout_switch_button);
                            areaButton = (Button) selectorPanel.findViewById(R.id.area);
                            bcsButton = (Button) selectorPanel.findViewById(R.id.area_bcs);
                            selectLabel = (TextView) selectorPanel.findViewById(R.id.text_construction_select);
                            // 地域に属する局リスト
                            stationsListView = (ListView) selectorPanel.findViewById(R.id.stations);
                            // 局選択完了ボタン
                            executeButton = selectorPanel.findViewById(R.id.execute);
                            myStationCountText = (TextView) selectorPanel.findViewById(R.id.my_station_count);

                            areaButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AreaPickerDialog().show();
                                }
                            });

                            bcsButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new BscsPickerDialog().show();
                                }
                            });

                            // Toggles the tapped station in selectedStations, paired with the id
                            // from the last dialog used: currentAreaId in area mode, otherwise
                            // currentBscsId. A fresh AreaEntry is built for the test, so contains
                            // and remove match it through AreaEntry's equality, and the row's
                            // check mark is set to the new membership. No save is requested here;
                            // closeSelector requests it.
                            stationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TvListStation station = (TvListStation) stationAdapter.getItem(position);
                                    if (areaMode) {
                                        AreaEntry ae = new AreaEntry(currentAreaId, station.id);
                                        if (selectedStations.contains(ae)) {
                                            selectedStations.remove(ae);
                                            stationsListView.setItemChecked(position, false);
                                        } else {
                                            selectedStations.add(ae);
                                            stationsListView.setItemChecked(position, true);
                                        }
                                    } else {
                                        AreaEntry ae = new AreaEntry(currentBscsId, station.id);
                                        if (selectedStations.contains(ae)) {
                                            selectedStations.remove(ae);
                                            stationsListView.setItemChecked(position, false);
                                        } else {
                                            selectedStations.add(ae);
                                            stationsListView.setItemChecked(position, true);
                                        }
                                    }
                                }
                            });

                            executeButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    closeSelector();
                                }
                            });
                        }
                        // Each time the panel opens, the last picked ids are restored from
                        // preferences. The buttons still show the default labels and the station
                        // list stays empty until one of the dialogs is used.
                        currentAreaId = AppPreferences.getMyAreaLastSelectedSourceAreaSelectorId(mainActivity);
                        currentBscsId = AppPreferences.getMyAreaLastSelectedSourceBCSSelectorId(mainActivity);
                        areaButton.setText(mainActivity.getString(R.string.default_area));
                        bcsButton.setText(mainActivity.getString(R.string.default_bcs));
                        applyOrientation(landscape);
                        stationsListView.setAdapter(null);
                        // 選択パネルを表示するアニメーション
                        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.show_selector);
                        anim.setFillAfter(true);
                        selectorPanel.setVisibility(View.VISIBLE);
                        selectorPanel.startAnimation(anim);
                        selectorVisible = true;
                    }
                });

                // Ticks or unticks every row. Ticking fills checkedPositions with every index of
                // selectedStations and sets checkedCount to the number of displayed rows.
                // refreshList(checked) then keeps checkedPositions when ticking and replaces it
                // with an empty list when unticking.
                this.checkAllBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkAllBox.isChecked()) {
                            checkedPositions.clear();

                            for (int i = 0; i < selectedStations.size(); i++) {

                                checkedPositions.add(i);

                            }

                        } else {
                            checkedPositions.clear();
                        }

                        Boolean checked = checkAllBox.isChecked();

                        for (int i = 0; i < displayItems.length; i++) {
                            displayItems[i].checked = checked;
                        }

                        if (checked) {
                            checkedCount = displayItems.length;
                            deleteAllButton.setVisibility(View.VISIBLE);
                        } else {
                            checkedCount = 0;
                            deleteAllButton.setVisibility(View.GONE);
                        }
                        refreshList(checked);
                    }
                });


                // すべて削除ボタンクリック時の処理
                deleteAllButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // With a null or empty list there is nothing to delete, so no dialog is
                        // shown.
                        if (selectedStations ==null || selectedStations.size() == 0) {
                            return;
                        }
                        PopupDialogs.showConfirmDialog(mainActivity, mainActivity.getString(R.string.myarea_confirm_delete_item_title),
                                mainActivity.getString(R.string.myarea_confirm_delete_all_item_message).replace("#num_check#", checkedCount + ""),
                                0, new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // The checked entries are gathered first and removed
                                        // afterwards, because removing by index inside the loop
                                        // would shift the later indexes. With rows 0 and 2 of [A,
                                        // B, C] checked, temp is [A, C] and the list ends as [B].
                                        ArrayList<AreaEntry> temp = new ArrayList<AreaEntry>();
                                        for (int i = 0; i < selectedStations.size(); i++) {
                                            if (checkedPositions.contains(i))
                                                temp.add(selectedStations.get(i));
                                        }
                                        checkedCount = 0;
                                        checkAllBox.setChecked(false);
                                        deleteAllButton.setVisibility(View.GONE);
                                        currentAreaId = 0;
                                        // displayItems is dropped here; refreshList(false)
                                        // rebuilds it from the shortened list and starts an empty
                                        // checkedPositions.
                                        displayItems = null;
                                        selectedStations.removeAll(temp);
                                        loaderThread.requestSave();


                                        refreshList(false);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                    }

                });
                stationListView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    }
                });
                // 端末のバックキー押下時の処理の設定

                rootView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        // Only ACTION_DOWN of the back key is handled. Any other key or action
                        // returns false, so the view passes the event on.
                        boolean result = false;
                        final int action = keyEvent.getAction();

                        // Any Throwable raised while handling the key is swallowed, and the key is
                        // then reported as not consumed.
                        try {
                            if (action == KeyEvent.ACTION_DOWN) {
                                // バックキークリック
                                if (keyCode == KeyEvent.KEYCODE_BACK) {

                                    // The first back closes the selector. Otherwise leaving is
                                    // blocked while over the limit: an alert is shown and the key
                                    // is consumed.
                                    if (selectorVisible == true) {
                                        closeSelector();
                                        result = true;
                                    } else {
                                        if (isOverLimit()) {
                                            PopupDialogs.showAlertDialog(mainActivity,
                                                    getString(R.string.myarea_station_count_warn_title),
                                                    mainActivity.getString(R.string.myarea_station_count_warn_body)
                                                            .replace("#m#", "500"));
                                            return true;
                                        }

                                        // The result carries resultAreaId. It is RESULT_OK when a
                                        // save was requested during this fragment's life,
                                        // including by closing the selector, and RESULT_CANCELED
                                        // otherwise.
                                        Intent data = new Intent();
                                        data.putExtra("AppTabStationExcludeFragment.AreaID", resultAreaId);

                                        mainActivity.setResult((changed ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED), data);
                                        mainActivity.finish();

                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }

                        return result;
                    }
                });
                //エリア・局選択情報をダウンロードしてくるスレッドを起動
                downloadBscsAreas();
            } catch (Throwable e) {
            }


            // Maybe it's already inflated; remove it first.
        } else if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * Ticks every row at once; refreshList shows it only when at least one row was built.
     */
    public CheckBox checkAllBox;


    /**
     * Starts the load chain with the BS/CS list from init_bscs_url. A retry after a failure also
     * starts here, so both catalogues are fetched again. Nothing starts once the activity is
     * finishing.
     */
    private void downloadBscsAreas() {
        if (!mainActivity.isFinishing()) {
            TvListLoaderThread bscsLoader = new TvListLoaderThread(mainActivity.getString(R.string.init_bscs_url), mainActivity);
            bscsLoader.setCallback(bscsListener);
            bscsLoader.start();
        }

    }

    // After the BS/CS list, the terrestrial list (init_url) comes to this fragment's own
    // callbacks, whose onComplete shows the list.
    private void downloadAreas() {
        if (!mainActivity.isFinishing()) {
            TvListLoaderThread areaLoader = new TvListLoaderThread(mainActivity.getString(R.string.init_url), mainActivity);
            areaLoader.setCallback(this);
            areaLoader.start();
        }
    }

    TvListCallback altListener = new TvListCallback() {
        @Override
        public final void onInitialDataCount(int count) {
        }

        @Override
        public final void onArea(TvListArea vo) {
            if (!mainActivity.isFinishing()) {
                if (altAreas == null) {
                    altAreas = new ArrayList<TvListArea>();
                }
                altAreas.add(vo);

                if (altAreaLabels == null) {
                    altAreaLabels = new SparseArray<String>();
                }
                altAreaLabels.put(vo.id, vo.label);

            }

        }

        // 処理中
        @Override
        public final void onRelation(TvListAreaStationRelation vo) {
            if (!mainActivity.isFinishing()) {
                if (altAreaStations == null) {
                    altAreaStations = new SparseArray<ArrayList<TvListStation>>();
                }
                final TvListStation station = altStationsById.get(vo.stationId);
                if (station != null) {
                    allStations.add(station);
                    final int areaId = vo.areaId;
                    ArrayList<TvListStation> list = altAreaStations.get(areaId);
                    if (list != null) {
                        list.add(station);
                    } else {
                        list = new ArrayList<TvListStation>();
                        list.add(station);
                        altAreaStations.put(areaId, list);
                    }

                }
            }
        }

        // 処理中
        @Override
        public final void onStation(TvListStation vo) {
            if (!mainActivity.isFinishing()) {
                if (altStationsById == null) {
                    altStationsById = new SparseArray<TvListStation>();
                }
                altStationsById.put(vo.id, vo);

            }


        }

        // すべての情報の読み込みが完了
        @Override
        public final void onComplete() {
        }

        // 初回読み込み開始。エリアの数をカウント
        @Override
        public final void onAreaCount(int count) {

            altAreaLabels = new SparseArray<String>(count);
        }

        // 読み込み失敗
        @Override
        public final void onFailure() {
            mainActivity.setTabWidgetEnabled(true);
        }

        // 初回読み込み開始。放送サービス数をカウント
        @Override
        public final void onStationCount(int count) {
            altStationsById = new SparseArray<TvListStation>(count);
        }

        // 初回読み込み開始。放送サービスと局の組み合わせ数をカウント
        @Override
        public final void onRelationCount(int count) {
            altAreaStations = new SparseArray<ArrayList<TvListStation>>(altAreaLabels.size());
        }
    };

    /**
     * Fills the BS/CS tables. Unlike the terrestrial callbacks, it reports no progress and does
     * not touch a station's channelNumber, so BS/CS rows show the number the station arrived with.
     */
    TvListCallback bscsListener = new TvListCallback() {
        @Override
        public final void onInitialDataCount(int count) {
        }

        @Override
        public final void onArea(TvListArea vo) {
            if (!mainActivity.isFinishing()) {
                if (bscsAreas == null) {
                    bscsAreas = new ArrayList<TvListArea>();
                }
                bscsAreas.add(vo);

                if (bscsAreaLabels == null) {
                    // 放送サービスIDから放送サービス名を取得可能にする
                    bscsAreaLabels = new SparseArray<String>();
                }
                bscsAreaLabels.put(vo.id, vo.label);

            }

        }

        // 処理中
        @Override
        public final void onRelation(TvListAreaStationRelation vo) {
            // Relations whose station id is not in bscsStationsById are dropped, so stations have
            // to be delivered before their relations. Each service's list keeps arrival order
            // until BscsPickerDialog sorts it.
            if (!mainActivity.isFinishing()) {
                if (bscsAreaStations == null) {
                    bscsAreaStations = new SparseArray<ArrayList<TvListStation>>();
                }
                final TvListStation station = bscsStationsById.get(vo.stationId);
                if (station != null) {
                    final int areaId = vo.areaId;
                    ArrayList<TvListStation> list = bscsAreaStations.get(areaId);
                    if (list != null) {
                        list.add(station);
                    } else {
                        list = new ArrayList<TvListStation>();
                        list.add(station);
                        bscsAreaStations.put(areaId, list);
                    }
                }
            }
        }

        // 処理中
        @Override
        public final void onStation(TvListStation vo) {
            if (!mainActivity.isFinishing()) {
                if (bscsStationsById == null) {
                    bscsStationsById = new SparseArray<TvListStation>();
                }
                bscsStationsById.put(vo.id, vo);

            }

        }

        // すべての情報の読み込みが完了
        @Override
        public final void onComplete() {
            // Chaining here means the two loads never overlap, and a BS/CS failure ends the chain
            // before the terrestrial load starts.
            downloadAreas();
        }

        // 初回読み込み開始。エリアの数をカウント
        @Override
        public final void onAreaCount(int count) {

            // Both BS/CS area tables are started fresh, so a retried load does not append to the
            // areas of an earlier attempt.
            bscsAreaLabels = new SparseArray<String>(count);
            bscsAreas = new ArrayList<TvListArea>();
        }

        // 読み込み失敗
        @Override
        public final void onFailure() {
            AppTabStationExcludeFragment.this.onFailure();
        }

        // 初回読み込み開始。放送サービス数をカウント
        @Override
        public final void onStationCount(int count) {
            bscsStationsById = new SparseArray<TvListStation>(count);
        }

        // 初回読み込み開始。放送サービスと局の組み合わせ数をカウント
        @Override
        public final void onRelationCount(int count) {
            // Sized from bscsAreaLabels, so onAreaCount has to run before this call or
            // bscsAreaLabels is still null.
            bscsAreaStations = new SparseArray<ArrayList<TvListStation>>(bscsAreaLabels.size());
        }
    };


    // 初回読み込み。データ総数を取得
    @Override
    public final void onInitialDataCount(int count) {
        // count becomes the bar's max. Every later area, station and usable relation adds one, so
        // with count 100, ten areas, forty stations and fifty relations with known stations bring
        // the bar to 100.
        if (!mainActivity.isFinishing()) {
            // まず、プログレスバーを初期化する
            progressRunner.setMax(count);
            progressRunner.reset();
            // setMax and reset only set fields; posting progressRunner applies them on the
            // handler's thread, where the bar can be changed.
            handler.post(progressRunner);
            handler.post(new Runnable() {
                public void run() {
                    //画面に進捗状況を表示する
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // 処理中。エリアの情報を取得した場合に呼ばれる
    @Override
    public final void onArea(TvListArea vo) {
        if (!mainActivity.isFinishing()) {
            if (areas == null) {
                areas = new ArrayList<TvListArea>();
            }
            areas.add(vo);

            if (areaLabels == null) {
                areaLabels = new SparseArray<String>();
            }
            areaLabels.put(vo.id, vo.label);
            // プログレスバーを更新する
            progressRunner.increment();
            handler.post(progressRunner);
        }
    }

    // 処理中
    @Override
    public final void onRelation(TvListAreaStationRelation vo) {
        // Relations whose station id is missing from stationsById are dropped and do not advance
        // the bar, so stations have to arrive first.
        if (!mainActivity.isFinishing()) {
            if (areaStations == null) {
                areaStations = new SparseArray<ArrayList<TvListStation>>();
            }
            final TvListStation station = stationsById.get(vo.stationId);
            if (station != null) {
                // Each TvListStation object is shared by every area it belongs to, so
                // channelNumber ends up holding the number from the last relation seen for that
                // station. The number for each area is kept in areaChannelNumbers.
                station.channelNumber = vo.channelNumber;

                final int areaId = vo.areaId;
                // The area's channel map is created before the station goes into that area's list.
                // As a result, refreshList can call areaChannelNumbers.get(area) without a null
                // check for any area that has a list in areaStations.
                SparseArray<String> channels = areaChannelNumbers.get(areaId);
                if (channels == null) {
                    channels = new SparseArray<String>();
                    areaChannelNumbers.put(areaId, channels);
                }
                channels.put(station.id, vo.channelNumber);
                ArrayList<TvListStation> list = areaStations.get(areaId);
                if (list != null) {
                    list.add(station);
                } else {
                    list = new ArrayList<TvListStation>();
                    list.add(station);
                    areaStations.put(areaId, list);
                }
                // The increment runs inside a runnable on the handler, which then posts
                // progressRunner to display it.
                handler.post(new Runnable() {
                    public void run() {
                        if (!mainActivity.isFinishing()) {
                            // プログレスバーを更新する
                            progressRunner.increment();
                            handler.post(progressRunner);
                        }
                    }
                });
            }
        }
    }

    // 処理中
    @Override
    public final void onStation(TvListStation vo) {
        if (!mainActivity.isFinishing()) {
            if (stationsById == null) {
                stationsById = new SparseArray<TvListStation>();
            }
            stationsById.put(vo.id, vo);

            handler.post(new Runnable() {
                public void run() {
                    if (!mainActivity.isFinishing()) {
                        // プログレスバーを更新する
                        progressRunner.increment();
                        handler.post(progressRunner);
                    }
                }
            });
        }
    }

    // すべての情報の読み込みが完了
    @Override
    public final void onComplete() {
        // Posted so that tabs are re-enabled and the list is built on the handler's thread, after
        // both catalogues have been filled.
        handler.post(new Runnable() {
            public void run() {
                mainActivity.setTabWidgetEnabled(true);
                hideLoadingView();
            }
        });
    }

    // 初回読み込み開始。エリアの数をカウント
    @Override
    public final void onAreaCount(int count) {
        // Starts the terrestrial area tables fresh, so a retry does not keep areas from an earlier
        // attempt.
        areaLabels = new SparseArray<String>(count);
        areas = new ArrayList<TvListArea>();
    }

    // 読み込み失敗。再試行するかを確認する
    @Override
    public final void onFailure() {
        // Tabs are re-enabled at once. The retry prompt is posted to the handler, and choosing
        // Retry restarts from the BS/CS download. Choosing No leaves the loading view showing.
        mainActivity.setTabWidgetEnabled(true);
        handler.post(new Runnable() {
            public void run() {
                if (!mainActivity.isFinishing()) {
                    PopupDialogs.showConfirmDialogWithButtons(mainActivity,
                            mainActivity.getString(R.string.error),
                            mainActivity.getString(R.string.myarea_failed_to_download),
                            0, new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    downloadBscsAreas();
                                }

                                @Override
                                public void onCancel() {

                                }
                            }, mainActivity.getString(R.string.retry),
                            mainActivity.getString(R.string.no));
                }
            }
        });
    }

    // 初回読み込み開始。局の数をカウント
    @Override
    public final void onStationCount(int count) {
        stationsById = new SparseArray<TvListStation>(count);
    }

    // 初回読み込み開始。エリアと局の組み合わせ数をカウント
    @Override
    public final void onRelationCount(int count) {
        // The counts passed to these SparseArray constructors are only initial capacities; the
        // arrays grow past them as needed.
        areaStations = new SparseArray<ArrayList<TvListStation>>(count);
    }

    // 読み込み完了後に呼ばれる。読み込み中画面を隠し、局リストを表示する
    private void hideLoadingView() {
        // Builds the rows with all ticks cleared and shows the banner when more than 500 entries
        // are selected. It then hides the loading view and re-enables tabs. closeSelector also
        // calls it to rebuild the rows.
        if (!mainActivity.isFinishing()) {
            refreshList(false);

            if (isOverLimit()) {
                showStationCountWarn();
            }
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_alpha);
            anim.setAnimationListener(new Animation.AnimationListener() {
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

            loadingView.setVisibility(View.GONE);
            mainActivity.setTabWidgetEnabled(true);
        }
    }

    @Override
    final public boolean canGoBack() {
        // Publishes the current list to MyAreaEditorFragment.stationEntries before anything else.
        // This is an assignment, so both sides hold the same list object. Returns true only when
        // back was used up by closing the selector.
        MyAreaEditorFragment.stationEntries = selectedStations;
        if (this.selectorVisible == true) {
            closeSelector();
            selectorVisible = false;
            return true;
        }

        return false;
    }

    // 局追加時の局選択UI（selectorPanel）を隠す関数
    final void closeSelector() {

        // When the hide animation ends, the panel is set to GONE but stays inflated for the next
        // opening. This method needs selectorPanel and loaderThread, which exist only after the
        // first add click and onResume.
        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_selector);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                selectorPanel.setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });

        try {
            // Cancels the show animation, which setFillAfter kept applied, before the hide
            // animation starts. Any exception from the cancel is ignored.
            selectorPanel.clearAnimation();
        } catch (Exception e) {
        }

        selectorPanel.startAnimation(anim);

        // Closing stores the list and clears every check mark. hideLoadingView then rebuilds the
        // list from selectedStations.
        loaderThread.requestSave();
        checkedPositions.clear();

        checkedCount = 0;
        checkAllBox.setChecked(false);
        deleteAllButton.setVisibility(View.GONE);

        hideLoadingView();

        if (isOverLimit()) {
            showStationCountWarn();
        }
        // Cleared last. canGoBack and the back key read this flag to decide whether back should
        // only close the panel.
        selectorVisible = false;

    }


    // 局選択UIで地域・局選択を実現するためのAdapter
    private final class StationAdapter extends BaseAdapter {
        /**
         * Rows mirror the array given to setStations. Until it is called, the count is 0 and
         * getItem returns null for any position, as it does for any index outside the array.
         */
        private final LayoutInflater inflater;
        private TvListStation[] stations;
        private final Resources resources;

        public StationAdapter() {
            inflater = mainActivity.getLayoutInflater();
            resources = mainActivity.getResources();
        }

        public final void setStations(TvListStation[] stations) {
            this.stations = stations;
        }


        @Override
        public final int getCount() {
            return stations == null ? 0 : stations.length;
        }

        @Override
        public final Object getItem(int position) {
            return position >= 0 && position < getCount() ? stations[position] : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.selector_item_multi, null);
            }
            // The tag caches the row's CheckedTextView. A null tag means the row was just
            // inflated, so the lookup and the one-time text size and colour setup happen only
            // then.
            Object tag = view.getTag();
            CheckedTextView textView;
            if (tag != null) {
                textView = (CheckedTextView) tag;
            } else {
                textView = (CheckedTextView) view.findViewById(R.id.text1);
            }
            if (tag == null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                textView.setTextColor(resources.getColorStateList(android.R.color.primary_text_light));
                view.setTag(textView);
            }
            // Check marks are not set here. The picker dialogs set them on the ListView in
            // CHOICE_MODE_MULTIPLE, and the station click handler toggles them.
            textView.setText(stations[position].label);
            return view;
        }
    }

    // 選択された地域・局の表示用の情報
    static final class StationItem extends AreaEntry {

        /**
         * Set from refreshList's keepSelection and by the check-all handler. The row check boxes
         * themselves follow checkedPositions, not this field.
         */
        public Boolean checked;

        public String areaName;
        public String stationName;
        public String channelNumber;

        /**
         * Copies the entry's major and minor values; refreshList fills in the names and the
         * channel number afterwards.
         */
        public StationItem(AreaEntry e) {
            super(e.major, e.minor);
        }
    }


    // 選択された地域＋局リストを表示する局のアダプタ
    private final class SelectedStationAdapter extends BaseAdapter {
        // ActivityのLayoutInflater
        private final LayoutInflater inflater;
        // StationItemの配列
        private StationItem[] items;

        /**
         * Used by the move listeners to rebuild the list and request saves on the owning fragment.
         */
        private final AppTabStationExcludeFragment fragment;


        public SelectedStationAdapter(AppTabStationExcludeFragment sExcludeFragment) {

            fragment = sExcludeFragment;
            inflater = mainActivity.getLayoutInflater();
        }

        private int getStationCount() {
            return items == null ? 0 : items.length;
        }

        public final void setItems(StationItem[] items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            return getStationCount();
        }

        @Override
        public final Object getItem(int position) {
            // Out-of-range positions return null, as do all positions before setItems is called.
            return position >= 0 && position < getStationCount() ? items[position] : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            // There is one row layout, so every row is type 0 and any recycled view fits;
            // getViewTypeCount returns 1 to match.
            return 0;
        }


        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            final StationItem item = items[position];
            final StationViewHolder holder;
            final View view;
            // A new row gets a holder stored as its tag, and a recycled row reuses that holder.
            // The holder's three listeners are created once per row view and repointed with
            // setPosition, while the check box gets a new listener on every bind.
            if (convertView == null) {
                view = inflater.inflate(R.layout.myarea_station_item, null);
                holder = new StationViewHolder();
                holder.channelText = (TextView) view.findViewById(R.id.channel);
                holder.areaText = (TextView) view.findViewById(R.id.area);
                holder.stationText = (TextView) view.findViewById(R.id.station);
                holder.upButton = view.findViewById(R.id.up);
                holder.downButton = view.findViewById(R.id.down);
                holder.deleteButton = view.findViewById(R.id.delete);
                holder.selectBox = (CheckBox) view.findViewById(R.id.select_station);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (StationViewHolder) convertView.getTag();
            }
            // 表示内容をセット
            holder.channelText.setText(item.channelNumber + "ch");
            holder.areaText.setText(item.areaName);
            holder.stationText.setText(item.stationName);

            // Up and down are hidden on every bind, although their listeners are still attached
            // below.
            holder.upButton.setVisibility(View.GONE);
            holder.downButton.setVisibility(View.GONE);

            // This listener captures the bind's final position parameter, which is why a new one
            // is attached on each bind. It toggles the index in checkedPositions and checkedCount
            // and ticks check-all only when checkedCount equals the number of displayed rows. With
            // 3 rows, ticking 0, 1 and 2 gives 3 and ticks check-all; unticking one gives 2 and
            // clears it.
            holder.selectBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete-all is shown while at least one row is ticked and hidden when the
                    // count returns to 0.
                    if (checkedPositions.contains(position)) {
                        --checkedCount;
                        checkedPositions.remove(Integer.valueOf(position));
                    } else {
                        checkedCount++;
                        checkedPositions.add(position);
                    }

                    if (checkedCount == displayItems.length) {
                        checkAllBox.setChecked(true);
                    } else {
                        checkAllBox.setChecked(false);
                    }

                    if (checkedCount == 0) {
                        deleteAllButton.setVisibility(View.GONE);
                    } else {
                        deleteAllButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (holder.upListener == null) {
                // Inside these subclasses, position names PositionClickListener's field, which
                // hides the getView parameter of the same name, so a click uses the index last set
                // by setPosition. The tick moves with the entry: if row 3 is ticked and row 2 is
                // not, after moving up row 2 is ticked and row 3 is not.
                holder.upListener = new PositionClickListener(fragment) {
                    @Override
                    public final void onClick(View v) {
                        Boolean isChecked = checkedPositions.contains(position);
                        Boolean neighborChecked = checkedPositions.contains(position - 1);
                        if (isChecked == true && neighborChecked == false) {
                            checkedPositions.add(position - 1);
                            checkedPositions.remove(Integer.valueOf(position));
                        }

                        if (isChecked == false && neighborChecked == true) {
                            checkedPositions.add(position);
                            checkedPositions.remove(Integer.valueOf(position - 1));
                        }
                        try {
                            // Acts only for rows 1 through size minus 1 of sharedSelection. The
                            // rows are then rebuilt with ticks kept and a save is requested; any
                            // error is swallowed.
                            if (position > 0 && position < sharedSelection.size()) {
                                final AreaEntry item = sharedSelection.get(position);
                                sharedSelection.insert(position - 1, item);
                                fragment.refreshList(true);
                                fragment.loaderThread.requestSave();
                            }
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                };
                holder.upButton.setOnClickListener(holder.upListener);
            }
            if (holder.downListener == null) {
                holder.downListener = new PositionClickListener(fragment) {
                    @Override
                    public final void onClick(View v) {
                        Boolean isChecked = checkedPositions.contains(position);
                        Boolean neighborChecked = checkedPositions.contains(position + 1);
                        if (isChecked == true && neighborChecked == false) {
                            checkedPositions.add(position + 1);
                            checkedPositions.remove(Integer.valueOf(position));
                        }

                        if (isChecked == false && neighborChecked == true) {
                            checkedPositions.add(position);
                            checkedPositions.remove(Integer.valueOf(position + 1));
                        }
                        try {
                            // Acts only for rows 0 through size minus 2, so the last row cannot
                            // move down. The entry is passed to insert at index position plus 2.
                            if (position >= 0 && position < sharedSelection.size() - 1) {
                                final AreaEntry item = sharedSelection.get(position);
                                sharedSelection.insert(position + 2, item);
                                fragment.refreshList(true);
                                fragment.loaderThread.requestSave();
                            }
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                };
                holder.downButton.setOnClickListener(holder.downListener);
            }
            if (holder.deleteListener == null) {
                holder.deleteListener = new PositionClickListener(fragment) {
                    @Override
                    public final void onClick(View v) {
                        // The index is read from the field when clicked and checked against
                        // selectedStations. The displayed item at that index supplies the station
                        // and area names for the #station# and #area# placeholders.
                        final int index = position;
                        if (index >= 0 && index < selectedStations.size()) {
                            final StationItem item = (StationItem) selectedAdapter.getItem(index);
                            ConfirmCallback callback = new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // Removes by int index. All ticks are cleared afterwards,
                                    // because every later row's index shifts down by one.
                                    selectedStations.remove(index);
                                    loaderThread.requestSave();
                                    checkedCount = 0;
                                    checkAllBox.setChecked(false);
                                    deleteAllButton.setVisibility(View.GONE);
                                    checkedPositions.clear();
                                    refreshList(false);
                                }

                                @Override
                                public void onCancel() {

                                }
                            };
                            PopupDialogs.showConfirmDialog(
                                    mainActivity,
                                    mainActivity.getString(R.string.myarea_confirm_delete_item_title),
                                    mainActivity.getString(R.string.myarea_confirm_delete_item_message)
                                            .replace("#station#", item.stationName)
                                            .replace("#area#", item.areaName),
                                    0, callback);
                        }
                    }
                };
                holder.deleteButton.setOnClickListener(holder.deleteListener);
            }
            // Repoints the per-row listeners at this bind's position; without this, a recycled row
            // would act on the row it showed before.
            holder.upListener.setPosition(position);
            holder.downListener.setPosition(position);
            holder.deleteListener.setPosition(position);

            // Restored from checkedPositions on every bind, because a recycled view still shows
            // the previous row's check state.
            holder.selectBox.setChecked(checkedPositions.contains(position));

            return view;
        }

        @Override
        public final int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Base for row listeners that are kept in the holder and reused across binds; setPosition
     * changes which row they act on.
     */
    private static abstract class PositionClickListener implements OnClickListener {
        protected int position;
        protected final AppTabStationExcludeFragment fragment;

        public PositionClickListener(AppTabStationExcludeFragment sExcludeFragment) {
            this.fragment = sExcludeFragment;
        }

        public final void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Dialog listing BS/CS services. Picking a service fills the selector with that service's
     * stations sorted by channel number, ticks those already in selectedStations, and switches
     * area mode off. A row tap and the OK button follow the same path, except that OK takes the
     * list's checked position and also sets areaChangedFlag.
     */
    private final class BscsPickerDialog {

        private int selectedId;

        BscsPickerDialog() {

        }

        public final void show() {
            // Nothing is shown until the BS/CS catalogue has delivered at least one service.
            if (bscsAreas != null && bscsAreas.size() > 0) {
                ArrayList<CharSequence> labels = new ArrayList<CharSequence>(bscsAreas.size());

                ArrayList<String> itemLabels = new ArrayList<String>(bscsAreas.size());
                selectedId = AppPreferences.getMyAreaLastSelectedSourceBCSSelectorId(mainActivity);
                int checked = 0;
                int i = 0;
                for (TvListArea area : bscsAreas) {
                    labels.add("" + area.label);
                    itemLabels.add("" + area.label);
                    // Preselects the row whose id matches the saved id; if none matches, the first
                    // row is preselected.
                    if (selectedId == area.id) checked = i;
                    i++;
                }

                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
                title.setText(R.string.edit_myarea_title_bscs);
                final ListView items = (ListView) dialog.findViewById(R.id.lstItem);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, R.layout.selector_item, itemLabels);
                items.setAdapter(adapter);
                items.setItemChecked(checked, true);
                items.setSelection(checked);

                Button btnOk = (Button) dialog.findViewById(R.id.btn_yes);
                items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        selectedId = bscsAreas.get(position).id;
                        currentBscsId = selectedId;
                        // Saved so that the next opening of the selector and of this dialog starts
                        // from this service.
                        AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(mainActivity, selectedId);
                        final Integer key = currentBscsId;
                        final String label = bscsAreaLabels.get(key);
                        bcsButton.setText(label);
                        areaMode = false;
                        ArrayList<TvListStation> posible = new ArrayList<TvListStation>();
                        final ArrayList<TvListStation> list = bscsAreaStations.get(key);
                        if (list != null) {
                            // Sorts the list held in bscsAreaStations in place, comparing channel
                            // numbers as strings. The order is therefore lexicographic, so 10
                            // sorts before 9, and equal numbers compare as 0.
                            Collections.sort(list, new Comparator<TvListStation>() {
                                @Override
                                public final int compare(TvListStation lhs, TvListStation rhs) {
                                    if (lhs.channelNumber.equals(rhs.channelNumber))
                                        return 0;
                                    return lhs.channelNumber.compareTo(rhs.channelNumber) > 0 ? 1 : -1;
                                }
                            });
                        }
                        TvListStation[] stations = null;
                        if (list != null) {
                            stations = list.toArray(new TvListStation[0]);
                        } else {
                            stations = new TvListStation[0];
                        }
                        if (stationAdapter == null) {
                            stationAdapter = new StationAdapter();
                        }
                        stationAdapter.setStations(stations);
                        // The adapter is attached on the first pick; later picks keep it and only
                        // notify the change and redraw.
                        if (stationsListView.getAdapter() != stationAdapter) {
                            stationsListView.setAdapter(stationAdapter);
                        } else {
                            stationAdapter.notifyDataSetChanged();
                            stationsListView.invalidateViews();
                        }

                        // Multiple choice is set before the checks so that setItemChecked keeps
                        // them. One AreaEntry is reused with its minor changed for each station,
                        // and contains matches it against selectedStations by equality. A null or
                        // empty list clears every check.
                        stationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        AreaEntry ae = new AreaEntry(currentBscsId, 0);
                        for (int i = 0; i < stations.length; i++) {
                            ae.minor = stations[i].id;
                            if (selectedStations == null || selectedStations.size() == 0) {
                                stationsListView.setItemChecked(i, false);
                            } else {
                                stationsListView.setItemChecked(i, selectedStations.contains(ae));
                            }
                        }
                    }
                });
                btnOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final int selectedItem = items.getCheckedItemPosition();
                        selectedId = bscsAreas.get(selectedItem).id;
                        currentBscsId = selectedId;
                        AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(mainActivity, selectedId);
                        final Integer key = currentBscsId;
                        final String label = bscsAreaLabels.get(key);
                        bcsButton.setText(label);
                        areaMode = false;
                        ArrayList<TvListStation> posible = new ArrayList<TvListStation>();
                        final ArrayList<TvListStation> list = bscsAreaStations.get(key);
                        if (list != null) {
                            Collections.sort(list, new Comparator<TvListStation>() {
                                @Override
                                public final int compare(TvListStation lhs, TvListStation rhs) {
                                    if (lhs.channelNumber.equals(rhs.channelNumber))
                                        return 0;
                                    return lhs.channelNumber.compareTo(rhs.channelNumber) > 0 ? 1 : -1;
                                }
                            });
                        }
                        TvListStation[] stations = null;
                        if (list != null) {
                            stations = list.toArray(new TvListStation[0]);
                        } else {
                            stations = new TvListStation[0];
                        }
                        if (stationAdapter == null) {
                            stationAdapter = new StationAdapter();
                        }
                        stationAdapter.setStations(stations);
                        if (stationsListView.getAdapter() != stationAdapter) {
                            stationsListView.setAdapter(stationAdapter);
                        } else {
                            stationAdapter.notifyDataSetChanged();
                            stationsListView.invalidateViews();
                        }

                        stationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        AreaEntry ae = new AreaEntry(currentBscsId, 0);
                        for (int i = 0; i < stations.length; i++) {
                            ae.minor = stations[i].id;
                            if (selectedStations == null || selectedStations.size() == 0) {
                                stationsListView.setItemChecked(i, false);
                            } else {
                                stationsListView.setItemChecked(i, selectedStations.contains(ae));
                            }
                        }
                        areaChangedFlag = true;
                    }
                });
                Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                btnNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }


        }
    }

    /**
     * Same flow for terrestrial areas. The picked area's stations fill the selector in arrival
     * order without sorting, and areaMode is set to true. A row tap also records the id in the
     * static lastAreaId, while OK sets areaChangedFlag instead.
     */
    private final class AreaPickerDialog {
        private int selectedId;


        AreaPickerDialog() {

        }

        public final void show() {
            // Nothing is shown until the terrestrial catalogue has at least one area, which can
            // only happen after the BS/CS load has finished.
            if (areas != null && areas.size() > 0) {
                ArrayList<CharSequence> labels = new ArrayList<CharSequence>(areas.size());
                ArrayList<String> itemLabels = new ArrayList<String>(areas.size());
                selectedId = AppPreferences.getMyAreaLastSelectedSourceAreaSelectorId(mainActivity);
                int checked = 0;
                int i = 0;
                for (TvListArea area : areas) {
                    labels.add(area.label);
                    itemLabels.add(area.label);
                    if (selectedId == area.id) checked = i;
                    i++;
                }

                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
                title.setText(R.string.edit_myarea_title_area);
                final ListView items = (ListView) dialog.findViewById(R.id.lstItem);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, R.layout.selector_item, itemLabels);
                items.setAdapter(adapter);
                items.setItemChecked(checked, true);
                items.setSelection(checked);

                Button btnOk = (Button) dialog.findViewById(R.id.btn_yes);
                items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        selectedId = areas.get(position).id;
                        currentAreaId = selectedId;
                        AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(mainActivity, selectedId);
                        lastAreaId = selectedId;
                        final Integer key = currentAreaId;
                        final String label = areaLabels.get(key);
                        areaButton.setText(label);
                        areaMode = true;
                        final ArrayList<TvListStation> list = areaStations.get(key);
                        TvListStation[] stations = null;
                        if (list != null) {
                            stations = list.toArray(new TvListStation[0]);
                        } else {
                            stations = new TvListStation[0];
                        }
                        if (stationAdapter == null) {
                            stationAdapter = new StationAdapter();
                        }
                        stationAdapter.setStations(stations);
                        if (stationsListView.getAdapter() != stationAdapter) {
                            stationsListView.setAdapter(stationAdapter);
                        } else {
                            stationAdapter.notifyDataSetChanged();
                            stationsListView.invalidateViews();
                        }

                        stationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        AreaEntry ae = new AreaEntry(currentAreaId, 0);
                        for (int i = 0; i < stations.length; i++) {
                            ae.minor = stations[i].id;
                            if (selectedStations == null || selectedStations.size() == 0) {
                                stationsListView.setItemChecked(i, false);
                            } else {
                                stationsListView.setItemChecked(i, selectedStations.contains(ae));
                            }
                        }
                    }
                });
                btnOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final int selectedItem = items.getCheckedItemPosition();
                        selectedId = areas.get(selectedItem).id;
                        currentAreaId = selectedId;
                        AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(mainActivity, selectedId);
                        final Integer key = currentAreaId;
                        final String label = areaLabels.get(key);
                        areaButton.setText(label);
                        areaMode = true;
                        final ArrayList<TvListStation> list = areaStations.get(key);
                        TvListStation[] stations = null;
                        if (list != null) {
                            stations = list.toArray(new TvListStation[0]);
                        } else {
                            stations = new TvListStation[0];
                        }
                        if (stationAdapter == null) {
                            stationAdapter = new StationAdapter();
                        }
                        stationAdapter.setStations(stations);
                        if (stationsListView.getAdapter() != stationAdapter) {
                            stationsListView.setAdapter(stationAdapter);
                        } else {
                            stationAdapter.notifyDataSetChanged();
                            stationsListView.invalidateViews();
                        }

                        stationsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        AreaEntry ae = new AreaEntry(currentAreaId, 0);
                        for (int i = 0; i < stations.length; i++) {
                            ae.minor = stations[i].id;
                            if (selectedStations == null || selectedStations.size() == 0) {
                                stationsListView.setItemChecked(i, false);
                            } else {
                                stationsListView.setItemChecked(i, selectedStations.contains(ae));
                            }
                        }
                        areaChangedFlag = true;
                    }
                });
                Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                btnNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * The test is strictly greater than 500: 500 entries pass and 501 are over. The back key,
     * hideLoadingView and closeSelector all use it.
     */
    private boolean isOverLimit() {
        return this.selectedStations.size() > 500;
    }

    /**
     * Puts 500 in place of #m# in the banner text, makes a tap on station_count_warn hide the
     * banner, and shows it.
     */
    private final void showStationCountWarn() {
        TextView text = (TextView) rootView.findViewById(R.id.station_count_warn_body);
        String body = getString(R.string.myarea_station_count_warn_body);
        text.setText(body.replace("#m#", "500"));
        rootView.findViewById(R.id.station_count_warn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.station_count_warn_layout).setVisibility(View.GONE);
            }
        });

        rootView.findViewById(R.id.station_count_warn_layout).setVisibility(View.VISIBLE);
    }

    // 選択された地域＋局の表示を構築し直す
    private void refreshList(Boolean keepSelection) {
        // With keepSelection false, checkedPositions is replaced by a new empty list. With true,
        // the current indexes are kept, which moves and check-all rely on.
        if (keepSelection == false)
            checkedPositions = new ArrayList<Integer>();

        final ArrayList<StationItem> data = new ArrayList<StationItem>(this.selectedStations.size());

        // Entries are built in list order. An entry is skipped while its catalogue's labels are
        // not yet loaded, so there can be fewer displayed rows than entries in selectedStations.
        for (AreaEntry e : this.selectedStations) {
            StationItem item = new StationItem(e);
            // Entries with major below 80 are looked up in the terrestrial tables and all others
            // in the BS/CS tables. For example, major 13 is looked up in areaLabels and major 80
            // in bscsAreaLabels.
            if (item.major < 80) {
                // 表示する局情報作成に必要なデータが揃っていなければ処理しない
                if (this.areaLabels != null) {
                    String areaName = this.areaLabels.get(item.major);
                    // A missing area or station name is shown as empty text rather than null.
                    if (areaName == null) areaName = "";
                    item.areaName = areaName;

                    TvListStation station = this.stationsById.get(item.minor);
                    item.stationName = station != null ? station.label : "";

                    // The channel number is read from areaChannelNumbers for this area. If the id
                    // occurs more than once in the list, the last match wins.
                    ArrayList<TvListStation> list = this.areaStations.get(item.major);
                    if (list != null) {
                        for (TvListStation temp : list) {
                            if (temp.id == item.minor) {
                                item.channelNumber = this.areaChannelNumbers.get(item.major).get(temp.id);
                            }
                        }
                    }
                    item.checked = keepSelection;
                    data.add(item);
                }
            } else {
                if (this.bscsAreaLabels != null) {
                    String areaName = this.bscsAreaLabels.get(item.major);
                    if (areaName == null) areaName = "";
                    item.areaName = areaName;

                    TvListStation station = this.bscsStationsById.get(item.minor);
                    item.stationName = station != null ? station.label : "";

                    // BS/CS rows take the number stored on the station object; an unknown station
                    // gives an empty number.
                    item.channelNumber = station != null ? station.channelNumber : "";
                    item.checked = keepSelection;
                    data.add(item);
                }
            }

        }

        if (data.size() > 0)
            checkAllBox.setVisibility(View.VISIBLE);
        else
            checkAllBox.setVisibility(View.GONE);
        this.displayItems = data.toArray(new StationItem[0]);
        // Adapterに反映
        if (this.selectedAdapter == null) this.selectedAdapter = new SelectedStationAdapter(this);
        this.selectedAdapter.setItems(this.displayItems);
        // The adapter is attached on the first build. After that, the same adapter receives the
        // new array and is notified.
        if (this.stationListView.getAdapter() != this.selectedAdapter) {
            this.stationListView.setAdapter(this.selectedAdapter);
        } else {
            this.selectedAdapter.notifyDataSetChanged();
            this.stationListView.invalidateViews();
        }


        // The count label puts the full size of selectedStations in place of #c# and 500 in place
        // of #m#. With 501 entries it shows 501 and gets the over-limit background; with 500 the
        // background is cleared.
        String temp = mainActivity.getString(R.string.myarea_station_count_label_format)
                .replace("#c#", "" + this.selectedStations.size())
                .replace("#m#", "500");
        this.stationCountText.setText(temp);

        if (this.selectedStations.size() > 500) {
            stationCountText.setBackgroundColor(getResources().getColor(R.color.myarea_station_count_over_bg));
        } else {
            Drawable def = null;
            stationCountText.setBackgroundDrawable(def);
        }

    }

    /**
     * Landscape puts the two picker buttons side by side and portrait stacks them at full width;
     * the label switches between the one-line and two-line strings. Views that are still null
     * before the selector is first inflated are skipped, and opening the selector applies the
     * layout again.
     */
    private void applyOrientation(Boolean landscape) {
        if (switchLayout != null) {
            if (landscape) {
                switchLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                switchLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        if (areaButton != null) {
            if (landscape) {
                // Zero width with weight 5 on both buttons splits the row evenly between them.
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f);
                areaButton.setLayoutParams(buttonLp);
            } else {
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                areaButton.setLayoutParams(buttonLp);
            }
        }
        if (bcsButton != null) {
            if (landscape) {
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f);
                bcsButton.setLayoutParams(buttonLp);
            } else {
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                bcsButton.setLayoutParams(buttonLp);
            }
        }

        if (selectLabel != null) {
            if (landscape) {
                selectLabel.setText(mainActivity.getString(R.string.myarea_station_label_not_newline));
            } else {
                selectLabel.setText(mainActivity.getString(R.string.myarea_station_label));
            }
        }

    }

    /**
     * Current orientation, set by onCreateView and onConfigurationChanged and passed to
     * applyOrientation.
     */
    private Boolean landscape = false;
    /**
     * チェックされた地域＋局を削除するためのボタン
     */
    View deleteAllButton;
    private TextView addStationButton;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration made in onCreateView. The view itself stays cached in rootView
        // for reuse.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from the call below is ignored so that destruction completes.
        try {
            AdstirTerminate.a(mainActivity);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Asks the current save thread to stop. If none was started, the resulting exception
            // is caught.
            loaderThread.requestStop();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new save thread on each resume, because onPause stops the previous one.
        loaderThread = new LoaderThread();
        // The fragment must be set before start, because run reads fragment.mainActivity and
        // fragment.startAreaId.
        loaderThread.fragment = this;
        loaderThread.start();
    }
}
