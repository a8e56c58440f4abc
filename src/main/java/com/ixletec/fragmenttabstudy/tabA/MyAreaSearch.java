/*
 * Lets the user fill a custom area with the stations of one whole area. onCreate starts a
 * TvListLoaderThread on the list URL with this activity as its callback. While the load runs,
 * onArea collects the areas in arrival order and onRelation groups station ids by area id.
 * onComplete then lists the area labels on the UI thread. A tap maps the row back into areas, and
 * useArea rewrites the custom area's stored list with up to 50 of that area's stations, then
 * returns the custom area's position in the stored id list; a failed load shows a toast and
 * closes.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import tv.belteren.R;

import unnamed.TvListLoaderThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList;
import vn.dralevia.android.tv.widget.AreaStorage;

/**
 * Sets up an empty custom area from a whole area: it lists the areas of the area/station list
 * (init_url), and the stations of the one picked, at most 50, become the custom area's stations.
 * Extras: MyAreaSearch.AreaID, the custom area's stored id (myarea_&lt;id&gt;.dat). The result is the
 * area editor's: RESULT_OK with MyAreaEditor.AreaID, the custom area's position in the stored id
 * list.
 */
public final class MyAreaSearch extends Activity implements TvListLoaderThread.TvListCallback {

	/**
	 * Id of the custom area being filled, read once from the extras; 0 when the extra is absent.
	 * AreaStorage is opened with it exactly as given.
	 */
	private int areaId = 0;
	private ListView listView;
	/**
	 * Areas in the order the loader reported them. The adapter's labels are built from this list
	 * in the same order, so a row position indexes it directly; duplicates become separate rows.
	 */
	private final ArrayList<TvListArea> areas = new ArrayList<TvListArea>();
	/**
	 * Station ids keyed by area id, each list in relation order. An area that never appears in a
	 * relation has no entry here.
	 */
	private final SparseArray<ArrayList<Integer>> stationsByArea = new SparseArray<ArrayList<Integer>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		areaId = getIntent().getIntExtra("MyAreaSearch.AreaID", 0);
		setTitle(getString(R.string.edit_myarea_title_area));
		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				useArea(areas.get(position));
			}
		});
		// The load starts once, from onCreate, so a recreated activity loads the whole list again.
		TvListLoaderThread loader = new TvListLoaderThread(getString(R.string.init_url), this);
		loader.setCallback(this);
		loader.start();
	}

	private void useArea(TvListArea area) {
		// Any failure while reading, clearing or writing shows the toast and keeps the activity
		// open without setting a result.
		try {
			AreaStorage storage = new AreaStorage(this, areaId);
			AreaList list = storage.readAreas();
			list.clear();
			// An area with no relations leaves the custom area empty, but the empty list is still
			// written and returned as a success.
			ArrayList<Integer> stationIds = stationsByArea.get(area.id);
			if (stationIds != null) {
				// Only the first 50 stations in relation order are kept; for example, an area with
				// 72 related stations stores entries 0 to 49.
				for (int i = 0; i < stationIds.size() && i < 50; i++) {
					list.addEntry(new AreaList.AreaEntry(area.id, stationIds.get(i)));
				}
			}
			storage.writeAreas(list);
		} catch (Throwable t) {
			Toast.makeText(this, getString(R.string.myarea_failed_to_download), Toast.LENGTH_LONG).show();
			return;
		}
		Intent result = new Intent();
		// Index of areaId among the comma-separated stored ids, or -1 when it is not listed; for
		// example, ids "3,7,12" with areaId 7 give 1.
		result.putExtra("MyAreaEditor.AreaID", Arrays.asList(AppPreferences.getListAreaId(this).split(","))
				.indexOf(String.valueOf(areaId)));
		setResult(RESULT_OK, result);
		finish();
	}

	// The loader calls these on its own thread; the list is shown once it has finished.

	@Override
	public void onArea(TvListArea area) {
		areas.add(area);
	}

	@Override
	public void onRelation(TvListAreaStationRelation relation) {
		ArrayList<Integer> stationIds = stationsByArea.get(relation.areaId);
		if (stationIds == null) {
			stationIds = new ArrayList<Integer>();
			stationsByArea.put(relation.areaId, stationIds);
		}
		// A relation repeated for the same area adds the station id again, so it can take two of
		// the 50 places.
		stationIds.add(relation.stationId);
	}

	@Override
	public void onStation(TvListStation station) {
	}

	@Override
	public void onComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An activity already finishing, for example after Back during the load, gets no
				// adapter.
				if (isFinishing()) {
					return;
				}
				ArrayList<String> labels = new ArrayList<String>();
				for (TvListArea area : areas) {
					labels.add(area.label);
				}
				listView.setAdapter(new ArrayAdapter<String>(MyAreaSearch.this,
						android.R.layout.simple_list_item_1, labels));
			}
		});
	}

	@Override
	public void onFailure() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyAreaSearch.this, getString(R.string.myarea_failed_to_download),
						Toast.LENGTH_LONG).show();
				// Without a list there is nothing to pick, so the activity closes without calling
				// setResult, which the caller receives as RESULT_CANCELED.
				finish();
			}
		});
	}

	/**
	 * The count callbacks and onStation are not used: no progress is shown, and stations are known
	 * here only by their ids from the relations.
	 */
	@Override
	public void onInitialDataCount(int count) {
	}

	@Override
	public void onAreaCount(int count) {
	}

	@Override
	public void onStationCount(int count) {
	}

	@Override
	public void onRelationCount(int count) {
	}
}
