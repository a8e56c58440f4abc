/*
 * Refreshes the stored automatic TV alarms by posting the user's saved keyword conditions to a
 * search endpoint and turning the XML reply into alarm items. getWorker starts one static
 * UpdateWorker. Its doWork stamps the last-update time in preferences and then, on a new thread,
 * builds the request and starts a PostLoaderThread whose AlarmUpdateCallback receives the parser.
 * The callback reads Program, Station and Area elements and keeps programs whose station appeared
 * in the reply and which have not yet ended. It writes them to the "auto" alarm storage and
 * records success or failure in AppPreferences. On Android O and later, onCreate puts the service
 * in the foreground when it is created.
 */
package tv.calleza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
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
import vn.dralevia.android.tv.common.ServiceBase;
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

public class AutoAlarmUpdateNewServiceOnce extends ServiceBase
{
	/**
	 * Static, so one worker is shared by every instance of the service. getWorker replaces it only
	 * once it has finished, so a start request made while an update runs reuses the running
	 * worker.
	 */
	private static UpdateWorker worker;
	private SharedPreferences prefs;
	private boolean pending = false;
	private Handler handler = new Handler();
	private Timer timer = null;
	private boolean updateScheduled = false;
	private boolean updateRunning = false;

	/**
	 * A missing attribute gives 0, while a present but non-numeric value throws
	 * NumberFormatException, which onResult wraps in ParseFailureException.
	 */
	private static int parseIntAttribute(XmlPullParser parser, String at) throws NumberFormatException
	{
		String v = parser.getAttributeValue(null, at);
		return (v == null) ? 0 : Integer.valueOf(v).intValue();
	}
	private static long parseTimeAttribute(XmlPullParser parser, String at) throws ParseFailureException
	{
		try
		{
			String v = parser.getAttributeValue(null, at);
			// A space is replaced by 'T' and "+0700" is appended, so every time is read at UTC+7.
			// A missing or empty attribute gives 1 instead of a parsed time.
			return ((v == null || v.length() <= 0)) ? 1 : AppConstants.ISO_DATE_FORMAT.parse(v.replace(" ", "T") + "+0700").getTime();
		}
		catch (ParseException e)
		{
			// The attribute name goes into the message so the caller can tell whether start or end
			// could not be read.
			throw new ParseFailureException("Datetime decode error: " + at, e);
		}
	}
	/**
	 * Walks the XML reply once in a single event loop, using parseType and tag to track which
	 * element the next text event belongs to. onError and onComplete do nothing, so a failed
	 * request leaves the stored alarms and the error flag unchanged.
	 */
	final class AlarmUpdateCallback implements PostLoaderThread.PostCallback
	{
        @Override
		public final <T> void onResult(T result)
		{
			XmlPullParser parser = (XmlPullParser) result;
			// Midnight today in the device's time zone; together with curTime it bounds which
			// programs are kept below.
			Calendar ccalendar = Calendar.getInstance();
			ccalendar.set(Calendar.HOUR_OF_DAY, 0);
			ccalendar.set(Calendar.MINUTE, 0);
			ccalendar.set(Calendar.SECOND, 0);
			ccalendar.set(Calendar.MILLISECOND, 0);
			long cfrom = ccalendar.getTimeInMillis();
			long curTime = System.currentTimeMillis();
			try
			{
				TvAlarmStorage storage = new TvAlarmStorage(getApplicationContext(), "auto");
				TvAlarmConditionStorage condrStorage = new TvAlarmConditionStorage(getApplicationContext(), "default");
				TvAlarmCondition[] conditions = condrStorage.getAll().toArray(new TvAlarmCondition[0]);
				SparseArray<TvListStation> stationMap = new SparseArray<TvListStation>();
				SearchResult searchResult = new SearchResult(Calendar.getInstance());
				ArrayList<TvListServiceException.ErrorItem> errItems = new ArrayList<TvListServiceException.ErrorItem>();
				ProgramItem searchItem1 = null;
				TvListStation station1 = null;
				TvListArea area1 = null;
				String tag = null;
				// 0 outside any element of interest, 1 inside Area, 2 inside Station, 3 inside
				// Program; only 3 makes text events matter.
				int parseType = 0;
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
				{
					switch (eventType)
					{
					case XmlPullParser.START_TAG: //2
						// Every start tag overwrites tag, including child elements such as title
						// inside a Program, so the TEXT case knows which field the following text
						// fills.
						tag = parser.getName();
						if ("Program".equals(tag))
						{
							searchItem1 = new ProgramItem();
							// Attributes give the first values; child elements genre, keyword and
							// exclude read later override the matching fields.
							searchItem1.stationId = parseIntAttribute(parser, "station");
							searchItem1.start = parseTimeAttribute(parser, "start");
							searchItem1.end = parseTimeAttribute(parser, "end");
							searchItem1.genre = parseIntAttribute(parser, "genre");
							searchItem1.color = parser.getAttributeValue(null, "color");
							searchItem1.keyword = parser.getAttributeValue(null, "keyword");
							searchItem1.exclude = parser.getAttributeValue(null, "exclude");
							parseType = 3;
						}
						else
						{
							if ("Station".equals(tag))
							{
								station1 = new TvListStation();
								station1.id = parseIntAttribute(parser, "id");
								station1.channelNumber = parser.getAttributeValue(null, "channel");
								station1.channelNumber2 = parseIntAttribute(parser, "channel2");
								station1.label = parser.getAttributeValue(null, "label");
								parseType = 2;
								break;
							}
							if ("Area".equals(tag))
							{
								area1 = new TvListArea();
								area1.id = parseIntAttribute(parser, "id");
								area1.label = parser.getAttributeValue(null, "label");
								parseType = 1;
								break;
							}
							if ("Stations".equals(tag))
							{
								break;
							}
							if ("Programs".equals(tag))
							{
								break;
							}
						}
						break;

					case XmlPullParser.END_TAG: //3
						if ("Program".equals(parser.getName()))
						{
							try
							{
								// A program is added at its end tag, after all its child text has
								// been read; a failure in addItem drops only this program instead
								// of aborting the parse.
								searchResult.addItem(searchItem1);
							}
							catch(Throwable t)
							{
							}
							searchItem1 = null;
							parseType = 0;
						}
						else if ("Station".equals(parser.getName()))
						{
							try
							{
								// Keyed by station id so programs can be matched to their station
								// when alarms are built; a later Station with the same id replaces
								// the earlier map entry.
								stationMap.put(station1.id, station1);
								searchResult.addStation(station1);
							}
							catch(Throwable t)
							{
							}
							station1 = null;
							parseType = 0;
						}
						else if ("Area".equals(parser.getName()))
						{
							area1 = null;
							parseType = 0;
						}
						else
						{
							if ("Error".equals(parser.getName()))
							{
								// Each Error element adds a null placeholder, so the exception
								// thrown at ErrorResponse carries the count of errors but no
								// details.
								errItems.add(null);
								break;
							}
							if ("ErrorResponse".equals(parser.getName()))
							{
								// Throwing here leaves the loop before the storage write, so the
								// existing auto alarms stay as they were.
								throw new TvListServiceException(errItems.toArray(new TvListServiceException.ErrorItem[0]));
							}
						}
						break;

					case XmlPullParser.TEXT: //4
							String v = parser.getText();
							// Only text inside a Program is used; station and area fields come
							// solely from attributes.
							switch(parseType)
							{
							case 3:  // '\003'
								// Line breaks become single spaces, so "News\r\nat nine" becomes
								// "News at nine". Title also resets description, credits and
								// content to "", so a title that follows those elements in the
								// reply wipes them.
								if ("title".equals(tag))
								{
									if (v != null && v.length() > 0)
										searchItem1.title = v.replaceAll("\\r\\n|\\r|\\n", " ");
									searchItem1.description = "";
									searchItem1.credits = "";
									searchItem1.content = "";
									// Clearing tag stops whitespace text that arrives after the
									// end tag from overwriting this field.
									tag = null;
								}
								else if ("description".equals(tag))
								{
									searchItem1.description = v;
									if (searchItem1.description != null && searchItem1.description.length() > 0)
										searchItem1.description = v.replaceAll("\\r\\n|\\r|\\n", " ");
									tag = null;
								}
								else if ("credits".equals(tag))
								{
									searchItem1.credits = v;
									if (v != null && v.length() > 0)
										searchItem1.credits = v.replaceAll("\\r\\n|\\r|\\n", " ");
									tag = null;
								}
								else if ("content".equals(tag))
								{
									searchItem1.content = v;
									if (v != null && v.length() > 0)
										searchItem1.content = v.replaceAll("\\r\\n|\\r|\\n", " ");
									tag = null;
								}
								else if ("genre".equals(tag))
								{
									// Non-numeric genre text throws NumberFormatException, which
									// fails the whole parse as a ParseFailureException.
									if (v != null && v.length() > 0)
										searchItem1.genre = Integer.valueOf(v);
									tag = null;
								}
								else if ("keyword".equals(tag))
								{
									searchItem1.keyword = v;
									// Null or empty text is stored as "" rather than null.
									if (searchItem1.keyword != null && searchItem1.keyword.length() > 0)
										searchItem1.keyword = v;
									else
										searchItem1.keyword = "";
									tag = null;
								}
								else if ("exclude".equals(tag))
								{
									searchItem1.exclude = v;
									if (searchItem1.exclude != null && searchItem1.exclude.length() > 0)
										searchItem1.exclude = v;
									else
										searchItem1.exclude = "";
									tag = null;
								}
								break;
							}
					}
				}
				
				ArrayList<TvAlarmItem> items = new ArrayList<TvAlarmItem>();
				pendingCount = 0;
				
				for (ProgramItem item1 : searchResult.get())
				{
					// Programs whose station id had no Station element are dropped. The rest must
					// not have ended yet: with now at 14:00, a program ending at 13:30 is dropped,
					// while one ending at 15:00 is kept even if it started earlier.
					TvListStation refStation = stationMap.get(item1.stationId);
					if (refStation == null)
					{
						// Dropped: its station is not in the response.
					}
					else if (item1.end >= curTime && item1.end >= cfrom)
					{
						TvAlarmItem item = new TvAlarmItem();
						item.stationId = item1.stationId;
						item.start = item1.start;
						item.end = item1.end;
						// Channel numbers and the station name come from the matched Station, not
						// from the Program element.
						item.channelNumber = refStation.channelNumber;
						item.channelNumber2 = refStation.channelNumber2;
						item.stationName = refStation.label;
						item.title = item1.title;
						item.description = item1.description;
						item.credits = item1.credits;
						item.content = item1.content;
						item.genre = item1.genre;
						item.genreColor = item1.color;
						item.keyword = item1.keyword;
						item.exclude = item1.exclude;
						items.add(item);
					}
				}
				// The whole kept list is handed over in one call; when nothing matched, an empty
				// list is still passed.
				storage.putAllUpdate(items);
				
				// after a short delay, report whether more than ten auto alarms were found
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the main looper five seconds later, so AppController is updated
						// on the main thread. Exactly 10 items give false and 11 give true.
						if(items == null || items.size() <=10)
						{
							AppController.getInstance().setManyAutoAlarms(false);
						}
						else
						{
							AppController.getInstance().setManyAutoAlarms(true);
						}
					}
				}, 5 * 1000);

