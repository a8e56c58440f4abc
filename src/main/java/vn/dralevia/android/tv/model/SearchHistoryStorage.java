/*
 * Keeps a per-id list of search strings in a UTF-8 file under the app's files directory, one entry
 * per line, newest first. Each public change reads the whole file with loadAll, edits the list in
 * memory and rewrites the file through saveAll. It holds a lock on the class throughout, so
 * instances sharing a file do not interleave. Missing files are created empty on first access.
 */
package vn.dralevia.android.tv.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import vn.dralevia.android.tv.common.LineReader;

public class SearchHistoryStorage {
    /**
     * #id# is replaced by the storage id, so each id gets its own file.
     */
    private static final String STORAGE_FILE_PATH = "search_history_#id#.dat";
    private final Context context;
    private final String id;

    public SearchHistoryStorage(Context context, String id) {
        if (context == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.id = id;
    }

    /**
     * Creates the file empty when it is absent, so a first read yields an empty list instead of
     * failing; if creation fails, FileNotFoundException is raised.
     */
    private Reader getReader() throws IOException {
        final File filesDir = context.getFilesDir();
        final File dataFile = new File(filesDir, SearchHistoryStorage.STORAGE_FILE_PATH.replace("#id#", id));
        if (!dataFile.exists()) {
            if (!dataFile.createNewFile()) {
                throw new FileNotFoundException();
            }
        }

        Reader reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
        return reader;
    }

    private Writer getWriter() throws IOException {
        final File filesDir = context.getFilesDir();
        final File dataFile = new File(filesDir, SearchHistoryStorage.STORAGE_FILE_PATH.replace("#id#", id));
        if (!dataFile.exists()) {
            if (!dataFile.createNewFile()) {
                throw new FileNotFoundException();
            }
        }

        // Opened without append, so the file is truncated and rewritten in full.
        Writer writer = new OutputStreamWriter(new FileOutputStream(dataFile, false), "UTF-8");
        return writer;
    }

    private void saveAll(ArrayList<String> list) throws IOException {
        Writer writer = getWriter();
        try {
            for (final String item : list) {
                // Each entry is followed by a newline, the separator that loadAll reads back one
                // line at a time.
                writer.write(item);
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }

    public String[] getAll() throws IOException {
        synchronized (SearchHistoryStorage.class) {
            ArrayList<String> list = loadAll();
            ArrayList<String> result = new ArrayList<String>(list.size());
            for (String item : list) {
                result.add(item);
            }

            return result.toArray(new String[0]);
        }
    }

    public String getStorageId() {
        return id;
    }

    /**
     * Not synchronized itself; the public methods call it under the class lock. Reads lines until
     * LineReader returns null.
     */
    public ArrayList<String> loadAll() throws IOException {
        Reader reader = getReader();
        ArrayList<String> list = new ArrayList<String>();
        try {
            for (;;) {
                String itemStr = LineReader.readLine(reader);
                if (itemStr == null) {
                    break;
                }

                list.add(itemStr);
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            reader.close();
        }

        return list;
    }

    /**
     * Moves key to the front and keeps a single copy: with [b, a, c], put("a") saves [a, b, c] and
     * put("d") saves [d, b, a, c].
     */
    public void put(String key) throws IOException {
        synchronized (SearchHistoryStorage.class) {
            ArrayList<String> list = loadAll();
            if (list.contains(key)) {
                list.remove(key);
            }
            ArrayList<String> listResult=new ArrayList<String>();
            listResult.add(key);
            for(String item: list){
                listResult.add(item);
            }
            saveAll(listResult);
        }
    }

    public void remove(String key) throws IOException {
        synchronized (SearchHistoryStorage.class) {
            ArrayList<String> list = loadAll();
            // The file is rewritten only when key was present, and only its first occurrence is
            // removed.
            if (list.remove(key)) {
                saveAll(list);
            }
        }
    }

    public void removeAll(ArrayList<String> removeKeys) throws IOException {
        synchronized (SearchHistoryStorage.class) {
            ArrayList<String> list = loadAll();
            for (int i = 0; i < removeKeys.size(); i++) {
                // Removes the first occurrence of each key; the file is rewritten even when
                // nothing matched.
                list.remove(removeKeys.get(i));
            }
            saveAll(list);
        }
    }

}
