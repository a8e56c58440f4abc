/*
 * Shows a dialog describing a TvAlarmCondition's exclusions: its exclude text, its excluded
 * weekdays and a read-only list of excluded stations with area, station name and channel number.
 * Stations come from the condition's excludeSt string. Names and numbers come from two
 * TvListLoaderThread downloads, one handled by this object's callbacks and one by bscsListener.
 * Each fills its own sparse maps from background callbacks. The rows are built on the handler once
 * central data is done and rebuilt when BSCS data also arrives. Both buttons only close the
 * dialog.
 */
package vn.dralevia.android.tv.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

import unnamed.TvListLoaderThread;
import unnamed.TvListLoaderThread.TvListCallback;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.AreaList.AreaEntry;

public final class ExcludeConditionsDialog implements TvListCallback {

    private final Context context;
    /**
     * Static, so each new dialog replaces it for every instance.
     */
    private static ArrayList<PgColorGene> colorGenes;
    private TvAlarmCondition condition;
    private StationListener listener;
    private int selectedIndex = 0;
    private int position = 0;
    private String title = "";
    private Boolean enabled = true;
    /**
     * Created with no Looper argument, so it is tied to the thread that builds the dialog.
     * onComplete posts the row rebuild here so views are touched on that thread and not on a
     * loader thread.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // A message carrying a position overwrites the position computed in showDialog.
            Bundle data = msg.getData();
            position = data.getInt("position");
            data.getBoolean("check_item");
        }
    };
    ListView listView;
    /**
     * Area and station pairs parsed from the condition's excludeSt. Each becomes one row, with
     * major read as the area id and minor as the station id.
     */
    ArrayList<AreaEntry> stationHits = new ArrayList<AreaEntry>();
    // adapter
    private StationRowAdapter adapter = null;
    private StationRow[] rows = null;
    private ArrayList<TvListArea> areas = null;
    public ArrayList<TvListArea> bscsAreas = null;
    public ArrayList<TvListArea> initAreas = null;
    private SparseArray<String> areaLabels = null;
    public SparseArray<String> bscsAreaLabels = null;
    public SparseArray<String> initAreaLabels = null;
    private SparseArray<TvListStation> stations = null;
    private SparseArray<TvListStation> bscsStations = null;
    private SparseArray<TvListStation> initStations = null;
    private SparseArray<ArrayList<TvListStation>> bscsAreaStations = null;
    private SparseArray<ArrayList<TvListStation>> areaStations = null;
    /**
     * Channel numbers per area, then per station id. They are needed because station objects are
     * shared between areas and keep only one number.
     */
    private SparseArray<SparseArray<String>> areaChannelNumbers = new SparseArray<SparseArray<String>>();
    /**
     * Set from the two loader threads and read on the handler thread, hence volatile. Together
     * they decide whether the row build can include BSCS rows.
     */
    private volatile boolean centralDone = false;
    private volatile boolean bscsDone = false;
    private SparseArray<ArrayList<TvListStation>> initAreaStations = null;
    ArrayList<TvListStation> stationList = new ArrayList<TvListStation>();
    
    /**
     * Fills the init maps from a station list the same way the BSCS callbacks do, and also appends
     * every matched station to stationList.
     */
    TvListCallback initListener = new TvListCallback() {

		@Override
		public final void onAreaCount(int count) {
			initAreaLabels = new SparseArray<String>(count);
		}

		@Override
		public final void onInitialDataCount(int count) {
		}

		@Override
		public final void onStationCount(int count) {
			initStations = new SparseArray<TvListStation>(count);
		}

		@Override
		public final void onRelationCount(int count) {
			// Sizing reads initAreaLabels, so the area count or an area callback must have run
			// before this.
			initAreaStations = new SparseArray<ArrayList<TvListStation>>(
					initAreaLabels.size());
		}

		@Override
		public final void onArea(TvListArea tvListArea) {
			if (initAreas == null) {
				initAreas = new ArrayList<TvListArea>();
			}
			initAreas.add(tvListArea);

			if (initAreaLabels == null) {
				initAreaLabels = new SparseArray<String>();
			}
			initAreaLabels.put(tvListArea.id, tvListArea.label);
		}

		@Override
		public final void onStation(TvListStation tvListStation) {
			if (initStations == null) {
				initStations = new SparseArray<TvListStation>();
			}
			initStations.put(tvListStation.id, tvListStation);
		}

		@Override
		public final void onRelation(TvListAreaStationRelation tvListRelation) {
			if (initAreaStations == null) {
				initAreaStations = new SparseArray<ArrayList<TvListStation>>();
			}
			TvListStation hit = initStations
					.get(tvListRelation.stationId);
			if (hit != null) {
				stationList.add(hit);
				ArrayList<TvListStation> hits = null;
				Integer key = tvListRelation.areaId;
				hits = initAreaStations.get(key);
				if (hits != null) {
					hits.add(hit);
				} else {
					hits = new ArrayList<TvListStation>();
					hits.add(hit);
					initAreaStations.put(key, hits);
				}
			}
		}

		@Override
		public final void onComplete() {
		}

		@Override
		public final void onFailure() {
		}

	};
    
