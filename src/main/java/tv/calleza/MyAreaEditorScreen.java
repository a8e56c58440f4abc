/*
 * Lets the user edit one stored station list. A background thread reads the list from AreaStorage.
 * Two TvListLoaderThread downloads then fill sparse maps: the regular catalogue through the
 * activity's own callbacks, and the BS/CS catalogue through bscsListener. Once the regular
 * download completes, the list is shown with area labels, station labels and channel numbers. From
 * a slide-up selector the user picks a regular or BS/CS area and toggles its stations. Row buttons
 * move, check and delete entries. Every change calls SaveThread.requestSave, and a thread started
 * in onResume writes the list. selectedStations, checkedPositions and checkedCount are static and
 * shared with the static adapter.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalreza.AdstirTerminate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.belteren.R;

import unnamed.ArrayUtils;
import unnamed.StringJoiner;
import unnamed.TvListLoaderThread;
import unnamed.TvListLoaderThread.TvListCallback;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.MyAreaEntity;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaSelectDialog;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

import com.ixletec.fragmenttabstudy.tabA.MyAreaEditorFragment;

/**
 * 我的地域编辑界面
 */
public class MyAreaEditorScreen extends Activity implements TvListCallback {

    /**
     * The list being edited, shared by every instance. It is null until AreaLoader reads it, and
     * onCreate resets it to null. Each entry's major is an area id: regular ids are stored as they
     * are, and BS/CS ids are stored plus 100. Each entry's minor is a station id.
     */
    public static AreaList selectedStations = null;

    /**
     * Row indexes into selectedStations whose checkbox is ticked. It is static so that row
     * listeners in the static SelectedStationAdapter can reach it. onCreate and
     * refreshStations(false) replace it with a new empty list.
     */
    public static ArrayList<Integer> checkedPositions = new ArrayList<Integer>(); // 选中的项目索引
    /**
     * Kept in step with checkedPositions by row checkbox clicks, check-all and the delete actions.
     * Row clicks compare it with selectedItems.length to decide whether check-all is ticked.
     */
    public static int checkedCount = 0; // 选中的项目总计数目

    /**
     * Created in onCreate on the UI thread. Loader callbacks run on loader threads and post their
     * UI work through it.
     */
    private Handler handler;

    private View loadingView = null;// 进度画面背景
    private ProgressBar loadingProgress = null;// 进度条

    TextView nameView = null;// 区域名显示
    private ListView listView = null; // 区域列表
    private View selectorView = null;// 底部领域编辑选择按钮
    private Button areaButton = null;// 切换なま按钮
    private Button bscsAreaButton = null;// 切换标准按钮
    ListView stationListView = null;// 电视台选择列表
    private View executeView = null;// 列表编辑确认按钮
    private TextView stationCountView = null;// 电视台数表示
    TextView selectorCountView = null;// 底部BS/CS表格数量

    /**
     * Storage key passed to AreaStorage for reading and writing. It starts from the intent extra
     * and changes when another list is picked from the name dialog.
     */
    int areaId = 0;
    /**
     * Position of the edited list in the selection dialog and in myAreas. Both exit paths return
     * it as the result.
     */
    int areaPos = 0;// 区域选择顺序（区域选择对话框中选择的顺数）

    /**
     * Replaced by a new SaveThread in every onResume and stopped in onPause. Every edit goes
     * through its requestSave.
     */
    SaveThread pollThread = null;

    private ProgressUpdater progressUpdater = new ProgressUpdater();

    /**
     * Rebuilt by refreshStations in the same order and length as selectedStations, so one row
     * position indexes both.
     */
    SelectedStation[] selectedItems = null; // 已选择的电视台列表（关联）

    View deleteAllView; // 删除按钮
    public CheckBox checkAll; // 全选项目按钮
    private TextView addBscsButton;// 添加标准按钮
    private TextView addStationButton;// 添加电视台按钮

    /**
     * Regular areas in download order, cleared before each new download so onArea starts a fresh
     * list.
     */
    private ArrayList<TvListArea> areas = null; // なま区域列表
    private SparseArray<String> areaLabels = null; // なま区域ID -> なま区域名 的对应
    /**
     * Filled by onStation. onRelation and refreshStations resolve station ids through it.
     */
    private SparseArray<TvListStation> stationsById = null; // なま电视台ID -> 电视台信息 的对应
    /**
     * Filled by bscsListener and read for BS/CS rows, duplicates and labels.
     */
    private SparseArray<TvListStation> bscsStationsById = null; // 标准电视台ID -> 电视台信息 的对应
    /**
     * Filled only by initListener.
     */
    private SparseArray<TvListStation> loadedStationsById = null; // なま电视台ID -> 电视台信息 的对应

    // 关联列表 HashMap<地域ID（なま为0、标准为100的形式），TvListStation
    // array>
    private SparseArray<ArrayList<TvListStation>> bscsStationsByArea = null;
    /**
     * Regular area id to its stations in relation order, filled by onRelation. The AreaDialog
     * station list is built from it.
     */
    private SparseArray<ArrayList<TvListStation>> stationsByArea = null;
    /**
     * Area id to stations, filled only by initListener.
     */
    private SparseArray<ArrayList<TvListStation>> loadedStationsByArea = null;
    /**
     * Filled by onRelation so refreshStations can show the channel number a station has in one
     * particular area.
     */
    private SparseArray<SparseArray<String>> areaChannelNumbers = new SparseArray<SparseArray<String>>(); // なま区域ID -> 电视台ID -> 频道号

    SelectedStationAdapter selectedAdapter = null;
    StationAdapter stationAdapter = null;

    /**
     * Last regular area chosen in AreaDialog, restored from preferences when the selector opens.
     * New regular entries use it as their major.
     */
    int selectedAreaId = 0; // BS/CS切换なま地域id
    /**
     * Raw BS/CS area id, without the 100 offset. The offset is added only when an entry is built
     * or searched.
     */
    int selectedBscsAreaId = 0; // BS/CS切换标准地域id

    /**
     * While true, the back key closes the selector instead of leaving the screen.
     */
    private boolean selectorVisible = false;// BS/CS列表，底部选择按钮显示判定
    /**
     * Set by every requestSave. onKeyDown returns RESULT_OK when it is true and RESULT_CANCELED
     * when it is false.
     */
    private boolean edited = false; // 编辑判定

    /**
     * Set to true by AreaDialog and to false by BscsAreaDialog. It decides how a station tap
     * builds its entry and which maps showDuplicateDialog reads.
     */
    Boolean areaMode = true; // なま:TRUE,标准:FALSE
    // 区域名称改变时
    int nameWeight = 0;// 区域名称权重
    /**
     * Last accepted rename text. The text watcher restores it when an edit makes the text too
     * wide.
     */
    String lastName = "";

