/*
 * Indexes program items for one broadcast day that starts at 05:00 in the VIETNAM_TIME_ZONE zone.
 * addDateOfWeek gives each station id a position; addItem files each item under every hour index
 * its span covers and under its station index, and get and getProgramInTime read those buckets
 * back. getTimeIndex turns a time plus the item's date string into an hour index, using
 * per-instance caches of parsed date strings and one shared scratch Calendar that several methods
 * overwrite.
 */
package vn.dralevia.android.tv.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.calleza.AppConstants;

public class ProgramChannelList {

    public static class ItemBlock {
        public final List<ProgramItem> items = new ArrayList<ProgramItem>();
    }

    public static class ItemBlockByTime {
        private final SparseArray<ItemBlock> byStations = new SparseArray<ItemBlock>();

        /**
         * Creates the station's block on first use, so get returns null for a station with no item
         * in this hour.
         */
        public void add(Integer stationIndex, ProgramItem item){
            ItemBlock block = byStations.get(stationIndex);
            if(block == null) {
                block = new ItemBlock();
                byStations.put(stationIndex, block);
            }
            block.items.add(item);
        }

        public ItemBlock get(int stationIndex){
            return byStations.get(stationIndex);
        }
    }

    public ProgramItemAdInfo adInfo;
    private final Calendar targetDate;
    private final int targetDateDay;
    private final List<TvListDateOfWeek> dateOfWeek;
    private final SparseIntArray dateIndexMap; // stationId -> index
    private final List<Integer> indexDateMap; // stationId
    private final SparseArray<ItemBlockByTime> list; // key = hour index 0 to 23, counted from 5:00
    /**
     * Entries in both caches are never removed, and callers receive the cached Calendar itself, so
     * changing a returned Calendar changes it for every later lookup of that string.
     */
    Map<String, Calendar> mapDateCalendar = new HashMap<String, Calendar>();
    Map<String, Integer> mapDateDay = new HashMap<String, Integer>();

    /**
     * Scratch calendar reused by getTimeIndex, getDayFromString and getProgramInTime; its contents
     * are meaningful only right after the call that set them.
     */
    Calendar workCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    public ProgramChannelList(Calendar targetDate){
        this.targetDate = (Calendar)targetDate.clone();
        this.targetDate.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        normalizeDate(this.targetDate);

        this.targetDateDay = this.targetDate.get(Calendar.DAY_OF_MONTH);
        this.dateOfWeek = new ArrayList<TvListDateOfWeek>();
        this.dateIndexMap = new SparseIntArray();
        this.indexDateMap = new ArrayList<Integer>();
        this.list = new SparseArray<ItemBlockByTime>();
    }

    public static Boolean checkSameHour(long start, long end) {
        return true;
    }

    public void addDateOfWeek(TvListDateOfWeek date) {
        this.dateOfWeek.add(date);

        // Adding the same id twice appends a second entry to dateOfWeek while dateIndexMap points
        // at the later position, so getStationCount counts distinct ids but getStations returns
        // both entries.
        int stationId = date.id;
        this.indexDateMap.add(stationId);
        this.dateIndexMap.put(stationId, this.indexDateMap.size() - 1);
    }

    public boolean addItem(ProgramItem item) {
        // The item's stationIndx is used directly as the bucket key, and item.id is replaced by a
        // ProgramId measured from 05:00 of the item's date.
        Integer stationId = item.stationIndx;
        if(stationId != null) {
            Calendar calendar = getCalendarFromString("" + item.date);
            item.id = new ProgramId(stationId, calendar, item);
            int from = getTimeIndex(item.start, item.date);
            int to = getTimeIndex(item.end, item.date);
            // An item goes into every bucket from its start index to its end index; for example
            // 06:30–08:10 on its own date gives indices 1 to 3, so three entries.
            for (int index = from; index <= to; ++index) {
                Integer timeIndex = index;
                ItemBlockByTime blockByTime = this.list.get(timeIndex);
                if (blockByTime == null) {
                    blockByTime = new ItemBlockByTime();
                    this.list.put(timeIndex, blockByTime);
                }
                blockByTime.add(stationId, item);
            }
        }else{
            return false;
        }

        return true;
    }