    TvListCallback bscsListener = new TvListCallback() {

		@Override
		public final void onAreaCount(int count) {
			bscsAreaLabels = new SparseArray<String>(count);
			bscsAreas = new ArrayList<TvListArea>();
		}

		@Override
		public final void onInitialDataCount(int count) {
		}

		@Override
		public final void onStationCount(int count) {
			bscsStations = new SparseArray<TvListStation>(count);
		}

		@Override
		public final void onRelationCount(int count) {
			// Sizing reads bscsAreaLabels, so the area count callback must come before the
			// relation count.
			bscsAreaStations = new SparseArray<ArrayList<TvListStation>>(
					bscsAreaLabels.size());
		}

		@Override
		public final void onArea(TvListArea tvListArea) {
			if (bscsAreas == null) {
				bscsAreas = new ArrayList<TvListArea>();
			}
			bscsAreas.add(tvListArea);

			if (bscsAreaLabels == null) {
				bscsAreaLabels = new SparseArray<String>();
			}
			bscsAreaLabels.put(tvListArea.id, tvListArea.label);
		}

		@Override
		public final void onStation(TvListStation tvListStation) {
			if (bscsStations == null) {
				bscsStations = new SparseArray<TvListStation>();
			}
			bscsStations.put(tvListStation.id, tvListStation);
		}

		@Override
		public final void onRelation(TvListAreaStationRelation tvListRelation) {
			if (bscsAreaStations == null) {
				bscsAreaStations = new SparseArray<ArrayList<TvListStation>>();
			}
			// A relation naming an unknown station is dropped, so stations must arrive before
			// relations. Unlike the central handler, this keeps no channel numbers.
			TvListStation hit = bscsStations
					.get(tvListRelation.stationId);
			if (hit != null) {
				ArrayList<TvListStation> hits = null;
				Integer key = tvListRelation.areaId;
				hits = bscsAreaStations.get(key);
				if (hits != null) {
					hits.add(hit);
				} else {
					hits = new ArrayList<TvListStation>();
					hits.add(hit);
					bscsAreaStations.put(key, hits);
				}
			}
		}

		@Override
		public final void onComplete() {
			// Whichever download finishes second triggers the build with both sets. If central is
			// already done, this reruns the outer onComplete to add BSCS rows; otherwise the flag
			// lets the later central build include them.
			bscsDone = true;
			if (centralDone) {
				ExcludeConditionsDialog.this.onComplete();
			}
		}

		@Override
		public final void onFailure() {
		}
    };
    
    // Constructor
    public ExcludeConditionsDialog(Context context, ArrayList<PgColorGene> colorGenes,
            String title, TvAlarmCondition _condition, Boolean _enabled) {
        this.context = context;
        this.selectedIndex = 0;
        ExcludeConditionsDialog.colorGenes = colorGenes;
        this.title = title;
        this.condition = _condition;
        this.enabled = _enabled;
    }

    public final ExcludeConditionsDialog setListener(StationListener listener) {
        this.listener = listener;
        return this;
    }

