/*
 * Collects the programs matched by a search for one broadcast day, with the date normalized to
 * 05:00 as in ProgramList. Stations must be registered with addStation before their items. addItem
 * then stamps each item with a ProgramId and stores it in a sorted set, so get returns items in
 * their natural order.
 */
package vn.dralevia.android.tv.model;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;

import tv.calleza.AppConstants;

public class SearchResult {
    /**
     * TreeSet orders items by ProgramItem's compareTo and drops an item that compares equal to one
     * it already holds.
     */
    private final SortedSet<ProgramItem> list;
    private final ArrayList<TvListStation> stations;
    private final ArrayList<Integer> indexStationMap;
    private final SparseIntArray stationIndexMap;
    private final Calendar targetDate;
    private final int targetDateDay;

    public SearchResult(Calendar targetDate) {
        this.targetDate = (Calendar) targetDate.clone();
        this.targetDate.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        ProgramList.normalizeDate(this.targetDate);
        targetDateDay = this.targetDate.get(Calendar.DATE);

        stations = new ArrayList<TvListStation>();
        stationIndexMap = new SparseIntArray();
        indexStationMap = new ArrayList<Integer>();
        list = new TreeSet<ProgramItem>();
    }

    public boolean addItem(ProgramItem item) {
        // The -1 default marks an unregistered station, since positions start at 0.
        Integer stationIndex = stationIndexMap.get(item.stationId, -1);
        if (stationIndex.intValue() < 0) {
            return false;
        }
        item.id = new ProgramId(stationIndex.intValue(), targetDate, item);
        this.list.add(item);
        return true;
    }

    public void addStation(TvListStation station) {
        stations.add(station);
        Integer stationId = station.id;
        indexStationMap.add(stationId);
        // Positions follow call order; an id added twice points at its latest position while
        // stations keeps both entries.
        stationIndexMap.put(stationId, Integer.valueOf(indexStationMap.size() - 1));
    }

    public ProgramItem[] get() {
        return list.toArray(new ProgramItem[0]);
    }

    public int getItemCount() {
        return list.size();
    }

    /**
     * Linear scan that returns the first station with this id, or null.
     */
    public TvListStation getStation(int stationId) {
        for (TvListStation station : stations) {
            if (station.id == stationId) {
                return station;
            }
        }
        return null;
    }
    public int getStationCount() {
        return indexStationMap.size();
    }

    public int getStationIndex(int stationId) {
        Integer result = stationIndexMap.get(Integer.valueOf(stationId).intValue(), -1);
        return result == null ? -1 : result.intValue();
    }

    public TvListStation[] getStations() {
        return stations.toArray(new TvListStation[0]);
    }

    public Calendar getTargetDate() {
        return this.targetDate;
    }

    public int getTargetDateDay() {
        return this.targetDateDay;
    }
}