				// Cleared only after the store and the delayed post have both been reached without
				// an exception.
				AppPreferences.setErrorAtLastAutoAlarmUpdate(getApplicationContext(), false);
			}
			catch (NumberFormatException e)
			{
				// Number and XML format errors are rethrown wrapped rather than recorded, so the
				// error flag keeps its previous value; any other exception is printed and sets the
				// flag to true.
				throw new ParseFailureException(e);
			}
			catch (XmlPullParserException e)
			{
				throw new ParseFailureException(e);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppPreferences.setErrorAtLastAutoAlarmUpdate(getApplicationContext(), true);
			}
		}

		@Override
		public final void onError()
		{
		}

		@Override
		public final void onComplete()
		{
		}
	};	
	/**
	 * doWork returns right after starting its background thread, without waiting for the request
	 * or the callback.
	 */
	final class UpdateWorker extends ServiceBase.Worker 
	{
		public UpdateWorker(Service service)
		{
			super(service);
		}

		@Override
		protected final void doWork(Intent arg)
		{
			Throwable err = null;		
			try
			{				
				Calendar ccalendar = Calendar.getInstance();
				ccalendar.set(Calendar.HOUR_OF_DAY, 0);
				ccalendar.set(Calendar.MINUTE, 0);
				ccalendar.set(Calendar.SECOND, 0);
				ccalendar.set(Calendar.MILLISECOND, 0);
				long cfrom = ccalendar.getTimeInMillis();
				long curTime = System.currentTimeMillis();
				// Stamped as SplashScreen does, so NotifierService asks for the next top-up an hour later.
				prefs.edit().putLong("TVLastAutoAlarmUpdateTime", curTime).commit();

				// The condition read and request setup run on a separate thread. Any exception
				// there is swallowed, so a failed setup leaves no trace and the time stamp written
				// above still stands.
				new Thread(new Runnable()
				{					
					@Override
					public void run()
					{
						try 
						{
							TvAlarmConditionStorage condrStorage = new TvAlarmConditionStorage(getApplicationContext(), "default");
							List<TvAlarmCondition> alist = condrStorage.getAll();
							TvAlarmCondition[] conditions = alist.toArray(new TvAlarmCondition[0]);
							// With no saved conditions no request is made, so the stored auto
							// alarms are not touched.
							if (conditions != null && conditions.length > 0)
							{
								List<NameValuePair> pairs = SearchUrlBuilder.getKeywordConditions(getApplicationContext(), conditions);
								if (pairs != null)
								{
									PostLoaderThread loader = new PostLoaderThread(getString(R.string.search_url_new_post), pairs, false);
									// A fresh callback per request; its onResult runs the parse
									// and storage update described above.
									loader.setCallback(new AlarmUpdateCallback());
									loader.start();
								}								
							}
						}
						catch (Exception ex)
						{
						}					
					}
				}).start();
			}
			catch (Throwable t)
			{
				err = t;
			}
			if (err != null)
			{
				err.printStackTrace();
			}
		}		
	}
	@Override
	protected final ServiceBase.Worker getWorker()
	{
		if (worker == null || worker.isFinished())
		{
			// Creating and starting the worker here means getWorker itself launches the update.
			worker = new UpdateWorker(this);
			worker.start();
		}
		return worker;
	}	
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	@Override
	public void onCreate()
	{
		// Must be set before any work runs, because doWork writes the update time through prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// On Android O and later a silent channel at minimum importance is created, and the
		// service calls startForeground with notification id 1, showing the update message while
		// it runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "channel_01_tvvn_ud_service";
			String channelName = "Channel human readable title";
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel(
					channelId, channelName, NotificationManager.IMPORTANCE_MIN);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.update_alarm_message));
			Notification notification = builder.build();
			startForeground(1, notification);
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (timer != null)
		{
			timer.cancel();
		}
	}
	private static int pendingCount = 0;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		pending = false;
		return super.onStartCommand(intent, flags, startId);
	}
}
