/*
 * Stores alarm time ranges in the time_not_alarm_new table and reads them back as
 * DayAndTimeRangeEntity objects. Each write opens the writable database, inserts rows with
 * replace-on-conflict and closes it. Each read opens the readable database, scans a cursor and
 * closes both. Any exception is swallowed and reported as false or as an empty list rather than
 * thrown.
 */
package vn.dralevia.android.tv.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import unnamed.BaseDatabaseHelper;

import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;

public final class AlarmTimeDatabase extends BaseDatabaseHelper {

	private Context context;

	public AlarmTimeDatabase(Context context) {
		super(context, "setting_time_alarm", (byte) 0);
		this.context = context;
	}

	/**
	 * Returns true when at least one row was written. An empty list writes nothing and gives
	 * false, and a null list throws inside the try, which also gives false.
	 */
	public Boolean insertAll(ArrayList<DayAndTimeRangeEntity> list) {
		Boolean result = false;
		try {
			SQLiteDatabase database = getWritableDatabase();
			for (int i = 0; i < list.size(); i++) {
				DayAndTimeRangeEntity entity = list.get(i);
				ContentValues values = new ContentValues();
				// The order value is stored as text by concatenating it with an empty string, so 3
				// becomes "3".
				values.put("order1", entity.getOrder() + "");
				values.put("startTime", entity.getStarTime());
				values.put("endTime", entity.getEndTime() + "");
				values.put("isAllDay", entity.getAllDay() + "");
				values.put("repeat", entity.getRepeat() + "");
				// Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes
				// on a unique key replaces the stored one. insertWithOnConflict returns -1 when
				// the insert fails.
				long rowId = database.insertWithOnConflict("time_not_alarm_new", null, values, 5);
				if (rowId >= 0L)
					result = Boolean.valueOf(true);
			}
			database.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public Boolean insert(DayAndTimeRangeEntity entity) {
		Boolean result = false;
		try {
			SQLiteDatabase database = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("order1", entity.getOrder() + "");
			values.put("startTime", entity.getStarTime() + "");
			values.put("endTime", entity.getEndTime() + "");
			values.put("isAllDay", entity.getAllDay() + "");
			values.put("repeat", entity.getRepeat() + "");
			long rowId = database.insertWithOnConflict("time_not_alarm_new", null, values, 5);
			// Starts as false, so a row id of -1 is reported as a failed insert.
			Boolean inserted = result;
			if (rowId >= 0L)
				inserted = Boolean.valueOf(true);
			database.close();
			return inserted;
		} catch (Exception e) {
		}
		return result;
	}

	public ArrayList<DayAndTimeRangeEntity> loadAll() {
		try {
			SQLiteDatabase database = getReadableDatabase();
			ArrayList list = new ArrayList();
			Cursor cursor = database.rawQuery("SELECT * FROM time_not_alarm_new", null);
			try {
				while (cursor.moveToNext()) {
					// Each cursor row is mapped by the entity's cursor constructor, and its order
					// value is then copied into order1.
					DayAndTimeRangeEntity entity = new DayAndTimeRangeEntity(cursor);
					entity.setOrder1(entity.getOrder());
					list.add(entity);
				}
			} finally {
				cursor.close();
			}
			database.close();
			return list;
		} catch (Exception e) {
		}
		// Any exception, including one from querying a table that does not exist, yields an empty
		// list rather than null.
		return new ArrayList();
	}
}
