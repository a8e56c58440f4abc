/*
 * Downloads two advertisement lists, long and short, from XML feeds on background tasks and fills
 * the empty time between a day's programs with ad entries. executeDL starts one GetAdItemData task
 * per list. Each task parses its feed, downloads each ad's image, and appends the ads to
 * adListLong or adListShort on the UI thread. When the second task finishes and a
 * ProgramGuideFragment was given, setAdProgram runs addAdProgram over its displayedPrograms. That
 * step finds the gaps for each station, and set_AD_execute tiles each gap with ads handed out by
 * get_ad_bunner.
 */
package vn.dralevia.android.tv.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Xml;

import com.ixletec.fragmenttabstudy.tabA.ProgramGuideFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import tv.calleza.MainScreen;

/**
 * Xử lý chèn quảng cáo vào EPG hàng ngày
 *
 */
public class ProgramItemAdInfo {
	/**
	 * HOUR1 and HALF are the only two ad lengths. They are added to and compared against program
	 * start and end times below.
	 */
	private Time2Int tim = new Time2Int();
	private final long HOUR1 = tim.setTime(1, 0, 0);
	private final long HALF = tim.setTime(0, 30, 0);

	public class AdItem {
		public int id = 0;
		public String imgURI = "";
		public String linkURI = "";
		public long timeLong = 0; // HOUR1 hoặc HALF

		public Bitmap imageBmp = null;
		/**
		 * Set by get_ad_bunner when the ad is placed into a gap and cleared only by resetUsingAd,
		 * so an ad fills at most one slot between resets.
		 */
		public boolean using = false;

		AdItem() {
		}
	}

	/**
	 * Downloads and parses one ad feed. The parameters are the feed URL and a minutes string,
	 * where "30" marks short ads and any other value long ones.
	 */
	private class GetAdItemData extends AsyncTask<String, Integer, List<AdItem>>{
		private List<AdItem> adList;
		/**
		 * Becomes true in onPostExecute even when the download failed, so adComplete reports
		 * finished tasks, not successful ones.
		 */
		public boolean isComplete;

		public GetAdItemData(List<AdItem> adList){
			this.adList = adList;
			this.isComplete = false;
		}

		@Override
		protected List<AdItem> doInBackground(String...link) {
			List<AdItem> adListGet = new ArrayList<ProgramItemAdInfo.AdItem>();
			try {
				String timeMin = link[1];
				//URLから読み込み準備
				URL url;

				url = new URL(link[0]);
				InputStream stream = url.openStream();
				try {
					adListGet = new ArrayList<AdItem>( purseData(stream, timeMin) );
				} finally {
					stream.close();
				}
			} catch (Exception e) {
			}

			// If opening the URL fails, adListGet stays empty, so the task still completes, with
			// zero ads.
			return adListGet;
		}

		@Override
		protected void onPostExecute(List<AdItem> adListGet){
			// onPostExecute runs on the UI thread, so the two tasks never run it at the same time.
			// Only the task that finishes second sees adComplete() true and applies the ads.
			isComplete = true;

			if(adList != null){
				// Appends rather than replaces, so ads from repeated executeDL calls accumulate in
				// the same list.
				adList.addAll(adListGet);
			}
			if(adComplete() && mscreen != null){
				setAdProgram(mscreen.displayedPrograms);
			}
		}