    /**
     * Fills loadedAreas, loadedAreaLabels, loadedStationsById, loadedStationsByArea and
     * allStations. The count callbacks presize the maps, and the item callbacks create them if no
     * count arrived first.
     */
    TvListCallback initListener = new TvListCallback() {

        @Override
        public void onInitialDataCount(int initialDataCount) {

        }

        @Override
        public void onAreaCount(int areaCount) {
            loadedAreaLabels = new SparseArray<String>(areaCount);
        }

        @Override
        public void onStationCount(int stationCount) {
            loadedStationsById = new SparseArray<TvListStation>(stationCount);
        }

        @Override
        public void onRelationCount(int relationCount) {
            // Reads loadedAreaLabels, so an area count or an area must have arrived before this
            // call. The map is keyed by area, so its capacity follows the number of areas.
            loadedStationsByArea = new SparseArray<ArrayList<TvListStation>>(loadedAreaLabels.size());
        }

        @Override
        public void onArea(TvListArea tvListArea) {
            // Data that arrives after the activity starts finishing is dropped.
            if (!isFinishing()) {
                if (loadedAreas == null) {
                    loadedAreas = new ArrayList<TvListArea>();
                }

                loadedAreas.add(tvListArea);

                if (loadedAreaLabels == null) {
                    loadedAreaLabels = new SparseArray<String>();
                }

                loadedAreaLabels.put(tvListArea.id, tvListArea.label);
            }
        }

        @Override
        public void onStation(TvListStation tvListStation) {
            if (!isFinishing()) {
                if (loadedStationsById == null) {
                    loadedStationsById = new SparseArray<TvListStation>();
                }
                loadedStationsById.put(tvListStation.id, tvListStation);
            }
        }

        @Override
        public void onRelation(TvListAreaStationRelation tvListAreaStationRelation) {
            if (!isFinishing()) {
                if (loadedStationsByArea == null) {
                    loadedStationsByArea = new SparseArray<ArrayList<TvListStation>>();
                }
                // Relations are resolved through loadedStationsById, so stations must arrive
                // before relations, and relations naming an unknown station are skipped. A station
                // is appended to allStations once per relation, so a station listed in several
                // areas appears several times.
                TvListStation station = loadedStationsById.get(tvListAreaStationRelation.stationId);
                if (station != null) {
                    allStations.add(station);
                    Integer areaId = tvListAreaStationRelation.areaId;
                    ArrayList<TvListStation> areaStations = loadedStationsByArea.get(areaId);
                    if (areaStations != null) {
                        areaStations.add(station);
                    } else {
                        areaStations = new ArrayList<TvListStation>();
                        areaStations.add(station);
                        loadedStationsByArea.put(areaId, areaStations);
                    }
                }
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * Fills bscsAreas, bscsAreaLabels, bscsStationsById and bscsStationsByArea for the BS/CS
     * catalogue. It reports no progress, and its completion and failure do nothing, so the loading
     * overlay depends only on the regular download.
     */
    TvListCallback bscsListener = new TvListCallback() {

        @Override
        public void onInitialDataCount(int initialDataCount) {

        }

        @Override
        public void onAreaCount(int areaCount) {
            bscsAreaLabels = new SparseArray<String>(areaCount);
        }

        @Override
        public void onStationCount(int stationCount) {
            bscsStationsById = new SparseArray<TvListStation>(stationCount);
        }

        @Override
        public void onRelationCount(int relationCount) {
            // Reads bscsAreaLabels, so an area count or an area must have arrived first.
            bscsStationsByArea = new SparseArray<ArrayList<TvListStation>>(bscsAreaLabels.size());
        }

        @Override
        public void onArea(TvListArea tvListArea) {
            if (!isFinishing()) {
                if (bscsAreas == null) {
                    bscsAreas = new ArrayList<TvListArea>();
                }

                bscsAreas.add(tvListArea);

                if (bscsAreaLabels == null) {
                    bscsAreaLabels = new SparseArray<String>();
                }

                bscsAreaLabels.put(tvListArea.id, tvListArea.label);
            }
        }

        @Override
        public void onStation(TvListStation tvListStation) {
            if (!isFinishing()) {
                if (bscsStationsById == null) {
                    bscsStationsById = new SparseArray<TvListStation>();
                }
                bscsStationsById.put(tvListStation.id, tvListStation);
            }
        }

        @Override
        public void onRelation(TvListAreaStationRelation tvListAreaStationRelation) {
            if (!isFinishing()) {
                if (bscsStationsByArea == null) {
                    bscsStationsByArea = new SparseArray<ArrayList<TvListStation>>();
                }
                // Stations must arrive before their relations. Unknown station ids are skipped,
                // and no per-area channel number is recorded here, unlike onRelation.
                TvListStation station = bscsStationsById.get(tvListAreaStationRelation.stationId);
                if (station != null) {
                    Integer areaId = tvListAreaStationRelation.areaId;
                    ArrayList<TvListStation> areaStations = bscsStationsByArea.get(areaId);
                    if (areaStations != null) {
                        areaStations.add(station);
                    } else {
                        areaStations = new ArrayList<TvListStation>();
                        areaStations.add(station);
                        bscsStationsByArea.put(areaId, areaStations);
                    }
                }
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * Rebuilt by loadMyAreas each time the name view is tapped. The selection dialog's positions
     * index into it.
     */
    ArrayList<MyAreaEntity> myAreas = new ArrayList<MyAreaEntity>();
    private Boolean landscape = false;
    private TextView constructionSelectView = null;
    private LinearLayout switchButtonLayout = null;
    /**
     * Filled by initListener.onRelation.
     */
    ArrayList<TvListStation> allStations = new ArrayList<TvListStation>();
    public ArrayList<TvListArea> loadedAreas = null;
    public ArrayList<TvListArea> bscsAreas = null;
    public SparseArray<String> loadedAreaLabels = null;
    public SparseArray<String> bscsAreaLabels = null;

    /**
     * Loader threads record a new max or progress and set a flag. run, posted to the handler, then
     * copies only the flagged values to the ProgressBar on the UI thread and clears the flags.
     */
    private final class ProgressUpdater implements Runnable {
        private int progress = 0;
        private int max = 0;
        private boolean progressChanged = false;
        private boolean maxChanged = false;

        /**
         * Sets the progress back to 0 and flags it, so the next run redraws an empty bar.
         */
        public void reset() {
            progress = 0;
            progressChanged = true;
        }

        public void setMax(int max) {
            this.max = max;
            maxChanged = true;
        }

        public void increment() {
            this.progress++;
            progressChanged = true;
        }

        @Override
        public void run() {
            // Skipped once finishing, so a late post does not touch the bar.
            if (!isFinishing()) {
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

    /**
     * Reads the stored list off the UI thread, then starts both downloads from the UI thread. Any
     * read failure leaves loaded as null, and selectedStations becomes null with it.
     */
    private final class AreaLoader implements Runnable {
        @Override
        public void run() {

            AreaStorage storage = new AreaStorage(MyAreaEditorScreen.this, areaId);

            AreaList loaded = null;
            try {
                loaded = storage.readAreas();
            } catch (FileNotFoundException e) {
                // Ignored.
            } catch (Throwable t) {
                // Ignored.
            }

            // selectedStations is static and shared by every instance of this screen. While it is
            // null, hideLoadingOverlay keeps the overlay, so the rows that need it never show.
            selectedStations = loaded;

            // Posted so the loader threads are created and started on the UI thread, and not at
            // all if the screen is finishing.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (!isFinishing()) {
                        // Retrieve list of areas and its stations.
                        areas = null;
                        bscsAreas = null;

                        TvListLoaderThread areaLoader = new TvListLoaderThread(
                                getString(R.string.init_url), MyAreaEditorScreen.this);
                        // The activity is the callback for the regular catalogue, so this download
                        // drives the progress bar and its onComplete hides the overlay.
                        areaLoader.setCallback(MyAreaEditorScreen.this);
                        areaLoader.start();
                        // Retrieve list of BSCS station.
                        TvListLoaderThread bscsLoader = new TvListLoaderThread(
                                getString(R.string.init_bscs_url), MyAreaEditorScreen.this);
                        // If the BS/CS catalogue has not arrived when refreshStations runs, BS/CS
                        // rows get empty labels until the next refresh.
                        bscsLoader.setCallback(bscsListener);
                        bscsLoader.start();
                    }
                }
            });

        }
    }

    /**
     * 显示列表内容（删除，排序）
     *
     * @param preserveChecks
     */
    private void refreshStations(Boolean preserveChecks) {

        // Rebuilds every row from selectedStations, which must not be null. When preserveChecks is
        // false, checkedPositions becomes a new empty list. Either way every row's checked flag is
        // set to preserveChecks.
        if (!preserveChecks) {
            checkedPositions = new ArrayList<Integer>();// 初始化为空
        }
        // 选择状态恢复
        final ArrayList<SelectedStation> selection = new ArrayList<SelectedStation>(
                selectedStations.size());
        // One row per stored entry, in stored order.
        for (AreaList.AreaEntry entry : selectedStations) {
            SelectedStation selStation = new SelectedStation(entry);

            // Majors below 80 are treated as regular areas. All others are BS/CS entries whose
            // area id is major minus 100.
            if (selStation.major < 80) { // なま
                // An entry whose label map has not arrived yet gets a row with empty labels, so
                // rows keep matching the indexes in selectedStations.
                if (areaLabels == null) {
                    selStation.areaLabel = "";
                    selStation.stationLabel = "";
                    selStation.channelNumber = "";
                    selStation.checked = preserveChecks;
                    selection.add(selStation);
                    continue;
                }

                // A missing area label shows as an empty string.
                String areaString = areaLabels.get(selStation.major);
                if (areaString == null) {
                    areaString = "";
                }
                selStation.areaLabel = areaString;

                // 得到电视台信息
                TvListStation station = stationsById.get(selStation.minor);
                String stationString;

                if (station != null) {
                    stationString = station.label;
                } else {
                    stationString = "";
                }

                selStation.stationLabel = stationString;

                // 设置への对应电视台队列
                ArrayList<TvListStation> allStations = stationsByArea.get(selStation.major);

                if (allStations != null) {
                    for (TvListStation sta : allStations) {
                        if (sta.id == selStation.minor) {
                            // onRelation fills areaChannelNumbers in the same step that appends to
                            // stationsByArea, so the inner map exists whenever the station is
                            // found in this list.
                            selStation.channelNumber = areaChannelNumbers.get(selStation.major).get(sta.id);
                        }
                    }
                }

                selStation.checked = preserveChecks;

                selection.add(selStation);
            } else { // BS/CS/局地
                if (bscsAreaLabels == null) {
                    selStation.areaLabel = "";
                    selStation.stationLabel = "";
                    selStation.channelNumber = "";
                    selStation.checked = preserveChecks;
                    selection.add(selStation);
                    continue;
                }

                // For example, a stored major of 103 reads the label of BS/CS area 3.
                int bscsAreaId = selStation.major - 100;
                String areaString = bscsAreaLabels.get(bscsAreaId);
                if (areaString == null) {
                    areaString = "";
                }
                selStation.areaLabel = areaString;

                // 得到电视台信息
                TvListStation station = bscsStationsById.get(selStation.minor);
                String stationString;

                if (station != null) {
                    stationString = station.label;
                } else {
                    stationString = "";
                }

                selStation.stationLabel = stationString;
                // BS/CS rows use the station's own channelNumber, because bscsListener keeps no
                // per-area numbers.
                selStation.channelNumber = (station != null) ? station.channelNumber : "";

                selStation.checked = preserveChecks;

                selection.add(selStation);
            }
        }

        // Check-all is shown only when there is at least one row.
        if (selection.size() > 0) {
            checkAll.setVisibility(View.VISIBLE);
        } else {
            checkAll.setVisibility(View.GONE);
        }
        selectedItems = selection.toArray(new SelectedStation[0]);

        if (selectedAdapter == null) {
            selectedAdapter = new SelectedStationAdapter(this);
        }
        selectedAdapter.setItems(selectedItems);

        // The adapter is attached on the first call. On later calls it is notified and the views
        // invalidated, so row checkboxes rebind from checkedPositions.
        if (listView.getAdapter() != selectedAdapter) {
            listView.setAdapter(selectedAdapter);
        } else {
            selectedAdapter.notifyDataSetChanged();
            listView.invalidateViews();
        }

        // 选中台数信息初始化
        String countLabel = getString(R.string.myarea_station_count_label_format).replace("#c#",
                String.valueOf(selectedStations.size())).replace("#m#", "50");
        stationCountView.setText(countLabel);

        // 選択台数が選択最大数をオーバーしている
        if (selectedStations.size() > 50) {
            stationCountView.setBackgroundColor(getResources().getColor(
                    R.color.myarea_station_count_over_bg));

        } else {
            stationCountView.setBackgroundDrawable(null);
        }
    }

    /**
     * Uses the stored name of list myAreaId. If that name is null or empty, it uses the default
     * name for display position listId. IOException from AreaStorage reaches the caller.
     */
    private static String loadAreaName(Context context, int myAreaId, int listId)
            throws IOException {
        String name = AreaStorage.loadAreaList(context, myAreaId);
        if (name == null || name.length() == 0) {
            name = AppConstants.getAreaDefaultName(context, listId);
        }

        return name;
    }

    /**
     * 重複する項目をアラート表示する。
     *
     * @param duplicate 重複している項目
     */
    private void showDuplicateDialog(AreaList.AreaEntry duplicate) {
        // Reads the regular maps when areaMode is true and the BS/CS maps otherwise, subtracting
        // 100 from a BS/CS major. The station must be present in the chosen map, since its label
        // is read directly.
        if (areaMode) {

            // 当前区域
            String areaName = areaLabels.get(duplicate.major);

            // 当前电视台名称
            String stationName = stationsById.get(duplicate.minor).label;

            PopupDialogs.showAlertDialog(
                    this,
                    getString(R.string.myarea_station_dup_title),
                    getString(R.string.myarea_station_dup_message).replace("#st#", stationName)
                            .replace("#area#", areaName));
        } else {
            String areaName = bscsAreaLabels.get(duplicate.major - 100);
            String stationName = bscsStationsById.get(duplicate.minor).label;

            PopupDialogs.showAlertDialog(
                    this,
                    getString(R.string.myarea_station_dup_title),
                    getString(R.string.myarea_station_dup_message).replace("#st#", stationName)
                            .replace("#area#", areaName));
        }
    }

    /**
     * Each call starts a new thread that rereads the list and restarts both downloads.
     */
    final void startLoading() {
        new Thread(new AreaLoader()).start();
    }

    /**
     * Does nothing while selectedStations is null (its read failed), so the overlay stays. A null
     * stored name falls back to the default label numbered from areaId, e.g. areaId 0 puts 1 in
     * place of #id#.
     */
    private void hideLoadingOverlay() {
        if (!isFinishing() && selectedStations != null) {
            String name = selectedStations.getName();
            if (name != null) {
                nameView.setText(name);
            } else {
                String defName = getString(R.string.myarea_default_name).replace("#id#",
                        String.valueOf(areaId + 1));
                nameView.setText(defName);
            }

            // 刷新区域编辑界面特定区域
            refreshStations(false);

            if (isOverStationLimit()) {
                showStationWarning();
            }

            // Fades the overlay out and only sets it GONE when the animation ends, so it stops
            // covering the list afterwards.
            Animation aminateHide = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
            aminateHide.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });

            loadingView.startAnimation(aminateHide);
        }
    }

    /**
     * 隐藏底部选择框
     */
    final void hideSelector() {
        // Slides the selector out, requests a save of what was toggled, clears all row checks and
        // refreshes the list through hideLoadingOverlay.
        Animation selectorHide = AnimationUtils.loadAnimation(this, R.anim.hide_selector);
        selectorHide.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                selectorView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        // The show animation was started with fill-after, so it is cleared before the hide
        // animation starts.
        try {
            selectorView.clearAnimation();
        } catch (Exception e) {
            // Ignored.
        }
        selectorView.startAnimation(selectorHide);

        // pollThread must already be running, which onResume ensures while the screen is visible.
        pollThread.requestSave();

        // 取消选中状态
        checkedPositions.clear();
        checkedCount = 0;
        checkAll.setChecked(false);
        // 隐藏删除按钮
        deleteAllView.setVisibility(View.GONE);
        // Reused to refresh the name and rows after the selector's additions. It also replays the
        // fade on the loading view.
        hideLoadingOverlay();

        // 如果选择的台数多于上限
        if (isOverStationLimit()) {
            showStationWarning();
        }

        selectorVisible = false;
    }

    /**
     * More than 50 stored entries counts as over the limit; exactly 50 is allowed. A list that
     * could not be read is not over it.
     */
    private static boolean isOverStationLimit() {
        return selectedStations != null && selectedStations.size() > 50;
    }

    /**
     * Fills the warning with the limit of 50 and shows its layout. Tapping the close view hides
     * the layout again, and the warning comes back on the next refresh if the list is still over
     * the limit.
     */
    private void showStationWarning() {
        TextView warningBody = (TextView) findViewById(R.id.station_count_warn_body);
        warningBody.setText(getString(R.string.myarea_station_count_warn_body).replace("#m#", "50"));

        findViewById(R.id.station_count_warn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                findViewById(R.id.station_count_warn_layout).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.station_count_warn_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds myAreas. On first use it lists ids 0, 1 and 2 and stores "0,1,2" with a maximum of
     * 3. Otherwise it parses the stored comma list, pads it to three ids, and loads each name.
     * Exceptions are printed, and myAreas keeps whatever was added before the failure.
     */
    public void loadMyAreas() {
        try {
            myAreas.clear();
            if (AppPreferences.getFirstTimeUseMySchedule(this)) {
                String name;
                int maxMyProgram = 3;
                for (int i = 0; i < maxMyProgram; i++) {
                    // The stored id and the display position are the same here, so a missing name
                    // defaults by that number.
                    name = loadAreaName(this, i, i);
                    if (name != null && name.length() > 0) {
                        myAreas.add(new MyAreaEntity(i, name));
                    }

                }

                // get default max my program

                AppPreferences.setMaxMyProgram(this, maxMyProgram);
                AppPreferences.setListAreaId(this, "0,1,2");
                AppPreferences.setFirstTimeUseMySchedule(this, false);
            } else {
                String listAreaId = AppPreferences.getListAreaId(this);

                // Ids are decimal strings. One that does not parse stops the loop through the
                // outer catch.
                String[] areIds = listAreaId.split(",");
                if (areIds != null) {
                    // One id is padded with the lowest id below 10 that differs from it, added at
                    // index 1. For example, "0" gains "1", and "4" gains "0".
                    if (areIds.length == 1) {
                        for (int i = 0; i < 10; i++) {
                            if (i != Integer.parseInt(areIds[0])) {
                                areIds = ArrayUtils.add(areIds, 1, String.valueOf(i));
                                break;
                            }

                        }
                    }
                    // Two ids, stored or just padded, gain the lowest unused id below 10. For
                    // example, "0,1" becomes "0,1,2". Only this branch writes the list back along
                    // with a maximum of 3.
                    if (areIds.length == 2) {
                        for (int i = 0; i < 10; i++) {
                            if (i != Integer.parseInt(areIds[0])
                                    && i != Integer.parseInt(areIds[1])) {
                                areIds = ArrayUtils.add(areIds, 2, String.valueOf(i));
                                break;
                            }

                        }

                        AppPreferences.setMaxMyProgram(this, 3);
                        AppPreferences.setListAreaId(this, StringJoiner.join(areIds, ","));

                    }

                    for (int i = 0; i < areIds.length; i++) {
                        // The default name is chosen by display position i, not by the stored id.
                        String name = loadAreaName(this, Integer.parseInt(areIds[i]), i);
                        if (name != null && name.length() > 0) {
                            myAreas.add(new MyAreaEntity(Integer.parseInt(areIds[i]), name));
                        }

                        // The header shows the name at areaPos even when it is empty.
                        if (i == areaPos) {
                            nameView.setText(name);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // TvListCallback overrides.

    @Override
    public void onInitialDataCount(int initialDataCount) {
        // Runs on the loader thread. The bar's maximum is the total item count, progress restarts
        // at 0, and the bar is made visible on the UI thread.
        if (!isFinishing()) {
            progressUpdater.setMax(initialDataCount);
            progressUpdater.reset();
            handler.post(progressUpdater);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onAreaCount(int areaCount) {
        // Each download replaces the label map with one presized to the area count.
        areaLabels = new SparseArray<String>(areaCount);
    }

    @Override
    public void onStationCount(int stationCount) {
        stationsById = new SparseArray<TvListStation>(stationCount);
    }

    @Override
    public void onRelationCount(int relationCount) {
        // Sized from the relation count, although the map is keyed by area id.
        stationsByArea = new SparseArray<ArrayList<TvListStation>>(relationCount);
    }

    @Override
    public void onArea(TvListArea tvListArea) {
        if (!isFinishing()) {
            if (areas == null) {
                areas = new ArrayList<TvListArea>();
            }
            areas.add(tvListArea);

            if (areaLabels == null) {
                areaLabels = new SparseArray<String>();
            }
            areaLabels.put(tvListArea.id, tvListArea.label);

            // Areas advance the progress directly on the loader thread and then post the update.
            progressUpdater.increment();
            handler.post(progressUpdater);
        }
    }

    @Override
    public void onStation(TvListStation tvListStation) {
        if (!isFinishing()) {
            if (stationsById == null) {
                stationsById = new SparseArray<TvListStation>();
            }
            stationsById.put(tvListStation.id, tvListStation);

            // Stations advance the progress from a posted runnable on the UI thread, and not at
            // all once the screen is finishing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        progressUpdater.increment();
                        handler.post(progressUpdater);
                    }
                }
            });
        }
    }

    @Override
    public void onRelation(TvListAreaStationRelation tvListAreaStationRelation) {
        if (!isFinishing()) {
            if (stationsByArea == null) {
                stationsByArea = new SparseArray<ArrayList<TvListStation>>();
            }
            // Stations must arrive before relations. A relation for an unknown station is dropped
            // and adds no progress.
            TvListStation station = stationsById.get(tvListAreaStationRelation.stationId);
            if (station != null) {
                // One TvListStation object is shared by every area that lists it. Its
                // channelNumber therefore holds the value from the last relation read for that
                // station. The number for each area is kept in areaChannelNumbers.
                station.channelNumber = tvListAreaStationRelation.channelNumber;
                Integer areaId = tvListAreaStationRelation.areaId;
                SparseArray<String> channels = areaChannelNumbers.get(areaId);
                if (channels == null) {
                    channels = new SparseArray<String>();
                    areaChannelNumbers.put(areaId, channels);
                }
                // For example, station 7 listed as channel 4 in area 1 and channel 6 in area 2
                // keeps both numbers here.
                channels.put(station.id, tvListAreaStationRelation.channelNumber);
                ArrayList<TvListStation> areaStations = stationsByArea.get(areaId);
                if (areaStations != null) {
                    areaStations.add(station);
                } else {
                    areaStations = new ArrayList<TvListStation>();
                    areaStations.add(station);
                    stationsByArea.put(areaId, areaStations);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            progressUpdater.increment();
                            handler.post(progressUpdater);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onComplete() {
        // Hiding the overlay is what first fills the list, so rows appear only after the regular
        // catalogue completes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoadingOverlay();
            }
        });

    }

    @Override
    public void onFailure() {
        // Offers a retry. Retrying clears both area lists and restarts both downloads, including
        // the BS/CS one. Cancel leaves the overlay in place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    PopupDialogs.showConfirmDialogWithButtons(MyAreaEditorScreen.this,
                            getString(R.string.error),
                            getString(R.string.myarea_failed_to_download), 0, new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    if (!isFinishing()) {
                                        areas = null;
                                        bscsAreas = null;
                                        TvListLoaderThread areaLoader = new TvListLoaderThread(
                                                getString(R.string.init_url),
                                                MyAreaEditorScreen.this);
                                        areaLoader.setCallback(MyAreaEditorScreen.this);
                                        areaLoader.start();

                                        TvListLoaderThread bscsLoader = new TvListLoaderThread(
                                                getString(R.string.init_bscs_url),
                                                MyAreaEditorScreen.this);
                                        bscsLoader.setCallback(bscsListener);
                                        bscsLoader.start();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            }, getString(R.string.retry), getString(android.R.string.cancel));
                }
            }
        });
    }

    // Event handlers
    @Override
    public void onBackPressed() {
        // 反馈指定区域真编辑结果信息
        Intent i = new Intent();
        // This path always returns RESULT_OK with areaPos, and the current list name once it is
        // read.
        i.putExtra("area_id", areaPos);
        if (selectedStations != null) {
            i.putExtra("area_name", selectedStations.getName());
        }
        setResult(RESULT_OK, i);

        // setResult must run before this call, because super finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value keeps the previous landscape flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        }

        final Boolean isLandscape = landscape;

        if (switchButtonLayout != null) {
            if (isLandscape) {
                switchButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                switchButtonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        // In landscape both selector buttons get zero width and weight 5, so they share the row
        // equally. In portrait each fills the width of the vertical layout.
        if (areaButton != null) {
            if (isLandscape) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 5);
                areaButton.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                areaButton.setLayoutParams(params);
            }
        }

        if (bscsAreaButton != null) {
            if (isLandscape) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 5);
                bscsAreaButton.setLayoutParams(params);

            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                bscsAreaButton.setLayoutParams(params);
            }
        }

        if (constructionSelectView != null) {
            if (isLandscape) {
                // Landscape uses the label variant whose name says it has no newline, fitting the
                // single-row layout.
                constructionSelectView.setText(getString(R.string.myarea_station_label_not_newline));
            } else {
                constructionSelectView.setText(getString(R.string.myarea_station_label));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        // Fresh check state for this screen, since the list is static and may hold indexes from an
        // earlier instance.
        checkedPositions = new ArrayList<Integer>();

        // Cleared so hideLoadingOverlay waits for this screen's own read rather than reusing a
        // list left by an earlier instance.
        selectedStations = null;

        try {
            Configuration config = getResources().getConfiguration();
            // Any orientation other than portrait hides the status bar.
            if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setContentView(R.layout.myarea_editor_new);

            // 加载并显示区域编辑画面操作说明
            if (AppPreferences.isDialogTutorialShown(MyAreaEditorScreen.this, 7)) {
                PopupDialogs.showTutorialDialog(this, 7, getString(R.string.tut_my_area_edit));
            }

            loadingView = findViewById(R.id.loading);
            loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

            nameView = (TextView) findViewById(R.id.myarea_name);
            listView = (ListView) findViewById(R.id.list);
            stationCountView = (TextView) findViewById(R.id.myarea_station_count);
            deleteAllView = findViewById(R.id.delete_all);
            checkAll = (CheckBox) findViewById(R.id.check_all);

            addStationButton = (TextView) findViewById(R.id.btn_add_station);
            addBscsButton = (TextView) findViewById(R.id.btn_add_bscs);

            // This button leaves for MainScreen instead of opening the in-screen selector.
            addBscsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 保存当前选择的编号
                    int currentSelected = areaPos + 48;
                    AppPreferences.setLastSelectedAreaId(getApplicationContext(), currentSelected);
                    startActivity(new Intent(getApplicationContext(), MainScreen.class));
                }
            });

            addStationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The selector is inflated from its ViewStub on the first tap only, and its
                    // listeners are bound once. Later taps only reset its state and show it.
                    if (selectorView == null) {

                        selectorView = ((ViewStub) findViewById(R.id.stub_selector)).inflate();
                        areaButton = (Button) selectorView.findViewById(R.id.area);
                        bscsAreaButton = (Button) selectorView.findViewById(R.id.area_bcs);

                        stationListView = (ListView) selectorView.findViewById(R.id.stations);
                        executeView = selectorView.findViewById(R.id.execute);
                        selectorCountView = (TextView) selectorView.findViewById(R.id.my_station_count);
                        switchButtonLayout = (LinearLayout) selectorView.findViewById(R.id.layout_switch_button);
                        constructionSelectView = (TextView) selectorView.findViewById(R.id.text_construction_select);

                        areaButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AreaDialog().showDialog();
                            }
                        });

                        bscsAreaButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new BscsAreaDialog().showDialog();
                            }
                        });

                        stationListView.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // The tapped station from whichever area list the adapter
                                // currently holds.
                                TvListStation station = (TvListStation) stationAdapter.getItem(position);

                                if (areaMode) { // なま的情况

                                    // A regular entry is keyed by the chosen area and the station.
                                    // For example, area 5 and station 12 give (5, 12). A tap adds
                                    // the entry when contains is false and removes it when
                                    // contains is true.
                                    AreaList.AreaEntry areaEntry = new AreaList.AreaEntry(
                                            selectedAreaId, station.id);
                                    if (!selectedStations.contains(areaEntry)) {
                                        // Before adding, any stored entry with the same area and
                                        // station shows the duplicate alert and unchecks the row
                                        // instead.
                                        for (int i = 0; i < selectedStations.size(); i++) {
                                            AreaList.AreaEntry n = selectedStations.get(i);
                                            if (n.minor == station.id && n.major == selectedAreaId) {
                                                stationListView.setItemChecked(position, false);
                                                showDuplicateDialog(n);
                                                return;
                                            }
                                        }

                                        selectedStations.addEntry(areaEntry);

                                        stationListView.setItemChecked(position, true);
                                    } else {
                                        selectedStations.remove(areaEntry);

                                        stationListView.setItemChecked(position, false);
                                    }
                                } else { // BCS的场合
                                    // BS/CS entries carry the area id plus 100. For example, BS/CS
                                    // area 2 and station 15 give (102, 15).
                                    AreaList.AreaEntry areaEntry = new AreaList.AreaEntry(
                                            selectedBscsAreaId + 100,
                                            station.id);
                                    if (!selectedStations.contains(areaEntry)) {
                                        for (int i = 0; i < selectedStations.size(); i++) {
                                            AreaList.AreaEntry n = selectedStations.get(i);
                                            // In BS/CS mode, a station id already stored under any
                                            // BS/CS area blocks the add.
                                            if (n.minor == station.id && n.major >= 80) {
                                                stationListView.setItemChecked(position, false);
                                                showDuplicateDialog(n);
                                                return;
                                            }
                                        }

                                        selectedStations.addEntry(areaEntry);

                                        stationListView.setItemChecked(position, true);
                                    } else {
                                        selectedStations.remove(areaEntry);

                                        stationListView.setItemChecked(position, false);
                                    }
                                }
                                // 余量更新
                                if (selectedStations != null) {
                                    String countLabel = getString(
                                            R.string.myarea_station_count_label_format).replace(
                                            "#c#", String.valueOf(selectedStations.size()))
                                            .replace("#m#", "50");
                                    selectorCountView.setText(countLabel);
                                } else {
                                    String countLabel = getString(
                                            R.string.myarea_station_count_label_format).replace(
                                            "#c#", "0").replace("#m#", "50");
                                    selectorCountView.setText(countLabel);
                                }
                            }
                        });

                        // Closing through this button saves and refreshes the list, exactly as the
                        // back key does while the selector is open.
                        executeView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSelector();
                            }
                        });
                    }

                    // 设置电视台数量显示
                    if (selectedStations != null) {
                        String countLabel = getString(R.string.myarea_station_count_label_format)
                                .replace("#c#", String.valueOf(selectedStations.size())).replace(
                                        "#m#", "50");
                        selectorCountView.setText(countLabel);
                    } else {
                        String countLabel = getString(R.string.myarea_station_count_label_format)
                                .replace("#c#", "0").replace("#m#", "50");
                        selectorCountView.setText(countLabel);
                    }
                    // 重置selector表示状态
                    selectedAreaId = AppPreferences
                            .getMyAreaLastSelectedSourceAreaSelectorId(MyAreaEditorScreen.this);
                    selectedBscsAreaId = AppPreferences
                            .getMyAreaLastSelectedSourceBCSSelectorId(MyAreaEditorScreen.this);
                    Integer areaId = selectedBscsAreaId;
                    areaButton.setText(getString(R.string.default_area));
                    bscsAreaButton.setText(getString(R.string.default_bcs));
                    stationListView.setAdapter(null);

                    Animation aminateShow = AnimationUtils.loadAnimation(MyAreaEditorScreen.this,
                            R.anim.show_selector);
                    // Fill-after keeps the selector at its end position once the slide-in
                    // finishes.
                    aminateShow.setFillAfter(true);

                    selectorView.setVisibility(View.VISIBLE);
                    selectorView.startAnimation(aminateShow);
                    selectorVisible = true;
                }
            });

            // 设置我的地域切换按钮
            nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 刷新我的地域
                    loadMyAreas();
                    // 对地域选择框进行 设置
                    try {
                        new AreaSelectDialog(MyAreaEditorScreen.this,
                                areaPos, myAreas, getString(R.string.tab_my_bangumi))
                                .setListener(new AreaSelectDialog.AreaSelectListener() {
                            @Override
                            public void onSelected(int which) {
                                // 保存指定大类的真编号
                                areaPos = which;
                                if (myAreas != null && myAreas.size() > 0) {
                                    MyAreaEntity temp = myAreas.get(areaPos);
                                    areaId = temp.getAreaId();
                                }
                                // 重新加载地域
                                startLoading();
                                if (myAreas != null && myAreas.size() > 0) {
                                    MyAreaEntity temp = myAreas.get(areaPos);
                                    nameView.setText("" + temp.getAreaName());
                                }
                            }
                        }).show();
                    } catch (Throwable t) {
                        // Ignored.
                    }
                }
            });

            // 区域列表全选框点击事件
            checkAll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking adds every index 0 to size minus 1 to checkedPositions. Unchecking
                    // empties it. refreshStations(isChecked) then keeps those indexes when
                    // checking and replaces them with a new empty list when unchecking.
                    if (checkAll.isChecked()) {
                        checkedPositions.clear();
                        for (int i = 0; i < selectedStations.size(); i++) {
                            checkedPositions.add(i);
                        }
                    } else {
                        checkedPositions.clear();
                    }

                    Boolean isChecked = checkAll.isChecked();
                    for (int i = 0; i < selectedItems.length; i++) {
                        selectedItems[i].checked = isChecked;
                    }

                    // The delete button is visible exactly when at least one row is checked.
                    if (isChecked) {
                        checkedCount = selectedItems.length;
                        deleteAllView.setVisibility(View.VISIBLE);
                    } else {
                        checkedCount = 0;
                        deleteAllView.setVisibility(View.GONE);
                    }

                    refreshStations(isChecked);
                }
            });

            // 区域列表全选删除按钮点击事件
            deleteAllView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Asks for confirmation with the checked count. The checked entries are
                    // collected first and then removed together with removeAll, so removing one
                    // entry cannot shift the indexes of the others.
                    if (selectedStations != null && selectedStations.size() != 0) {

                        PopupDialogs.showConfirmDialog(MyAreaEditorScreen.this,
                                getString(R.string.myarea_confirm_delete_item_title),
                                getString(R.string.myarea_confirm_delete_all_item_message).replace(
                                        "#num_check#", (checkedCount + "")), 0,
                                new ConfirmCallback() {

                                    @Override
                                    public void onConfirm() {
                                        ArrayList<Object> temp = new ArrayList<Object>();
                                        for (int i = 0; i < selectedStations.size(); i++) {
                                            if (checkedPositions.contains(i)) {
                                                temp.add(selectedStations.get(i));
                                            }
                                        }
                                        selectedStations.removeAll(temp);

                                        checkedCount = 0;
                                        checkAll.setChecked(false);
                                        deleteAllView.setVisibility(View.GONE);
                                        // Resets the regular area choice and drops selectedItems,
                                        // which refreshStations rebuilds immediately.
                                        selectedAreaId = 0;
                                        selectedItems = null;
                                        pollThread.requestSave();
                                        refreshStations(false);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                    }
                }
            });

            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });

            View custom = findViewById(R.id.btn_edit_name);
            custom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    try {
                        // Init view.
                        View renameView = getLayoutInflater().inflate(R.layout.myarea_rename_dialog,
                                null);

                        final EditText text = (EditText) renameView.findViewById(R.id.text1);

                        // The dialog starts with the label ChannelLabels returns for areaPos.
                        text.setText(ChannelLabels.getChannelName(MyAreaEditorScreen.this, areaPos)); // 文本框上面的文字

                        nameWeight = ProgramFormatter.displayWidth(text.getText().toString());

                        InputFilter filter = new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end,
                                                       Spanned dest, int dstart, int dend) {

                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                                        return "";
                                    }
                                }
                                if (source.length() == 0) {
                                    return "";
                                } else {
                                    if ((ProgramFormatter.displayWidth(source.toString()) + nameWeight) > 20) {

                                        return ("");
                                    }
                                    nameWeight += ProgramFormatter.displayWidth(source
                                            .toString());

                                }
                                return source;
                            }
                        };
                        // The starting text is the first accepted value and sets the initial
                        // width.
                        lastName = text.getText().toString();
                        nameWeight = ProgramFormatter.displayWidth(lastName);
                        text.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable arg0) {
                                // An edit whose width is over 20 and differs from the accepted
                                // width is undone by restoring lastName. That setText runs this
                                // method again with a width equal to nameWeight, which is then
                                // accepted. For example, accepted width 18 and an edit reaching 22
                                // reverts.
                                String p = arg0.toString();
                                if (arg0 != null && arg0.length() > 0) {
                                    if (ProgramFormatter.displayWidth(arg0.toString()) > 20
                                            && ProgramFormatter.displayWidth(arg0.toString()) != nameWeight) {
                                        text.setText(lastName);
                                    } else {
                                        nameWeight = ProgramFormatter
                                                .displayWidth(arg0.toString());
                                        lastName = arg0.toString();
                                    }
                                }

                            }

                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                                          int arg3) {

                            }

                            @Override
                            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                                      int arg3) {

                            }
                        });
                        // The dialog is shown first so its window exists, then resized to
                        // PopupDialogs.dialogWidth and centred.
                        final AlertDialog dialog = new AlertDialog.Builder(MyAreaEditorScreen.this).setView(renameView)
                                .show();

                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wl = window.getAttributes();
                        wl.width = PopupDialogs.dialogWidth;
                        wl.gravity = Gravity.CENTER;
                        window.setAttributes(wl);

                        Button buttonOK = (Button) renameView.findViewById(R.id.btn_ok);
                        Button buttonCancel = (Button) renameView.findViewById(R.id.btn_cancel);

                        buttonOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Get name and call the renaming method.
                                dialog.dismiss();
                                // Only a non-empty name that differs from the current one is
                                // stored, shown and saved. This needs selectedStations to be
                                // loaded.
                                String name = text.getText().toString();

                                if (name != null && name.length() > 0
                                        && !name.equals(selectedStations.getName())) {
                                    selectedStations.setName(name);
                                    nameView.setText(name);
                                    pollThread.requestSave();
                                }
                            }
                        });

                        buttonCancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        });
                    } catch (Throwable t) {
                        // Ignored.
                    }
                }
            });

            // Both extras default to 0. Loading starts only after every listener above is bound.
            areaId = getIntent().getIntExtra("MyAreaEditor.AreaID", 0); // 得到地域ID
            areaPos = getIntent().getIntExtra("MyAreaEditor.AreaPos", 0);

            startLoading(); // 开始地域编辑画面数据加载
        } catch (Throwable ex) {
            // Ignored.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 停止广告图片显示
        try {
            AdstirTerminate.a(this);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // Back closes an open selector first. A list over 50 entries shows the limit alert and
        // keeps the screen open. Otherwise the screen finishes with areaPos under
        // "MyAreaEditor.AreaID", returning RESULT_OK only if a save was requested.
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (selectorVisible) {
                    hideSelector();
                    return true;
                } else if (isOverStationLimit()) {
                    PopupDialogs.showAlertDialog(this,
                            getString(R.string.myarea_station_count_warn_title),
                            getString(R.string.myarea_station_count_warn_body).replace("#m#", "50"));
                    return true;
                } else {
                    Intent i = new Intent();
                    i.putExtra("MyAreaEditor.AreaID", areaPos);
                    setResult(edited ? RESULT_OK : RESULT_CANCELED, i);
                    finish();
                }
                break;
        }

        return super.onKeyDown(pKeyCode, pEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stopping wakes the thread from its wait. A save still pending at that moment is
            // written once more before the loop ends.
            pollThread.stopLoop();
        } catch (Exception ex) {
            // Ignored.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new thread each time, since a stopped SaveThread does not restart.
            pollThread = new SaveThread();
            pollThread.start();
        } catch (Exception ex) {
            // Ignored.
        }
    }

    /**
     * run holds the thread's monitor except while inside wait(100), so requestSave and stopLoop,
     * both synchronized, take effect only between ticks. Every tick builds AreaStorage with the
     * current areaId, so after a list switch saves go to the new list. A failed write keeps
     * saveRequested set and is tried again on the next tick.
     */
    final class SaveThread extends Thread {
        private boolean stopped = false;
        private boolean saveRequested = false;

        public synchronized void stopLoop() {
            stopped = true;
            notifyAll();
        }

        public synchronized void requestSave() {
            // Marks the session as edited even before the write succeeds.
            edited = true;
            saveRequested = true;
        }

        @Override
        public synchronized void run() {
            try {
                while (!stopped) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        // Ignored.
                    }

                    AreaStorage storage = new AreaStorage(MyAreaEditorScreen.this, areaId);
                    if (saveRequested) {
                        try {
                            storage.writeAreas(selectedStations);
                            saveRequested = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                // Ignored.
            }
        }
    }

    /**
     * Base for row button listeners. It keeps the screen and a row position that getView sets
     * through setPosition on each bind.
     */
    private abstract static class PositionClickListener implements View.OnClickListener {
        protected int position;
        protected final MyAreaEditorScreen screen;

        public PositionClickListener(MyAreaEditorScreen screen) {
            this.screen = screen;
        }

        public final void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Row model built by refreshStations. It copies major and minor from a stored entry and adds
     * the labels, the channel number and a checked flag.
     */
    final static class SelectedStation extends AreaList.AreaEntry {
        public String areaLabel;
        public String stationLabel;
        public String channelNumber;
        public Boolean checked;

        public SelectedStation(AreaList.AreaEntry entry) {
            super(entry.major, entry.minor);
        }
    }

    /**
     * Views of one recycled row plus the listeners last bound to them, kept as the row's tag.
     */
    private final static class ViewHolder {
        public TextView channelView;
        public TextView areaView;
        public TextView stationView;
        public View upView;
        public View downView;
        public View deleteView;
        public CheckBox selectCheckBox;

        public PositionClickListener upListener;
        public PositionClickListener downListener;
        public PositionClickListener deleteListener;
    }

    /**
     * Lists the regular areas and preselects the one last chosen, or index 0 when it is not found.
     * Tapping an item or pressing OK applies the checked row: it stores the area, switches
     * areaMode to true, fills the station list in catalogue order and checks stations already
     * stored under that area.
     */
    private final class AreaDialog {
        private int selectedId;

        public void showDialog() {
            final MyAreaEditorScreen screen = MyAreaEditorScreen.this;

            // Returns without a dialog until the regular catalogue has arrived.
            if (areas == null || areas.size() <= 0) {
                return;
            }

            final ArrayList<String> labels = new ArrayList<String>(areas.size());
            final ArrayList<String> labelIds = new ArrayList<String>(areas.size());
            selectedId = AppPreferences
                    .getMyAreaLastSelectedSourceAreaSelectorId(MyAreaEditorScreen.this);
            int selectedIndex = 0;
            for (int i = 0; i < areas.size(); i++) {
                TvListArea area = areas.get(i);
                labels.add(area.label);
                labelIds.add(area.label);
                if (selectedId == area.id) {
                    selectedIndex = i;
                }
            }

            final Dialog dialog = new Dialog(screen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            Window window = dialog.getWindow();
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.tvTitle);
            dialogTitle.setText(R.string.edit_myarea_title_area);
            // overrides theme.
            final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);

            listView.setAdapter(new ArrayAdapter<String>(MyAreaEditorScreen.this,
                    R.layout.selector_item, labelIds));
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                    dialog.dismiss();
                    final AreaDialog self = AreaDialog.this;

                    // Uses the row checked in the list rather than the tapped index which.
                    int selectedItemPos = listView.getCheckedItemPosition();
                    self.selectedId = areas.get(selectedItemPos).id;

                    // 保存指定区域なま的id
                    selectedAreaId = selectedId;
                    // 做成指定区域id对应なま的
                    AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(MyAreaEditorScreen.this, selectedId);

                    Integer areaId = selectedAreaId;
                    String areaString = areaLabels.get(areaId);
                    areaButton.setText(areaString);

                    areaMode = true;
                    ArrayList<TvListStation> allStations = stationsByArea.get(areaId);
                    TvListStation[] newStationList;
                    if (allStations != null) {
                        newStationList = allStations.toArray(new TvListStation[0]);
                    } else {
                        newStationList = new TvListStation[0];
                    }

                    if (stationAdapter == null) {
                        stationAdapter = new StationAdapter(MyAreaEditorScreen.this);
                    }
                    stationAdapter.setStations(newStationList);

                    if (stationListView.getAdapter() != stationAdapter) {
                        stationListView.setAdapter(stationAdapter);
                    } else {
                        stationAdapter.notifyDataSetChanged();
                        stationListView.invalidateViews();
                    }

                    // Select the list items as appropriate.
                    stationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    // One probe entry is reused, with its minor set to each listed station in
                    // turn.
                    AreaList.AreaEntry searched = new AreaList.AreaEntry(selectedAreaId, 0);
                    new StringBuilder().append(selectedStations.size());
                    for (int i = 0; i < newStationList.length; i++) {
                        searched.minor = newStationList[i].id;
                        // With an empty list every station is unchecked. Otherwise each row's
                        // check follows contains for (area, station).
                        if (selectedStations != null && selectedStations.size() == 0) {
                            stationListView.setItemChecked(i, false);
                        } else {
                            stationListView.setItemChecked(i, selectedStations.contains(searched));
                        }
                    }
                }
            });

            // OK applies the currently checked row by the same steps as a tap.
            Button okButton = (Button) dialog.findViewById(R.id.btn_yes);

            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    final AreaDialog self = AreaDialog.this;

                    int selectedItemPos = listView.getCheckedItemPosition();
                    self.selectedId = areas.get(selectedItemPos).id;

                    // 保存指定区域なま的id
                    selectedAreaId = selectedId;
                    // 做成指定区域id对应なま的
                    AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(MyAreaEditorScreen.this, selectedId);

                    Integer areaId = selectedAreaId;
                    String areaString = areaLabels.get(areaId);
                    areaButton.setText(areaString);

                    areaMode = true;
                    ArrayList<TvListStation> allStations = stationsByArea.get(areaId);
                    TvListStation[] newStationList;
                    if (allStations != null) {
                        newStationList = allStations.toArray(new TvListStation[0]);
                    } else {
                        newStationList = new TvListStation[0];
                    }

                    if (stationAdapter == null) {
                        stationAdapter = new StationAdapter(MyAreaEditorScreen.this);
                    }
                    stationAdapter.setStations(newStationList);

                    if (stationListView.getAdapter() != stationAdapter) {
                        stationListView.setAdapter(stationAdapter);
                    } else {
                        stationAdapter.notifyDataSetChanged();
                        stationListView.invalidateViews();
                    }

                    // Select the list items as appropriate.
                    stationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    AreaList.AreaEntry searched = new AreaList.AreaEntry(selectedAreaId, 0);
                    new StringBuilder().append(selectedStations.size());
                    for (int i = 0; i < newStationList.length; i++) {
                        searched.minor = newStationList[i].id;
                        if (selectedStations != null && selectedStations.size() == 0) {
                            stationListView.setItemChecked(i, false);
                        } else {
                            stationListView.setItemChecked(i, selectedStations.contains(searched));
                        }
                    }
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Same flow as AreaDialog for BS/CS areas. It switches areaMode to false and looks stations up
     * under id plus 100 in the stored list.
     */
    private final class BscsAreaDialog {
        private int selectedId;

        public void showDialog() {
            final MyAreaEditorScreen screen = MyAreaEditorScreen.this;

            if (bscsAreas == null || bscsAreas.size() <= 0) {
                return;
            }

            final ArrayList<String> labels = new ArrayList<String>(bscsAreas.size());
            final ArrayList<String> labelIds = new ArrayList<String>(bscsAreas.size());
            selectedId = AppPreferences
                    .getMyAreaLastSelectedSourceBCSSelectorId(MyAreaEditorScreen.this);
            int selectedIndex = 0;
            for (int i = 0; i < bscsAreas.size(); i++) {
                TvListArea area = bscsAreas.get(i);
                labels.add(area.label);
                labelIds.add(area.label);
                if (selectedId == area.id) {
                    selectedIndex = i;
                }
            }

            final Dialog dialog = new Dialog(screen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            Window window = dialog.getWindow();
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.tvTitle);
            dialogTitle.setText(R.string.edit_myarea_title_bscs);
            // overrides theme.
            final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
            listView.setAdapter(new ArrayAdapter<String>(MyAreaEditorScreen.this,
                    R.layout.selector_item, labelIds));
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                    dialog.dismiss();
                    final BscsAreaDialog self = BscsAreaDialog.this;

                    int selectedItemPos = listView.getCheckedItemPosition();
                    self.selectedId = bscsAreas.get(selectedItemPos).id;

                    // 保存指定区域标准ID
                    selectedBscsAreaId = self.selectedId;
                    // 做成指定区域标准ID的标准选择记号
                    AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(MyAreaEditorScreen.this, self.selectedId);

                    Integer areaId = selectedBscsAreaId;
                    String areaString = bscsAreaLabels.get(areaId);
                    bscsAreaButton.setText(areaString);

                    areaMode = false;
                    ArrayList<TvListStation> allStations = new ArrayList<TvListStation>();

                    // 得到指定检索标准区域ID下某电视台是否存在
                    allStations = bscsStationsByArea.get(areaId);
                    if (allStations != null) { // 数据是否存在
                        // Sorts the stored BS/CS list in place by channelNumber as text, so the
                        // order stays for later opens. Text comparison puts "10" before "9".
                        Collections.sort(allStations, new Comparator<TvListStation>() {

                            @Override
                            public int compare(TvListStation station1, TvListStation station2) {
                                return (station1.channelNumber.equals(station2.channelNumber)) ? 0
                                        : (station1.channelNumber.compareTo(station2.channelNumber) > 0 ? 1
                                        : -1);
                            }

                        });
                    }
                    TvListStation[] newStationList;
                    if (allStations != null) {
                        newStationList = allStations.toArray(new TvListStation[0]);
                    } else {
                        newStationList = new TvListStation[0];
                    }

                    if (stationAdapter == null) {
                        stationAdapter = new StationAdapter(MyAreaEditorScreen.this);
                    }
                    stationAdapter.setStations(newStationList);

                    if (stationListView.getAdapter() != stationAdapter) {
                        stationListView.setAdapter(stationAdapter);
                    } else {
                        stationAdapter.notifyDataSetChanged();
                        stationListView.invalidateViews();
                    }

                    // Select the list items as appropriate.
                    stationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    // BS/CS entries are stored with the 100 offset, so the probe uses it too. For
                    // example, area 3 searches major 103.
                    AreaList.AreaEntry searched = new AreaList.AreaEntry(
                            selectedBscsAreaId + 100, 0);
                    new StringBuilder().append(selectedStations.size());
                    for (int i = 0; i < newStationList.length; i++) {
                        searched.minor = newStationList[i].id;
                        if (selectedStations != null && selectedStations.size() == 0) {
                            stationListView.setItemChecked(i, false);
                        } else {
                            stationListView.setItemChecked(i, selectedStations.contains(searched));
                        }
                    }
                }
            });

            Button okButton = (Button) dialog.findViewById(R.id.btn_yes);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    final BscsAreaDialog self = BscsAreaDialog.this;

                    int selectedItemPos = listView.getCheckedItemPosition();
                    self.selectedId = bscsAreas.get(selectedItemPos).id;

                    // 保存指定区域标准ID
                    selectedBscsAreaId = self.selectedId;
                    // 做成指定区域标准ID的标准选择记号
                    AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(MyAreaEditorScreen.this, self.selectedId);

                    Integer areaId = selectedBscsAreaId;
                    String areaString = bscsAreaLabels.get(areaId);
                    bscsAreaButton.setText(areaString);

                    areaMode = false;
                    ArrayList<TvListStation> allStations = new ArrayList<TvListStation>();
                    allStations = bscsStationsByArea.get(areaId);
                    if (allStations != null) {

                        // 根据schedule上的channelnumber排序
                        Collections.sort(allStations, new Comparator<TvListStation>() {

                            @Override
                            public int compare(TvListStation station1, TvListStation station2) {
                                return (station1.channelNumber.equals(station2.channelNumber)) ? 0
                                        : (station1.channelNumber.compareTo(station2.channelNumber) > 0 ? 1
                                        : -1);
                            }

                        });

                    }
                    TvListStation[] newStationList;
                    if (allStations != null) {
                        newStationList = allStations.toArray(new TvListStation[0]);
                    } else {
                        newStationList = new TvListStation[0];
                    }

                    if (stationAdapter == null) {
                        stationAdapter = new StationAdapter(MyAreaEditorScreen.this);
                    }
                    stationAdapter.setStations(newStationList);

                    if (stationListView.getAdapter() != stationAdapter) {
                        stationListView.setAdapter(stationAdapter);
                    } else {
                        stationAdapter.notifyDataSetChanged();
                        stationListView.invalidateViews();
                    }

                    // Select the list items as appropriate.
                    stationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    AreaList.AreaEntry searched = new AreaList.AreaEntry(
                            selectedBscsAreaId + 100, 0);
                    new StringBuilder().append(selectedStations.size());
                    for (int i = 0; i < newStationList.length; i++) {
                        searched.minor = newStationList[i].id;
                        if (selectedStations != null && selectedStations.size() == 0) {
                            stationListView.setItemChecked(i, false);
                        } else {
                            stationListView.setItemChecked(i, selectedStations.contains(searched));
                        }
                    }
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Rows for the selector's station list. Each row reads "ch", the channel number, two spaces
     * and the label. For example, "ch4" followed by the station name.
     */
    private final static class StationAdapter extends BaseAdapter {
        private final Resources resources;
        private final LayoutInflater inflater;

        private TvListStation[] stations;

        public StationAdapter(MyAreaEditorScreen screen) {
            this.inflater = screen.getLayoutInflater();
            this.resources = screen.getResources();
        }

        public void setStations(TvListStation[] stations) {
            this.stations = stations;
        }

        @Override
        public int getCount() {
            return stations == null ? 0 : stations.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the array return null instead of throwing.
            return (position >= 0 && position < getCount()) ? stations[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.selector_item_multi, null);
            }

            // The row's CheckedTextView is kept as its tag. Only a newly inflated view is styled
            // to 14sp with the platform's light primary text colour.
            Object t = convertView.getTag();
            CheckedTextView cv;
            if (t != null) {
                cv = (CheckedTextView) t;
            } else {
                cv = (CheckedTextView) convertView.findViewById(R.id.text1);
            }

            if (t == null) {
                cv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cv.setTextColor(resources.getColorStateList(android.R.color.primary_text_light));
                convertView.setTag(cv);
            }

            cv.setText("ch" + stations[position].channelNumber + "  "
                    + stations[position].label);
            return convertView;
        }
    }

    /**
     * Rows of the edited list with a checkbox and up, down and delete buttons. New listeners
     * capturing the row position are created on every bind, so recycled views act on the row they
     * currently show.
     */
    private static final class SelectedStationAdapter extends BaseAdapter {
        private final MyAreaEditorScreen screen;
        private final LayoutInflater inflater;
        private SelectedStation[] items;

        private int getStationCount() {
            return items == null ? 0 : items.length;
        }

        public SelectedStationAdapter(MyAreaEditorScreen screen) {
            this.screen = screen;
            this.inflater = screen.getLayoutInflater();
        }

        public void setItems(SelectedStation[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return getStationCount();
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < getStationCount()) ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SelectedStation station = items[position];
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.myarea_station_item, null);

                holder = new ViewHolder();
                holder.channelView = (TextView) convertView.findViewById(R.id.channel);
                holder.areaView = (TextView) convertView.findViewById(R.id.area);
                holder.stationView = (TextView) convertView.findViewById(R.id.station);
                holder.upView = convertView.findViewById(R.id.up);
                holder.downView = convertView.findViewById(R.id.down);
                holder.deleteView = convertView.findViewById(R.id.delete);
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.select_station);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The channel comes first and then "ch". For example, "4ch".
            holder.channelView.setText(station.channelNumber + "ch");
            holder.areaView.setText(station.areaLabel);
            holder.stationView.setText(station.stationLabel);

            // 快捷按钮View显示
            holder.upView.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
            holder.downView
                    .setVisibility((position < getStationCount() - 1) ? View.VISIBLE : View.INVISIBLE);

            // Toggles this row in checkedPositions and checkedCount. Check-all is ticked when
            // every row is checked, and the delete button shows while any row is checked.
            holder.selectCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkedPositions.contains(position)) {
                        checkedCount--;
                        checkedPositions.remove(Integer.valueOf(position));

                    } else {
                        checkedCount++;
                        checkedPositions.add(Integer.valueOf(position));
                    }

                    if (checkedCount == screen.selectedItems.length) {
                        screen.checkAll.setChecked(true);
                    } else {
                        screen.checkAll.setChecked(false);
                    }

                    if (checkedCount == 0) {
                        screen.deleteAllView.setVisibility(View.GONE);
                    } else {
                        screen.deleteAllView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // 向上按钮点击事件
            holder.upListener = new PositionClickListener(screen) {
                @Override
                public void onClick(View arg0) {
                    // Move up.
                    Boolean needUp = checkedPositions.contains(Integer.valueOf(position));
                    Boolean up = checkedPositions.contains(Integer.valueOf(position - 1));

                    if (needUp && !up) {
                        checkedPositions.add(Integer.valueOf(position - 1));
                        checkedPositions.remove(Integer.valueOf(position));

                    }

                    if (!needUp && up) {
                        checkedPositions.add(Integer.valueOf(position));
                        checkedPositions.remove(Integer.valueOf(position - 1));

                    }

                    try {
                        if (position > 0 && position < selectedStations.size()) {
                            // 调换位置并且保存信息
                            selectedStations.insert(position - 1, selectedStations.get(position));

                            // 设置为已经选择状态，否则会重置为默认无选择状态
                            screen.refreshStations(true);
                            screen.pollThread.requestSave();
                        }
                    } catch (Throwable t) {
                        // Ignored.
                    }
                }
            };

            holder.upView.setOnClickListener(holder.upListener);

            // 往下的按钮点击事件
            holder.downListener = new PositionClickListener(screen) {
                @Override
                public void onClick(View arg0) {
                    // Move down.
                    Boolean needDown = checkedPositions.contains(Integer.valueOf(position));
                    Boolean down = checkedPositions.contains(Integer.valueOf(position + 1));

                    if (needDown && !down) {
                        checkedPositions.add(Integer.valueOf(position + 1));
                        checkedPositions.remove(Integer.valueOf(position));

                    }

                    if (!needDown && down) {
                        checkedPositions.add(Integer.valueOf(position));
                        checkedPositions.remove(Integer.valueOf(position + 1));

                    }
                    try {
                        if (position >= 0 && position < selectedStations.size() - 1) {
                            // 调换位置并且保存信息
                            selectedStations.insert(position + 2, selectedStations.get(position));

                            screen.refreshStations(true);
                            screen.pollThread.requestSave();
                        }
                    } catch (Throwable t) {
                        // Ignored.
                    }
                }
            };

            holder.downView.setOnClickListener(holder.downListener);

            // 删除按钮点击事件
            holder.deleteListener = new PositionClickListener(screen) {
                @Override
                public void onClick(View arg0) {
                    if (position >= 0 && position < selectedStations.size()) {
                        final SelectedStation station = (SelectedStation) screen.selectedAdapter.getItem(position);
                        PopupDialogs.showConfirmDialog(screen,
                                screen.getString(R.string.myarea_confirm_delete_item_title),
                                screen.getString(R.string.myarea_confirm_delete_item_message)
                                        .replace("#station#", station.stationLabel).replace(
                                                "#area#", station.areaLabel), 0,
                                new ConfirmCallback() {

                                    @Override
                                    public void onConfirm() {
                                        selectedStations.remove(position);
                                        screen.pollThread.requestSave();

                                        checkedCount = 0;
                                        screen.checkAll.setChecked(false);
                                        screen.deleteAllView.setVisibility(View.GONE);
                                        checkedPositions.clear();

                                        screen.refreshStations(false);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                    }
                }
            };

            holder.deleteView.setOnClickListener(holder.deleteListener);

            holder.upListener.setPosition(position);
            holder.downListener.setPosition(position);
            holder.deleteListener.setPosition(position);

            // Taken from checkedPositions on each bind so a recycled view shows this row's own
            // check state.
            holder.selectCheckBox.setChecked(checkedPositions.contains(Integer.valueOf(position)));

            return convertView;

        }
    }
}