    public ProgramItem[] get(int from, int to, int stationIndexStart, int stationIndexEnd) {
        Calendar minTime = (Calendar)getTargetDate().clone();
        new Time2Int();
        minTime.getTimeInMillis();

        List<ProgramItem> ret = new ArrayList<ProgramItem>(128);
        // Items are not de-duplicated, so one spanning several hours in the range appears once per
        // bucket.
        for(int index = from; index <= to; ++index) {
            ItemBlockByTime sub = this.list.get(index);
            if(sub == null) continue;

            for(int stationIndex = stationIndexStart; stationIndex <= stationIndexEnd; ++stationIndex) {
                ItemBlock block = sub.get(stationIndex);
                if(block == null) continue;

                for(ProgramItem item : block.items) {
                    ret.add(item);
                }
            }
        }
        return ret.toArray(new ProgramItem[]{});
    }

    public Calendar getCalendarFromString(String dateString){
        if (mapDateCalendar.containsKey(dateString))
            return mapDateCalendar.get(dateString);

        // Result is 05:00 of the parsed day in VIETNAM_TIME_ZONE; if parsing fails, ret keeps the
        // current date, is still set to 05:00 and is cached under that string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Calendar ret = Calendar.getInstance();
        ret.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);

        try {
            calendar.setTime(format.parse(dateString));
            Date parseDate = format.parse(dateString);
            ret.set(Calendar.YEAR, parseDate.getYear() + 1900);
            ret.set(Calendar.MONTH, parseDate.getMonth());
            ret.set(Calendar.DATE, parseDate.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ret.set(Calendar.HOUR_OF_DAY, 5);
        ret.set(Calendar.MINUTE, 0);
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);

        new StringBuilder().append(ret.get(Calendar.DAY_OF_MONTH));

        mapDateCalendar.put(dateString, ret);
        return ret;
    }

    public TvListDateOfWeek getDateByIndex(int index) {
        return index < this.dateOfWeek.size() ? this.dateOfWeek.get(index) : null;
    }

    public TvListDateOfWeek[] getDateOfWeek() {
        return this.dateOfWeek.toArray(new TvListDateOfWeek[]{});
    }

