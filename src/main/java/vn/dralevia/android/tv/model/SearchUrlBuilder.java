/*
 * Turns search input and saved alarm conditions into request data for the search service. The
 * single-search methods append query parameters to a URL taken from string resources. The
 * multi-condition methods build one tab-separated column per parameter, with one slot per
 * condition, and return either a URL or name/value pairs. Area ids pass through getDownloadAreaId,
 * which expands stored area lists into "major-minor" pairs. Station lists are written by
 * getStationExclude and read back by listStationFromString.
 */
package vn.dralevia.android.tv.model;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.widget.AreaList.AreaEntry;
import vn.dralevia.android.tv.widget.AreaStorage;
import vn.dralevia.android.tv.widget.ExcludeStorage;

/**
 * Build URLs for search API.
 *
 */
public class SearchUrlBuilder {

	/**
	 * Build URL for search service.
	 *
	 * @return
	 * URL for download
	 * @throws IOException
	 */
	public static String buildServiceUrl(Context ctx ,String area, String word, ArrayList<Integer> genreIds) throws IOException {
		// Genre ids are joined with commas, so [3, 7] gives "3,7"; the string is built even when
		// the g parameter is then left out.
		StringBuffer genreids = new StringBuffer();
		if(genreIds!=null){
			for(int i=0;i<genreIds.size();i++){
				if(i>0){
					genreids.append(",");
				}
				genreids.append(genreIds.get(i));
			}
		}

		// A null or empty genre list drops the g parameter entirely instead of sending it empty;
		// Uri.Builder percent-encodes each value.
		if(genreIds!=null && genreIds.size()!=0){
			Uri uri = Uri.parse(ctx.getString(R.string.search_url));
			uri = uri.buildUpon()
			.appendQueryParameter("a",area)
			.appendQueryParameter("w",word)
			.appendQueryParameter("g",genreids.toString()).build();
			return uri.toString();
		}else{

			Uri uri = Uri.parse(ctx.getString(R.string.search_url));
			uri = uri.buildUpon()
			.appendQueryParameter("a",area)
			.appendQueryParameter("w",word).build();
			return uri.toString();
		}
	}

	/**
	 * Build URL for search service with advance Setting.
	 *
	 * @return
	 * URL for download
	 * @throws IOException
	 */
	public static String buildServiceUrl(Context ctx ,String area, String word, ArrayList<Integer> genreIds, String exactlyText, String nega, String daykind, ArrayList<AreaEntry>noStationvar,String noDayvar) throws IOException {
		StringBuffer genreids = new StringBuffer();
		if(genreIds!=null){
			for(int i=0;i<genreIds.size();i++){
				if(i>0){
					genreids.append(",");
				}
				genreids.append(genreIds.get(i));
			}
		}
		// Excluded stations become comma-joined "major-minor" pairs; a null list gives an empty
		// excludeSt value.
		String noStation=getStationExclude(ctx, noStationvar);
		// Both branches send the same advanced parameters; only g depends on the genre list being
		// non-empty.
		if(genreIds!=null && genreIds.size()!=0){
			Uri uri = Uri.parse(ctx.getString(R.string.search_url));
			uri = uri.buildUpon()
			.appendQueryParameter("a",area)
			.appendQueryParameter("w",word)
			.appendQueryParameter("g",""+genreids.toString())
			.appendQueryParameter("s",exactlyText)
			.appendQueryParameter("n",nega)
			.appendQueryParameter("o",daykind)
			.appendQueryParameter("excludeSt",noStation)
			.appendQueryParameter("excludeDay",noDayvar).build();
			return uri.toString();
		}else{
			Uri uri = Uri.parse(ctx.getString(R.string.search_url));
			uri = uri.buildUpon()
			.appendQueryParameter("a",area)
			.appendQueryParameter("w",word)
			.appendQueryParameter("s",exactlyText)
			.appendQueryParameter("n",nega)
			.appendQueryParameter("o",daykind)
			.appendQueryParameter("excludeSt",noStation)
			.appendQueryParameter("excludeDay",noDayvar).build();
			return uri.toString();
		}
	}


	/**
	 * Sends one request to the search_url_new resource; the arguments may hold tab-separated
	 * columns built by the multi-condition overload.
	 */
	public static String buildServiceUrlNew(Context ctx ,String area, String word, String genre) throws IOException{
		Uri uri = Uri.parse(ctx.getString(R.string.search_url_new));
		uri = uri.buildUpon()
		.appendQueryParameter("a",area)
		.appendQueryParameter("w",word)
		.appendQueryParameter("g",genre).build();
		return uri.toString();
	}


