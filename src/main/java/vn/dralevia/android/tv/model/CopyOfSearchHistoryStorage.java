/*
 * Keeps a set of search keywords for each id in a UTF-8 file in the app's files directory, one
 * keyword per line. Each public read or change loads the whole file into a sorted set, and put and
 * remove rewrite the whole file only when the set actually changed. All three lock on the class
 * object, so every instance, whatever its id, is serialized against the others within one process.
 */
package vn.dralevia.android.tv.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import vn.dralevia.android.tv.common.LineReader;

public class CopyOfSearchHistoryStorage {

	/**
	 * #id# is replaced with the storage id, which gives each id its own file.
	 */
	private static final String STORAGE_FILE_PATH = "search_history_#id#.dat";
	private final Context context;
	private final String id;

	public CopyOfSearchHistoryStorage(Context context, String id) {
		if ( context==null ) throw new NullPointerException();
		this.context = context;
		this.id = id;
	}

	private Reader getReader() throws IOException {
		File dir = context.getFilesDir();
		File file = new File(dir, STORAGE_FILE_PATH.replace("#id#", id));
		// Creates an empty file on first use, so the first read returns an empty set instead of
		// failing.
		if ( !file.exists() && !file.createNewFile() ) {
			throw new FileNotFoundException();
		}
		InputStream in = new FileInputStream(file);
		return new InputStreamReader(in, "UTF-8");
	}

	private Writer getWriter() throws IOException {
		File dir = context.getFilesDir();
		File file = new File(dir, STORAGE_FILE_PATH.replace("#id#", id));
		if ( !file.exists() && !file.createNewFile() ) {
			throw new FileNotFoundException();
		}
		// Opening with append set to false truncates the file, so saveAll replaces the whole
		// content.
		OutputStream out = new FileOutputStream(file, false);
		return new OutputStreamWriter(out, "UTF-8");
	}

	private SortedSet<String> loadAll() throws IOException {
		Reader reader = getReader();
		SortedSet<String> ret = new TreeSet<String>();
		try {
			String line;
			// Duplicate lines collapse into one, and the order becomes the natural order of the
			// strings; the file's own line order is not kept.
			while ( (line = LineReader.readLine(reader))!=null ) {
				ret.add(line);
			}
		} catch ( IOException e ) {
			throw e;
		} finally {
			reader.close();
		}
		return ret;
	}

	private void saveAll(SortedSet<String> set) throws IOException {
		Writer writer = getWriter();
		try {
			for ( String s : set ) {
				writer.write(s);
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
	}

	public String[] getAll() throws IOException {
		synchronized ( CopyOfSearchHistoryStorage.class ) {
			SortedSet<String> set = loadAll();
			List<String> list = new ArrayList<String>(set.size());
			// Copies into an array in ascending string order.
			for ( String s : set ) list.add(s);
			return list.toArray(new String[0]);
		}
	}

	public String getStorageId() {
		return id;
	}

	public void put(String keyword) throws IOException {
		synchronized ( CopyOfSearchHistoryStorage.class ) {
			SortedSet<String> set = loadAll();
			// add returns false when the keyword is already present, so duplicates cause no
			// rewrite.
			if ( set.add(keyword) ) {
				saveAll(set);
			}
		}
	}

	public void remove(String keyword) throws IOException {
		synchronized ( CopyOfSearchHistoryStorage.class ) {
			SortedSet<String> set = loadAll();
			if ( set.remove(keyword) ) {
				saveAll(set);
			}
		}
	}
}
