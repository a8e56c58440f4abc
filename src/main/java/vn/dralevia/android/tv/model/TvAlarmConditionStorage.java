/*
 * Stores alarm conditions for one storage id in a UTF-8 text file in the app's files directory,
 * one TvAlarmCondition.toString() line per condition. Each save also records the current time in
 * shared preferences for that id. The public mutators each hold a lock on this class while they
 * load the whole file into a map keyed by ConditionKey, change the map, and rewrite the file
 * through saveAll. getAll returns the conditions in TvAlarmCondition's own order, and
 * editCondition finds its target by position in that same order.
 */
package vn.dralevia.android.tv.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixletec.fragmenttabstudy.tabA.SearchFragment;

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
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import vn.dralevia.android.tv.common.FileStorage;
import vn.dralevia.android.tv.common.LineReader;

public class TvAlarmConditionStorage {
	/**
	 * The #id# marker is replaced by the storage id, so id "abc" uses the file alarmwords_abc.dat,
	 * and the preferences name is built the same way.
	 */
	private static final String STORAGE_FILE_PATH = "alarmwords_#id#.dat";
	private static final String STORAGE_PREFERENCES_ID = "alarmwords_#id#";

	private static final String PREF_KEY_LAST_EDIT_TIME = "LastEditTime";

	private final String id;
	private final Context context;

	/**
	 * A null context is rejected at once because every file and preference call depends on it; the
	 * id is stored as given.
	 */
	public TvAlarmConditionStorage(Context context, String id){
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
		// A missing file is created empty, so a new id loads as an empty map;
		// FileNotFoundException is thrown only when the file cannot be created.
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
		// Opening with append false truncates the file, so each save replaces the whole content.
		return new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
	}