	/**
	 * Build URL for search new service with mutiple condition.
	 *
	 * @return
	 * URL for download
	 * @throws IOException
	 */
	public static String buildServiceUrlNew(Context ctx ,TvAlarmCondition[] conditions) throws IOException{
		String areaDownloadId="";
		String word="";
		String genreid="";
		String downloadUrl="";
		// Each condition adds one tab-separated slot to the area, word and genre columns, so slot
		// i of every column belongs to conditions[i].
		for (TvAlarmCondition c : conditions) {
			Integer[] integerArray = c.areaIds.toArray(new Integer[0]);
			int[] intArray = new int[integerArray.length];
			for (int i = 0; i < intArray.length; i++) {
				intArray[i] = integerArray[i];
			}
			if (areaDownloadId.equals("")) {
				areaDownloadId += getDownloadAreaId(ctx, intArray);
			} else {
				areaDownloadId += "\t" + getDownloadAreaId(ctx, intArray);
			}
			if (word.equals("")) {
				word += c.word;
			} else {
				word += "\t" + c.word;
			}
			if (genreid.equals(""))
			{
				// A blank first genre becomes a single space so the column is no longer empty and
				// the next condition gets a leading tab; otherwise its genre would land in slot 0
				// and shift the columns.
				if(c.genreId ==null || c.genreId.length()==0)
					genreid += " ";
				else
					genreid += c.genreId;
			}
			else
				genreid += "\t" + c.genreId;
		}

		// An empty conditions array leaves the area column empty and yields the literal "EMPTY"
		// instead of a URL.
		if(!areaDownloadId.equals("")){
			downloadUrl=buildServiceUrlNew(ctx, areaDownloadId, word, genreid);
		}else{
			downloadUrl="EMPTY";
		}
		return downloadUrl;
	}