    public int getDayFromString(String dateString){
        if (mapDateDay.containsKey(dateString))
            return mapDateDay.get(dateString);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date parseDate = format.parse(dateString);
            workCalendar.set(Calendar.YEAR, parseDate.getYear() + 1900);
            workCalendar.set(Calendar.MONTH, parseDate.getMonth());
            workCalendar.set(Calendar.DATE, parseDate.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Gives the day of month, e.g. 9 for a string ending in "-09", cached per string.
        int i_return = workCalendar.get(Calendar.DAY_OF_MONTH);
        mapDateDay.put(dateString, i_return);
        return i_return;
    }

    public int[] getHourIndices() {
        int size = this.list.size();
        int[] ids = new int[size];
        for(int i = 0; i < size; ++i) {
            ids[i] = this.list.keyAt(i);
        }
        Arrays.sort(ids);
        return ids;
    }

    public SparseIntArray getHourIndicesMap() {
        int[] indices = this.getHourIndices();
        SparseIntArray ret = new SparseIntArray(indices.length);
        for(int i = 0; i < indices.length; ++i) {
            // Maps each filled hour index to its rank, e.g. keys 1, 3 and 4 map to 0, 1 and 2,
            // giving row positions with empty hours skipped.
            ret.put(indices[i], i);
        }
        return ret;
    }

    public ArrayList<ProgramItem> getProgramInTime(long gio, int stationId, String date){
        ArrayList<ProgramItem> list_item_return = new ArrayList<ProgramItem>();
        int indexHour = getTimeIndex(gio,date);
        ItemBlockByTime sub = this.list.get(indexHour);
        if(sub == null) return list_item_return;

        // An unregistered station id gives -1, which finds no block unless items were filed under
        // -1.
        int stationIndex = getStationIndex(stationId);
        ItemBlock block = sub.get(stationIndex);
        if(block == null) return list_item_return;

        for(ProgramItem item : block.items) {

            // checkSameHour returns true for every pair, so every item in the block is kept here.
            if(checkSameHour(item.start,item.end)){
                list_item_return.add(item);
            }
        }
        // drop the first item when it spans into another hour
        if(list_item_return.size() > 1){
            ProgramItem one = list_item_return.get(0);
            // Example: items 06:40–07:10 and 07:10–07:40 added in that order and queried at 07:15;
            // the first has start hour 6 and end hour 7, so only the 07:10 item is returned.
            workCalendar.setTimeInMillis(one.start);
            int h = workCalendar.get(Calendar.HOUR_OF_DAY);
            workCalendar.setTimeInMillis(one.end);
            if(workCalendar.get(Calendar.HOUR_OF_DAY) !=  h){
                list_item_return.remove(0);
            }
        }
        return list_item_return;
    }

    public TvListDateOfWeek getStation(int id) {
        for(TvListDateOfWeek d : this.dateOfWeek) {
            if(d.id == id) {
                return d;
            }
        }
        return null;
    }

    public TvListDateOfWeek getStationByIndex(int index) {
        // Only the upper bound is checked; a negative index reaches List.get and throws
        // IndexOutOfBoundsException.
        return index < this.dateOfWeek.size() ? this.dateOfWeek.get(index) : null;
    }

    public int getStationCount() {
        return this.dateIndexMap.size();
    }

    public int getStationId(int stationId) {

        // Returns the position set by addDateOfWeek, the same value as getStationIndex, or -1 for
        // an unregistered id.
        Integer index = this.dateIndexMap.get(Integer.valueOf(stationId), -1);
        if(index < 0){
            return -1;
        } else{
            return index;
        }
    }
    public int getStationIndex(int stationId) {

        Integer index = this.dateIndexMap.get(Integer.valueOf(stationId), -1);
        if(index < 0){
            return -1;
        } else{
            return index;
        }
    }

    public TvListDateOfWeek[] getStations() {
        return this.dateOfWeek.toArray(new TvListDateOfWeek[]{});
    }

    public Calendar getTargetDate() {
        return this.targetDate;
    }

    public int getTargetDateDay() {
        return this.targetDateDay;
    }

    /**
     * Tới 5h vẫn tính là ngày hôm trước.
     */
    public static void normalizeDate(Calendar calendar) {
        // The zone is set before reading the hour so the 05:00 cutoff applies in that zone; 03:00
        // becomes 05:00 of the previous day and 14:00 becomes 05:00 of the same day.
        calendar.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        if(calendar.get(Calendar.HOUR_OF_DAY) < 5){
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
    private int getTimeIndex(long time,String date){
        // Day and hour are read before getDayFromString, which overwrites workCalendar on a cache
        // miss.
        workCalendar.setTimeInMillis(time);
        int day_of_time = workCalendar.get(Calendar.DAY_OF_MONTH);
        int d_return = workCalendar.get(Calendar.HOUR_OF_DAY);
        int day_from_date_param = getDayFromString(date);
        // Any day other than the date string's day counts as the next day. For an item dated day
        // 9: 07:30 on day 9 gives 2, 02:00 on day 10 gives 26 - 5 = 21, 03:00 on day 9 gives -2
        // clamped to 0, and 06:00 on day 10 gives 25 clamped to 23.
        if(day_of_time != day_from_date_param){
            d_return = d_return+24;
        }
        d_return = d_return -5;
        if(d_return <0) d_return = 0;
        if(d_return > 23) d_return =23;
        return d_return;
    }
}
