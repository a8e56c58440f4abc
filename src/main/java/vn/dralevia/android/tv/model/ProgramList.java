/*
 * Holds one broadcast day of programs, from 05:00 of the target date to 05:00 of the next, indexed
 * first by hour slot and then by station position. Stations and dates are registered with add
 * calls, which assign positions in insertion order. addItem needs its station already registered,
 * then files the item under every hour slot it touches. The get methods read items back by slot
 * and station ranges, keeping only those that overlap the day window.
 */
package vn.dralevia.android.tv.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tv.calleza.AppConstants;

/** Program list for one broadcast day, indexed by hour and station. */
public class ProgramList {
    /**
     * Date ids in the order they were added; the position of an id here is the index that
     * dateIndexMap stores for it.
     */
    private final List<Integer> indexDateMap;
    /**
     * Maps an hour slot (0..23 from getTimeIndex) to the per-station blocks for that slot; slots
     * with no items have no entry.
     */
    private final SparseArray<ItemBlockByTime> list;
    private final SparseIntArray dateIndexMap;
    private final List<TvListDateOfWeek> dateOfWeek;
    /**
     * Station ids by position; stationIndexMap is the reverse map, and the position doubles as the
     * station index used in item blocks.
     */
    private final List<Integer> indexStationMap;
    private final List<TvListStation> stations;
    private final SparseIntArray stationIndexMap;
    private final Calendar targetDate;
    private final int targetDateDay;
    /**
     * Scratch calendar reused by getTimeIndex and getProgramInTime, each call overwriting its
     * time.
     */
    Calendar dateCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    public ProgramItemAdInfo adInfo;

    public ProgramList(Calendar targetDate) {
        this.targetDate = (Calendar) targetDate.clone();
        this.targetDate.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        // Rolls a time before 05:00 back to the previous broadcast day, so targetDateDay is the
        // day on which the broadcast day starts.
        normalizeDate(this.targetDate);
        targetDateDay = this.targetDate.get(Calendar.DATE);

        stations = new ArrayList<TvListStation>();
        dateOfWeek = new ArrayList<TvListDateOfWeek>();
        stationIndexMap = new SparseIntArray();
        indexStationMap = new ArrayList<Integer>();
        dateIndexMap = new SparseIntArray();
        indexDateMap = new ArrayList<Integer>();
        list = new SparseArray<ItemBlockByTime>();
    }

    // Hour slot counted from 05:00 of the target day, clamped to 0..23.
    private int getTimeIndex(long time) {
        dateCalendar.setTimeInMillis(time);
        int d = dateCalendar.get(Calendar.DATE);
        int h;
        // Any date other than the target day counts as the next day. With a target day of the 5th,
        // 14:30 on the 5th gives 14-5=9, 02:00 on the 6th gives 2+24-5=21, and 23:00 on the 6th
        // gives 42, which is clamped to 23.
        if (d == targetDateDay) {
            h = dateCalendar.get(Calendar.HOUR_OF_DAY);
        } else {
            h = dateCalendar.get(Calendar.HOUR_OF_DAY) + 24;
        }
        h -= 5;
        h = h < 0 ? 0 : h > 23 ? 23 : h;
        return h;
    }

