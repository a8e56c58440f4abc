package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Same line format as AreaStorage, but stored in files/station_exclude_<regionId>.dat, with its
 * edit time in preferences "station_exclude_<regionId>".
 */
public class ExcludeStorage {

	private final Context context;
	private final int regionId;

	public ExcludeStorage(Context context, int regionId) {
		if (context == null)
			throw new NullPointerException();

		this.context = context;
		this.regionId = regionId;
	}

	public long getLastEditTime() {
		// 0 until the first write.
		return preferences().getLong("LastEditTimeStation", 0L);
	}

	/**
	 * Returns null when the file did not exist and has just been created.
	 */
	public InputStream openInput() throws Exception {
		File pref = context.getFilesDir();
		File file = new File(pref, "station_exclude_#id#.dat".replace("#id#",
				String.valueOf(this.regionId)));

		if (!file.exists()) {
			if (!file.createNewFile())
				throw new FileNotFoundException();
			else
				return null;
		}

		// The caller owns the stream and must close it.
		return new FileInputStream(file);
	}

	private Writer openWriter() throws IOException {
		File pref = context.getFilesDir();

		File file = new File(pref, "station_exclude_#id#.dat".replace("#id#",
				String.valueOf(this.regionId)));
		if (!file.exists() && !file.createNewFile())
			throw new FileNotFoundException();

		// false truncates the previous content.
		return new OutputStreamWriter(new FileOutputStream(file, false),
				"UTF-8");
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences("station_exclude_#id#".replace(
				"#id#", String.valueOf(this.regionId)), Context.MODE_PRIVATE);
	}

	private void markEdited() {
		preferences().edit()
				.putLong("LastEditTimeStation", System.currentTimeMillis())
				.commit();
	}

	/**
	 * Forgets the edit time, so the stored copy counts as missing until the next write.
	 */
	public void clearEditTime() {
		preferences().edit().remove("LastEditTimeStation").commit();
	}

	public void writeAreas(AreaList list) throws IOException {
		// Locks ExcludeStorage.class, a lock separate from AreaStorage's.
		synchronized (ExcludeStorage.class) {
			Writer writer = openWriter();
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

			// Skipped when writing throws, so the edit time only moves after a completed write.
			markEdited();
		}
	}

	/**
	 * Reads back what writeAreas stored: the name line, then one "major\tminor" entry per line up
	 * to the end or an empty line. A file not written yet gives an empty list; a read or parse
	 * failure gives the entries read so far.
	 */
	public AreaList readAreas() {
		AreaList list = new AreaList();
		synchronized (ExcludeStorage.class) {
			try {
				InputStream input = openInput();
				if (input == null)
					return list;
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				try {
					String line = reader.readLine();
					if (line != null && line.length() > 0)
						list.setName(line);
					while ((line = reader.readLine()) != null && line.length() != 0)
						list.addEntry(AreaStorage.parseEntry(line));
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				// the entries read so far
			}
		}
		return list;
	}

	public void writeText(String text) throws IOException {
		synchronized (ExcludeStorage.class) {
			Writer writer = openWriter();
			try {
				// Written as is, with no trailing newline added.
				writer.write(text);
			} finally {
				writer.close();
			}

			markEdited();
		}
	}

}
