/*
 * Refreshes the automatic program alarms from the saved alarm conditions. onStartCommand reads the
 * "default" condition storage on a worker thread. When there are conditions and SearchUrlBuilder
 * turns them into keyword parameters, it posts a search request whose XML reply goes to
 * ParserCallback. Otherwise it clears the "auto" alarm storage. ParserCallback pulls programs and
 * stations out of the reply, keeps programs that have not yet ended, writes them to the "auto"
 * storage and asks AppController to reload alarms. The error flag in AppPreferences is cleared
 * after a successful store and set when a step fails.
 */
package tv.calleza;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.belteren.AppController;
import tv.belteren.R;

import unnamed.ParseFailureException;
import unnamed.PostLoaderThread;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.SearchResult;
import vn.dralevia.android.tv.model.SearchUrlBuilder;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;

/**
 * @brief Auto start App Program alarm update
 *
 * Program is updated.
 */
public class AutoAlarmUpdateNewStartAppService extends Service {
	
	private boolean updating = false;
	private SharedPreferences preferences;
	private Handler handler = new Handler();
	private Timer timer = null;
	private boolean alarmsLoaded = false, busy = false;
	/**
	 * Set in onStartCommand before the worker thread starts; both the thread and ParserCallback
	 * use it as the context for storage and preferences.
	 */
	Context appContext;
	private static int updateCount = 0;

	/**
	 * @brief read integer attribute from parser.
	 * @param parser parser to read from
	 * @param name attribute name
	 * @return attribute value or zero value
	 * @throws NumberFormatException
	 */
	private static int readIntAttribute(XmlPullParser parser, String name)throws NumberFormatException {
		// A missing attribute gives 0, so a Program without "genre" gets genre 0. A non-numeric
		// value throws NumberFormatException, which onResult rethrows as ParseFailureException.
		String num = parser.getAttributeValue(null, name);
		return (num == null) ? 0 : (Integer.valueOf(num).intValue());
	}

	/**
	 * @brief read date attribute from parser.
	 * @param parser parser to read from
	 * @param name attribute name
	 * @return attribute value in milliseconds, or 1 when the attribute is missing or empty
	 * @throws ParseFailureException
	 */
	private static long readDateAttribute(XmlPullParser parser, String name)
			throws ParseFailureException {
		try {
			String date = parser.getAttributeValue(null, name);
			// 1 is the result for a missing or empty attribute; a program with no "end" attribute
			// keeps end 1, and the end-time filter in onResult drops it.
			long ts = 1;
			if (date != null && date.length() > 0) {
				// The space between date and time becomes "T" and a fixed "+0700" offset is
				// appended, so the text matches ISO_DATE_FORMAT whatever the device time zone.
				ts = AppConstants.ISO_DATE_FORMAT.parse(date.replace(" ", "T")
						+ "+0700").getTime();
			}
			return ts;
		} catch (ParseException e) {
			// The attribute name is added to the message so the failing field can be identified.
			throw new ParseFailureException("Datetime decode error: " + name, e);
		}
	}


	/**
	 * @brief binding is not supported
	 * @return null.
	 */
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
    
	/**
	 * @brief Service first running
	 */
	@Override
	public void onCreate(){
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * @brief cancels the timer
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

		if (timer != null) {
			// The timer is only cancelled when one exists; it starts out null.
			timer.cancel();
		}
	}


