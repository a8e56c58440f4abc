/*
 * Robolectric tests for GenreDatabase, AlarmTimeDatabase and TvListDatabase, each opened on the
 * application context. Each test writes rows, writes again with a key that is already stored, and
 * reads back to check the order rows come back in, that the row count is unchanged, that the new
 * values replaced the old ones, and how fields round-trip.
 */
package vn.dralevia.android.tv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TvListWave;

/** The three databases (schemas made by BaseDatabaseHelper): written, replaced by key, read back. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static PgColorGene gene(int id, String name, String color) {
        // The last two constructor arguments are the same for every genre here.
        return new PgColorGene(id, name, color, "#ffffff", 1);
    }

    @Test
    public void genreColoursKeepTheirOrderAndEdits() {
        GenreDatabase db = new GenreDatabase(context);
        ArrayList<PgColorGene> list = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Ids 0 to 9, then 15 at i = 10; colours run "#000000" to "#000009", and i = 10 gives
            // "#000000" again.
            list.add(gene(i == 10 ? 15 : i, "Thể loại " + i, "#00000" + (i % 10)));
        }
        assertTrue(db.insertGenres(list));
        ArrayList<PgColorGene> read = db.loadGenres();
        assertEquals(11, read.size());
        assertEquals(15, read.get(10).getId()); // by position, 10 after 9
        assertEquals("Thể loại 2", read.get(2).getGene());

        PgColorGene edited = read.get(2);
        edited.colorCode = "#ff0000";
        db.updateGenre(edited);
        // The edit is stored by the genre's id and read back at the same position.
        assertEquals("#ff0000", db.loadGenres().get(2).getColorCode());
        // a genre sent again replaces its row (same id) instead of adding one
        db.insertGenres(new ArrayList<>(Arrays.asList(gene(15, "Khác", "#123456"))));
        read = db.loadGenres();
        assertEquals(11, read.size());
        for (PgColorGene g : read) {
            if (g.getId() == 15) {
                assertEquals("Khác", g.getGene());
            }
        }
        db.clearGenres();
        // clearGenres leaves no rows.
        assertEquals(0, db.loadGenres().size());
    }

    @Test
    public void noAlarmRangesReplaceTheirSlot() {
        AlarmTimeDatabase db = new AlarmTimeDatabase(context);
        assertTrue(db.insertAll(new ArrayList<>(Arrays.asList(new DayAndTimeRangeEntity(0, "22:00", "23:30", false, "1,2,3"),
                new DayAndTimeRangeEntity(1, "", "", true, "0,6")))));
        // Order 0 is already stored, so this row replaces that slot and the count stays 2.
        db.insert(new DayAndTimeRangeEntity(0, "12:15", "13:00", false, "5"));
        ArrayList<DayAndTimeRangeEntity> read = db.loadAll();
        assertEquals(2, read.size());
        DayAndTimeRangeEntity lunch = read.get(0);
        assertEquals(0, lunch.getOrder());
        // The stored start "12:15" is read back as hour 12 and minute 15, while the end is
        // returned as text.
        assertEquals(12, lunch.getStartHour());
        assertEquals(15, lunch.getStartMinute());
        assertEquals("13:00", lunch.getEndTime());
        assertEquals(false, lunch.getAllDay());
        assertEquals("5", lunch.getRepeat());
        assertEquals(true, read.get(1).getAllDay());
        assertEquals("0,6", read.get(1).getRepeat());
    }

    @Test
    public void wavesAreReplacedById() {
        TvListDatabase db = new TvListDatabase(context);
        TvListWave hanoi = new TvListWave();
        hanoi.id = 10;
        hanoi.label = "HN";
        hanoi.full_label = "Hà Nội";
        TvListWave bs = new TvListWave();
        bs.id = 101;
        bs.label = "BS1";
        bs.full_label = "Vệ tinh BS1";
        assertTrue(db.insertAll(new ArrayList<>(Arrays.asList(hanoi, bs))));
        hanoi.label = "Hà Nội";
        // Writing id 10 again with a new label replaces its row rather than adding a third.
        db.insertAll(new ArrayList<>(Arrays.asList(hanoi)));
        ArrayList<TvListWave> read = db.loadAll();
        assertEquals(2, read.size());
        // Read order is not assumed, so the satellite row is picked by its id.
        assertEquals("Vệ tinh BS1", read.get(0).getId() == 101 ? read.get(0).getFull_label() : read.get(1).getFull_label());
        for (TvListWave w : read) {
            if (w.getId() == 10) {
                assertEquals("Hà Nội", w.getLabel());
            }
        }
    }
}
