/*
 * Edits one stored my-area station selection: a list of area/station entries that is read from
 * AreaStorage for the current position, shown as editable rows and written back. The first view
 * creation starts three background loads. StationLoadTask reads the static selection, and two
 * TvListLoaderThread instances fill the terrestrial maps (through this fragment's callbacks) and
 * the BS/CS maps (through bcsLoadListener). Each load ends by posting onStationsLoaded to the
 * main-thread handler, which returns until selection is set and then rebuilds editorItems from
 * whatever maps exist. The selector adds and removes entries and stops at 50; row buttons reorder,
 * check and delete them. Edits lead to pollThread.markSaveRequested (the selector's when it
 * closes), so SelectionSaveThread posts a write within about 100 ms.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.annotation.SuppressLint;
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
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import tv.calleza.AppConstants;
import tv.belteren.R;
import unnamed.ArrayUtils;
import unnamed.StringJoiner;
import unnamed.TvListLoaderThread;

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

/**
 * The type My area editor fragment.
 */
public final class MyAreaEditorFragment extends BaseTabFragment implements TvListLoaderThread.TvListCallback
{
	/**
	 * Maximum number of stations in a my area.
	 */
	static final int MAX_STATION = 50;
	/**
	 * The constant selection.
	 */
	public static AreaList selection = null;
	/**
	 * The constant checkedPositions.
	 */
	public static ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	/**
	 * Station list last published by a station-list screen (AppTabStationExcludeFragment on Back).
	 */
	public static ArrayList<AreaList.AreaEntry> stationEntries = new ArrayList<AreaList.AreaEntry>();
	/**
	 * The constant checkedCount.
	 */
	public static int checkedCount = 0;
	/**
	 * The constant pendingReload.
	 */
	public static Boolean pendingReload = false;
	/**
	 * The constant selectionChanged.
	 */
	public static Boolean selectionChanged = false;
	/**
	 * The constant savedAreaId.
	 */
	public static int savedAreaId = 0;
	/**
	 * The Root view.
	 */
	View rootView;
	/**
	 * The Stations pending.
	 */
	public Boolean stationsPending = true;
	/**
	 * The Loading view.
	 */
	private View loadingView = null;
	/**
	 * The Loading progress.
	 */
	private ProgressBar loadingProgress = null;
	/**
	 * The My area name view.
	 */
	TextView myAreaNameView = null;
	/**
	 * The Editor list.
	 */
	private ListView editorList = null;
	/**
	 * The Selector view.
	 */
	private View selectorView = null;
	/**
	 * The Switch button layout.
	 */
	private LinearLayout switchButtonLayout = null;
	/**
	 * The Area button.
	 */
	private Button areaButton = null;
	/**
	 * The Bcs area button.
	 */
	private Button bcsAreaButton = null;
	/**
	 * The Construction select label.
	 */
	private TextView constructionSelectLabel = null;
	/**
	 * The Station list.
	 */
	ListView stationList = null;
	/**
	 * The Execute view.
	 */
	private View executeView = null;
	/**
	 * The Editor station count.
	 */
	private TextView editorStationCount = null;
	/**
	 * The Selector station count.
	 */
	TextView selectorStationCount = null;
	/**
	 * The Check all box.
	 */
	public CheckBox checkAllBox;
	/**
	 * The Delete all view.
	 */
	View deleteAllView;
	/**
	 * The Program list button.
	 */
	private TextView gotoProgramListButton;
	/**
	 * The Add station button.
	 */
	private TextView addStationButton;
	/**
	 * The My bangumi button.
	 */
	private TextView myBangumiButton;
	/**
	 * The Position.
	 */
	int position = 0;
	/**
	 * The Selected index.
	 */
	int selectedIndex = 0;

	/**
	 * The Poll thread.
	 */
	SelectionSaveThread pollThread = null;
	/**
	 * The Progress updater.
	 */
	private ProgressUpdater progressUpdater = new ProgressUpdater();
	/**
	 * The Editor items.
	 */
	EditorItem[] editorItems = null;
	/**
	 * The Area list.
	 */
	private ArrayList<TvListArea> areaList = null;
	/**
	 * The Bcs areas.
	 */
	public ArrayList<TvListArea> bcsAreas = null;
	/**
	 * The Stashed bcs areas.
	 */
	public ArrayList<TvListArea> stashedBcsAreas = null;
	/**
	 * The Area names.
	 */
	private SparseArray<String> areaNames = null;
	/**
	 * The Bcs area names.
	 */
	public SparseArray<String> bcsAreaNames = null;
	/**
	 * The Stashed area names.
	 */
	public SparseArray<String> stashedAreaNames = null;
	/**
	 * The Stations by id.
	 */
	private SparseArray<TvListStation> stationsById = null;
	/**
	 * The Bcs stations by id.
	 */
	private SparseArray<TvListStation> bcsStationsById = null;
	/**
	 * The Stashed stations by id.
	 */
	private SparseArray<TvListStation> stashedStationsById = null;
	/**
	 * The Bcs stations by area.
	 */
	private SparseArray<ArrayList<TvListStation>> bcsStationsByArea = null;
	/**
	 * The Stations by area.
	 */
	private SparseArray<ArrayList<TvListStation>> stationsByArea = null;
	/**
	 * The channel number of each station, per area.
	 */
	private SparseArray<SparseArray<String>> areaChannelNumbers = new SparseArray<SparseArray<String>>();
	/**
	 * The Stashed stations by area.
	 */
	private SparseArray<ArrayList<TvListStation>> stashedStationsByArea = null;
	/**
	 * The All stations.
	 */
	ArrayList<TvListStation> allStations = new ArrayList<TvListStation>();
	/**
	 * The Editor adapter.
	 */
	private EditorListAdapter editorAdapter = null;
	/**
	 * The Station adapter.
	 */
	StationAdapter stationAdapter = null;
	/**
	 * The Area id.
	 */
	int areaId = 0;
	/**
	 * The Bcs area id.
	 */
	int bcsAreaId = 0;
	/**
	 * The Selector visible.
	 */
	private boolean selectorVisible = false;
	/**
	 * The Edited.
	 */
	private boolean edited = false;
	/**
	 * The Handler.
	 */
	private Handler handler;
	/**
	 * The Area mode.
	 */
	Boolean areaMode = true;
	/**
	 * The Name length.
	 */
	int nameLength = 0;
	/**
	 * The Name text.
	 */
	String nameText = "";

