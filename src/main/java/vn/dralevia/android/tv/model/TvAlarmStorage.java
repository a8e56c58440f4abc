/*
 * Stores the alarm items for one storage id in a UTF-8 file in the app's files directory, one
 * TvAlarmItem.toString() line per item. Items are kept in a TreeSet, so their order and duplicate
 * detection both come from TvAlarmItem.compareTo. The public methods other than loadAll and
 * getStorageId hold a lock on this class. Those that change data load the file, change the set and
 * rewrite the whole file, or build a new set and write it without loading.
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import vn.dralevia.android.tv.common.LineReader;

/**
 * アラーム情報追加ストレージ
 */
public class TvAlarmStorage {
	/**
	 * The #id# marker is replaced by the storage id, so id "abc" uses alarmlist_abc.dat.
	 */
	private static final String STORAGE_FILE_PATH = "alarmlist_#id#.dat";

	private final String id;
	private final Context context;

	public TvAlarmStorage(Context context, String id){
		if (context == null){
			throw new NullPointerException();
		}
		this.context = context;
		this.id = id;
	}

	/**
	 * リードのオープン
	 * @return
	 * @throws IOException
	 */
	private Reader getReader() throws IOException{
		// A missing file is created empty, so the first load returns an empty set instead of
		// failing.
		File dir = context.getFilesDir();
		File file = new File(dir, STORAGE_FILE_PATH.replace("#id#", this.id));
		if (!file.exists()){
			if (!file.createNewFile()){
				throw new FileNotFoundException();
			}
		}
		return new InputStreamReader(new FileInputStream(file), "UTF-8");
	}

	/**
	 * ライターのオープン
	 * @return
	 * @throws IOException
	 */
	private Writer getWriter() throws IOException{
		File dir = context.getFilesDir();
		File file = new File(dir, STORAGE_FILE_PATH.replace("#id#", this.id));
		if (!file.exists()){
			if (!file.createNewFile()){
				throw new FileNotFoundException();
			}
		}
		// Opening with append false truncates the file, so each save replaces it whole.
		return new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
	}

	/**
	 * すべてのアラーム情報をロード
	 * @return
	 * @throws IOException
	 */
	public SortedSet<TvAlarmItem> loadAll() throws IOException{
		// Parsed items all have checked left true, so a later line with the same start minute and
		// station as an earlier one compares equal and is dropped.
		Reader reader = getReader();
		SortedSet<TvAlarmItem> data = new TreeSet<TvAlarmItem>();
		try{
			String line = null;
			// An I/O error while reading is passed on to the caller.
			while ((line = LineReader.readLine(reader)) != null){
				try{
					data.add(TvAlarmItem.parse(line));
				} catch (ParseException e){
					// An unparsable line is skipped; the remaining lines are still read.
					continue;
				}
			}
		} catch (IOException e){
			throw e;
		} finally {
			// Closing in finally releases the file even when reading fails.
			reader.close();
		}
		return data;
	}

	/**
	 * すべてのアラーム情報を保存
	 * @param data
	 * @throws IOException
	 */
	private void saveAll(SortedSet<TvAlarmItem> data) throws IOException{
		Writer writer = getWriter();
		try{
			// Items are written in compareTo order, one per line ending in "\n".
			for (TvAlarmItem item: data){
				writer.write(item.toString());
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * 存在を確認
	 * @param item
	 * @return
	 * @throws IOException
	 */
	public boolean contains(TvAlarmItem item) throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();
			// TreeSet membership is decided by compareTo, not by equals.
			return data.contains(item);
		}
	}

	/**
	 * アイテムを追加
	 * @param item
	 * @throws IOException
	 */
	public void put(TvAlarmItem item) throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();
			// The old element is removed first because TreeSet.add keeps an existing element that
			// compares equal, so the new item's fields would otherwise be lost.
			if (data.contains(item)){
				data.remove(item);
			}
			data.add(item);
			saveAll(data);
		}
	}

	public void putAll(Collection<TvAlarmItem> items) throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();
			for(TvAlarmItem item:items){
				if (data.contains(item)){
					data.remove(item);
				}
				data.add(item);
			}
			saveAll(data);
		}
	}
	public void putAllUpdate(Collection<TvAlarmItem> items) throws IOException{
		synchronized (TvAlarmStorage.class){
			// Stored items are not loaded: the file is replaced by exactly the given items, and
			// among items that compare equal only the first is kept.
			SortedSet<TvAlarmItem> data = new TreeSet<TvAlarmItem>();
			for(TvAlarmItem item:items){
				data.add(item);
			}
			saveAll(data);
		}
	}
	/**
	 * アイテムを削除
	 * @param item
	 * @throws IOException
	 */
	public void remove(TvAlarmItem item) throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();

			// The file is rewritten only when an item was actually removed.
			if (data.remove(item)){
				saveAll(data);
			}
		}
	}
	public void removeAll(Collection<TvAlarmItem> items) throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();
			boolean isUpdate = false;
			for(TvAlarmItem item:items){
				if (data.remove(item)){
					isUpdate = true;
				}				
			}
			// The file is rewritten only when at least one item was removed.
			if(isUpdate)
				saveAll(data);
		}
	}

	/**
	 * すべてのアイテムを取得
	 * @return
	 * @throws IOException
	 */
	public TvAlarmItem[] getAll() throws IOException{
		synchronized (TvAlarmStorage.class){
			SortedSet<TvAlarmItem> data = loadAll();
			List<TvAlarmItem> list = new ArrayList<TvAlarmItem>(data.size());
			for (TvAlarmItem item: data){
				list.add(item);
			}
			// The array holds the items in compareTo order.
			return  list.toArray(new TvAlarmItem[0]);
		}
	}

	/**
	 * 内容をクリアする
	 */
	public void clear() throws IOException{
		synchronized (TvAlarmStorage.class){
			// Saving an empty set leaves the file empty.
			SortedSet<TvAlarmItem> data = new TreeSet<TvAlarmItem>();
			saveAll(data);
		}
	}

	/**
	 * ストレージIDを取得
	 * @return
	 */
	public String getStorageId(){
		return this.id;
	}
}