	/**
	 * @brief Loads the alarm conditions on a worker thread and posts a keyword search,
	 * whose result updates the auto alarms. Without conditions the auto alarms are cleared.
	 * 
	 * @param intent start intent
	 * @param flags start flags
	 * @param startId start id
	 * @return START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Reset on every start command, including repeated starts of an already running service.
		updating = false;
		// Must be set before the worker thread and the callback run, because both read it.
		appContext = this;
		try{
			Calendar ts = Calendar.getInstance();
			ts.set(Calendar.HOUR_OF_DAY, 0);
			ts.set(Calendar.MINUTE, 0);
			ts.set(Calendar.SECOND, 0);
			ts.set(Calendar.MILLISECOND, 0);
			final long timeBorder = ts.getTimeInMillis();
			final long now = System.currentTimeMillis();
			// Condition storage and the network request run off the main thread. Exceptions inside
			// run() are swallowed there and never reach the Throwable handler below.
			new Thread(new Runnable() {
				public void run() {
					try{
						TvAlarmConditionStorage cs = new TvAlarmConditionStorage(
								appContext, "default");
						List<TvAlarmCondition> conditions = cs.getAll();

						TvAlarmCondition[] cond = conditions
								.toArray(new TvAlarmCondition[0]);
						
						// An empty condition list takes the clearing branch, so deleting every
						// condition also removes the auto alarms stored earlier.
						if (cond != null && cond.length > 0) {
							List<NameValuePair> nameValuePairs = SearchUrlBuilder
									.getKeywordConditions(getApplicationContext(),
											cond);
							if (nameValuePairs != null) {
								// The search is posted to search_url_new_post, and ParserCallback
								// receives the response, which onResult casts to an XmlPullParser.
								PostLoaderThread thread = new PostLoaderThread(
										getString(R.string.search_url_new_post),
										nameValuePairs, false);
								thread.setCallback(new ParserCallback());
								thread.start();
							} else {
								// When no keyword parameters can be built from the conditions, the
								// auto alarms are dropped and the alarms are reloaded, just as
								// when there are no conditions.
								TvAlarmStorage
										storage = new TvAlarmStorage(
												getApplicationContext(), "auto");
								storage.clear();
								AppController.getInstance().refreshAlarms(true);
							}
						} else {
							TvAlarmStorage storage = new TvAlarmStorage(
									appContext, "auto");
							storage.clear();
							AppController.getInstance().refreshAlarms(true);
						}
					}catch (Exception e) {

					}
				}
			}).start();
		}
		catch (Throwable e){
			// Only failures while creating or starting the worker thread reach this handler; they
			// set the error flag.
			AppPreferences.setErrorAtLastAutoAlarmUpdate(appContext, true);
			e.printStackTrace();
		}
		// START_NOT_STICKY means the system does not restart the service by itself after killing
		// it; the next update needs a new start intent.
		return START_NOT_STICKY;
	}

	/**
	 * Receives the search reply from PostLoaderThread and turns it into stored auto alarms.
	 */
	final class ParserCallback implements PostLoaderThread.PostCallback {