	/**
	 * The Area load listener.
	 */
	TvListLoaderThread.TvListCallback areaLoadListener = new TvListLoaderThread.TvListCallback()
	{
		// The areaLoadListener callbacks fill only the stashed maps and allStations. The maps that
		// refreshEditorList and the selector read are left untouched, and onComplete does nothing,
		// so no rows are rebuilt from this data.
		public void onAreaCount(int count)
		{
			stashedAreaNames = new SparseArray<String>(count);
		}

		public void onArea(TvListArea area)
		{
			// Callbacks that arrive after the activity began finishing are dropped.
			if (mainActivity.isFinishing()) return;

			if (stashedBcsAreas == null) stashedBcsAreas = new ArrayList<TvListArea>();
			stashedBcsAreas.add(area);
			if (stashedAreaNames == null) stashedAreaNames = new SparseArray<String>();
			stashedAreaNames.put(area.id, area.label);
		}

		public void onStationCount(int count)
		{
			stashedStationsById = new SparseArray<TvListStation>(count);
		}

		public void onStation(TvListStation station)
		{
			if (mainActivity.isFinishing()) return;

			if (stashedStationsById == null)
				stashedStationsById = new SparseArray<TvListStation>();
			stashedStationsById.put(station.id, station);
		}

		public void onRelationCount(int count)
		{
			// The map is sized by the number of areas already named, not by count, so
			// stashedAreaNames must exist here and the area callbacks have to come before the
			// relation count.
			stashedStationsByArea = new SparseArray<ArrayList<TvListStation>>(stashedAreaNames.size());
		}

		public void onRelation(TvListAreaStationRelation relation)
		{
			if (mainActivity.isFinishing()) return;

			if (stashedStationsByArea == null)
				stashedStationsByArea = new SparseArray<ArrayList<TvListStation>>();

			// Relations whose station id was not delivered through onStation are skipped. Each
			// accepted relation appends the station to allStations, so a station listed in two
			// areas is added twice.
			TvListStation station = stashedStationsById.get(relation.stationId);
			if (station == null) return;
			allStations.add(station);

			Integer areaId = relation.areaId;

			ArrayList<TvListStation> l = stashedStationsByArea.get(areaId);
			if (l != null) {
				l.add(station);
			} else {
				l = new ArrayList<TvListStation>();
				l.add(station);
				stashedStationsByArea.put(areaId, l);
			}
		}

		public void onComplete()
		{
		}

		public void onInitialDataCount(int count) {
		}

		public void onFailure() {
			// A failed load of this data only re-enables the tab widget; no retry is offered from
			// here.
			mainActivity.setTabWidgetEnabled(true);
		}
	};
	/**
	 * The Bcs load listener.
	 */
	TvListLoaderThread.TvListCallback bcsLoadListener = new TvListLoaderThread.TvListCallback()
	{
		// bcsLoadListener builds the BS/CS maps that the selector and refreshEditorList read for
		// entries whose major is 80 or more. onAreaCount replaces bcsAreas, onStationCount
		// replaces bcsStationsById and onRelationCount replaces bcsStationsByArea, so a repeated
		// load starts from empty collections.
		public void onAreaCount(int count)
		{
			bcsAreaNames = new SparseArray<String>(count);
			bcsAreas = new ArrayList<TvListArea>();
		}

		public void onArea(TvListArea area)
		{
			if (mainActivity.isFinishing()) return;

			if (bcsAreas == null) bcsAreas = new ArrayList<TvListArea>();
			bcsAreas.add(area);
			if (bcsAreaNames == null) bcsAreaNames = new SparseArray<String>();
			bcsAreaNames.put(area.id, area.label);
		}

		public void onStationCount(int count)
		{
			bcsStationsById = new SparseArray<TvListStation>(count);
		}

		public void onStation(TvListStation station)
		{
			if (mainActivity.isFinishing()) return;

			if (bcsStationsById == null)
				bcsStationsById = new SparseArray<TvListStation>();
			bcsStationsById.put(station.id, station);
		}

		public void onRelationCount(int count)
		{
			// Sized by the number of BS/CS areas already named, so bcsAreaNames must exist before
			// the relation count arrives.
			bcsStationsByArea = new SparseArray<ArrayList<TvListStation>>(bcsAreaNames.size());
		}

		public void onRelation(TvListAreaStationRelation relation)
		{
			if (mainActivity.isFinishing()) return;

			if (bcsStationsByArea == null)
				bcsStationsByArea = new SparseArray<ArrayList<TvListStation>>();

			// Unknown station ids are skipped. Unlike the terrestrial onRelation, the channel is
			// not copied from the relation, so BS/CS rows and their sort order use the station's
			// own channelNumber.
			TvListStation station = bcsStationsById.get(relation.stationId);
			if (station == null) return;

			Integer areaId = relation.areaId;

			ArrayList<TvListStation> l = bcsStationsByArea.get(areaId);
			if (l != null) {
				l.add(station);
			} else {
				l = new ArrayList<TvListStation>();
				l.add(station);
				bcsStationsByArea.put(areaId, l);
			}
		}

		public void onComplete()
		{
			// Posted so that onStationsLoaded runs on the thread the handler was created on in
			// onCreateView, which is the main thread where views may be changed.
			handler.post(new Runnable() {
				public void run()
				{
					onStationsLoaded();
				}
			});
		}

		public void onInitialDataCount(int count) {
		}

		// A failed BS/CS load shows nothing and leaves the tab widget as it is; the terrestrial
		// onFailure is the one that offers a retry.
		public void onFailure() {
		}
	};
	/**
	 * True when the last known orientation was landscape. It is set in onCreateView and
	 * onConfigurationChanged and read by applyOrientation when the selector opens or the
	 * configuration changes.
	 */
	private Boolean landscape = false;
	/**
	 * The list of my areas that loadMyAreas rebuilds. selectedIndex indexes into it, and the area
	 * id of an entry is the value position takes.
	 */
	ArrayList<MyAreaEntity> myAreas = new ArrayList<MyAreaEntity>();

	/**
	 * Instantiates a new My area editor fragment.
	 */
	public MyAreaEditorFragment() {

	}

	/**
	 * Instantiates a new My area editor fragment.
	 *
	 * @param areaId     the area id
	 * @param selectedId the selected id
	 */
	@SuppressLint("ValidFragment")
	public MyAreaEditorFragment(int areaId, int selectedId) {
		// position selects the AreaStorage slot that StationLoadTask reads and SelectionSaveThread
		// writes. Copying it into the static savedAreaId means a pending reload in onResume finds
		// no change to apply.
		position = areaId;
		savedAreaId = areaId;
		selectedIndex = selectedId;
	}

	/**
	 * Shows the stations of the selected terrestrial area in the selector.
	 */
	private void showAreaStations() {
		Integer intAreaId = areaId;
		areaMode = true;
		// areaNames and stationsByArea must already be loaded. areaId comes from the terrestrial
		// dialog or from preferences when the selector opens.
		String areaName = areaNames.get(intAreaId);
		areaButton.setText(areaName);
		ArrayList<TvListStation> stations =
				stationsByArea.get(intAreaId);
		TvListStation[] stationArray = (stations != null) ?
				stations.toArray(new TvListStation[0]) :
				new TvListStation[0];
		// One adapter is shared with showBcsStations. When it is already attached, the new array
		// only needs a refresh instead of a new setAdapter call.
		if (stationAdapter == null) {
			stationAdapter = new StationAdapter(MyAreaEditorFragment.this);
		}
		stationAdapter.setStations(stationArray);
		if (stationList.getAdapter() != stationAdapter) {
			stationList.setAdapter(stationAdapter);
		} else {
			stationAdapter.notifyDataSetChanged();
			stationList.invalidateViews();
		}

		stationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// One entry object is reused for the lookups: its major stays areaId and its minor is set
		// to each station id in turn. A row is checked only when that exact area and station pair
		// is in selection.
		AreaList.AreaEntry entry = new AreaList.AreaEntry(areaId, 0);

		for (int i = 0; i < stationArray.length; i++) {
			entry.minor = stationArray[i].id;
			// With no selection, or an empty one, every row is unchecked, which also clears marks
			// left over from the list shown before.
			if ((selection == null) || (selection.size() == 0)) {
				stationList.setItemChecked(i, false);
			} else {
				stationList.setItemChecked(i, selection.contains(entry));
			}
		}
	}

	/**
	 * Shows the stations of the selected BS/CS area in the selector, sorted by channel.
	 */
	private void showBcsStations() {
		Integer intAreaId = bcsAreaId;
		String areaName = bcsAreaNames.get(intAreaId);
		bcsAreaButton.setText(areaName);
		areaMode = false;
		new ArrayList<TvListStation>();
		ArrayList<TvListStation> stations =
				bcsStationsByArea.get(intAreaId);
		if (stations != null) {
			// The sort is done in place, so the list kept in bcsStationsByArea stays in channel
			// order afterwards. The order compares channel strings (see StationChannelComparator).
			Collections.sort(stations, new StationChannelComparator());
		}
		TvListStation[] stationArray = (stations != null) ?
				stations.toArray(new TvListStation[0]) :
				new TvListStation[0];
		if (stationAdapter == null) {
			stationAdapter = new StationAdapter(MyAreaEditorFragment.this);
		}
		stationAdapter.setStations(stationArray);
		if (stationList.getAdapter() != stationAdapter) {
			stationList.setAdapter(stationAdapter);
		} else {
			stationAdapter.notifyDataSetChanged();
			stationList.invalidateViews();
		}
		stationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows are checked by an exact (bcsAreaId, station id) match, while onStationItemClick
		// refuses a station already chosen under any BS/CS area. A station picked in another BS/CS
		// area therefore shows unchecked here but cannot be added.
		AreaList.AreaEntry entry = new AreaList.AreaEntry(bcsAreaId, 0);

		for (int i = 0; i < stationArray.length; i++) {
			entry.minor = stationArray[i].id;
			if ((selection == null) || (selection.size() == 0)) {
				stationList.setItemChecked(i, false);
			} else {
				stationList.setItemChecked(i, selection.contains(entry));
			}
		}
	}