	/**
	 * Plain ids are listed first and stored-list entries after them, whatever the input order. For
	 * example, ids {13, 1002}, with stored list 1 holding (1,2) and (3,4), give "13,1-2,3-4".
	 */
	public static String getDownloadAreaId(Context ctx, int[] ids) throws IOException {
		ArrayList<int[]> areas = new ArrayList<int[]>();
		ArrayList<Integer> points = new ArrayList<Integer>();
		for (int id : ids) {
			// ids from 1001 on refer to a stored area list
			if ((id >= 1001) && (id != AppConstants.ALL_AREAS_ID)) {
				// 1001 maps to stored list 0 and 1002 to list 1. ALL_AREAS_ID stays a plain id
				// even when it is 1001 or more.
				id -= 1001;
				AreaStorage storage = new AreaStorage(ctx, id);
				ArrayList<AreaEntry> list = storage.readAreaList();
				for (AreaEntry x : list) {
					areas.add(new int[] {x.major, x.minor});
				}
			} else {
				points.add(id);
			}
		}
		StringBuffer buf = new StringBuffer();
		for (int point : points) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(point);
		}
		for (int[] area : areas) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(area[0]);
			buf.append("-");
			buf.append(area[1]);
		}
		return buf.toString();
	}

	/**
	 * Normalises a stored genre string by parsing it with AppPreferences.parseGenreIds and
	 * rejoining the ids with commas and no spaces.
	 */
	public static String getDownloadGenreListFromString(String genreidconst) {
		ArrayList<Integer> genreid=AppPreferences.parseGenreIds(genreidconst);
		StringBuffer buf = new StringBuffer();

		for(int i=0;i<genreid.size();i++){
			if(i>0){
				buf.append(",");
			}
			buf.append(genreid.get(i));
		}
		return buf.toString();
	}


	/**
	 * Builds the parameters for all enabled conditions at once. Each column holds one
	 * tab-separated slot per enabled condition, in the same order, with blanks written as a single
	 * space. Returns null when no enabled condition was collected or when any step throws.
	 */
	public static List<NameValuePair> getKeywordConditions(Context ctx,TvAlarmCondition[] conditions){
		String areaname="";
		String keyword="";
		String genre="";
		String exactly="";
		String exclude="";
		String condition="";
		String noStations="";
		String noDay="";
		try{
			// Stations excluded in the alarm settings (AppTabStationExcludeFragment) are left out
			// for every condition, as "major-minor" pairs next to the condition's own.
			String excludedStations = getStationExclude(ctx, new ExcludeStorage(ctx, 0).readAreas());
			for(TvAlarmCondition c : conditions) {
				// Only conditions whose enable equals 1 take a slot, and a skipped condition is
				// skipped in every column alike.
				if (c.enable==1){
					Integer[] integerArray = c.areaIds.toArray(new Integer[0]);
					int[] intArray = new int[integerArray.length];
					for (int k = 0; k < intArray.length; k++) {
						intArray[k] = integerArray[k];
					}
					if (areaname.equals("")) {
						String temp = getDownloadAreaId(ctx, intArray);
						if(temp == null || temp.length()==0)
							areaname += " ";
						else
							areaname += temp;
					} else {
						areaname += "\t" + getDownloadAreaId(ctx, intArray);
					}

					if (keyword.equals("")) {
						keyword += c.word;
					} else {
						keyword += "\t" + c.word;
					}

					if (exactly.equals("") )
					{
						if (c.exactly == null || c.exactly.length()==0)
							exactly += " ";
						else
							exactly += c.exactly;
					}
					else
						exactly += "\t" + c.exactly;

					if (exclude.equals("") )
					{
						if (c.exclude == null || c.exclude.length()==0)
							exclude += " ";
						else
							exclude += c.exclude;
					}
					else
						exclude += "\t" + c.exclude;

					if (genre.equals(""))
					{
						if(c.genreId ==null || c.genreId.length()==0)
							genre += " ";
						else
							genre += getDownloadGenreListFromString(c.genreId);
					}
					else
						genre += "\t" + ((c.genreId == null || c.genreId.length()==0) ? "" : getDownloadGenreListFromString(c.genreId));

					if(condition.equals("")){
						// The regex strips trailing commas, so "1,2,," becomes "1,2".
						condition += c.conditions.replaceAll(",+$","");
					}else{
						condition += "\t" +c.conditions.replaceAll(",+$","");
					}

					// The condition's own stations come first, then the global ones: own "1-2,"
					// with global "3-4" gives "1-2,3-4". If either side is empty, the other is
					// used alone.
					String excludeSt = (c.excludeSt == null || c.excludeSt.length() == 0) ? excludedStations
							: (excludedStations.length() == 0) ? c.excludeSt : c.excludeSt.replaceAll(",+$","") + "," + excludedStations;
					if (noStations.equals(""))
					{
						if(excludeSt ==null || excludeSt.length()==0)
							noStations += " ";
						else
							noStations += excludeSt.replaceAll(",+$","");
					}
					else{

						// Later slots also write a single space for blank values, so every slot
						// between tabs is non-empty.
						if(excludeSt ==null || excludeSt.length()==0)
							noStations +="\t"+" ";
						else
							noStations +="\t"+excludeSt.replaceAll(",+$","");
					}


					if (noDay.equals(""))
					{
						if(c.excludeDay ==null || c.excludeDay.length()==0)
							noDay +=" ";
						else
							noDay += c.excludeDay.replaceAll(",+$","");
					}
					else{
						if(c.excludeDay ==null || c.excludeDay.length()==0)
							noDay +="\t"+" ";
						else
							noDay +="\t"+c.excludeDay.replaceAll(",+$","");
					}
				}
			}

			// With no enabled condition both joined columns stay empty, and null is returned.
			if(areaname.length()>0 && keyword.length()>0){
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("a", areaname));
				params1.add(new BasicNameValuePair("w", keyword));
				params1.add(new BasicNameValuePair("g", genre));
				params1.add(new BasicNameValuePair("s", exactly));
				params1.add(new BasicNameValuePair("n", exclude));
				params1.add(new BasicNameValuePair("o", condition));
				params1.add(new BasicNameValuePair("excludeSt", noStations));
				params1.add(new BasicNameValuePair("excludeDay", noDay));
				// d carries the device id stored by DeviceUtils, and t carries the notification
				// setting from AppPreferences.
				params1.add(new BasicNameValuePair("d",DeviceUtils.getStoredDeviceId(ctx)));
				params1.add(new BasicNameValuePair("t",AppPreferences.getSettingNotification(ctx)));

				DeviceUtils.getStoredDeviceId(ctx);
				AppPreferences.getSettingNotification(ctx);

				return params1;
			}else{
				return null;
			}
		}catch(Exception e){
			// Any exception, for example from reading area storage, is reported as null, the same
			// as having no conditions.
			return null;
		}
	}

	/**
	 * Writes entries as comma-joined "major-minor" pairs, so (1,2),(3,4) gives "1-2,3-4"; a null
	 * list gives "".
	 */
	public static String getStationExclude(Context context,ArrayList<AreaEntry> nostationpass){
		StringBuffer noStationBuf = new StringBuffer();
		String noStation="";
		try{
			int n = 0;
			if(nostationpass!=null){
				for (AreaEntry entry : nostationpass) {
					if (n > 0) {
						noStationBuf.append(",");
					}
					noStationBuf.append(entry.major+"-"+entry.minor);
					n++;
				}
			}
			// Assigned only after the loop, so a Throwable thrown mid-way returns "" rather than a
			// partial list.
			noStation=noStationBuf.toString();
		} catch (Throwable t) {
		}
		return noStation;
	}




	/**
	 * Reverses getStationExclude: "1-2,3-4" gives entries (1,2) and (3,4). Null or empty input
	 * gives an empty list.
	 */
	public static ArrayList<AreaEntry> listStationFromString(String staeinString) {
		ArrayList<AreaEntry> noStation = new ArrayList<AreaEntry>();
		if(staeinString!=null && staeinString.length()>0){
			String temp[] = staeinString.split(",");
			if(staeinString!=null) {
				for (int i = 0; i < temp.length; i++) {
					// Only NumberFormatException is caught, so an item with a non-numeric part is
					// skipped, while an item without "-" raises ArrayIndexOutOfBoundsException.
					try {
						String temp2[] = temp[i].split("-");
						noStation.add(new AreaEntry(Integer.valueOf(temp2[0]), Integer.valueOf(temp2[1])));
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
		}
		return noStation;
	}
}
