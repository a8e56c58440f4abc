/*
 * Stores one area list per areaId as a UTF-8 text file in the app's files directory: a name line,
 * then one "major\tminor" entry per line. The read methods parse that format into an AreaList and
 * supply a default name when the first line is empty. writeAreas overwrites the file and then
 * stamps the edit time in a per-id preferences file. Reads and writes all hold the lock on
 * AreaStorage.class, so no two of them run at once for any id.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Iterator;

import tv.belteren.R;

public class AreaStorage {

	public static String loadAreaList(Context context, int id)
			throws IOException {
		return (new AreaStorage(context, id)).readAreaList().getName();
	}

	public static String loadAreaName(Context context, int id)
			throws IOException {
		return (new AreaStorage(context, id)).readAreas().getName();
	}

	/**
	 * Splits on tab and needs exactly two integer columns: "12\t3" gives entry (12, 3), while
	 * "12\t3\t4" or "12\tx" throws ParseException at offset 0. Since split drops trailing empty
	 * strings, "12\t" has one column and fails too.
	 */
	static AreaList.AreaEntry parseEntry(String line)
			throws ParseException {
		String columns[] = line.split("\t");
		if (columns.length != 2)
			throw new ParseException("Illegal column count", 0);
		int major, minor;
		try {
			major = Integer.valueOf(columns[0]);
			minor = Integer.valueOf(columns[1]);
		} catch (NumberFormatException e) {
			throw new ParseException("NumberFormatException", 0);
		}

		return new AreaList.AreaEntry(major, minor);
	}

	private final Context context;
	private final int areaId;

	public AreaStorage(Context context, int areaId) {
		if (context == null)
			throw new NullPointerException();

		this.context = context;
		this.areaId = areaId;
	}

	/**
	 * Opens myarea_<areaId>.dat (myarea_3.dat for id 3), creating it empty if missing so a first
	 * read gives just the default name. A failed creation throws FileNotFoundException.
	 */
	private BufferedReader openReader() throws IOException {
		File pref = context.getFilesDir();

		File file = new File(pref, "myarea_#id#.dat".replace("#id#",
				String.valueOf(this.areaId)));
		if (!file.exists() && !file.createNewFile())
			throw new FileNotFoundException();

		return new BufferedReader(new InputStreamReader(new FileInputStream(
				file), "UTF-8"));
	}

	public AreaList readAreaList() throws IOException {
		synchronized (AreaStorage.class) {
			BufferedReader reader = openReader();
			AreaList list = new AreaList();
			// An unparsable line is skipped; an I/O error reaches the caller.
			try {
				String line = reader.readLine();
				// An absent or empty first line gets the resource's default name with #id#
				// replaced by areaId + 1, so id 0 shows as 1.
				if (line == null || line.length() <= 0)
					list.setName(context.getString(R.string.myarea_default_name)
							.replace("#id#", String.valueOf(areaId + 1)));
				else
					list.setName(line);

				// Entries run until end of file or the first empty line; addEntry moves a repeated
				// entry to the end, so each appears once.
				if (line != null)
					while ((line = reader.readLine()) != null
							&& line.length() != 0)
						try {
							list.addEntry(parseEntry(line));
						} catch (ParseException e) {
							// an unparsable line is skipped
						}
			} finally {
				reader.close();
			}

			return list;
		}
	}

	public AreaList readAreas() throws IOException {
		synchronized (AreaStorage.class) {
			BufferedReader reader = openReader();
			AreaList list = new AreaList();
			try {
				String line = reader.readLine();
				if (line == null || line.length() <= 0)
					list.setName(context.getString(R.string.myarea_default_name)
							.replace("#id#", String.valueOf(areaId + 1)));
				else
					list.setName(line);

				if (line != null)
					while ((line = reader.readLine()) != null
							&& line.length() != 0)
						try {
							list.addEntry(parseEntry(line));
						} catch (ParseException e) {
							// an unparsable line is skipped
						}
			} finally {
				reader.close();
			}

			return list;
		}
	}

	/**
	 * Truncates and rewrites the file in the format the read methods parse; a null name becomes an
	 * empty line, which reads back as the default name. The edit time is stored only if writing
	 * and closing throw nothing.
	 */
	public void writeAreas(AreaList list) throws IOException {
		synchronized (AreaStorage.class) {
			File pref = context.getFilesDir();
			File file = new File(pref, "myarea_#id#.dat".replace("#id#",
					String.valueOf(areaId)));

			if (!file.exists() && !file.createNewFile())
				throw new FileNotFoundException();

			Writer writer = new OutputStreamWriter(new FileOutputStream(file,
					false), "UTF-8");
			try {
				String name = list.getName();
				writer.write(name == null ? "" : name);
				writer.write("\n");

				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					AreaList.AreaEntry entry = (AreaList.AreaEntry) iterator
							.next();
					writer.write(entry.toString());
					writer.write("\n");
				}
			} finally {
				writer.close();
			}
			
			context
					.getSharedPreferences("myarea_#id#".replace("#id#",
							String.valueOf(areaId)), Context.MODE_PRIVATE)
					.edit()
					.putLong("LastEditTime", System.currentTimeMillis())
					.commit();
		}
	}

}