	/**
	 * Rebuilds the rows of the editor list from the current selection.
	 *
	 * @param checked whether the rows are marked as selected
	 */
	void refreshEditorList(Boolean checked) {
		// Without checked, the row marks are dropped by giving checkedPositions a new empty list.
		// With checked, the existing marks are kept so that getView can show them.
		if(!checked){
			checkedPositions = new ArrayList<Integer>();
		}

		// Every branch below adds exactly one row per entry, in selection order, so editorItems[i]
		// always describes selection.get(i). The delete, move and check listeners depend on that
		// index match.
		ArrayList<EditorItem> l = new ArrayList<EditorItem>(selection.size());
		// Locks the fragment, the same monitor that the synchronized terrestrial callbacks hold,
		// so onArea, onStation and onRelation cannot change the maps while the rows are read.
		synchronized (this) {
		for (AreaList.AreaEntry a: selection) {
			EditorItem e = new EditorItem(a);

			// Entries whose major is below 80 are looked up in the terrestrial maps, and all
			// others in the BS/CS maps.
			if ( e.major < 80 ){
				// An entry whose source maps are not loaded yet gets a row with empty names, so
				// editorItems keeps matching the indexes in selection.
				if ((areaNames == null) || (stationsByArea == null)) {
					e.areaName = "";
					e.stationName = "";
					e.channelNumber = "";
					e.selected = checked;
					l.add(e);
					continue;
				}

				// Construct the editor item using data from the lists.

				e.areaName = areaNames.get(e.major);
				if (e.areaName == null) e.areaName = "";

				// A station id that is missing from stationsById gives an empty name, but the row
				// is still added.
				TvListStation station = stationsById.get(e.minor);
				if (station != null) {
					e.stationName = station.label;
				} else {
					e.stationName = "";
				}
				// The channel is taken from areaChannelNumbers for this row's own area. It is left
				// unset when the station is not listed under that area.
				ArrayList<TvListStation> ss = stationsByArea.get(e.major);
				if (ss != null) {
					for (TvListStation s : ss) {
						if (s.id == e.minor) {

							e.channelNumber = areaChannelNumbers.get(e.major).get(s.id);
						}
					}
				}
				e.selected = checked;
				l.add(e);
			}else{
				if (bcsAreaNames == null) {
					e.areaName = "";
					e.stationName = "";
					e.channelNumber = "";
					e.selected = checked;
					l.add(e);
					continue;
				}

				// Construct the editor item using data from the lists.

				e.areaName = bcsAreaNames.get(e.major);
				if (e.areaName == null) e.areaName = "";

				TvListStation station = bcsStationsById.get(e.minor);
				if (station != null) {
					e.stationName = station.label;
				} else {
					e.stationName = "";
				}

				// BS/CS rows take the channel straight from the station object, because
				// bcsLoadListener never overwrites it.
				e.channelNumber = (station == null) ? "" : station.channelNumber;
				e.selected = checked;
				l.add(e);
			}
		}
		}

		// The check-all box is shown only while there is at least one row.
		if(l.size() > 0){
			checkAllBox.setVisibility(View.VISIBLE);
		}else{
			checkAllBox.setVisibility(View.GONE);
		}

		// editorItems is replaced by a new array on every rebuild, and the adapter is created once
		// and then only given the new array.
		editorItems = l.toArray(new EditorItem[0]);
		if (editorAdapter == null){
			editorAdapter = new EditorListAdapter(this);
		}
		editorAdapter.setItems(editorItems);
		if (editorList.getAdapter() != editorAdapter) {
			editorList.setAdapter(editorAdapter);
		} else {
			editorAdapter.notifyDataSetChanged();
			editorList.invalidateViews();
		}

		String labelText = mainActivity.getString(R.string.myarea_station_count_label_format);
		// Example: with 12 entries, #c# becomes 12 and #m# becomes 50 in the label format.
		labelText = labelText.replace("#c#", String.valueOf(selection.size()));
		labelText = labelText.replace("#m#", String.valueOf(MAX_STATION));

		editorStationCount.setText(labelText);

		// The over-limit colour is shown only above 50 entries; exactly 50 clears the background.
		if (selection.size() > MAX_STATION) {
			editorStationCount.setBackgroundColor(getResources().getColor(R.color.myarea_station_count_over_bg));
		} else {
			editorStationCount.setBackgroundDrawable(null);
		}

	}

	/**
	 * Show duplicate warning.
	 *
	 * @param entry the entry
	 */
	private void showDuplicateWarning(AreaList.AreaEntry entry)
	{
		// The maps are chosen by areaMode, the kind of list shown last, rather than by the entry's
		// major. The entry's station must be present in the chosen station map, because its label
		// is read directly.
		if (areaMode) {
			String areaName = areaNames.get(entry.major);
			String stationName = stationsById.get(entry.minor).label;

			String message = mainActivity.getString(R.string.myarea_station_dup_message);
			message = message.replace("#st#", stationName);
			message = message.replace("#area#", areaName);

			PopupDialogs.showAlertDialog(mainActivity,
					mainActivity.getString(R.string.myarea_station_dup_title), message);
		}else{
			String areaName = bcsAreaNames.get(entry.major);
			String stationName = bcsStationsById.get(entry.minor).label;

			String message = mainActivity.getString(R.string.myarea_station_dup_message);
			message = message.replace("#st#", stationName);
			message = message.replace("#area#", areaName);

			PopupDialogs.showAlertDialog(mainActivity,
					mainActivity.getString(R.string.myarea_station_dup_title), message);
		}
	}

	/**
	 * Apply orientation.
	 *
	 * @param screenOrientation the screen orientation
	 */
	private void applyOrientation(Boolean screenOrientation){
		// Every view changed here belongs to the lazily inflated selector. Before showSelector
		// runs they are all null, and this call changes nothing.
		if (switchButtonLayout != null) {
			if(screenOrientation){
				switchButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
			}else{
				switchButtonLayout.setOrientation(LinearLayout.VERTICAL);
			}
		}

		if (areaButton != null) {
			// Landscape puts both area buttons side by side with zero width and equal weight 5.
			// Portrait stacks them at full width.
			if(screenOrientation){
				LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
				areaButton.setLayoutParams(buttonParam);
			}else{
				LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				areaButton.setLayoutParams(buttonParam);
			}

		}
		if (bcsAreaButton != null) {
			if(screenOrientation){
				LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
				bcsAreaButton.setLayoutParams(buttonParam);
			}else{
				LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				bcsAreaButton.setLayoutParams(buttonParam);
			}
		}
		if (constructionSelectLabel != null) {
			if(screenOrientation){
				constructionSelectLabel.setText(mainActivity.getString(
						R.string.myarea_station_label_not_newline));
			}else{
				constructionSelectLabel.setText(mainActivity.getString(
						R.string.myarea_station_label));
			}
		}
	}

	/**
	 * Handles a click on a station in the selector: adds or removes it from the selection.
	 *
	 * @param position the position of the clicked station
	 */
	void onStationItemClick(int position)
	{
		// The adapter holds the stations of the area picked last, so position maps straight to one
		// of them. Which kind of area it is follows areaMode.
		TvListStation station = (TvListStation)
				stationAdapter.getItem(position);

		// Without a loaded selection nothing can be added or removed, so the tap's check mark is
		// undone.
		if (selection == null) {
			stationList.setItemChecked(position, false);
			return;
		}

		if (areaMode) {
			AreaList.AreaEntry entry = new AreaList.AreaEntry(areaId, station.id);

			// A tap toggles. An entry that is not yet present is added after the limit and
			// duplicate checks, and an entry that is present is removed.
			if (!selection.contains(entry)) {
				// The test is >=, so with 50 entries the next add is refused: the row is unchecked
				// and the over-limit dialog is shown.
				if ((selection != null) && (selection.size() >= MAX_STATION)) {
					stationList.setItemChecked(position, false);
					showOverLimitDialog();
					return;
				}
				for (int i = 0; i < selection.size(); i++) {
					AreaList.AreaEntry d = selection.get(i);
					if ((d.minor == station.id) && (d.major == areaId)) {
						stationList.setItemChecked(position, false);
						showDuplicateWarning(d);
						return;
					}
				}
				selection.addEntry(entry);
				stationList.setItemChecked(position, true);
			} else {
				selection.remove(entry);
				stationList.setItemChecked(position, false);
			}
		} else {
			AreaList.AreaEntry entry = new AreaList.AreaEntry(bcsAreaId, station.id);

			if (!selection.contains(entry)) {
				if ((selection != null) && (selection.size() >= MAX_STATION)) {
					stationList.setItemChecked(position, false);
					showOverLimitDialog();
					return;
				}
				// The BS/CS check matches on station id, so a station already chosen under any
				// BS/CS area is refused.
				for (int i = 0; i < selection.size(); i++) {
					AreaList.AreaEntry d = selection.get(i);
					if (d.minor == station.id && d.major >= 80) {
						stationList.setItemChecked(position, false);
						showDuplicateWarning(d);
						return;
					}
				}
				selection.addEntry(entry);
				stationList.setItemChecked(position, true);
			} else {
				selection.remove(entry);
				stationList.setItemChecked(position, false);
			}
		}

		// Only the selector's own count label is refreshed here. The editor rows are rebuilt when
		// hideSelector calls onStationsLoaded.
		if (selection != null) {
			String labelText = mainActivity.getString(R.string.myarea_station_count_label_format);
			labelText = labelText.replace("#c#", String.valueOf(selection.size()));
			labelText = labelText.replace("#m#", String.valueOf(MAX_STATION));

			selectorStationCount.setText(labelText);
		} else {
			String labelText = mainActivity.getString(R.string.myarea_station_count_label_format);
			labelText = labelText.replace("#c#", String.valueOf(0));
			labelText = labelText.replace("#m#", String.valueOf(MAX_STATION));

			selectorStationCount.setText(labelText);
		}
		selectionChanged = true;
	}

	/**
	 * Checks whether the selection limit is surpassed or not.
	 *
	 * @return {@code true} if the limit is crossed, {@code false}
	 * otherwise.
	 */
	private static boolean isOverLimit()
	{
		// A selection that could not be read is not over the limit. Exactly MAX_STATION (50)
		// entries is not over it either.
		return (selection != null && selection.size() > MAX_STATION);
	}

