/*
 * Holds one programme that can carry an alarm, stored as a line of tab-separated columns. parse
 * reads either of two column layouts, and toString writes the 15-column layout. Text columns are
 * escaped with encodeSection and decodeSection so they can contain tabs. compareTo orders items by
 * start minute, then by station id, but puts checked items first among items that start on the
 * same Vietnam calendar day. equals looks only at station id and exact start time.
 */
package vn.dralevia.android.tv.model;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import tv.calleza.AppConstants;

/**
 * アラート可能アイテム
 */
public class TvAlarmItem implements Serializable, Comparable<TvAlarmItem>{
	/**
	 * Tabs inside text are escaped by encodeSection, so a tab in a line always ends a column.
	 */
	private static final String COLUMN_SEPARATOR = "\t";

	/** エポック時の値 */
	private static final long MY_EPOC = makeMyEpoc();

	/**
	 * エポック時の時計値を生成
	 * @return
	 */
	private static long makeMyEpoc(){
		Calendar base = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Calendar months start at 0; together with the cleared milliseconds this gives a fixed
		// GMT instant that compareTo subtracts before counting minutes.
		base.set(2011, 1, 1, 0, 0, 0);
		base.set(Calendar.MILLISECOND, 0);
		return base.getTimeInMillis();
	}

	/** 地域ID */
	public int areaId = 0;
	/** 放送局ID */
	public int stationId = 0;
	/** 開始日時 */
	public long start = 0;
	/** 終了日時 */
	public long end = 0;
	/** チャンネル番号1 */
	public String channelNumber = "";
	/** チャンネル番号2 */
	public int channelNumber2 = 0;

	/** ジャンル */
	public int genre = 0;

	/** ジャンルカラー */
	public String genreColor = null;
	/** 名称 */
	public String title = null;
	/** 局名 */
	public String stationName = null;
	/** 説明 */
	public String description = null;
	/** 詳細説明 */
	public String content = null;
	public String credits = null;
	
	/**
	 * checked is not written by toString and parse leaves it true; it only affects the ordering in
	 * compareTo.
	 */
	public boolean checked = true;
	public String keyword = null;
	public String exclude = null;
	
	/**
	 * The header state lives in memory only, since toString does not write it.
	 */
	private boolean isHeader = false;
	private String headerStringDate = "";
	
	public String getHeaderStringDate() {
		return headerStringDate;
	}
	public void setHeaderStringDate(String headerStringDate) {
		this.headerStringDate = headerStringDate;
	}
	public boolean isHeader() {
		return isHeader;
	}
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	
	/**
	 * 数値かチェックする
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str){
		// The pattern takes an optional sign, optional digits, an optional dot and then at least
		// one digit, so "12", "-3.5" and ".5" match while "5." and "" do not.
		return(str.matches("[-+]?\\d*\\.?\\d+"));
	}
	
	/**
	 * 文字列のパース
	 * @param line
	 * @return
	 * @throws ParseException
	 */
	public static TvAlarmItem parse(String line) throws ParseException{
		// split drops trailing empty strings, so a line ending in empty columns yields fewer
		// elements. Missing title, station name, keyword and exclude become "", and other missing
		// fields keep their defaults.
		String[] element = line.split(COLUMN_SEPARATOR);
		if (element.length < 3){
			throw new ParseException("Illegal separator(HT) count", 0);
		}
		TvAlarmItem item = new TvAlarmItem();

		try{
			item.stationId = Integer.valueOf(element[0]);
		} catch (NumberFormatException e){
			throw new ParseException("Station ID parse error", 0);
		}

		int offset = 1;
		try{
			item.start = Long.valueOf(element[offset]);
		} catch (NumberFormatException e){
			// The offset points at the first character of column 1: for "123\tabc" it is 1 + 3 =
			// 4, the index of 'a'.
			throw new ParseException("Start Time parse error", offset + element[offset-1].length());
		}

		offset += 1;
		try{
			item.end = Long.valueOf(element[offset]);
		} catch (NumberFormatException e){
			// The offset covers columns 0 and 1 plus two tabs: for "1\t2\tx" it is 1 + 1 + 2 = 4,
			// the index of 'x'.
			throw new ParseException("End Time parse error", element[offset-2].length() + element[offset-1].length() + 2);
		}

		if(element.length>3)
			item.title = decodeSection(element[3]);
		else
			item.title = "";
		if(element.length>4)
			item.stationName = decodeSection(element[4]);
		else
			item.stationName = "";
		if(element.length>5){
			try{
				item.areaId = Integer.valueOf(element[5]);
			} catch (NumberFormatException e){
				throw new ParseException("Area ID parse error", 0);
			}
		}
		// Numeric columns 6 and 12 select the layout with genre and genre colour at 6 and 7 (12 is
		// then channelNumber2); otherwise column 6 is the description and 12 the genre colour, which
		// is the layout toString writes, so a numeric description keeps its place.
		boolean isCheckVersion = (element.length > 12 && isNumeric(decodeSection(element[6])) && isNumeric(element[12]))?true : false;
		if(!isCheckVersion){
			if(element.length>6){
				item.description = decodeSection(element[6]);
			}
			if(element.length>7){
				item.credits = decodeSection(element[7]);
			}
			if(element.length>8){
				try{
				item.channelNumber = decodeSection(element[8]);
				}catch(NumberFormatException e){
					throw new ParseException("ChannelNumber parse error", 0);
				}
			}
			if(element.length>9){
				item.content = decodeSection(element[9]);
			}
			if(element.length>10){
				try{
					item.channelNumber2 = Integer.valueOf(element[10]);
				}catch(NumberFormatException e){
					throw new ParseException("ChannelNumber2 parse error", 0);
				}
			}
			if(element.length>11){
				try{
					item.genre = Integer.valueOf(element[11]);
				} catch (NumberFormatException e){
					throw new ParseException("Area ID parse error", 0);
				}
			}
			if(element.length>12){
				item.genreColor = decodeSection(element[12]);
			}
				if(element.length>13){
				item.keyword = decodeSection(element[13]);
			}else item.keyword = "";
			if(element.length>14){
				item.exclude = decodeSection(element[14]);
			}else item.exclude = "";
		}
		else{
			if(element.length>6){
				try{
					item.genre = Integer.valueOf(element[6]);
				} catch (NumberFormatException e){
					throw new ParseException("Area ID parse error", 0);
				}
			}
			if(element.length>7){
				item.genreColor = decodeSection(element[7]);
			}
			if(element.length>8){
				item.description = decodeSection(element[8]);
			}
			if(element.length>9){
				item.credits = decodeSection(element[9]);
			}
			if(element.length>10){
				try{
				item.channelNumber = decodeSection(element[10]);
				}catch(NumberFormatException e){
					throw new ParseException("ChannelNumber parse error", 0);
				}
			}
			if(element.length>11){
				item.content = decodeSection(element[11]);
			}
			if(element.length>12){
				try{
					item.channelNumber2 = Integer.valueOf(element[12]);
				}catch(NumberFormatException e){
					throw new ParseException("ChannelNumber2 parse error", 0);
				}
			}
			if(element.length>13){
				item.keyword = decodeSection(element[13]);
			}else item.keyword = "";
			
			if(element.length>14){
				item.exclude = decodeSection(element[14]);
			}else item.exclude = "";
		}

		return item;
	}