    /**
     * Mutates date in place to 05:00 of its broadcast day: 03:00 on the 6th becomes 05:00 on the
     * 5th, while 10:00 on the 6th becomes 05:00 on the 6th.
     */
    public static void normalizeDate(Calendar date) {
        date.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        if (date.get(Calendar.HOUR_OF_DAY) < 5) {
            date.add(Calendar.DATE, -1);
        }
        date.set(Calendar.HOUR_OF_DAY, 5);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    public static Boolean checkSameHour(long start, long end) {
        return true;
    }

    public void addDateOfWeek(TvListDateOfWeek date) {
        dateOfWeek.add(date);
        Integer dateId = date.id;
        indexDateMap.add(dateId);
        // Re-adding a date id appends a second entry and repoints the id at the newer position.
        dateIndexMap.put(dateId, Integer.valueOf(indexDateMap.size() - 1));
    }

    public boolean addItem(ProgramItem item) {
        // indexOfKey tests presence first because SparseIntArray.get returns 0 for a missing key,
        // which would look like position 0.
        Integer stationIndex = stationIndexMap.indexOfKey(item.stationId) < 0 ? null : stationIndexMap.get(item.stationId);
        if (stationIndex == null) {
            return false;
        }
        // Overwrites any id the item already had, building it from the station position and the
        // target date.
        item.id = new ProgramId(stationIndex.intValue(), targetDate, item);
        int index0 = getTimeIndex(item.start);
        int index1 = getTimeIndex(item.end);
        // The slot range is inclusive at both ends, so an item from 08:30 to 10:15 on the target
        // day lands in slots 3, 4 and 5.
        for (int i = index0; i <= index1; i++) {
            Integer key = Integer.valueOf(i);
            ItemBlockByTime itbt = list.get(key.intValue());
            if (itbt == null) {
                itbt = new ItemBlockByTime();
                list.put(key.intValue(), itbt);
            }
            itbt.add(stationIndex, item);
        }
        return true;
    }

    public void addStation(TvListStation station) {
        stations.add(station);
        Integer stationId = station.id;
        indexStationMap.add(stationId);
        // Positions are assigned in call order, so stations must be added before their items; an
        // id added twice points at its latest position while stations keeps both entries.
        stationIndexMap.put(stationId, Integer.valueOf(indexStationMap.size() - 1));
    }

    /**
     * Hour and station bounds are inclusive. An item stored under several slots in the range is
     * added once for each of them.
     */
    public ProgramItem[] get(int startHour, int endHour, int startStationIndex, int endStationIndex) {
        Calendar date = (Calendar) getTargetDate().clone();
        new Time2Int();
        long timeSt = date.getTimeInMillis();
        // 86400000 ms is 24 hours, so the window runs from 05:00 to 05:00 the next day; an item
        // that overlaps it at all is kept.
        long timeEd = timeSt + 86400000L;
        List<ProgramItem> items = new ArrayList<ProgramItem>(128);
        for (int h = startHour; h <= endHour; h ++) {
            Integer hour = Integer.valueOf(h);
            ItemBlockByTime list = this.list.get(hour.intValue());
            if (list == null) {
                continue;
            }
            for (int st = startStationIndex; st <= endStationIndex; st++) {
                ProgramList.ItemBlock ib = list.get(st);
                if (ib == null) {
                    continue;
                }
                for (ProgramItem item : ib.items) {
                    if (item.start < timeEd && item.end > timeSt) {
                        items.add(item);
                    }
                }
            }
        }
        return items.toArray(new ProgramItem[]{});
    }

    public TvListDateOfWeek getDateByIndex(int index) {
        return index < dateOfWeek.size() ? dateOfWeek.get(index) : null;
    }

    public TvListDateOfWeek[] getDateOfWeek() {
        return dateOfWeek.toArray(new TvListDateOfWeek[]{});
    }

    /**
     * Returns the keys of the occupied slots in ascending order; empty slots are skipped, so array
     * positions need not match slot numbers.
     */
    public int[] getHourIndices() {
        int size = list.size();
        int[] indices = new int[size];
        for (int i = 0; i < size; i ++) {
            indices[i] = list.keyAt(i);
        }
        Arrays.sort(indices);
        return indices;
    }

    /**
     * Maps each occupied slot to its position in getHourIndices; for example, slots {2, 7} map 2
     * to 0 and 7 to 1.
     */
    public SparseIntArray getHourIndicesMap() {
        int[] indices = getHourIndices();
        SparseIntArray map = new SparseIntArray(indices.length);
        for (int i = 0; i < indices.length; i ++) {
            map.put(indices[i], i);
        }
        return map;
    }

    /**
     * Finds the items of the station whose id is channel, in the slot holding currentTime. An
     * unregistered channel gives index -1, which has no block, so the result is empty.
     */
    public ArrayList<ProgramItem> getProgramInTime(long currentTime, int channel) {
        ArrayList<ProgramItem> result = new ArrayList<ProgramItem>();
        long timeSt = getTargetDate().getTimeInMillis();
        long timeEd = timeSt + 86400000L;
        Integer keyTimeIndex = getTimeIndex(currentTime);
        ItemBlockByTime itemByTime = list.get(keyTimeIndex);
        if (itemByTime == null) {
            return result;
        }
        ItemBlock itemByStation = itemByTime.get(getStationIndex(channel));
        if (itemByStation == null) {
            return result;
        }
        for (ProgramItem item : itemByStation.items) {
            if (item.start >= timeEd || item.end <= timeSt || !checkSameHour(item.start, item.end)) {
                continue;
            }
            result.add(item);
        }
        // With more than one hit, the first is dropped when its start and end fall in different
        // clock hours, for example 08:50 to 09:20.
        if (result.size() > 1) {
            ProgramItem firstItem = result.get(0);
            dateCalendar.setTimeInMillis(firstItem.start);
            int starHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
            dateCalendar.setTimeInMillis(firstItem.end);
            int endHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
            if (endHour != starHour) {
                result.remove(0);
            }
        }

        return result;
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

    public TvListStation getStationByIndex(int index) {
        return index < stations.size() ? stations.get(index) : null;
    }

    public int getStationCount() {
        return indexStationMap.size();
    }

    public int getStationId(int index) {
        Integer result = indexStationMap.get(index);
        return result == null ? -1 : result.intValue();
    }

    /**
     * Returns -1 for an id that was never added.
     */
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

    public static class ItemBlock {
        public final List<ProgramItem> items = new ArrayList<ProgramItem>();
    }

    /**
     * One hour slot: maps a station position to its items, creating each block on its first add.
     */
    public static class ItemBlockByTime {
        private final SparseArray<ProgramList.ItemBlock> byStations;

        public ItemBlockByTime() {
            this.byStations = new SparseArray<ProgramList.ItemBlock>();
        }

        public void add(Integer stationIndex, ProgramItem item) {
            ProgramList.ItemBlock ib = this.byStations.get(stationIndex.intValue());
            if (ib == null) {
                ib = new ItemBlock();
                this.byStations.put(stationIndex.intValue(), ib);
            }
            ib.items.add(item);
        }

        public ProgramList.ItemBlock get(int stationIndex) {
            return this.byStations.get(stationIndex);
        }
    }
}