		@SuppressWarnings("unchecked")
		@Override
		public <T> void onResult(T result) {
			/* parse the search result into auto alarms */
			XmlPullParser parser = (XmlPullParser) result;
			// Midnight of today in the device time zone. The selection loop compares program end
			// times with it and with the current time.
			Calendar ts = Calendar.getInstance();
			ts.set(Calendar.HOUR_OF_DAY, 0);
			ts.set(Calendar.MINUTE, 0);
			ts.set(Calendar.SECOND, 0);
			ts.set(Calendar.MILLISECOND, 0);
			final long timeBorder = ts.getTimeInMillis();
			final long now = System.currentTimeMillis();
			
			try {
				TvAlarmStorage storage = new TvAlarmStorage(appContext,"auto");
				TvAlarmConditionStorage cs = new TvAlarmConditionStorage(
						appContext, "default");
				List<TvAlarmCondition> conditions = cs.getAll();

				TvAlarmCondition[] cond = conditions
						.toArray(new TvAlarmCondition[0]);

				int eventType;
				String tagName = null;
				String tagText;

				// Stations keyed by id, so the selection loop can look up each program's station
				// in one step.
				SparseArray<TvListStation> pStations = new SparseArray<TvListStation>();
				
				SearchResult sr = new SearchResult(Calendar.getInstance());

				ProgramItem programEntry = null;
				TvListStation station = null;
				TvListArea pArea = null;

				// Records which element is open. TEXT events are only handled while a Program is
				// open (STEP_PROGRAM); text inside Station or Area elements is ignored.
				int step = 0;
				final int STEP_PROGRAM = 3;
				final int STEP_STATION = 2;
				final int STEP_AREA = 1;
				List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();

				TvListServiceException.ErrorItem errorEntry = null;
				
				eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// The tag name is kept so the next TEXT event knows which Program child it
						// belongs to.
						tagName = parser.getName();
						if ("Program".equals(tagName)) {
							programEntry = new ProgramItem();
							// Missing int attributes give 0 and missing dates give 1 (see the two
							// read helpers); color, keyword and exclude stay null when absent.
							programEntry.stationId = readIntAttribute(parser,
									"station");
							programEntry.start = readDateAttribute(parser,
									"start");
							programEntry.end = readDateAttribute(parser,
									"end");
							programEntry.genre = readIntAttribute(parser,
									"genre");
							programEntry.color = parser.getAttributeValue(null,
									"color");
							programEntry.keyword = parser.getAttributeValue(
									null, "keyword");
							programEntry.exclude = parser.getAttributeValue(
									null, "exclude");
							step = STEP_PROGRAM;
						} else if ("Station".equals(tagName)) {
							station = new TvListStation();
							// A Station with no "id" attribute gets id 0, and programs with
							// station 0 then match it.
							station.id = readIntAttribute(parser, "id");
							station.channelNumber = parser.getAttributeValue(null, "channel");
							station.channelNumber2 = readIntAttribute(parser, "channel2");
							station.label = parser.getAttributeValue(null,	"label");

							step = STEP_STATION;
						} else if ("Area".equals(tagName)) {
							pArea = new TvListArea();
							pArea.id = readIntAttribute(parser,	"id");
							pArea.label = parser.getAttributeValue(null, "label");

							step = STEP_AREA;
						}
						break;
					case XmlPullParser.END_TAG :
						// A program is added to the result only when its end tag is reached. A
						// failing addItem drops that one program and parsing continues.
						if ("Program".equals(parser.getName())) {
							try {
								sr.addItem(programEntry);
							} catch (Throwable e) {
								
							}
							programEntry = null;
							step = 0;
						} else if ("Station".equals(parser.getName())) {
							try {
								// SparseArray.put replaces an entry with the same key, so with
								// duplicate station ids the last Station element wins.
								pStations.put(station.id, station);
								sr.addStation(station);
							} catch (Throwable e) {
							}
							station = null;
							step = 0;
						} else if ("Area".equals(parser.getName())) {
							step = 0;
						} else if ("Error".equals(parser.getName())) {
							errors.add(errorEntry);
						} else if ("ErrorResponse"
								.equals(parser.getName())) {
							// Reaching the end of ErrorResponse stops parsing by throwing, so
							// nothing is stored for this reply.
							TvListServiceException.ErrorItem[] errarr = errors.toArray(new TvListServiceException.ErrorItem[0]);
							throw new TvListServiceException(errarr);
						}
						break;
					case XmlPullParser.TEXT:
						tagText = parser.getText();
						
						switch (step) {
						case STEP_PROGRAM:
							// Each handled child sets tagName to null, so later text such as the
							// whitespace after the closing tag cannot overwrite the field. Because
							// title text resets description, credits and content to "", title must
							// come before them inside a Program.
							if ("title".equals(tagName)) {
								if (tagText != null && tagText.length() > 0) {
									// The pattern tries CRLF first, so "A\r\nB" becomes "A B" with
									// one space, not two.
									programEntry.title = tagText.replaceAll(
											"\\r\\n|\\r|\\n", " ");
								}
								programEntry.description = "";
								programEntry.credits = "";
								programEntry.content = "";
								tagName = null;
							} else if ("description"
									.equals(tagName)) {
								programEntry.description = tagText;
								if (programEntry.description != null
										&& programEntry.description.length() > 0) {
									programEntry.description = tagText
											.replaceAll("\\r\\n|\\r|\\n", " ");
								}
								tagName = null;
							} else if ("credits".equals(tagName)) {
								programEntry.credits = tagText;
								if (tagText != null && tagText.length() > 0) {
									programEntry.credits = tagText.replaceAll(
											"\\r\\n|\\r|\\n", " ");
								}
								tagName = null;
							} else if ("content".equals(tagName)) {
								programEntry.content = tagText;
								if (tagText != null && tagText.length() > 0) {
									programEntry.content = tagText.replaceAll(
											"\\r\\n|\\r|\\n", " ");
								}
								tagName = null;
							}  else if ("genre".equals(tagName)) {
								if (tagText != null && tagText.length() > 0) {
									// Genre text overrides the genre attribute. Non-numeric text
									// throws NumberFormatException, which ends the whole parse as
									// ParseFailureException.
									programEntry.genre = Integer
											.valueOf(tagText);
								}
								tagName = null;
							} else if ("keyword".equals(tagName)) {
								// Empty or missing keyword text is stored as "", replacing the
								// value from the attribute.
								programEntry.keyword = tagText;
								if (programEntry.keyword != null
										&& programEntry.keyword.length() > 0) {
									programEntry.keyword = tagText;
								} else {
									programEntry.keyword = "";
								}
								tagName = null;
							} else if ("exclude".equals(tagName)) {
								programEntry.exclude = tagText;
								if (programEntry.exclude != null
										&& programEntry.exclude.length() > 0) {
									programEntry.exclude = tagText;
								} else {
									programEntry.exclude = "";
								}
								tagName = null;
							}
							break;
						}
						break;
					} // switch (eventType)
					eventType = parser.next();
				}
				/*--- Select programs ---*/
				ArrayList<TvAlarmItem> selAlarms = new ArrayList<TvAlarmItem>();
				TvAlarmItem alarm;
				
