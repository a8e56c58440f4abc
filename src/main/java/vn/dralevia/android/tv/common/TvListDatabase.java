/*
 * Stores wave list entries (id, label, full label) in the wave_list table and reads them back as
 * TvListWave objects. It opens and closes the database around each call. Inserts use
 * replace-on-conflict, and failures come back as false or as an empty list.
 */
package vn.dralevia.android.tv.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import unnamed.BaseDatabaseHelper;

import vn.dralevia.android.tv.model.TvListWave;

public final class TvListDatabase extends BaseDatabaseHelper
{
  private Context context;

  public TvListDatabase(Context context)
  {
    super(context, "vietnam_tv", (byte) 0);
    this.context = context;
  }

  /**
   * Returns true when at least one row was written, and false for a null or empty list. Values are
   * saved as text, and conflict algorithm 5 (CONFLICT_REPLACE) overwrites any row that clashes on
   * a unique key.
   */
  public Boolean insertAll(ArrayList<TvListWave> list)
  {
    boolean result = false;
    try
    {
      SQLiteDatabase database = getWritableDatabase();
      if (list != null)
      {
        int i = 0;
        while (i < list.size())
        {
          TvListWave wave = list.get(i);
          ContentValues values = new ContentValues();
          values.put("id", wave.getId() + "");
          values.put("label", wave.getLabel() + "");
          values.put("full_label", wave.getFull_label() + "");
          long rowId = database.insertWithOnConflict("wave_list", null, values, 5);
          if (rowId >= 0L)
            result = true;
          i++;
        }
      }
      database.close();
    }
    catch (Exception e)
    {
      result = false;
    }
    return Boolean.valueOf(result);
  }

  public ArrayList<TvListWave> loadAll()
  {
    SQLiteDatabase database = null;
    Cursor cursor = null;
    try
    {
      database = getReadableDatabase();
      ArrayList list = new ArrayList();
      cursor = database.rawQuery("SELECT * FROM wave_list", null);
      while (cursor.moveToNext())
        list.add(new TvListWave(cursor));
      return list;
    }
    catch (Exception e)
    {
    }
    finally
    {
      // The finally block also runs after the return statement, so the cursor and the database are
      // closed on success and on failure.
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
    return new ArrayList();
  }
}
