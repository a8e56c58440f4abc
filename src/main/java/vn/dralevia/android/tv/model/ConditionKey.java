/*
 * Builds a key from a TvAlarmCondition's fields so that conditions can be ordered, compared for
 * equality and hashed. The constructor copies the fields by reference. compareTo orders by word,
 * then by the area ids joined as text, then by exactly, conditions, exclude, genreId, excludeSt
 * and excludeDay. equals checks every field, enable included.
 */
package vn.dralevia.android.tv.model;

import java.util.Iterator;
import java.util.SortedSet;

public class ConditionKey implements Comparable<ConditionKey>{
	
	public String word;
	public int enable = 1;
	public String genreId = "";
	public String exactly = "";
	public String exclude = "";
	public String conditions = "";
	public SortedSet<Integer> ids;
	public String excludeSt = ""; //放送局除外
	public String excludeDay = "";//曜日時間帯除外
	
	/**
	 * With a null condition, word and ids stay null while the strings keep their empty defaults,
	 * so compareTo, equals and hashCode then throw NullPointerException when they reach word.
	 */
	public ConditionKey(TvAlarmCondition condition){
		if(condition!=null){
			this.word = condition.word;
			this.ids = condition.areaIds;
			this.enable = condition.enable;
			this.genreId = condition.genreId;
			this.exactly = condition.exactly;
			this.exclude = condition.exclude;
			this.conditions = condition.conditions;
			this.excludeSt = condition.excludeSt;
			this.excludeDay = condition.excludeDay;
		}
	}

	@Override
	public int compareTo(ConditionKey another) {
		if (another==null) throw new NullPointerException();
		// enable takes no part in the order, so two keys that differ only in enable compare as 0
		// even though equals returns false.
		int res = this.word.compareTo(another.word);
		if(res==0){
			String _id1 = "";
			String _id2 = "";
			// ids are compared as their numbers joined in the set's sorted order, each followed
			// by a comma, e.g. {3, 12} gives "3,12,".
			for(Iterator<Integer> it = this.ids.iterator();it.hasNext();){
				_id1 += it.next() + ",";
			}
			for(Iterator<Integer> it = another.ids.iterator();it.hasNext();){
				_id2 += it.next() + ",";
			}
			// The joined ids are compared as text, not as numbers: {12} gives "12," and {3} gives
			// "3,", and since '1' < '3' the set {12} sorts first.
			res = _id1.compareTo(_id2);
			if(res==0){
				res = this.exactly.compareTo(another.exactly);
				if(res == 0){
					res = this.conditions.compareTo(another.conditions);
					if(res == 0){
						res = this.exclude.compareTo(another.exclude);
						if(res == 0){
							res = this.genreId.compareTo(another.genreId);
							if(res == 0){
								res = this.excludeSt.compareTo(another.excludeSt);
								if(res==0){
									res = this.excludeDay.compareTo(another.excludeDay);
								}
							}
						}
					}
				}
			}
		}
		return res;
	}
	
	@Override
	public boolean equals(Object obj){
		if (obj==null ) {
			return false;
		}
		// Object identity comes first, so an instance always equals itself without any field
		// checks.
		if(super.equals(obj)){
			return true;
		}
		if(obj instanceof ConditionKey){
			ConditionKey temp = (ConditionKey) obj;
			if(this.word.equals(temp.word)&&this.ids.equals(temp.ids)&&
					this.enable ==temp.enable && this.genreId.equals(temp.genreId)&&
					this.exactly.equals(temp.exactly) && this.conditions.equals(temp.conditions)
					&&this.exclude.equals(temp.exclude) &&
					this.excludeSt.equals(temp.excludeSt)&&
					this.excludeDay.equals(temp.excludeDay)){
				return true;	
			}
		}
		return false;
	}
	
	
	@Override
	public int hashCode() {
		// Mixes every field that equals checks except excludeSt and excludeDay; equal keys
		// therefore still get equal hashes.
		int result = 17;
		result = 31 * result + word.hashCode();
		result = 31 * result + ids.hashCode();
		result = 31 * result + enable;
		result = 31 * result + genreId.hashCode();
		result = 31 * result + exactly.hashCode();
		result = 31 * result + exclude.hashCode();
		result = 31 * result + conditions.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		// Joins the fields with no separators, and ids appear in the set's own toString form.
		StringBuffer sb = new StringBuffer();
		sb.append(word);
		sb.append(ids);
		sb.append(genreId);
		sb.append(exactly);
		sb.append(exclude);
		sb.append(conditions);
		sb.append(excludeSt);
		sb.append(excludeDay);
		return sb.toString();
	}
	

}