		private List<AdItem> purseData(InputStream inputstream, String min){
			List<AdItem> adList = new ArrayList<ProgramItemAdInfo.AdItem>();
			XmlPullParser xmlPullParser = Xml.newPullParser();
			try {
				xmlPullParser.setInput(inputstream, null);

				int eventType = xmlPullParser.getEventType();
				// Starting at END_TAG keeps the first event from being treated as text that
				// follows a start tag.
				int lastType = XmlPullParser.END_TAG;
				// アイテム
				AdItem adItem = null;
				String tname = null;
				while ( eventType != XmlPullParser.END_DOCUMENT ) {
					// 開始タグ ＜［要素名］
					if( eventType == XmlPullParser.START_TAG){
						//エレメント名を取得
						tname = xmlPullParser.getName();

						if(tname.equals("Advertisement")){
							adItem = new AdItem();
						}
					}else if ( eventType == XmlPullParser.END_TAG ){
						//エレメント名を取得
						tname = xmlPullParser.getName();

						// An end tag that directly follows something other than text means the
						// element was empty, so that field is reset to its default.
						if(lastType != XmlPullParser.TEXT){
							if(tname.equals("tag")){
								adItem.id = 0;
							}else if(tname.equals("description")){
								adItem.linkURI = "";
							}else if(tname.equals("url")){
								adItem.imgURI = "";
								adItem.imageBmp = null;
							}
						}
						// The ad's length comes from which feed it arrived on, not from the XML.
						if(tname.equals("Advertisement")){
							if(min.equals("30")){//30分尺
								adItem.timeLong = HALF;
							}else{
								adItem.timeLong = HOUR1;
							}

							adList.add(adItem);
						}
					}else if ( eventType == XmlPullParser.TEXT ){
						// Text is taken only directly after a start tag, while tname still holds
						// that tag's name, so whitespace after an end tag is ignored.
						if(adItem != null && lastType == XmlPullParser.START_TAG){
							String text = xmlPullParser.getText();
							if(text == null) text = "";

							// 要素の設定
							if(tname != null){
								if(tname.equals("tag")){
									// A non-numeric tag value throws here. The outer catch then
									// ends parsing and returns the ads completed so far.
									adItem.id = Integer.valueOf(text);
								}else if(tname.equals("description")){
									adItem.linkURI = text;
								}else if(tname.equals("url")){
									adItem.imgURI = text;
									// downloads
									URL url = new URL(adItem.imgURI);
									try {
										InputStream stream = url.openStream();
										Bitmap bmp = BitmapFactory.decodeStream(stream);

										stream.close();

										adItem.imageBmp = bmp;
									} catch (Exception e) {
										adItem.imageBmp = null;
									}
								}
							}
						}
					}

					lastType = eventType;
					eventType = xmlPullParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return adList;
		}
	}

	public List<AdItem> adListLong = new ArrayList<ProgramItemAdInfo.AdItem>();
	public List<AdItem> adListShort = new ArrayList<ProgramItemAdInfo.AdItem>();

	private GetAdItemData itemDatLong;
	private GetAdItemData itemDatShort;

	public List<ProgramItem> adItemList;

	public ProgramGuideFragment mscreen;

	public ProgramItemAdInfo(ProgramGuideFragment mscreen){
		this.mscreen = mscreen;
	}

	/**
	 * This constructor leaves mscreen null, so onPostExecute only fills the lists and the caller
	 * must invoke setAdProgram itself.
	 */
	public ProgramItemAdInfo(MainScreen mscreen2) {
	}

	public boolean adComplete(){
		return itemDatShort.isComplete && itemDatLong.isComplete;
	}

	public boolean pgComplete;

	public boolean addComplete;
	/**
	 * 全チャンネルアイテムへ広告アイテムを追加させる
	 * @param pgList : TVチャンネル＆番組アイテムを含むリスト
	 */
	public List<ProgramItem> addAdProgram(ProgramList pgList){
		// Walks each station's programs across the target day and collects ad entries for every
		// gap. The result is stored in adItemList and also returned; it is empty when pgList is
		// null.
		List<ProgramItem> arradp = new ArrayList<ProgramItem>();

		if(pgList != null){
			//アイテム同士の時間の重複を感知
			long starta = 0;

			//スタート＆終了時間を作る
			long sta = 0;
			long end = 0;

			addComplete = false;

			int station_cnt = pgList.getStationCount();
			Calendar sta_cal = (Calendar) pgList.getTargetDate().clone();
			Calendar end_cal = (Calendar) sta_cal.clone();
			// end_cal is one day after the target date; a lenient Calendar carries a day past
			// month end into the next month.
			end_cal.set(Calendar.DATE, sta_cal.get(Calendar.DATE)+1);

			for(int csta = 0; csta < station_cnt; csta++){
				//開始＆終了時間設定
				sta = sta_cal.getTimeInMillis();
				end = end_cal.getTimeInMillis();
				// sta tracks the end of the last program seen and starta its start. Both reset for
				// each station but carry across the 24 rs_id values, so a gap can span slots.
				starta = sta;
				for(int rs_id = 0; rs_id <= 23; rs_id++){
					//RS_IDから必要な番組アイテムを取得する
					ProgramItem[] program_list = pgList.get(rs_id, rs_id, csta, csta);

					//IDからステーションを設定
					int station_id = pgList.getStationId(csta);
					if(program_list != null){
						int i = 0;

						ProgramItem rs = new ProgramItem();

						Arrays.sort(program_list);
						for(i = 0; i < program_list.length; i++){
							rs = program_list[i];

							if(rs != null){
								long s = rs.start;
								long f = rs.end;

								// Example: the previous program ended at sta = T and this one
								// starts at s = T + HOUR1 + HALF, so set_AD_execute gets a gap of
								// HOUR1 + HALF. The s > starta check skips programs starting no
								// later than the previous one.
								if(s > sta && s > starta){
									List<ProgramItem> p =  set_AD_execute(arradp, sta, s, station_id);
									arradp.addAll(p);
								}

								starta = s;

								sta = f;
							}
						}
						// The tail from the last program's end to end_cal is filled only once,
						// after rs_id 23, and only if that slot returned programs.
						if(rs_id == 23 && end > sta){
							List<ProgramItem> p =  set_AD_execute(arradp, sta, end, station_id);
							arradp.addAll(p);
						}
					}
				}
			}

			// addComplete stays false while the list is built and becomes true here. adItemList
			// and the returned list are the same object.
			adItemList = new ArrayList<ProgramItem>(arradp);
			addComplete = true;
			arradp = adItemList;
		}
		return arradp;
	}

	/**
	 * アイテム設定
	 * @param sta: TVチャンネル＆番組アイテムの開始時刻
	 * @param end; TVチャンネル＆番組アイテムの終了時刻
	 * @return List<ProgramItem>: 設定された時間、場所に広告をはめ込んだプログラムアイテム
	 */
	private List<ProgramItem> set_AD_execute (List<ProgramItem> arradpa,long sta, long end, int station_id){
		//広告挿入処理を開始
		long tim = end - sta;
		long tima = sta;

		//広告アイテムのセット
		List<ProgramItem> addItemList = new ArrayList<ProgramItem>();
		//短い広告を持っているかどうか
		boolean isShortBool = false;
		// Tiles greedily, using long ads while at least HOUR1 remains. Once no unused long ad is
		// left, isShortBool switches this gap to HALF ads for good. Example: a gap of 2*HOUR1 +
		// HALF with one unused long ad gives one long entry, then HALF entries while at least HALF
		// remains and short ads last. Any remainder below HALF stays empty.
		while(tim >= HALF){
			// 終了時間が開始時刻より1時間後の時刻を超えている場合
			if(tim >= HOUR1 && !isShortBool){
				//リストから1時間尺取り出し
				AdItem item = get_ad_bunner(HOUR1);
				if(item != null){
					//アイテム性にして取得し番組に挿入
					ProgramItem r = setAdItem(item, tima, tima+HOUR1, station_id);

					addItemList.add(r);
					tim -= HOUR1;
					tima += HOUR1;
				}else{
					isShortBool = true;
				}
			}else if(tim >= HALF){
				//リストから30分尺取り出し
				AdItem item = get_ad_bunner(HALF);
				if(item != null){
					//アイテム性にして取得し番組に挿入
					ProgramItem r = setAdItem(item, tima, tima+HALF, station_id);

					addItemList.add(r);
					tim -= HALF;
					tima += HALF;
				}else{
					// Running out of short ads ends this gap early, leaving the rest uncovered.
					break;
				}
			}else{
				//ループ終了
				break;
			}
		}
		return addItemList;
	}

	/**
	 * XMLから広告情報を取得する
	 */
	public void executeDL(String longlink, String shortlink){
		// Both tasks must be created here before adComplete or setAdProgram is called, because
		// adComplete reads their isComplete fields.
		itemDatLong = new GetAdItemData(adListLong);
		itemDatLong.execute( new String[]{longlink, "60"} );
		itemDatShort = new GetAdItemData(adListShort);
		itemDatShort.execute( new String[]{shortlink, "30"} );
	}

	public AdItem get_ad_bunner(long tim){
		List<AdItem> almList;
		AdItem ad = null;
		// Any length other than HOUR1 searches the short list. The first unused ad with exactly
		// that timeLong is taken and marked; null is returned when none is left.
		if(tim == HOUR1){
			almList = adListLong;
		}else{
			almList = adListShort;
		}

		for(int i = 0; i < almList.size(); i++){
			ad = almList.get(i);

			if(ad.timeLong == tim && !ad.using){
				ad.using = true;
				almList.set(i, ad);
				break;
			}else{
				ad = null;
			}
		}
		return ad;
	}

	/**
	 * Clears every using flag so get_ad_bunner can hand out the same ads again.
	 */
	public void resetUsingAd(){
		AdItem ad;
		for(int i = 0; i < adListLong.size(); i++){
			ad = adListLong.get(i);
			ad.using = false;
			adListLong.set(i, ad);
		}
		for(int i = 0; i < adListShort.size(); i++){
			ad = adListShort.get(i);
			ad.using = false;
			adListShort.set(i, ad);
		}
	}

	/**
	 * 設定された広告AdItemを返す
	 * @param AdItem a: 設定する広告
	 * @param Long long sta: 広告の開始時間
	 * @param Long long end: 広告の終了時間
	 * @return ProgramItem: 設定をすませた広告
	 */
	public ProgramItem setAdItem(AdItem a, long sta, long end, int station_id){
		ProgramItem p = new ProgramItem();

		// The ad's image URI goes into title and its link into description; times and station come
		// from the caller's slot.
		p.title = a.imgURI;
		p.description = a.linkURI;
		p.genre = 0xFFFF;
		p.start = sta;
		p.end = end;
		p.stationId = station_id;

		p.imgBmp = a.imageBmp;

		return p;
	}

	/**
	 * 広告をプログラムリストに設定する
	 * @param pl: 設定するプログラムリスト
	 */
	public void setAdProgram(ProgramList pl){
		// Does nothing until both downloads have finished. After that, each generated ad entry is
		// added to pl through addItem.
		if(adComplete() && pl != null){
			List<ProgramItem> piList = new ArrayList<ProgramItem>(addAdProgram(pl));

			for(int i = 0; i < piList.size(); i++){
				pl.addItem(piList.get(i));
			}
		}
	}
}