				StringBuilder countLog = new StringBuilder();
				countLog.append(sr.get().length);
				
				for (ProgramItem pr : sr.get()) {
					station = pStations.get(pr.stationId);
					
					// A program whose station id did not appear in any Station element gets no
					// alarm.
					if (station == null) {
						StringBuilder errb = new StringBuilder();
						errb.append("AUST#setupAutoAlarm: ERROR: Station not found(");
						errb.append(pr.stationId);
						errb.append(")");

					} else {
						// Now is normally later than today's midnight, so the first test decides.
						// A program that ended ten minutes ago is dropped, one ending in an hour
						// is kept, and end 1 from a missing attribute is always dropped.
						if (pr.end >= now  && pr.end >= timeBorder) {
							
							// Each alarm combines the program's times and texts with the channel
							// numbers and label of its station.
							alarm = new TvAlarmItem();
							alarm.stationId = pr.stationId;
							alarm.start	= pr.start;
							alarm.end = pr.end;
							alarm.channelNumber	= station.channelNumber;
							alarm.channelNumber2 = station.channelNumber2;
							alarm.stationName = station.label;
							alarm.title	= pr.title;
							alarm.description = pr.description;
							alarm.credits = pr.credits;
							alarm.content = pr.content;
							alarm.genre = pr.genre;
							alarm.genreColor = pr.color;
							alarm.keyword	= pr.keyword;
							alarm.exclude	= pr.exclude;

							selAlarms.add(alarm);
						}
					}
				}
				/*store the selected alarms*/
				storage.putAllUpdate(selAlarms);
				
				/*request an alarm reload*/
				AppController.getInstance().refreshAlarms(true);
				StringBuilder log = new StringBuilder();
				log.append("Auto Start App: ");
				log.append(selAlarms.size());
				log.append("\n");
				
				// Only reached after the alarms are stored and the reload is requested, so the
				// flag is cleared only after a full update.
				AppPreferences.setErrorAtLastAutoAlarmUpdate(appContext, false);	
			}catch (NumberFormatException e) {
				// Parse errors leave onResult as ParseFailureException; any other exception is
				// recorded as an error in the catch below.
				throw new ParseFailureException(e);
			}catch (XmlPullParserException e) {
				throw new ParseFailureException(e);
			}catch (Exception e) {
				AppPreferences.setErrorAtLastAutoAlarmUpdate(appContext, true);
			}
	}
		@Override
		public void onComplete() {
			
		}

		/**
		 * Completion and error callbacks do nothing, so a failed request leaves the stored alarms
		 * and the error flag unchanged.
		 */
		@Override
		public void onError() {
			
		}
	}
}
