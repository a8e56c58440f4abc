package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one of the app's databases and creates its table on first use. The subclasses only insert
 * and query, so the schemas live here, one per database name:
 * <ul>
 * <li>"setting_time_alarm" (AlarmTimeDatabase): time_not_alarm_new, the no-alarm ranges, one row
 * per slot (order1 is the key, so an insert replaces the slot). Columns in the order
 * DayAndTimeRangeEntity(Cursor) reads them.</li>
 * <li>"tv_genre" (GenreDatabase): genre, the genre colours, keyed by id and listed by pos (an
 * integer, so 10 sorts after 2). Columns in the order PgColorGene(Cursor) reads them.</li>
 * <li>"vietnam_tv" (TvListDatabase): wave_list, the broadcast waves keyed by id, read by
 * TvListWave(Cursor).</li>
 * </ul>
 */
public class BaseDatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    private final String name;

    /**
     * flag is kept for the subclasses' calls, which all pass 0; it selects nothing.
     */
    public BaseDatabaseHelper(Context context, String name, byte flag) {
        super(context, name, null, VERSION);
        this.name = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if ("setting_time_alarm".equals(name)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS time_not_alarm_new (order1 INTEGER PRIMARY KEY, isAllDay TEXT, "
                    + "startTime TEXT, endTime TEXT, repeat TEXT)");
        } else if ("tv_genre".equals(name)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS genre (id INTEGER PRIMARY KEY, gene TEXT, colorCode TEXT, bgCode TEXT, "
                    + "active INTEGER, pos INTEGER, defaultColor TEXT, defaultBackgroundColor TEXT, activeColor INTEGER)");
        } else if ("vietnam_tv".equals(name)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS wave_list (id INTEGER PRIMARY KEY, label TEXT, full_label TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