	/**
	 * Show station count warning message.
	 */
	private void showStationCountWarning() {
		// The warning body gets #m# replaced with 50. Tapping station_count_warn hides the whole
		// warning layout again.
		TextView text = (TextView) rootView.findViewById(R.id.station_count_warn_body);
		text.setText(getString(R.string.myarea_station_count_warn_body).replace("#m#", String.valueOf(MAX_STATION)));
		rootView.findViewById(R.id.station_count_warn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rootView.findViewById(R.id.station_count_warn_layout).setVisibility(View.GONE);
			}
		});
		rootView.findViewById(R.id.station_count_warn_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Show over limit dialog.
	 */
	void showOverLimitDialog()
	{
		// Same text as the in-page warning, shown as a modal alert. The selector uses it when an
		// add is refused, and the Back key uses it while the selection is over 50.
		PopupDialogs.showAlertDialog(mainActivity,
				getString(R.string.myarea_station_count_warn_title),
				mainActivity.getString(R.string.myarea_station_count_warn_body).replace("#m#", String.valueOf(MAX_STATION)));
	}

	/**
	 * Update my area name.
	 */
	void updateMyAreaName(){
		if (myAreas != null && myAreas.size() > 0) {
			// selectedIndex must be a valid index into myAreas. An empty list leaves the name view
			// as it is.
			MyAreaEntity myAreaEntity = myAreas.get(selectedIndex);
			myAreaNameView.setText("" + myAreaEntity.getAreaName());
		}
	}

	/**
	 * Start station load.
	 */
	void startStationLoad()
	{
		// Each call starts a new thread running StationLoadTask, which replaces the static
		// selection with what it reads for the current position.
		Thread thread = new Thread(new StationLoadTask());
		thread.start();
	}

	/**
	 * Fetch area list.
	 */
	private void fetchAreaList()
	{
		if (mainActivity.isFinishing()) return;

		// Loads the BS/CS data from the init_bscs_url resource. bcsLoadListener receives the
		// results and ends in onStationsLoaded; the terrestrial list ends there too.
		TvListLoaderThread loader = new TvListLoaderThread(
				mainActivity.getString(R.string.init_bscs_url), mainActivity);
		loader.setCallback(bcsLoadListener);
		loader.start();
		// The terrestrial areas and stations (init_url) come to this fragment's own callbacks.
		TvListLoaderThread areaLoader = new TvListLoaderThread(
				mainActivity.getString(R.string.init_url), mainActivity);
		areaLoader.setCallback(this);
		areaLoader.start();
	}

	/**
	 * On stations loaded.
	 */
	private void onStationsLoaded()
	{
		// Posted runs can arrive after the activity started finishing or after the fragment was
		// removed, and both cases return early.
		if (mainActivity.isFinishing()) return;
		if (!isAdded()) return;
		// A list load can end before StationLoadTask has read the selection; its own call follows.
		if (selection == null) return;

		// An unnamed selection shows the default name with #id# set to position + 1; for position
		// 2 that is 3.
		String name = selection.getName();
		if(name != null){
			myAreaNameView.setText(name);
		}else{
			String myAreaName = mainActivity.getString(R.string.myarea_default_name);
			myAreaName = myAreaName.replace("#id#", String.valueOf(position + 1));
			myAreaNameView.setText(myAreaName);
		}
		//Init editor list item
		refreshEditorList(false);
		// A selection above 50 entries shows the in-page warning every time the rows are rebuilt
		// here.
		if( isOverLimit()){
			showStationCountWarning();
		}

		Animation animation = AnimationUtils.loadAnimation(mainActivity,
					R.anim.hide_alpha);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation)
			{
				loadingView.setVisibility(View.GONE);
			}
		});
		// loadingView is hidden right away and the tab widget is enabled, so this method also ends
		// the loading state that onCreateView started.
		loadingView.setVisibility(View.GONE);

		mainActivity.setTabWidgetEnabled(true);
	}

	/**
	 * Shows the station selector, inflating it on first use.
	 */
	private void showSelector()
	{
		// A ViewStub can be inflated only once and leaves the view tree afterwards. The inflated
		// panel and its views are therefore cached, and the listeners are set only on the first
		// call.
		if (selectorView == null) {
			selectorView = ((ViewStub) rootView.findViewById(R.id.stub_selector)).inflate();
			switchButtonLayout = (LinearLayout) selectorView.findViewById(R.id.layout_switch_button);
			areaButton = (Button) selectorView.findViewById(R.id.area);
			bcsAreaButton = (Button) selectorView.findViewById(R.id.area_bcs);
			constructionSelectLabel = (TextView) selectorView.findViewById(R.id.text_construction_select);
			stationList = (ListView) selectorView.findViewById(R.id.stations);
			executeView = selectorView.findViewById(R.id.execute);
			selectorStationCount = (TextView) selectorView.findViewById(R.id.my_station_count);
			areaButton.setOnClickListener(new AreaButtonListener(this));
			bcsAreaButton.setOnClickListener(new BcsButtonListener(this));
			stationList.setOnItemClickListener(new StationItemClickListener(this));
			executeView.setOnClickListener(new ExecuteButtonListener(this));
		}
		if (selection != null) {
			String labelText = mainActivity.getString(R.string.myarea_station_count_label_format);
			labelText = labelText.replace("#c#", String.valueOf(selection.size()));
			labelText = labelText.replace("#m#", String.valueOf(MAX_STATION));
			selectorStationCount.setText(labelText);
		} else {
			String labelText = mainActivity.getString(R.string.myarea_station_count_label_format);
			labelText = labelText.replace("#c#", "0");
			labelText = labelText.replace("#m#", String.valueOf(MAX_STATION));
			selectorStationCount.setText(labelText);
		}
		// The area ids last chosen in the dialogs are restored, but the buttons get default labels
		// and the station list is emptied, so stations appear only after an area is picked again.
		areaId = AppPreferences.getMyAreaLastSelectedSourceAreaSelectorId(mainActivity);
		bcsAreaId = AppPreferences.getMyAreaLastSelectedSourceBCSSelectorId(mainActivity);
		applyOrientation(landscape);
		areaButton.setText(mainActivity.getString(R.string.default_area));
		bcsAreaButton.setText(mainActivity.getString(R.string.default_bcs));
		stationList.setAdapter(null);
		Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.show_selector);
		// fillAfter keeps the panel at the end state of the show animation; hideSelector clears
		// that before it starts the hide animation.
		animation.setFillAfter(true);
		selectorView.setVisibility(View.VISIBLE);
		selectorView.startAnimation(animation);
		selectorVisible = true;
	}

	/**
	 * Hide selector.
	 */
	void hideSelector(){

		Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.hide_selector);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The panel becomes GONE only when the hide animation ends.
				selectorView.setVisibility(View.GONE);
			}
		});
		try {
			// Clears the animation kept by fillAfter so that the hide animation starts cleanly.
			// Any exception from it is ignored.
			selectorView.clearAnimation();
		} catch (Exception e) {
		}

		selectorView.startAnimation(animation);
		// Closing the selector always requests a save, even when nothing was changed.
		// markSaveRequested also sets edited, which decides the activity result on Back.
		pollThread.markSaveRequested();

		// Row marks are cleared because the rebuild below may add or remove rows and shift their
		// indexes.
		checkedPositions.clear();
		checkedCount = 0;
		checkAllBox.setChecked(false);
		deleteAllView.setVisibility(View.GONE);

		// Rebuilds the rows from the changed selection. It returns early when no selection is
		// loaded.
		onStationsLoaded();

		if( isOverLimit()){
			showStationCountWarning();
		}
		selectorVisible = false;

	}

	/**
	 * Back key (AppMainTabActivity.onBackPressed): closes the selector if it is open.
	 *
	 * @return {@code true} if the selector was closed
	 */
	@Override
	public boolean canGoBack()
	{
		boolean consumed = false;
		// With the selector closed, false lets the activity handle Back itself.
		if (selectorVisible) {
			hideSelector();
			selectorVisible = false;
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Returns the stored name of a my area, or its default name.
	 *
	 * @param context      the context
	 * @param areaId       the area id
	 * @param defaultIndex the index of the default name
	 * @return the string
	 */
	private static String resolveAreaName(Context context, int areaId, int defaultIndex) throws IOException {
		// An empty or missing stored name falls back to the default name for defaultIndex.
		// defaultIndex is the entry's place in the list, not its area id.
		String name = AreaStorage.loadAreaList(context, areaId);
		if (name == null || name.length() == 0)
			return AppConstants.getAreaDefaultName(context, defaultIndex);
		return name;
	}

	/**
	 * Rebuilds myAreas. On first use it creates ids 0 to 2; otherwise it reads the stored comma
	 * list and pads one or two ids up to three. Any exception, such as an id that is not a number,
	 * is printed and leaves myAreas holding the entries added so far.
	 */
	public void loadMyAreas() {
		try {
			myAreas.clear();

			// First use stores the list 0,1,2 and the maximum 3, then clears the flag so that the
			// stored list is used from then on.
			if (AppPreferences.getFirstTimeUseMySchedule(mainActivity)){
				for (int i = 0; i < 3; i++) {
					String areaName = resolveAreaName(mainActivity, i, i);
					if(areaName != null && areaName.length() > 0)
						myAreas.add(new MyAreaEntity(i, areaName));
				}
				AppPreferences.setMaxMyProgram(mainActivity, 3);
				AppPreferences.setListAreaId(mainActivity, "0,1,2");
				AppPreferences.setFirstTimeUseMySchedule(mainActivity, false);
			}else{
				String listAreaIds = AppPreferences.getListAreaId(mainActivity);

				String[] areaIds =  listAreaIds.split(",");
				if (areaIds != null) {
					// Padding picks the lowest id from 0 to 9 that is not already used. For a
					// stored 4, the first pass adds 0 at index 1, giving 4,0. The second pass sees
					// two ids and adds 1, giving 4,0,1, which is then stored.
					if(areaIds.length == 1){
						for(int i = 0; i < 10; i ++){
							if(i != Integer.parseInt(areaIds[0])){
								areaIds = ArrayUtils.add(areaIds, 1, "" + i);
								break;
							}
						}
					}
					if(areaIds.length == 2){
						for(int i = 0; i < 10; i ++){
							if(i != Integer.parseInt(areaIds[0]) && i != Integer.parseInt(areaIds[1])){
								areaIds = ArrayUtils.add(areaIds, 2, "" + i);
								break;
							}
						}
						// Only a list that was padded to three rewrites the preferences. A list of
						// three or more ids is used as stored.
						AppPreferences.setMaxMyProgram(mainActivity, 3);
						AppPreferences.setListAreaId(mainActivity, StringJoiner.join(areaIds, ","));
					}

					for (int i = 0; i < areaIds.length; i++) {
						// The name falls back to a default indexed by list position. Entries whose
						// name is still empty are left out, so myAreas indexes can differ from
						// those of the stored list.
						String name = resolveAreaName(mainActivity, Integer.parseInt(areaIds[i]), i);
						if(name != null && name.length() > 0) {
							myAreas.add(new MyAreaEntity(Integer.parseInt(areaIds[i]),name));
						}
						// The name view follows the list slot selectedIndex, even when that name
						// was left out of myAreas.
						if(i == selectedIndex){
							myAreaNameView.setText(name);
						}
					}
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On initial data count.
	 *
	 * @param count the count
	 */
	public void onInitialDataCount(int count)
	{
		if (mainActivity.isFinishing()) return;

		// Sets the bar's maximum to count and its progress to 0. The change reaches the view only
		// through the posted runnable on the main thread.
		progressUpdater.setMax(count);
		progressUpdater.reset();
		handler.post(progressUpdater);

		handler.post(new Runnable() {
			public void run()
			{
				loadingProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * On area.
	 *
	 * @param area the area
	 */
	public synchronized void onArea(TvListArea area)
	{
		// Synchronized with onStation, onRelation and the row building in refreshEditorList. Each
		// area, station and relation moves progress forward by one.
		if (mainActivity.isFinishing()) return;

		if (areaList == null)
			areaList = new ArrayList<TvListArea>();
		areaList.add(area);
		if (areaNames == null)
			areaNames = new SparseArray<String>();
		areaNames.put(area.id, area.label);
		// Here the counter moves forward on the caller's thread, while onStation and onRelation
		// move it inside a posted runnable.
		progressUpdater.incrementProgress();
		handler.post(progressUpdater);
	}

	/**
	 * On station count.
	 *
	 * @param count the count
	 */
	public void onStationCount(int count)
	{
		// Replaces the map, so a reload starts from an empty station map.
		stationsById = new SparseArray<TvListStation>(count);
	}

	/**
	 * On area count.
	 *
	 * @param count the count
	 */
	public void onAreaCount(int count)
	{
		// Replaces both area collections, so a retry through fetchAreaList does not keep areas
		// from the earlier attempt.
		areaNames = new SparseArray<String>(count);
		areaList = new ArrayList<TvListArea>();
	}

	/**
	 * On relation count.
	 *
	 * @param count the count
	 */
	public void onRelationCount(int count)
	{
		stationsByArea = new SparseArray<ArrayList<TvListStation>>(count);
	}

	/**
	 * On relation.
	 *
	 * @param relation the relation
	 */
	public synchronized void onRelation(TvListAreaStationRelation relation)
	{
		if (mainActivity.isFinishing()) return;

		if (stationsByArea == null)
			stationsByArea = new SparseArray<ArrayList<TvListStation>>();

		// Relations that name a station not yet delivered are skipped, so onStation has to come
		// before any relation that uses that station.
		final TvListStation station = stationsById.get(relation.stationId);
		if (station == null) return;

		// The channel comes from the relation and is written onto the shared station object. A
		// station in several areas keeps the channel of the last relation that was read, so the
		// number for each area is kept in areaChannelNumbers.
		station.channelNumber = relation.channelNumber;

		Integer areaId = relation.areaId;
		SparseArray<String> channels = areaChannelNumbers.get(areaId);
		if (channels == null) {
			channels = new SparseArray<String>();
			areaChannelNumbers.put(areaId, channels);
		}
		// Example: station 7 with channel 4 in area 1 and channel 6 in area 2 ends with
		// channelNumber 6 on the object, while areaChannelNumbers keeps 1 to 7 to 4 and 2 to 7 to
		// 6.
		channels.put(station.id, relation.channelNumber);

		ArrayList<TvListStation> l = stationsByArea.get(areaId);
		if (l != null) {
			l.add(station);
		} else {
			l = new ArrayList<TvListStation>();
			l.add(station);
			stationsByArea.put(areaId, l);
		}

		handler.post(new Runnable() {
			public void run()
			{
				if (mainActivity.isFinishing()) return;
				progressUpdater.incrementProgress();
				handler.post(progressUpdater);
			}
		});
	}

	/**
	 * On station.
	 *
	 * @param station the station
	 */
	public synchronized void onStation(final TvListStation station)
	{
		if (mainActivity.isFinishing()) return;

		if (stationsById == null)
			stationsById = new SparseArray<TvListStation>();
		stationsById.put(station.id, station);

		handler.post(new Runnable() {
			public void run()
			{
				if (mainActivity.isFinishing()) return;
				progressUpdater.incrementProgress();
				handler.post(progressUpdater);
			}
		});
	}

	/**
	 * On complete.
	 */
	public void onComplete()
	{
		// Both the terrestrial and the BS/CS load post onStationsLoaded, so the rows are rebuilt
		// after each one finishes, using whichever maps exist at that time.
		handler.post(new Runnable() {
			public void run()
			{
				mainActivity.setTabWidgetEnabled(true);
				// Rows of terrestrial stations are built once their areas are known.
				onStationsLoaded();
			}
		});
	}

	/**
	 * On failure.
	 */
	public void onFailure()
	{
		handler.post(new Runnable() {
			public void run()
			{
				// The tab widget is enabled before the finishing check, so that happens even while
				// the activity closes. Retry calls fetchAreaList, which starts both list loads
				// again.
				mainActivity.setTabWidgetEnabled(true);
				if (mainActivity.isFinishing()) return;

				PopupDialogs.showConfirmDialogWithButtons(mainActivity, mainActivity.getString(R.string.error),
						mainActivity.getString(R.string.myarea_failed_to_download),
						Gravity.NO_GRAVITY, new ConfirmCallback()
						{
							public void onConfirm()
							{
								fetchAreaList();
							}

							public void onCancel()
							{
							}
						},
						mainActivity.getString(R.string.retry),
						mainActivity.getString(R.string.no)
				);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape and portrait keep the previous value.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
		}
		applyOrientation(landscape);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle)
	{
		// landscape is refreshed on every call, even when the cached view is reused.
		int ori = getResources().getConfiguration().orientation;
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			landscape = true;
		}else{
			landscape = false;
		}
		// The view tree, listeners and loads are set up once per fragment instance; later calls
		// return the same rootView.
		if (rootView == null) {
			// The tab widget stays disabled while loading. onStationsLoaded, onComplete, onFailure
			// and a delayed run in onResume enable it again.
			mainActivity.setTabWidgetEnabled(false);
			rootView = inflater.inflate(R.layout.myarea_editor_new, container,
					false);
			handler = new Handler();
			checkedPositions = new ArrayList<Integer>();
			// selection is static and is cleared so that a previous instance's entries are not
			// shown before StationLoadTask reads this slot.
			selection = null;
			try {

			// Any orientation other than portrait turns on full screen for the activity window;
			// nothing here turns it off again.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				mainActivity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}

			Boolean isTutorialShown = AppPreferences.isDialogTutorialShown(mainActivity, 7);

			if(isTutorialShown) {
				PopupDialogs.showTutorialDialog(mainActivity, 7,
						mainActivity.getString(R.string.tut_my_area_edit));

			}

			loadingView = rootView.findViewById(R.id.loading);
			loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);

			myAreaNameView = (TextView) rootView.findViewById(R.id.myarea_name);

			editorList = (ListView) rootView.findViewById(R.id.list);

			editorStationCount = (TextView) rootView.findViewById(R.id.myarea_station_count);

			deleteAllView = rootView.findViewById(R.id.delete_all);

			checkAllBox = (CheckBox) rootView.findViewById(R.id.check_all);
			// The check-all box stays unclickable until StationLoadTask's delayed post makes it
			// clickable.
			checkAllBox.setClickable(false);

			addStationButton = (TextView) rootView.findViewById(R.id.btn_add_station);
			gotoProgramListButton = (TextView) rootView.findViewById(R.id.btn_goto_program_list);

			myBangumiButton = (TextView) rootView.findViewById(R.id.my_bangumi);
			myBangumiButton.setVisibility(View.VISIBLE);
			myBangumiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppMainTabActivity.returnToMyAreaList = true;
					// With more than two tab-B fragments on the stack it goes back instead of
					// pushing another list of my areas.
					if(mainActivity.countTabBFragments() > 2){
						mainActivity.onBackPressed();
					}else{
						AreaEditorFragment f = new AreaEditorFragment();
						mainActivity.showFragment("tab_b_identifier", f, true, true);
					}
				}
			});


			gotoProgramListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AppMainTabActivity.returnToProgramGrid = true;
					AppPreferences.setLastSelectedMyBangumiId(mainActivity, position + 1001);

					// pendingReload makes the next onResume compare savedAreaId with position and
					// read the slot again if they differ.
					pendingReload = true;
					mainActivity.onBackPressed();
				}
			});


			addStationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showSelector();
				}
			});

			myAreaNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// myAreas is reloaded first so that the dialog lists current names. Exceptions
					// from building or showing the dialog are ignored.
					loadMyAreas();
					try {
						new AreaSelectDialog(mainActivity, selectedIndex,
								myAreas, mainActivity.getString(R.string.tab_my_bangumi))
								.setListener(new AreaSelectedListener(MyAreaEditorFragment.this))
								.show();
					} catch (Throwable e) {
					}
				}
			});

			checkAllBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// checkedPositions holds indexes into selection, so checking all means 0 to
					// size - 1; with 4 entries that is 0, 1, 2 and 3. checkedCount is set to the
					// row count to match.
					if (checkAllBox.isChecked()) {
						checkedPositions.clear();
						for (int i = 0; i < selection.size(); i++) {
							checkedPositions.add(i);
						}
					} else {
						checkedPositions.clear();
					}
					Boolean checked = checkAllBox.isChecked();
					int size = editorItems.length;
					for (int i = 0; i < size; i++)
						editorItems[i].selected = checked;

					if(checked){
						checkedCount = editorItems.length;
						deleteAllView.setVisibility(View.VISIBLE);
					}else{
						checkedCount = 0;
						deleteAllView.setVisibility(View.GONE);
					}

					// refreshEditorList(true) keeps checkedPositions, while false replaces it with
					// an empty list, which matches the cleared state.
					refreshEditorList(checked);

				}
			});


			deleteAllView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// There is nothing to delete without a loaded, non-empty selection. The
					// message fills #num_check# with checkedCount.
					if (selection == null) return;
					if (selection.size() == 0 ) return;

					PopupDialogs.showConfirmDialog(mainActivity,
							mainActivity.getString(R.string.myarea_confirm_delete_item_title),
							mainActivity.getString(R.string.myarea_confirm_delete_all_item_message).replace("#num_check#", "" + checkedCount),
							Gravity.NO_GRAVITY, new ConfirmDeleteAllListener(MyAreaEditorFragment.this));
				}
			});

			editorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView,
										View view, int arg2, long arg3) {
				}
			});

			rootView.findViewById(R.id.btn_edit_name).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(final View view) {
							try {
								View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.myarea_rename_dialog, null);
								final EditText editText = ((EditText) dialogView.findViewById(R.id.text1));
								// The field starts with ChannelLabels' name for selectedIndex, not
								// the name stored in selection.
								editText.setText(ChannelLabels.getChannelName(mainActivity, selectedIndex));
								// nameLength and nameText hold the last accepted width and text.
								// AreaNameInputFilter refuses inserts past the width and
								// AreaNameWatcher reverts an input that is still too wide.
								nameLength = ProgramFormatter.displayWidth(editText.getText().toString());
								// setText ran before the filter was set, so the starting name is
								// not checked by it. The watcher is added last so that this
								// setText does not reach it either.
								editText.setFilters(new InputFilter[] { new AreaNameInputFilter(MyAreaEditorFragment.this) });
								nameText = editText.getText().toString();
								nameLength = ProgramFormatter.displayWidth(nameText);
								editText.addTextChangedListener(new AreaNameWatcher(MyAreaEditorFragment.this, editText));

								AlertDialog dialog_edit_name = new AlertDialog.Builder(mainActivity)
										.setView(dialogView)
										.show();

								Window window = dialog_edit_name.getWindow();
								WindowManager.LayoutParams wlp = window.getAttributes();

								wlp.width = PopupDialogs.dialogWidth;
								wlp.gravity = Gravity.CENTER;
								window.setAttributes(wlp);

								Button btn_ok =(Button)dialogView.findViewById(R.id.btn_ok);
								Button btn_cancel =(Button)dialogView.findViewById(R.id.btn_cancel);


								// OK and Cancel are buttons of the dialog's own layout, so each
								// listener is given the dialog to dismiss.
								btn_ok.setOnClickListener(new RenameOkListener(dialog_edit_name, editText, MyAreaEditorFragment.this));

								btn_cancel.setOnClickListener(new RenameCancelListener(dialog_edit_name));

							} catch (Throwable e) {
							}
						}
					});

			rootView.setOnKeyListener( new View.OnKeyListener()
			{
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event )
				{
					boolean consumed = false;
					// Handle back key pressing events here.
					int action = event.getAction();

					try{
						if (action == KeyEvent.ACTION_DOWN) {
							if ((keyCode == KeyEvent.KEYCODE_BACK)) {

							if (selectorVisible) {
								hideSelector();
								consumed = true;
								} else {
								// With the selector closed, Back is refused while the selection is
								// over 50. Otherwise the activity finishes with RESULT_OK if any
								// save was requested, or RESULT_CANCELED if none was, and
								// selectedIndex is passed under MyAreaEditor.AreaID.
								if (isOverLimit()) {
									showOverLimitDialog();
									consumed = true;
								} else {
									Intent result = new Intent();
									result.putExtra("MyAreaEditor.AreaID", selectedIndex);
									mainActivity.setResult(edited ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
											result);
									mainActivity.finish();
								}
							}
						}
					} }catch(Throwable e){}

					return consumed;
				} } );

				// The selection read and both list loads run in parallel. Whichever of them
				// finishes last calls onStationsLoaded with the selection and all the maps loaded
				// by then.
				startStationLoad();
				fetchAreaList();
				loadMyAreas();

			} catch (Throwable e) {
			}
		}else {
			// A View can have only one parent, so the cached rootView is detached from its old
			// container before it is returned again.
			if (rootView != null && rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try {
			AdstirTerminate.a(mainActivity);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try {
			// Stops the save thread. onResume creates a new one, so saves are only polled while
			// the fragment is resumed.
			pollThread.requestStop();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// closeMyAreaEditorOnResume makes the fragment pop itself as soon as it resumes.
		if (AppMainTabActivity.closeMyAreaEditorOnResume) {
			AppMainTabActivity.closeMyAreaEditorOnResume = false;
			mainActivity.onBackPressed();
		}

		// The tab widget is enabled two seconds after every resume, whatever state the loads are
		// in.
		new android.os.Handler().postDelayed(new Runnable() {
			public void run() {
				mainActivity.setTabWidgetEnabled(true);
			}
		}, 2000);
		Boolean isReadSD = true;
		// pendingReload is set when the program grid button is used. If savedAreaId then names a
		// different slot, position switches to it, the new value is stored, and that slot is read
		// again.
		if(pendingReload){
			pendingReload = false;
			if(position != savedAreaId) {
				position = savedAreaId;
				AppPreferences.setSetupSex(mainActivity, position);
				// isReadSD false marks that the slot is already being read again, so the loop
				// below does not start a second read.
				isReadSD = false;
				startStationLoad();
				updateMyAreaName();
			}

		}
		loadMyAreas();
		// selectedIndex is moved to the myAreas entry whose id equals position. Example: position
		// 4 with myAreas ids 0, 4, 1 gives selectedIndex 1.
		if(myAreas != null && myAreas.size() > 0) {
			for (int i = 0; i < myAreas.size(); i++) {
				MyAreaEntity von = myAreas.get(i);
				if(position == von.getAreaId() && selectedIndex != i) {
					selectedIndex = i;
					if(isReadSD)
						startStationLoad();
				}
			}
		}
		try {

			// A new save thread is started on each resume; the one stopped in onPause is not
			// reused.
			pollThread = new SelectionSaveThread();
		pollThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Adapter over the station array shown in the selector. Item ids are row indexes, and the
	 * check marks are kept by the ListView's multiple choice mode.
	 */
	private static final class StationAdapter extends BaseAdapter {
		private TvListStation[] stations;

		private final LayoutInflater inflater;

		private final Resources resources;

		public StationAdapter(MyAreaEditorFragment editor)
		{
			// Needs the fragment attached, because getActivity() supplies the inflater.
			inflater = editor.getActivity().getLayoutInflater();
			resources = editor.getResources();
		}

		public void setStations(TvListStation[] stations)
		{
			this.stations = stations;
		}

		public int getCount() {
			return (stations == null) ? 0 : stations.length;
		}

		public Object getItem(int index)
		{
			return ((index >= 0) && (index < getCount())) ? stations[index] : null;
		}

		public long getItemId(int index)
		{
			return index;
		}

		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.selector_item_multi, null);
			}

			// The tag caches the row's CheckedTextView. A row without a tag is styled once, at
			// 14sp with the light primary text colour, and then tagged.
			Object tag = convertView.getTag();
			CheckedTextView ctv;
			if (tag != null) {
				ctv = (CheckedTextView) tag;
			} else {
				ctv = (CheckedTextView) convertView.findViewById(R.id.text1);
			}

			if (tag == null) {
				ctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				ctv.setTextColor(resources.getColorStateList(android.R.color.primary_text_light));
				convertView.setTag(ctv);
			}

			ctv.setText(stations[position].label);
			return convertView;
		}
	}

	/**
	 * Caches the views and listeners of one editor row; it is stored as the row view's tag.
	 */
	private static final class ItemViewHolder {
		public TextView channelText;
		public TextView areaText;
		public TextView stationText;
		public View upButton;
		public View downButton;
		public View deleteButton;
		public CheckBox selectCheck;
		public PositionClickListener upListener;
		public PositionClickListener downListener;
		public PositionClickListener deleteListener;
	}

	/**
	 * A copy of a selection entry's major and minor, plus the texts shown in its row. selected
	 * holds the checked flag that was passed to refreshEditorList when the rows were built.
	 */
	static final class EditorItem extends AreaList.AreaEntry {
		public String areaName;
		public String stationName;
		public String channelNumber;
		public Boolean selected;

		public EditorItem(AreaList.AreaEntry e)
		{
			super(e.major, e.minor);
		}
	}

	/**
	 * Thread that saves the selection to storage whenever a save is requested.
	 */
	final class SelectionSaveThread extends Thread {
		/**
		 * Both flags are read inside the synchronized loop. requestStop takes the monitor and
		 * notifies, while markSaveRequested sets its flag without the monitor, and the loop checks
		 * that flag on each pass.
		 */
		private boolean stopped = false;
		private boolean saveRequested = false;

		public SelectionSaveThread()
		{
		}

		public synchronized void requestStop()
		{
			stopped = true;
			notifyAll();
		}

		public void markSaveRequested()
		{
			edited = true;
			saveRequested = true;
		}

		public synchronized void run()
		{
		try{
				while (!stopped) {
					try {
						// wait releases the monitor, so requestStop can enter and notify. The
						// timeout makes the loop check saveRequested about every 100 ms.
						wait(100);
					} catch (InterruptedException e) {
					}
					// The storage slot follows the current position, so a pending save goes to the
					// slot that is selected when the loop sees the request.
					final AreaStorage storage =
							new AreaStorage(mainActivity, position);
					// After requestStop the loop runs once more, so a pending save is still
					// queued before the thread exits.
					if (saveRequested) {
						saveRequested = false;
						// The write is posted to the main thread, where the UI changes selection.
						// Write errors are ignored.
						handler.post(new Runnable() {
							public void run()
							{
								try {
									storage.writeAreas(selection);
								} catch (Exception e) {
								}
							}
						});
					}
				}
			} catch(Exception e){}
		}
	}

	/**
	 * Executes the task of loading the selected station list from the
	 * filesystem.
	 *
	 * @see java.lang.Runnable
	 */
	private final class StationLoadTask implements Runnable {
		public void run()
		{
			handler.post(new Runnable() {
				public void run() {

					// The check-all box stays unclickable until the delayed post below has rebuilt
					// the rows.
					checkAllBox.setClickable(false);

				}
			});
			AreaList s = null;
			AreaStorage storage =
					new AreaStorage(mainActivity, position);
			// A missing file or any other read error leaves s null, so selection becomes null and
			// onStationsLoaded returns without rows.
			try {
				s = storage.readAreas();
			} catch(FileNotFoundException e) {
			}catch (Throwable e) {

			}

			selection = s;
			// onStationsLoaded runs 1500 ms later on the main thread, and check-all then becomes
			// clickable again.
			handler.postDelayed(new Runnable() {
				public void run() {
					onStationsLoaded();
					checkAllBox.setClickable(true);
				}
			},1500);

			// Cleared right after the post is queued, before the delayed rebuild has run.
			stationsPending = false;
		}
	}

	/**
	 * Base class for the row button listeners. The anonymous subclasses in getView read the
	 * inherited position field, which is set through setPosition, rather than getView's parameter.
	 */
	private abstract static class PositionClickListener implements View.OnClickListener {
		protected int position;
		protected final MyAreaEditorFragment owner;

		public PositionClickListener(MyAreaEditorFragment owner)
		{
			this.owner = owner;
		}

		public void setPosition(int position)
		{
			this.position = position;
		}
	}


	/**
	 * Adapter for {@link EditorItem}.
	 */
	private final class EditorListAdapter extends BaseAdapter {
		private final MyAreaEditorFragment owner;

		private EditorItem[] items;
		private final LayoutInflater inflater;

		public EditorListAdapter(MyAreaEditorFragment owner)
		{
			this.owner = owner;
			// Uses mainActivity's inflater. owner is the fragment that the row listeners act on.
			inflater = mainActivity.getLayoutInflater();
		}

		private int itemCount()
		{
			return (items == null) ? 0 : items.length;
		}

		public void setItems(EditorItem[] items)
		{
			this.items = items;
		}

		public int getCount() {
			return itemCount();
		}

		public Object getItem(int index)
		{
			return ((index >= 0) && (index < itemCount())) ?
					items[index] : null;
		}

		public long getItemId(int index)
		{
			return index;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		public int getItemViewType(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			// New listeners are created on every bind, so each one carries the position of the row
			// it is currently bound to.
			EditorItem item = items[position];
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myarea_station_item, null);

				holder = new ItemViewHolder();
				holder.channelText = (TextView) convertView.findViewById(R.id.channel);
				holder.areaText = (TextView) convertView.findViewById(R.id.area);
				holder.stationText = (TextView) convertView.findViewById(R.id.station);
				holder.upButton = convertView.findViewById(R.id.up);
				holder.downButton = convertView.findViewById(R.id.down);
				holder.deleteButton = convertView.findViewById(R.id.delete);

				holder.selectCheck = (CheckBox) convertView.findViewById(R.id.select_station);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			holder.channelText.setText(item.channelNumber + "ch");
			holder.areaText.setText(item.areaName);
			holder.stationText.setText(item.stationName);
			// The first row hides its up button and the last row hides its down button; with a
			// single row both are hidden.
			holder.upButton.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
			holder.downButton.setVisibility((position < (itemCount() - 1)) ? View.VISIBLE : View.INVISIBLE);

			holder.selectCheck.setOnClickListener(new CheckBoxListener(position));

			holder.upListener = new PositionClickListener(owner) {
				public void onClick(View view)
				{
					// Moves the check mark along with the entry. If only position is checked,
					// position - 1 becomes checked instead, and the reverse; when both or neither
					// are checked nothing changes. Example: moving row 3 up with only row 3
					// checked leaves row 2 checked.
					Boolean is1Checked = checkedPositions.contains(position);
					Boolean is2Checked = checkedPositions.contains(position - 1);

					if(is1Checked && !is2Checked) {
						checkedPositions.add(position - 1);
						checkedPositions.remove((Integer) position);
					}
					if(!is1Checked && is2Checked){
						checkedPositions.add(position);
						checkedPositions.remove((Integer)(position - 1));
					}
					try {
						// Row 0 cannot move up. refreshEditorList(true) keeps the adjusted marks,
						// and a save is requested afterwards.
						if (position <= 0) return;
						if (position >= selection.size()) return;

						selection.insert(position - 1, selection.get(position));
						owner.refreshEditorList(true);
						owner.pollThread.markSaveRequested();
					} catch (Throwable e) {
					}
				}
			};
			holder.upButton.setOnClickListener(holder.upListener);

			holder.downListener = new PositionClickListener(owner) {
				public void onClick(View view)
				{
					Boolean is1Checked = checkedPositions.contains(position);
					Boolean is2Checked = checkedPositions.contains(position + 1);

					if(is1Checked && !is2Checked) {
						checkedPositions.add(position + 1);
						checkedPositions.remove((Integer) position);
					}
					if(!is1Checked && is2Checked){
						checkedPositions.add(position);
						checkedPositions.remove((Integer)(position + 1));
					}
					try {
						if (position < 0) return;
						// The last row cannot move down. Exceptions from the move are ignored.
						if (position >= (selection.size() - 1)) return;

						selection.insert(position + 2, selection.get(position));
						owner.refreshEditorList(true);
						owner.pollThread.markSaveRequested();
					} catch (Throwable e) {
					}
				}
			};
			holder.downButton.setOnClickListener(holder.downListener);

			holder.deleteListener = new PositionClickListener(owner) {
				public void onClick(View view)
				{
					// The confirmation names the row's station and area. DeleteItemListener
					// removes the entry at this index once the user confirms.
					if ((position < 0) ||
							(position >= selection.size())) return;

					EditorItem item = (EditorItem) owner.editorAdapter.getItem(position);
					PopupDialogs.showConfirmDialog(owner.mainActivity,
							owner.mainActivity.getString(R.string.myarea_confirm_delete_item_title),
							owner.mainActivity.getString(R.string.myarea_confirm_delete_item_message)
									.replace("#station#", item.stationName).replace("#area#", item.areaName),
							Gravity.NO_GRAVITY, new DeleteItemListener(owner, position, owner));
				}
			};
			holder.deleteButton.setOnClickListener(holder.deleteListener);

			// Sets the position field that the anonymous listeners above read.
			holder.upListener.setPosition(position);
			holder.downListener.setPosition(position);
			holder.deleteListener.setPosition(position);

			// The row check box mirrors checkedPositions, not item.selected.
			holder.selectCheck.setChecked(checkedPositions.contains(position));


			return convertView;
		}
	}


	final class CheckBoxListener implements View.OnClickListener {

		private int mPosition;

		CheckBoxListener(int position) {
			mPosition = position;
		}
		public void onClick(View view) {
			// checkedCount is kept next to checkedPositions and compared with the row count. With
			// 3 rows, the third check sets check-all, and unchecking any row clears it. Delete-all
			// stays visible while at least one row is checked.
			if (checkedPositions.contains(mPosition)) {
				checkedCount -= 1;
				checkedPositions.remove((Integer) mPosition);
			} else {
				checkedCount += 1;
				checkedPositions.add(mPosition);
			}

			if (checkedCount == editorItems.length) {
				checkAllBox.setChecked(true);
			} else {
				checkAllBox.setChecked(false);
			}
			if (checkedCount == 0) {
				deleteAllView.setVisibility(View.GONE);
			} else {
				deleteAllView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Dialog for selecting the terrestrial area whose stations are shown.
	 */
	final class BcsSelectDialog {
		/**
		 * The id of the area picked in the dialog; it starts as the id stored in preferences.
		 */
		private int selectedAreaId;

		public void show2()
		{
			ArrayList<TvListArea> areaList = MyAreaEditorFragment.this.areaList;
			// Reads the terrestrial areaList that onAreaCount and onArea fill. Before that load
			// has delivered an area, the dialog does not open.
			if ((areaList == null) || (areaList.size() <= 0)) return;
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>(areaList.size());
			ArrayList<CharSequence> areaNamess = new ArrayList<CharSequence>(areaList.size());

			selectedAreaId = AppPreferences.getMyAreaLastSelectedSourceAreaSelectorId(mainActivity);
			// targetPosition is the index of the stored area id, or 0 when no area has that id.
			// That row is pre-checked and scrolled to.
			int targetPosition = 0;
			for (int i = 0; i < areaList.size(); i++) {
				TvListArea a = areaList.get(i);
				labels.add(a.label);
				areaNamess.add(a.label);
				if (selectedAreaId == a.id) {
					targetPosition = i;
				}
			}

			final Dialog dialog = new Dialog(mainActivity);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.edit_myarea_title_area);
			ListView lstItem = ((ListView) dialog.findViewById(R.id.lstItem));

			ArrayAdapter<CharSequence> areas_adapter = new ArrayAdapter<CharSequence>(mainActivity,
					R.layout.selector_item, areaNamess);

			lstItem.setAdapter(areas_adapter);

			lstItem.setItemChecked(targetPosition, true);
			lstItem.setSelection(targetPosition);

			Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);

			final ListView listView = lstItem;

			lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					// A tap applies the area at once. It also keeps savedAreaId on the edited my
					// area, which onResume compares with position.
					selectedAreaId = MyAreaEditorFragment.this.areaList.get(position).id;
					areaId = selectedAreaId;
					AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(mainActivity, selectedAreaId);
					savedAreaId = MyAreaEditorFragment.this.position;
					showAreaStations();
				}
			});

			// The yes button applies whichever row is checked and also sets selectionChanged.
			// Unlike a direct tap, it leaves savedAreaId as it is.
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
					int index = listView.getCheckedItemPosition();
					selectedAreaId = MyAreaEditorFragment.this.areaList.get(index).id;
					areaId = selectedAreaId;
					AppPreferences.setMyAreaLastSelectedSourceAreaSelectorId(mainActivity, selectedAreaId);
					showAreaStations();
					selectionChanged = true;
				}
			});
			((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Dialog for selecting the BS/CS area whose stations are shown.
	 */
	final class BcsAreaDialog {
		private int selectedAreaId;

		public void show3()
		{
			// Does nothing until bcsLoadListener has delivered at least one area.
			if ((bcsAreas == null) || (bcsAreas.size() <= 0)) return;

			ArrayList<CharSequence> labels = new ArrayList<CharSequence>(bcsAreas.size());
			ArrayList<CharSequence> areaNames = new ArrayList<CharSequence>(bcsAreas.size());
			selectedAreaId = AppPreferences.getMyAreaLastSelectedSourceBCSSelectorId(mainActivity);
			// targetPosition follows the same rule as in BcsSelectDialog: the index of the stored
			// BS/CS id, or 0.
			int targetPosition = 0;
			for (int i = 0; i < bcsAreas.size(); i++) {
				TvListArea a = bcsAreas.get(i);
				labels.add("" +a.label);
				areaNames.add("" + a.label);
				if (selectedAreaId == a.id) {
					targetPosition = i;
				}
			}


			final Dialog dialog = new Dialog(mainActivity);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.edit_myarea_title_bscs);
			ListView lstItem = ((ListView) dialog.findViewById(R.id.lstItem));

			ArrayAdapter<CharSequence> adapter_area = new ArrayAdapter<CharSequence>(mainActivity,
					R.layout.selector_item, areaNames);

			lstItem.setAdapter(adapter_area);

			lstItem.setItemChecked(targetPosition, true);
			lstItem.setSelection(targetPosition);

			Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);

			final ListView listView = lstItem;

			lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.dismiss();
					// A tap applies the BS/CS area at once, with no change to savedAreaId.
					selectedAreaId = bcsAreas.get(position).id;
					bcsAreaId = selectedAreaId;
					AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(mainActivity, selectedAreaId);
					showBcsStations();
				}
			});

			// The yes button applies the checked row and also sets selectionChanged.
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();

					int index = listView.getCheckedItemPosition();
					selectedAreaId = bcsAreas.get(index).id;
					bcsAreaId = selectedAreaId;
					AppPreferences.setMyAreaLastSelectedSourceBCSSelectorId(mainActivity, selectedAreaId);
					showBcsStations();
					selectionChanged = true;
				}
			});
			((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();

		}
	}

	/**
	 * Updates the progress percentage of progress adapter.
	 *
	 */
	private final class ProgressUpdater implements Runnable {
		/**
		 * Progress and max are kept with dirty flags, so each of the many posted runs pushes to
		 * the bar only the values that changed since the last run.
		 */
		private int progress = 0;
		private int max = 0;
		private boolean progressDirty = false;
		private boolean maxDirty = false;

		public void reset()
		{
			progress = 0;
			progressDirty = true;
		}

		public void setMax(int max)
		{
			this.max = max;
			maxDirty = true;
		}

		public void incrementProgress()
		{
			this.progress++;
			progressDirty = true;
		}

		public void run()
		{
			if (mainActivity.isFinishing()) return;

			if (maxDirty) {
				loadingProgress.setMax(max);
				maxDirty = false;
			}
			if (progressDirty) {
				loadingProgress.setProgress(progress);
				progressDirty = false;
			}
		}
	}
}
