/*
 * Runs the program grid's download, StationFetchThread, and a channel's week, ProgramFetchThread,
 * against the local test server on background threads. Grid and Week receive each thread's
 * callbacks and record the results and whether the thread completed or failed. fetch and week fill
 * the URL placeholders, start the thread and poll for up to 20000 ms. The tests read the grid
 * through titles and stationLabels, and compare dates through broadcastDay and format, both set to
 * AppConstants.VIETNAM_TIME_ZONE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.belteren.AppTestSupport;
import tv.belteren.R;
import tv.calleza.AppConstants;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.ProgramList;
import vn.dralevia.android.tv.model.TvListDateOfWeek;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;

/** The program grid's download (StationFetchThread) and a channel's week (ProgramFetchThread). */
@RunWith(RobolectricTestRunner.class)
public class ProgramDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Builds the day grid from the events as the grid screens do: a ProgramList made at onEnd. */
    static final class Grid implements StationFetchThread.StationFetchCallback {
        final Calendar day;
        /**
         * The flags and the list are volatile because the fetch thread writes them while the test
         * thread polls them in waitFor.
         */
        volatile ProgramList list;
        volatile boolean complete;
        volatile Throwable error;

        Grid(Calendar day) {
            this.day = day;
        }

        public void onCount(int count) {
        }

        public void onArea(vn.dralevia.android.tv.model.TvListArea area) {
        }

        public void onStation(TvListStation station) {
            // list is null until onEnd creates it, so this handler relies on stations and programs
            // arriving after onEnd; a later onEnd would replace the list and drop what it held.
            list.addStation(station);
        }

        public void onProgram(ProgramItem program) {
            list.addItem(program);
        }

        public void onEnd() {
            list = new ProgramList(day);
        }

        public void onComplete(StationFetchThread receiver) {
            complete = true;
        }

        public void onError(StationFetchThread receiver, Throwable e) {
            error = e;
        }
    }

    static final class Week implements ProgramFetchThread.ProgramFetchCallback {
        /**
         * Plain lists filled on the fetch thread; the test reads them only after waitFor has seen
         * complete or error.
         */
        final List<TvListDateOfWeek> days = new ArrayList<>();
        final List<ProgramItem> programs = new ArrayList<>();
        volatile boolean ended;
        volatile boolean complete;
        volatile Throwable error;

        public void onWeek(TvListDateOfWeek week) {
            days.add(week);
        }

        public void onProgram(ProgramItem program) {
            programs.add(program);
        }

        public void onEnd() {
            ended = true;
        }

        public void onComplete(ProgramFetchThread receiver) {
            complete = true;
        }

        public void onError(ProgramFetchThread receiver, Throwable e) {
            error = e;
        }
    }

    static Calendar broadcastDay(int plusDays) {
        // Takes the current instant in the Vietnam zone and normalizes it with
        // ProgramList.normalizeDate before shifting it by whole days, so expected start times
        // match what the grid reports.
        Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
        ProgramList.normalizeDate(day);
        day.add(Calendar.DATE, plusDays);
        return day;
    }

    static String format(Calendar day, String pattern) {
        // The zone is set on the formatter so date strings follow the Vietnam calendar day,
        // whatever the JVM's default zone is.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(AppConstants.VIETNAM_TIME_ZONE);
        return f.format(day.getTime());
    }

    private Grid fetch(int urlId, String area, Calendar day, String datePattern) throws Exception {
        Grid grid = new Grid(day);
        // The string resource holds #area# and #date# placeholders; the date pattern differs by
        // URL, yyyyMMdd for area grids and yyyy-MM-dd for custom areas.
        StationFetchThread thread = new StationFetchThread(context.getString(urlId).replace("#area#", area)
                .replace("#date#", format(day, datePattern)));
        thread.setListener(grid);
        thread.start();
        // Returns once the grid has either completed or failed, so callers must check error and
        // complete themselves.
        assertTrue(AppTestSupport.waitFor(() -> grid.complete || grid.error != null, 20000));
        return grid;
    }

    private Week week(String channel, Calendar day) throws Exception {
        Week week = new Week();
        ProgramFetchThread thread = new ProgramFetchThread(context.getString(R.string.pglist_channel_url)
                .replace("#channel#", channel).replace("#bscl#", "0").replace("#date#", format(day, "yyyy-MM-dd")));
        thread.setListener(week);
        thread.start();
        assertTrue(AppTestSupport.waitFor(() -> week.complete || week.error != null, 20000));
        return week;
    }

    /** The titles in an hour slot (0 = 05:00) of a station's column. */
    static String titles(ProgramList list, int slot, int stationId) {
        // Maps the station id to its column index; get then takes the items in a one-slot,
        // one-column range.
        int index = list.getStationIndex(stationId);
        StringBuilder out = new StringBuilder();
        for (ProgramItem item : list.get(slot, slot, index, index)) {
            // Titles are joined with "|", so two programs "A" and "B" in one slot give "A|B", and
            // an empty slot gives "".
            out.append(out.length() > 0 ? "|" : "").append(item.title);
        }
        return out.toString();
    }

    static String stationLabels(ProgramList list) {
        StringBuilder out = new StringBuilder();
        for (TvListStation s : list.getStations()) {
            // Each station appears as label:channelNumber, joined by commas, for example "QG1:1".
            out.append(out.length() > 0 ? "," : "").append(s.label).append(':').append(s.channelNumber);
        }
        return out.toString();
    }

    @Test
    public void areaAndDayAreParsedIntoTheGrid() throws Exception {
        Grid hanoi = fetch(R.string.pglist_url, "10", broadcastDay(0), "yyyyMMdd");
        assertNull(hanoi.error);
        assertEquals("QG1:1,QG3:3,HN1:6,HN2:8", stationLabels(hanoi.list));
        assertEquals("Chào buổi sáng", titles(hanoi.list, 0, 1));
        assertEquals("Phim điện ảnh: Cánh đồng gió", titles(hanoi.list, 15, 1));

        // another area the next day: its own stations and channels, and the next day's schedule
        Grid hcm = fetch(R.string.pglist_url, "22", broadcastDay(1), "yyyyMMdd");
        assertEquals("QG1:1,QG3:5,SG7:7,SG9:9", stationLabels(hcm.list));
        assertEquals("Học tiếng Anh mỗi ngày", titles(hcm.list, 9, 1));
        ProgramItem item = hcm.list.get(9, 9, 0, 0)[0];
        // The slot-9 program starts 8 × 3600000 = 28800000 ms after the normalized start of the
        // next day.
        assertEquals(broadcastDay(1).getTimeInMillis() + 8 * 3600000L, item.start);
        assertEquals("Cast:Cô Thanh,Thầy David|Staff:Ban giáo dục", item.credits);
    }

    @Test
    public void satelliteAndCustomAreasAreParsedIntoTheGrid() throws Exception {
        Grid bs = fetch(R.string.pglist_bscs_url, "101", broadcastDay(0), "yyyyMMdd");
        assertEquals("BS Thể thao:101,BS Phim:103", stationLabels(bs.list));

        // a custom area: its "area-station" entries in the user's order, the date as yyyy-MM-dd
        Grid mine = fetch(R.string.myarea_url, "22-6,10-3,1-7", broadcastDay(0), "yyyy-MM-dd");
        assertNull(mine.error);
        // The stations come back in the order of the area-station entries, not sorted by id.
        assertEquals("SG9:9,HN1:6,BS Thể thao:101", stationLabels(mine.list));
        assertFalse(titles(mine.list, 0, 7).isEmpty());
    }

    @Test
    public void unknownAreaGoesToOnError() throws Exception {
        Grid grid = fetch(R.string.pglist_url, "77", broadcastDay(0), "yyyyMMdd");
        // An unknown area reaches onError with a TvListServiceException, and complete stays false.
        assertTrue(grid.error instanceof TvListServiceException);
        assertFalse(grid.complete);
        // a custom area none of whose stations is known
        grid = fetch(R.string.myarea_url, "10-99", broadcastDay(0), "yyyy-MM-dd");
        assertTrue(grid.error instanceof TvListServiceException);
    }

    @Test
    public void channelWeekHasSevenDaysOfItsStation() throws Exception {
        Week qg1 = week("1", broadcastDay(0));
        assertNull(qg1.error);
        assertTrue(qg1.ended);
        assertEquals(7, qg1.days.size());
        // Day index 2 is labeled with the date two days after the requested day, in yyyy-MM-dd
        // form.
        assertEquals(format(broadcastDay(2), "yyyy-MM-dd"), qg1.days.get(2).label);
        assertEquals("1", qg1.days.get(2).channelNumber);
        ProgramItem first = qg1.programs.get(0);
        assertEquals("Chào buổi sáng", first.title);
        // The week's first program starts exactly at the normalized start of the requested day.
        assertEquals(broadcastDay(0).getTimeInMillis(), first.start);
        assertEquals(0, first.stationIndx);
        ProgramItem last = qg1.programs.get(qg1.programs.size() - 1);
        // stationIndx is the day's position in the week: 0 for the first program and 6 for the
        // last, which is dated six days later.
        assertEquals(6, last.stationIndx);
        assertEquals(format(broadcastDay(6), "yyyy-MM-dd"), last.date);

        Week cs = week("9", broadcastDay(1));
        // For channel "9" the week reports channel number "201", while its programs carry station
        // id 9, and the week begins on the requested day.
        assertEquals("201", cs.days.get(0).channelNumber);
        assertEquals(9, cs.programs.get(0).stationId);
        assertEquals(format(broadcastDay(1), "yyyy-MM-dd"), cs.programs.get(0).date);
    }

    @Test
    public void unknownChannelGoesToOnError() throws Exception {
        Week week = week("4242", broadcastDay(0));
        assertTrue(week.error instanceof TvListServiceException);
        assertFalse(week.complete);
    }
}
