/*
 * Fills the gaps in a channel guide's program list with advertisements downloaded from two XML
 * feeds, one of long ads and one of short. executeDL starts a GetAdItemData task for each feed.
 * Each task parses ads, fetches their images, and on completion appends them to adListLong or
 * adListShort. When the later task finishes and a ChannelGuideFragment was supplied, setAdProgram
 * applies ads to its channelProgramList. It does this through addAdProgram, which detects gaps for
 * each station, and set_AD_execute, which packs each gap with ads reserved through get_ad_bunner.
 */
package vn.dralevia.android.tv.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Xml;

import com.ixletec.fragmenttabstudy.tabA.ChannelGuideFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import tv.calleza.MainScreen;

/**
 * チャンネルのアイテムメモリに広告を設定
 *
 */
public class ProgramItemAdInfoChannel {
	/**
	 * HOUR1 and HALF are the two ad lengths, used both to pick a list and to step through a gap
	 * alongside program start and end times.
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
		 * get_ad_bunner sets this when the ad is placed, and only resetUsingAd clears it, so each
		 * ad occupies at most one slot between resets.
		 */
		public boolean using = false;

		AdItem() {
		}
	}

	/**
	 * One task per feed. The arguments are the feed URL and a minutes string; "30" makes short ads
	 * and any other value long ads.
	 */
	private class GetAdItemData extends AsyncTask<String, Integer, List<AdItem>>{
		private List<AdItem> adList;
		/**
		 * Set in onPostExecute whether or not the download succeeded.
		 */
		public boolean isComplete;

		public GetAdItemData(List<AdItem> adList){
			this.adList = adList;
			this.isComplete = false;
		}

		@Override
		protected List<AdItem> doInBackground(String...link) {
			List<AdItem> adListGet = new ArrayList<ProgramItemAdInfoChannel.AdItem>();
			// Declared outside the try so the finally block can close the stream on every path;
			// errors from close are swallowed.
			InputStream stream = null;
			try {
				String timeMin = link[1];
				//URLから読み込み準備
				URL url;

				url = new URL(link[0]);
				stream = url.openStream();
				adListGet = new ArrayList<AdItem>( purseData(stream, timeMin) );
			} catch (Exception e) {
			} finally {
				if(stream != null){
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}

			// An empty list is returned when the URL could not be opened.
			return adListGet;
		}

		@Override
		protected void onPostExecute(List<AdItem> adListGet){
			// Runs on the UI thread, so the two tasks finish one after the other, and only the
			// second sees adComplete() true.
			isComplete = true;

			if(adList != null){
				// Ads are appended, so repeated executeDL calls accumulate in the same lists.
				adList.addAll(adListGet);
			}
			if(adComplete() && mscreen != null){
				setAdProgram(mscreen.channelProgramList);
			}
		}

		private List<AdItem> purseData(InputStream inputstream, String min){
			List<AdItem> adList = new ArrayList<ProgramItemAdInfoChannel.AdItem>();
			XmlPullParser xmlPullParser = Xml.newPullParser();
			try {
				xmlPullParser.setInput(inputstream, null);

				int eventType = xmlPullParser.getEventType();
				// Initialised to END_TAG so the first event does not count as following a start
				// tag.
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

						// An element that closed without text in between is empty, so its field
						// returns to the default value.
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
						// The feed the ad came from, not the XML, decides the ad's length.
						if(tname.equals("Advertisement")){
							if(min.equals("30")){//30分尺
								adItem.timeLong = HALF;
							}else{
								adItem.timeLong = HOUR1;
							}

							adList.add(adItem);
						}
					}else if ( eventType == XmlPullParser.TEXT ){
						// Text is taken only directly after a start tag, whose name tname still
						// holds; text after an end tag is skipped.
						if(adItem != null && lastType == XmlPullParser.START_TAG){
							String text = xmlPullParser.getText();
							if(text == null) text = "";

							// 要素の設定
							if(tname != null){
								if(tname.equals("tag")){
									// A non-numeric value throws; the outer catch stops the parse
									// and keeps the ads finished so far.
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

	public List<AdItem> adListLong = new ArrayList<ProgramItemAdInfoChannel.AdItem>();
	public List<AdItem> adListShort = new ArrayList<ProgramItemAdInfoChannel.AdItem>();

	private GetAdItemData itemDatLong;
	private GetAdItemData itemDatShort;

	public List<ProgramItem> adItemList;

	public ChannelGuideFragment mscreen;

	public ProgramItemAdInfoChannel(ChannelGuideFragment mscreen){
		this.mscreen = mscreen;
	}

	/**
	 * mscreen stays null with this constructor, so the download tasks never apply ads on their
	 * own; setAdProgram must be called by the caller.
	 */
	public ProgramItemAdInfoChannel(MainScreen mscreen2) {
	}

	public boolean adComplete(){
		return itemDatShort.isComplete && itemDatLong.isComplete;
	}

	public boolean pgComplete;
	public boolean addComplete;
	/**
	 * 全チャンネルアイテムへ広告アイテムを追加させる
	 * @param pgList : TVチャンネルアイテムを含むリスト
	 */
	public List<ProgramItem> addAdProgram(ProgramChannelList pgList){
		// For every station, scans its programs across the target day and gathers ad entries for
		// the gaps between them. The result is kept in adItemList and returned; it is empty for a
		// null pgList.
		List<ProgramItem> arradp = new ArrayList<ProgramItem>();

		if(pgList != null){
			//アイテム同士の時間の重複をsを感知
			long starta = 0;

			//スタート＆終了時間を作る
			long sta = 0;
			long end = 0;

			addComplete = false;

			int station_cnt = pgList.getStationCount();
			Calendar sta_cal = (Calendar) pgList.getTargetDate().clone();
			Calendar end_cal = (Calendar) sta_cal.clone();
			// One day after the target date; a lenient Calendar rolls the day over into the next
			// month when needed.
			end_cal.set(Calendar.DATE, sta_cal.get(Calendar.DATE)+1);

			for(int csta = 0; csta < station_cnt; csta++){
				//開始＆終了時間設定
				sta = sta_cal.getTimeInMillis();
				end = end_cal.getTimeInMillis();
				// sta is the end of the last program and starta its start. They restart for each
				// station but persist across rs_id slots, so a gap may cross slot boundaries.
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

								// Example: the last program ended at T and the next starts at T +
								// HOUR1, giving a gap of HOUR1 and one long ad if one is free.
								// Programs whose start is not after starta are skipped.
								if(s > sta && s > starta){
									List<ProgramItem> p =  set_AD_execute(arradp, sta, s, station_id);
									arradp.addAll(p);
								}

								starta = s;

								sta = f;
							}
						}
						// Only after rs_id 23, and only if that slot had programs, is the stretch
						// up to end_cal filled.
						if(rs_id == 23 && end > sta){
							List<ProgramItem> p =  set_AD_execute(arradp, sta, end, station_id);
							arradp.addAll(p);
						}
					}
				}
			}

			// addComplete is false during the build and true afterwards. The field and the
			// returned list are the same object.
			adItemList = new ArrayList<ProgramItem>(arradp);
			addComplete = true;
			arradp = adItemList;
		}
		return arradp;
	}

	/**
	 * アイテム設定
	 * @param sta: TVチャンネルアイテムの開始時刻
	 * @param end; TVチャンネルアイテムの終了時刻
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
		// Places long ads while at least HOUR1 is left, then falls back to HALF ads once no free
		// long ad remains. Example: with no long ads and a gap of HOUR1 + HALF, HALF entries are
		// placed while at least HALF remains. A remainder under HALF is left empty.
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
					// No short ad left, so the rest of this gap stays without ads.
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
		// adComplete reads isComplete from both tasks, so this method has to run before adComplete
		// or setAdProgram.
		itemDatLong = new GetAdItemData(adListLong);
		itemDatLong.execute( new String[]{longlink, "60"} );
		itemDatShort = new GetAdItemData(adListShort);
		itemDatShort.execute( new String[]{shortlink, "30"} );
	}

	public AdItem get_ad_bunner(long tim){
		List<AdItem> almList;
		AdItem ad = null;
		// Lengths other than HOUR1 use the short list. The first ad with matching timeLong and no
		// using flag is reserved; otherwise null.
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
	 * Makes every ad available to get_ad_bunner again.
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

		// The image URI is stored as title and the link URI as description, next to the slot's
		// times and station.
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
	public void setAdProgram(ProgramChannelList pl){
		// Skips everything until both tasks have completed, then adds each ad entry to pl.
		if(adComplete() && pl != null){
			List<ProgramItem> piList = new ArrayList<ProgramItem>(addAdProgram(pl));

			for(int i = 0; i < piList.size(); i++){
				pl.addItem(piList.get(i));
			}
		}
	}
}
