/*
 * Exercises TvAlarmStorage and the line format of TvAlarmItem under Robolectric. Alarms put into
 * one kind's storage are read back ordered by start time, then by station, and do not show up in
 * another kind. A put for the same station and minute replaces the stored alarm, and remove and
 * contains match on station and start alone. TvAlarmItem.parse is checked against an older column
 * layout and against its own toString output. A malformed line written straight into the storage
 * file is expected to be skipped while the lines around it still load.
 */
package vn.dralevia.android.tv.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarms kept per kind ("manual", "auto", "undef") in TvAlarmStorage, one TvAlarmItem line each. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed base instant, so the results don't depend on the clock; offsets are added in
     * milliseconds, 3600000 per hour.
     */
    private static final long DAY = 1797804000000L; // 2026-12-21 05:00 +0700

    /**
     * Builds an alarm one hour long with every text field filled; the description holds a comma
     * and the credits a colon, and both are expected to survive the stored line.
     */
    static TvAlarmItem alarm(int station, long start, String title) {
        TvAlarmItem item = new TvAlarmItem();
        item.stationId = station;
        item.start = start;
        item.end = start + 3600000L;
        item.title = title;
        item.stationName = "QG" + station;
        item.areaId = 10;
        item.description = "Tin tức, thời tiết";
        item.credits = "Cast:Mai Anh";
        item.channelNumber = String.valueOf(station);
        item.genre = 0;
        item.genreColor = "#cfe2f3";
        return item;
    }

    private static String titles(TvAlarmItem[] items) {
        StringBuilder out = new StringBuilder();
        for (TvAlarmItem item : items) {
            out.append(item.title).append(';');
        }
        return out.toString();
    }

    @Test
    public void alarmsAreKeptPerKindAndReadBackInTimeOrder() throws Exception {
        TvAlarmStorage manual = new TvAlarmStorage(context, "manual");
        TvAlarmStorage auto = new TvAlarmStorage(context, "auto");
        manual.put(alarm(1, DAY + 14 * 3600000L, "Thời sự"));
        manual.put(alarm(3, DAY, "Hà Nội buổi sáng"));
        manual.put(alarm(1, DAY, "Chào buổi sáng"));
        // The title mixes a real tab, which separates columns in the line format, with a literal
        // %09, and both are expected back unchanged.
        auto.putAll(Arrays.asList(alarm(2, DAY + 3600000L, "Thể dục\tbuổi sáng 100%09")));
        // Two alarms start at DAY, and station 1 comes before station 3; the one 14 hours later
        // comes last, whatever the order of the puts.
        assertEquals("Chào buổi sáng;Hà Nội buổi sáng;Thời sự;", titles(manual.getAll()));

        TvAlarmItem read = auto.getAll()[0];
        assertEquals("Thể dục\tbuổi sáng 100%09", read.title);
        assertEquals("Tin tức, thời tiết", read.description);
        assertEquals("#cfe2f3", read.genreColor);
        assertEquals(DAY + 7200000L, read.end);
        assertEquals(0, new TvAlarmStorage(context, "undef").getAll().length);

        // the same station and minute replaces the stored alarm; remove and clear
        manual.put(alarm(1, DAY + 20000L, "Chào buổi sáng (phát lại)"));
        // DAY + 20000 is 20 seconds into the same minute as station 1's first alarm, so it takes
        // that alarm's place instead of adding a fourth.
        assertEquals("Chào buổi sáng (phát lại);Hà Nội buổi sáng;Thời sự;", titles(manual.getAll()));
        // The empty title shows that removal matches on station and start only.
        manual.remove(alarm(3, DAY, ""));
        assertEquals(2, manual.getAll().length);
        assertTrue(manual.contains(alarm(1, DAY + 14 * 3600000L, "")));
        auto.clear();
        assertEquals(0, auto.getAll().length);
    }

    @Test
    public void olderLineLayoutIsRead() throws Exception {
        // genre and its colour at columns 6 and 7, before description, credits, channel and content
        TvAlarmItem old = TvAlarmItem.parse("2\t" + DAY + "\t" + (DAY + 60000) + "\tBóng đá\tQG3\t22\t1\t#d9ead3\tTrực tiếp"
                + "\tCast:BLV\t5\tVòng 3\t0\tbóng\tgiao hữu");
        assertEquals(1, old.genre);
        assertEquals("#d9ead3", old.genreColor);
        assertEquals("Trực tiếp", old.description);
        assertEquals("5", old.channelNumber);
        assertEquals("Vòng 3", old.content);
        assertEquals("bóng", old.keyword);
        assertEquals("giao hữu", old.exclude);
        assertEquals(22, old.areaId);

        // a line written today reads back field for field
        TvAlarmItem item = alarm(4, DAY, "Học mà chơi");
        item.keyword = "học";
        TvAlarmItem back = TvAlarmItem.parse(item.toString());
        assertEquals(item.toString(), back.toString());
        // so does one whose description is a number
        item.description = "2.5";
        assertEquals(item.toString(), TvAlarmItem.parse(item.toString()).toString());
    }

    @Test
    public void unreadableLineIsSkipped() throws Exception {
        File file = new File(context.getFilesDir(), "alarmlist_manual.dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The middle line has a non-numeric start and too few columns; both good alarms start
            // at DAY, so they come back in station order.
            out.write((alarm(1, DAY, "Một") + "\n1\tx\t2\n" + alarm(2, DAY, "Hai") + "\n").getBytes("UTF-8"));
        }
        assertEquals("Một;Hai;", titles(new TvAlarmStorage(context, "manual").getAll()));
    }
}
