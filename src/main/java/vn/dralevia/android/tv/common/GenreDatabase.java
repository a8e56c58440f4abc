/*
 * Keeps genre display records, each a name with color codes and an active flag, in a SQLite table
 * named genre through the base helper. insertGenres writes a list with each element's index as
 * pos, and loadGenres reads rows back ordered by pos, so the load order follows the order of the
 * inserted list. Each method opens its own database handle, and the insert, update and load
 * methods close it on their normal path. Every column value is passed as a string built by
 * concatenation.
 */
package vn.dralevia.android.tv.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import unnamed.BaseDatabaseHelper;

import vn.dralevia.android.tv.model.PgColorGene;

public final class GenreDatabase extends BaseDatabaseHelper {
	private Context context;

	public GenreDatabase(Context context) {
		super(context, "tv_genre", (byte) 0);
		this.context = context;

	}

	/**
	 * Returns true if at least one row was written; a null or empty list gives false. Any
	 * exception makes the whole result false, even after earlier rows went in. Because of
	 * CONFLICT_REPLACE, a row that clashes with an existing row on a unique constraint replaces it
	 * instead of failing.
	 */
	public Boolean insertGenres(ArrayList<PgColorGene> list) {
		Boolean result = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PgColorGene data = list.get(i);
					long id = -1;
					ContentValues initialValues = new ContentValues();
					initialValues.put("id", "" + data.getId());
					initialValues.put("gene", data.getGene());
					initialValues.put("colorCode", "" + data.getColorCode());
					initialValues.put("bgCode", "" + data.getBgCode());
					initialValues.put("active", "" + data.getActive());
					// pos is the list index, so the third element gets "2"; this is the only place
					// pos is set, and loadGenres sorts by it.
					initialValues.put("pos", i + "");
					initialValues.put("defaultColor", "" + data.getDefaultColor());
					initialValues.put("defaultBackgroundColor", "" + data.getDefaultBackgroundColor());
					initialValues.put("activeColor", "" + data.getActiveColor());
					id = db.insertWithOnConflict("genre", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
					if (id >= 0) {
						result = true;
					}
				}
			}
			db.close();

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Finds the row by the id in the where clause and rewrites every column except pos, so the row
	 * keeps its place. update returns a count of changed rows, so the result is true whenever the
	 * call does not throw, including when no row had that id.
	 */
	public Boolean updateGenre(PgColorGene data) {
		Boolean result = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", "" + data.getId());
			cv.put("gene", data.getGene());
			cv.put("colorCode", "" + data.getColorCode());
			cv.put("bgCode", "" + data.getBgCode());
			cv.put("active", "" + data.getActive());
			cv.put("defaultColor", "" + data.getDefaultColor());
			cv.put("defaultBackgroundColor", "" + data.getDefaultBackgroundColor());
			cv.put("activeColor", "" + data.getActiveColor());
			long row_id = db.update("genre", cv, "`id` = " + data.getId(), null);
			if (row_id >= 0) {
				result = true;
			}
			db.close();
		} catch (Exception e) {
			return false;
		}
		return result;
	}

	/**
	 * Builds one PgColorGene per cursor row. The cursor is closed in finally, and any exception
	 * yields a new empty list, so callers never get null.
	 */
	public ArrayList<PgColorGene> loadGenres() {
		ArrayList<PgColorGene> list;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			list = new ArrayList<PgColorGene>();
			Cursor cursor = db.rawQuery("SELECT * FROM genre ORDER BY pos", null);
			try {
				while (cursor.moveToNext()) {
					PgColorGene data = new PgColorGene(cursor);
					list.add(data);
				}
			} finally {
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			list = new ArrayList<PgColorGene>();
		}
		return list;
	}

	/**
	 * Removes every genre row; pos order starts fresh with the next insertGenres.
	 */
	public void clearGenres() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DELETE FROM genre");
	}
}