	/**
	 * すべてのアラーム情報をロード
	 * @return
	 * @throws IOException
	 */
	private SortedMap<ConditionKey, TvAlarmCondition> loadAll() throws IOException{
		// Lines with an equal ConditionKey are folded into the first such line by adding the later
		// line's area ids, so the map holds one condition per key even when the file holds several
		// lines for it.
		Reader reader = getReader();
		SortedMap<ConditionKey, TvAlarmCondition> data = new TreeMap<ConditionKey, TvAlarmCondition>();
		try{
			String line = null;
			// Lines are read until end of stream; an I/O error while reading is passed on to the
			// caller.
			while ((line = LineReader.readLine(reader)) != null){
				TvAlarmCondition cond = null;
				try{
					cond = TvAlarmCondition.parse(line);
					ConditionKey key = new ConditionKey(cond);
					TvAlarmCondition current = data.get(key);
					if (current == null){
						data.put(key, cond);
					} else {
						mergeArea(current, cond);
					}
				} catch (ParseException e) {
					// An unparsable line is skipped, and loading goes on with the next line.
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
	 * Copies each area id of src into the areaIds of dst; src itself is not changed.
	 */
	private static void mergeArea(TvAlarmCondition dst, TvAlarmCondition src){
		for (int area : src.areaIds){
			dst.areaIds.add(area);
		}
	}

	/**
	 * 保存情報を取得
	 * @return
	 */
	private SharedPreferences openPref(){
		// MODE_PRIVATE preferences named per id keep each storage's last-edit time apart.
		return context.getSharedPreferences(STORAGE_PREFERENCES_ID.replace("#id#", this.id), Context.MODE_PRIVATE);
	}

	/**
	 * 最終編集時刻を保存
	 */
	private void setLastEditTime(){
		SharedPreferences pref = openPref();
		// commit writes synchronously; the stored value is wall-clock milliseconds.
		pref.edit().putLong(PREF_KEY_LAST_EDIT_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * 登録
	 * @param cond
	 * @return
	 * @throws IOException
	 */
	public boolean put(TvAlarmCondition cond) throws IOException{
		// The lock is the class object, so all instances, whatever their id, share one lock around
		// the load-modify-save sequence.
		synchronized(TvAlarmConditionStorage.class){
			SortedMap<ConditionKey, TvAlarmCondition> data = loadAll();
			ConditionKey key = new ConditionKey(cond);
			// When a condition with the same key already exists it is kept and cond is dropped,
			// yet the file is still rewritten and true is returned.
			if (data == null || !data.containsKey(key)){
				data.put(key, cond);
			}
			saveAll(data);
			return true;
		}
	}

	public boolean editCondition(int conditionCode, TvAlarmCondition cond) throws IOException{
		synchronized(TvAlarmConditionStorage.class){
			// Copying into a TreeSet puts the conditions in natural order, the same order getAll
			// returns, so conditionCode selects by position in that order.
			Set<TvAlarmCondition> data = new TreeSet<TvAlarmCondition>(getAll());
			ConditionKey key = new ConditionKey(cond);
			// A code above 10 is reduced by its own quotient with SearchFragment.indexDivisor
			// before it is used as an index.
			if(conditionCode > 10){
				conditionCode = conditionCode-conditionCode/SearchFragment.indexDivisor;
			}
			//edit
			if(data != null && data.size()>0){
				// The replacement takes over the enable value of the entry it replaces.
				cond.enable = ((TvAlarmCondition) data.toArray()[conditionCode]).enable;
				data.remove(data.toArray()[conditionCode]);
				data.add(cond);
			}else{
				data.add(cond);
			}
			saveAll(data);
			return true;
		}
	}

	/**
	 * 登録
	 * @param cond
	 * @return
	 * @throws IOException
	 */
	public boolean putEdit(TvAlarmCondition cond) throws IOException{
		synchronized(TvAlarmConditionStorage.class){
			SortedMap<ConditionKey, TvAlarmCondition> data = loadAll();
			ConditionKey key = new ConditionKey(cond);
			// An enable of 1 becomes 0 and any other value becomes 1; the toggled cond then
			// replaces whatever entry has its key.
			cond.enable = (cond.enable==1)? 0: 1;
			data.put(key, cond);
			saveAll(data);
			return true;
		}
	}

	/**
	 * 削除
	 * @param cond
	 * @throws IOException
	 */
	public void remove(TvAlarmCondition cond) throws IOException{
		synchronized(TvAlarmConditionStorage.class){
			SortedMap<ConditionKey, TvAlarmCondition> data = loadAll();
			// When no condition has this key nothing is written, so the last-edit time stays
			// unchanged.
			if (data.remove(new ConditionKey(cond)) == null){
				return;
			}
			saveAll(data);
		}
	}
	public void removeAll(ArrayList<TvAlarmCondition> condition) throws IOException{
		synchronized(TvAlarmConditionStorage.class){
			SortedMap<ConditionKey, TvAlarmCondition> data = loadAll();
			for(int i=0;i<condition.size();i++){
				// Keys that are not stored are ignored; the file is rewritten and the time updated
				// even when nothing was removed.
				data.remove(new ConditionKey(condition.get(i)));

			}
			saveAll(data);
		}
	}

	/**
	 * 保存
	 * @param data
	 * @throws IOException
	 */
	public void saveAll(SortedMap<ConditionKey, TvAlarmCondition> data) throws IOException{
		// Values are written in ConditionKey order, one per line, and the last-edit time is
		// recorded only after the writer closes without an exception.
		Writer writer = getWriter();
		try{
			for (TvAlarmCondition cond: data.values()){
				writer.write(cond.toString());
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
		setLastEditTime();
	}

	/**
	 * 保存
	 * @param data
	 * @throws IOException
	 */
	public void saveAll(Set<TvAlarmCondition> data) throws IOException{
		// Lines are written in the set's iteration order; editCondition passes a TreeSet, so there
		// that is natural order.
		Writer writer = getWriter();
		try{
			for (TvAlarmCondition cond: data){
				writer.write(cond.toString());
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
		setLastEditTime();
	}

	/**
	 * すべての条件を取得
	 * @return
	 * @throws IOException
	 */
	public List<TvAlarmCondition> getAll() throws IOException{
		synchronized(TvAlarmConditionStorage.class){
			SortedMap<ConditionKey, TvAlarmCondition> data = loadAll();
			// The TreeSet re-sorts by TvAlarmCondition's own ordering, which can differ from
			// ConditionKey order, and conditions that compare equal collapse into one.
			SortedSet<TvAlarmCondition> res = new TreeSet<TvAlarmCondition>();
			for (TvAlarmCondition cond: data.values()){
				res.add(cond);
			}
			return new ArrayList<TvAlarmCondition>(res);
		}
	}

	/**
	 * Replaces the file with str exactly as given; the line format is not checked.
	 */
	public void saveString(String str) throws IOException{
		Writer writer = getWriter();
		try{
			writer.write(str);
		} finally {
			writer.close();
		}
		setLastEditTime();
	}

	public String loadAllString() throws Exception{
		File dir = context.getFilesDir();
		File file = new File(dir, STORAGE_FILE_PATH.replace("#id#", this.id));
		// A missing file is created empty and null is returned; an existing file, even an empty
		// one, is read whole through FileStorage.read.
		if (!file.exists()){
			if (!file.createNewFile()){
				throw new FileNotFoundException();
			}
		} else {
			return FileStorage.read(file);
		}
		return null;
	}

	/**
	 * 最終編集日を取得
	 * @return
	 */
	public long getLastEditTime(){
		SharedPreferences pref = openPref();
		// A value of 0 means no save has been recorded for this id.
		return pref.getLong(PREF_KEY_LAST_EDIT_TIME, 0);
	}

	/**
	 * ストレージIDを取得
	 * @return
	 */
	public String getStorageId(){
		return this.id;
	}
}