    public final void showDialog() throws IOException {
        // selectedIndex is 0 from the constructor, so position starts at 1 here. A nonzero value
        // is decoded as a stored area code, falling back to value minus one. The resulting index
        // gets one added, or is re-encoded when negative.
        int selected = selectedIndex;
        int index;
        if (selected == 0) {
            index = 0;
        } else {
            // Convert the stored area code to a list index
            index = AppConstants.decodeAreaId(selected);
            if (index == -1) {
                index = selected - 1;
            }
        }
        if (index < 0) {
            position = AppConstants.encodeAreaId(index);
        } else {
            position = index + 1;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_exclude_conditions);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(title);
        
        // Exclude text and weekdays are filled only when a condition is given; otherwise the
        // layout's own text stays.
        if(condition != null) {
            ((TextView)dialog.findViewById(R.id.exclude)).setText(condition.exclude+"");
            ((TextView)dialog.findViewById(R.id.exclude_day)).setText(ProgramFormatter.formatWeekdays(context,
                    AppPreferences.parseIdList(condition.excludeDay)));
        }
        
        listView = (ListView)dialog.findViewById(R.id.lstItem);
        
        final StringBuilder exclude = new StringBuilder();
		if (condition != null) {
		String query = condition.excludeSt;
		// Parsed before the downloads start, so onComplete already has the stations when it runs.
		stationHits = SearchUrlBuilder.listStationFromString(query);
		exclude.append(condition.excludeSt).append("?");
		exclude.append(stationHits.size()).append("??");
		}
		
        String urlTvStation = context.getString(R.string.init_url);
        String urlBscsStation = context.getString(R.string.init_bscs_url);
        
        // Central and local stations
        TvListLoaderThread initThread = new TvListLoaderThread(urlTvStation, context);
        initThread.setCallback(this);
        initThread.start();
        
        // BSCS stations
        TvListLoaderThread bscsThread = new TvListLoaderThread(urlBscsStation, context);
        bscsThread.setCallback(bscsListener);
        bscsThread.start();
        
        /** when press yes */
        Button dialogButton = (Button)dialog.findViewById(R.id.btn_yes);
        // Both buttons only close the dialog; nothing is saved or reported from them.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogButton = (Button)dialog.findViewById(R.id.btn_no);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

	@Override
	public final void onAreaCount(int count) {
		// Called from the central loader thread, like all the callbacks below. Each count call
		// replaces its map, so entries from an earlier load are dropped.
		areaLabels = new SparseArray<String>(count);
		areas = new ArrayList<TvListArea>();
	}

	@Override
	public final void onInitialDataCount(int count) {
	}

	@Override
	public final void onStationCount(int count) {
		stations = new SparseArray<TvListStation>(count);
	}

	@Override
	public final void onRelationCount(int count) {
		areaStations = new SparseArray<ArrayList<TvListStation>>(count);
	}

	@Override
	public final void onArea(TvListArea tvListArea) {
		if (areas == null) {
			areas = new ArrayList<TvListArea>();
		}
		areas.add(tvListArea);

		if (areaLabels == null) {
			areaLabels = new SparseArray<String>();
		}
		areaLabels.put(tvListArea.id, tvListArea.label);
	}

	@Override
	public final void onStation(TvListStation tvListStation) {
		if (stations == null) {
			stations = new SparseArray<TvListStation>();
		}
		stations.put(tvListStation.id, tvListStation);
	}

	@Override
	public final void onRelation(TvListAreaStationRelation tvListRelation) {
		if (areaStations == null) {
			areaStations = new SparseArray<ArrayList<TvListStation>>();
		}
		// stations must be filled before relations arrive, or this get fails. A relation whose
		// station id is unknown is skipped.
		TvListStation hit = stations.get(tvListRelation.stationId);
		if (hit != null) {
			// The station object is shared by every area that carries it, so its channelNumber
			// ends with the last relation's value. The per-area map keeps each area's own number.
			// Example: station 5 as channel 4 in area 3 and channel 8 in area 7 ends with 8 here,
			// while the map keeps 4 under area 3 and 8 under area 7.
			hit.channelNumber = tvListRelation.channelNumber;
			SparseArray<String> channels = areaChannelNumbers.get(tvListRelation.areaId);
			if (channels == null) {
				channels = new SparseArray<String>();
				areaChannelNumbers.put(tvListRelation.areaId, channels);
			}
			channels.put(tvListRelation.stationId, tvListRelation.channelNumber);
			ArrayList<TvListStation> hits = null;
			Integer key = tvListRelation.areaId;
			hits = areaStations.get(key);
			if (hits != null) {
				hits.add(hit);
			} else {
				hits = new ArrayList<TvListStation>();
				hits.add(hit);
				areaStations.put(key, hits);
			}
		}
	}

	@Override
	public final void onComplete() {
		// Set before posting, so a BSCS completion arriving later sees it and triggers a second
		// build.
		centralDone = true;
		handler.post(new Runnable() {
			public final void run() {
				// Build one row per excluded station
				ArrayList<StationRow> mySelections = new ArrayList<StationRow>(
						stationHits.size());
					
				for (AreaEntry e : stationHits) {
					StationRow row = new StationRow(e);
					// Area ids below 80 are looked up in the central data; 80 and above are looked
					// up in the BSCS data.
					if (row.major < 80) {
						// Central rows are left out until area labels exist.
						if (areaLabels != null) {
							String areaLabel = areaLabels.get(row.major);
							row.areaLabel = (areaLabel != null) ? areaLabel
									: "";
							TvListStation hit = stations.get(row.minor);
							row.stationLabel = (hit != null) ? hit.label : "";
							// Takes the number from the matching station in this area's list. That
							// is the shared value and may belong to another area.
							ArrayList<TvListStation> areaHits = (areaStations != null)
									? areaStations.get(row.major) : null;
							if (areaHits != null) {
							for (TvListStation item : areaHits) {
								if (item.id == row.minor) {
									row.channelNumber = item.channelNumber;
								}
							}
							}
							// The number recorded for this area and station takes precedence.
							SparseArray<String> channels = areaChannelNumbers.get(row.major);
							if (channels != null && channels.get(row.minor) != null) {
								row.channelNumber = channels.get(row.minor);
							}
							mySelections.add(row);
						}
					} else {
						// BSCS station
						if (bscsDone && bscsAreaLabels != null) {
							String areaLabel = bscsAreaLabels.get(row.major);
							row.areaLabel = (areaLabel != null) ? areaLabel : "";
							TvListStation hit = bscsStations.get(row.minor);
							row.stationLabel = (hit != null) ? hit.label : "";
							// Uses the station's own channelNumber, since the BSCS relation
							// handler records none.
							row.channelNumber = (hit != null) ? hit.channelNumber : "";
							row.selected = false;
							mySelections.add(row);
						}
					}
				}

				// Rows without data yet are missing from this array, so its length can be below
				// the number of excluded stations.
				rows = mySelections.toArray(new StationRow[0]);

				// One adapter is reused. The first build attaches it; a rebuild only refreshes the
				// views.
				if (adapter == null) {
					adapter = new StationRowAdapter(context);
				}
				adapter.setRows(rows);

				if (listView.getAdapter() != adapter) {
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
					listView.invalidateViews();
				}

			}

		});
	}

	@Override
	public final void onFailure() {
	}

	public static interface StationListener {
	}

	/**
	 * Read-only adapter over the StationRow array. Row order follows stationHits, skipping rows
	 * that had no data.
	 */
	private final class StationRowAdapter extends BaseAdapter {
		public StationRowAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private StationRow[] rows;

		private int rowCount() {
			return (this.rows != null) ? this.rows.length : 0;
		}

		public final void setRows(StationRow[] rows) {
			this.rows = rows;
		}

		private Context context;
		private final LayoutInflater inflater;

		public final int getCount() {
			return rowCount();
		}

		public final Object getItem(int location) {
			// Positions outside the array give null instead of throwing.
			return (location >= 0 && location < rowCount()) ? this.rows[location]
					: null;
		}

		public final long getItemId(int position) {
			return Long.valueOf(position);
		}

		public final int getItemViewType(int position) {
			return 0;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// Recycled views keep their holder in the tag, so the findViewById lookups run only
			// when a row view is first inflated.
			final StationRow item = this.rows[position];
			StationRowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myarea_station_item,
						null);
				holder = new StationRowHolder();
				holder.channelView = (TextView) convertView
						.findViewById(R.id.channel);
				holder.areaView = (TextView) convertView
						.findViewById(R.id.area);
				holder.stationView = (TextView) convertView
						.findViewById(R.id.station);
				holder.upView = convertView.findViewById(R.id.up);
				holder.downView = convertView.findViewById(R.id.down);
				holder.deleteView = convertView
						.findViewById(R.id.delete);
				holder.selectCheckBox = (CheckBox) convertView
						.findViewById(R.id.select_station);
				convertView.setTag(holder);
			} else {
				holder = (StationRowHolder) convertView
						.getTag();
			}
			// Shows the channel number followed by ch, so 4 becomes 4ch.
			holder.channelView.setText(item.channelNumber + "ch");
			holder.areaView.setText(item.areaLabel);
			holder.stationView.setText(item.stationLabel);
			// hide up and down
			holder.upView.setVisibility(View.GONE);
			holder.downView.setVisibility(View.GONE);
			// hide delete and select station
			holder.deleteView.setVisibility(View.GONE);
			holder.selectCheckBox.setVisibility(View.GONE);
			return convertView;
		}

		public final int getViewTypeCount() {
			return 1;
		}

	}

	private final static class StationRowHolder {
		public TextView channelView;
		public TextView areaView;
		public TextView stationView;
		public View upView;
		public View downView;
		public View deleteView;
		public CheckBox selectCheckBox;
	}

	/**
	 * An AreaEntry plus the text shown for it, filled in by onComplete. major is used as the area
	 * id and minor as the station id.
	 */
	private static final class StationRow extends AreaEntry {
		public StationRow(AreaEntry source) {
			super(source.major, source.minor);
		}

		public String areaLabel;
		public String stationLabel;
		public String channelNumber;
		public Boolean selected;
	}
}