	/**
	 * セクションのエンコード
	 * @param section
	 * @return
	 */
	private static String encodeSection(String section){
		if (section == null){
			return "";
		}
		// "%" is escaped before tabs, so the text "a%09" becomes "a%2509" and cannot be mistaken
		// for an escaped tab.
		return section.replace("%", "%25").replace(COLUMN_SEPARATOR, "%09");
	}

	/**
	 * セクションのデコード
	 * @param section
	 * @return
	 */
	private static String decodeSection(String section){
		if (section == null){
			return "";
		}
		// Decoding runs in the reverse order: "%09" becomes a tab first, then "%25" becomes "%",
		// so "a%2509" turns back into "a%09".
		return section.replace("%09", COLUMN_SEPARATOR).replace("%25", "%");
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// Column order matches the layout parse reads when the check-version test fails. Text
		// columns are escaped, while numbers and channelNumber are written as they are.
		buff.append(this.stationId).append(COLUMN_SEPARATOR);
		buff.append(this.start).append(COLUMN_SEPARATOR);
		buff.append(this.end).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.title)).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.stationName)).append(COLUMN_SEPARATOR);
		buff.append(this.areaId).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.description)).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.credits)).append(COLUMN_SEPARATOR);
		buff.append(this.channelNumber).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.content)).append(COLUMN_SEPARATOR);
		buff.append(this.channelNumber2).append(COLUMN_SEPARATOR);
		buff.append(this.genre).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.genreColor)).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.keyword)).append(COLUMN_SEPARATOR);
		buff.append(encodeSection(this.exclude));
		return buff.toString();
	}

	@Override
	public int compareTo(TvAlarmItem another) {
		if (another == null){
			throw new NullPointerException();
		}
		// Start times become whole minutes since MY_EPOC, so two starts within the same minute
		// give equal values.
		int current = (int)((this.start - MY_EPOC) / (60 * 1000));
		int other = (int)((another.start - MY_EPOC) / (60 * 1000));
		Calendar cal1 = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
		Calendar cal2 = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
		cal1.setTimeInMillis(this.start);
		cal2.setTimeInMillis(another.start);
		// For items on the same Vietnam calendar day, a checked item sorts before an unchecked one
		// whatever their times: an unchecked 08:00 item compares after a checked 09:00 item.
		if(cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH)==cal2.get(Calendar.DAY_OF_MONTH)){
			if((this.checked && !another.checked) || (!this.checked && another.checked)){
				return (this.checked)? -1 : 1;
			}
		}
		
		// Otherwise the earlier minute comes first, and the lower station id breaks ties; the same
		// minute and the same station give 0.
		return (current != other)? current-other: this.stationId-another.stationId;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null){
			return false;
		}
		// super.equals is Object identity, so the same instance is equal at once.
		if (super.equals(other)){
			return true;
		}
		if (other instanceof TvAlarmItem){
			TvAlarmItem org = (TvAlarmItem)other;
			// Equality needs the same station id and the exact same start millisecond. compareTo
			// can still return 0 for unequal items, because it ignores seconds within a minute.
			if ((this.stationId == org.stationId) &&
				(this.start == org.start)){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
