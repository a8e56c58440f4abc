/*
 * Keeps a store of automatic TV alarms in step with the saved alarm conditions. When the service
 * base asks for a worker, getWorker starts an AlarmUpdateTask, whose handleIntent runs a plain
 * thread that reads the conditions. If there are no conditions or no search parameters, that
 * thread clears the "auto" alarm store; otherwise it posts a search request through
 * PostLoaderThread. ResponseHandler2 then parses the XML reply into stations and programs and
 * keeps programs that have a known station and have not ended. It writes them to the "auto" store,
 * records success in preferences and asks AppController to refresh alarms five seconds later on
 * the main thread.
 */
package tv.calleza;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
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

/**
 * Auto Alarm update service
 */
public class AutoAlarmUpdateNewService 	extends ServiceBase 
{

  @Override
  public IBinder onBind(Intent intent) 
  {
    // Returning null means clients can only start this service, never bind to it.
    return null;
  }

  @Override
  public void onCreate() 
  {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // From Android O a started service is expected to run in the foreground, so a channel is
    // created first and a notification is posted to it; IMPORTANCE_MIN and a null sound keep it
    // silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    {
	// Run in the foreground with a silent notification
	String CHANNEL_ID = "channel_01_tvvn_ud_service";
	NotificationChannel channel = new NotificationChannel(	CHANNEL_ID,
								"Channel human readable title",
								NotificationManager.IMPORTANCE_MIN);
	channel.setSound(null, null);
	((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

	Notification notification =
	    new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.app_name))
		    .setContentText(getString(R.string.update_alarm_message))
		    .build();

	// Notification id 1 ties this notification to the service's foreground lifetime.
	startForeground(1, notification);
    }

  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    // timer stays null unless something assigns it, so the guard avoids a NullPointerException on
    // shutdown.
    if (this.timer != null) 
    {
      this.timer.cancel();
    }
  }

  @Override
  protected ServiceBase.WorkerThread getWorker() 
  {
    // updateTask is static, so a running task is reused across calls and service instances; a new
    // one starts only when none exists or the last has finished.
    if (updateTask == null ||updateTask.isFinished()) 
    {
      updateTask = new AlarmUpdateTask(this);
      updateTask.start();
    }
    return updateTask;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // Each start command clears pendingRestart before the base class handles the intent.
    this.pendingRestart = false;
    return super.onStartCommand(intent, flags, startId);
  }

  
  /**
   * Parses the program search response and stores the programs as auto alarms.
   */
  public final class ResponseHandler2 implements PostLoaderThread.PostCallback 
  {
    @Override
    public final <T> void onResult(T response) 
    {
      // The callback's generic result is treated as an XmlPullParser; this cast sits outside the
      // try block, so its failure is not recorded in preferences.
      XmlPullParser parser = (XmlPullParser) response;
      // Local midnight in the device's default time zone. Program times are parsed with the +0700
      // suffix instead.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // todayLong is local midnight and is used with now in the end-time filter below.
      long todayLong = calendar.getTimeInMillis();
      long now = System.currentTimeMillis();

	try
	{
	TvAlarmStorage tvAlarmStorage = 
	    new TvAlarmStorage(getApplicationContext(), "auto");

	TvAlarmConditionStorage alarmConditionStorage = 
	    new TvAlarmConditionStorage(getApplicationContext(), "default");
	
	List<TvAlarmCondition> currentConditions = alarmConditionStorage.getAll();
	TvAlarmCondition[] conditions = currentConditions.toArray(new TvAlarmCondition[0]);
	
	// Stations keyed by id, so each program can later take its channel numbers and label from the
	// station it names.
	SparseArray<TvListStation> stationMap = new SparseArray<TvListStation>();
	SearchResult searchResult = new SearchResult(Calendar.getInstance());

	  ProgramItem program = null;
	  String name = null;
	  String text;
	  TvListStation station = null;
	  TvListArea area = null;
	  Boolean isError = false;
	  // state is 0 between elements, 1 inside Area, 2 inside Station and 3 inside Program; only
	  // state 3 uses text events.
	  int state = 0;
	  ArrayList<TvListServiceException.ErrorItem> errorItems = new ArrayList<TvListServiceException.ErrorItem>();

	  int eventType = parser.getEventType();
	  while (eventType != XmlPullParser.END_DOCUMENT) 
	  {
	    switch (eventType) 
	    {
	      case XmlPullParser.START_DOCUMENT:
		break;
	      case XmlPullParser.END_DOCUMENT:
		break;
	      case XmlPullParser.START_TAG:
	        name = parser.getName();
		if ("Area".equals(name)) 
		{
		  state = 1;
		  area = new TvListArea();
		  // parseIntAttribute gives 0 for a missing attribute and throws NumberFormatException for
		  // a non-numeric one, which ends the parse as a ParseFailureException.
		  area.id = parseIntAttribute(parser, "id");
		  area.label = parser.getAttributeValue(null, "label");
		} 
		else if ("Station".equals(name)) 
		{
		  state = 2;
		  station = new TvListStation();
		  station.id = parseIntAttribute(parser, "id");
		  station.channelNumber = parser.getAttributeValue(null, "channel");
		  station.channelNumber2 = parseIntAttribute(parser, "channel2");
		  station.label = parser.getAttributeValue(null, "label");
		} 
		else if ("Program".equals(name)) 
		{
		  state = 3;
		  program = new ProgramItem();
		  program.stationId = parseIntAttribute(parser, "station");
		  program.start = parseDateAttribute(parser, "start");
		  program.end = parseDateAttribute(parser, "end");
		  program.genre = parseIntAttribute(parser, "genre");

		  program.color = parser.getAttributeValue(null, "color");
		  program.keyword = parser.getAttributeValue(null, "keyword");
		  program.exclude = parser.getAttributeValue(null, "exclude");
		} 
		else if ("Stations".equals(name)) 
		{
		} 
		else if ("Programs".equals(name)) 
		{
		}
		break;
	      case XmlPullParser.END_TAG:
		// The end tag name does not replace the current element name
		String endName = parser.getName();
		if ("Station".equals(endName)) 
		{
		  state = 0;
		  // If no Station start tag preceded this end tag, station is null and the resulting
		  // exception is swallowed, so the station is skipped without stopping the parse.
		  try 
		  {
		    stationMap.put(station.id, station);
		    searchResult.addStation(station);
		  } 
		  catch (Throwable ignore) 
		  {
		  } 	
		  station = null;
          	} 
		else if ("Area".equals(endName)) 
		{
		  state = 0;
		  area = null;
		} 
		else if ("Program".equals(endName)) 
		{
		  state = 0;
		  try 
		  {
		    // A program that addItem rejects is dropped silently, and parsing continues with the
		    // next element.
		    searchResult.addItem(program);
		  } 
	          catch (Throwable ignore) 
		  {
		  }
		  program = null;
		} 
		else if ("Error".equals(endName)) 
		{
		  errorItems.add(null);
		} 
		else if ("ErrorResponse".equals(endName)) 
		{
		  // An ErrorResponse aborts parsing, so the alarm store is not written for this reply.
		  throw new TvListServiceException(errorItems.toArray(new TvListServiceException.ErrorItem[0]));
		}
		break;
	      case XmlPullParser.TEXT:
		text = parser.getText();
		switch (state) 
		{
		  case 1:
		    break;
		  case 2:
		    break;
		  case 3:
		    if ("title".equals(name)) 
		    {
		      if (text != null && text.length() > 0) 
		      {
		        // Each line break, with "\r\n" counted as one, becomes a single space: "A\r\nB"
		        // becomes "A B".
		        program.title = text.replaceAll("\\r\\n|\\r|\\n", " ");
		      }
		      // A title resets description, credits and content to empty, so those elements must
		      // follow the title or their values are lost.
		      program.description = "";
		      program.credits = "";
		      program.content = "";
		      // Clearing name stops the whitespace text after </title> from being read as the
		      // title again, because end tags do not reset name.
		      name = null;
		    } 
		    else if ("description".equals(name)) 
		    {
		      program.description = text;
		      if (program.description != null && program.description.length() > 0) 
		      {
			program.description = text.replaceAll("\\r\\n|\\r|\\n", " ");
		      }
		      name = null;
		    } 
	  	    else if ("credits".equals(name)) 
		    {
		      program.credits = text;
		      if (text != null && text.length() > 0) 
		      {
			program.credits = text.replaceAll("\\r\\n|\\r|\\n", " ");
		      }
		      name = null;
		    } 
		    else if ("content".equals(name)) 
		    {
		      program.content = text;
		      if (text != null && text.length() > 0) 
		      {
			program.content = text.replaceAll("\\r\\n|\\r|\\n", " ");
		      }
		      name = null;		    
		   } 
		    else if ("genre".equals(name)) 
		    {
		      if (text != null && text.length() > 0) 
		      {
			// This overrides the genre attribute; a non-numeric value throws NumberFormatException
			// and ends the parse.
			program.genre = Integer.valueOf(text);
		      }
		      name = null;
		    }
		    else if ("keyword".equals(name)) 
		    {
		      program.keyword = text;
			  if (program.keyword != null && program.keyword.length() > 0) 
			  {
				program.keyword = text;
			  }
			  else
			  {
				// A null or empty keyword is stored as "", so later readers need not check for
				// null.
				program.keyword = "";
			  }
		      name = null;
		    }
		    else if ("exclude".equals(name)) 
		    {
		      program.exclude = text;
			  if (program.exclude != null && program.exclude.length() > 0) 
			  {
				program.exclude = text;
			  }
			  else
			  {
				program.exclude = "";
			  }
		      name = null;
		    }
		  break;
		    default:
		    break;
		}
      		break;
	    }
	    eventType = parser.next();
	  }
	  
	  List<TvAlarmItem> tvAlarmItems = new ArrayList<TvAlarmItem>();
	  
		ProgramItem[] programs = searchResult.get();
		updateCount = 0;
		for (ProgramItem item : programs) 
		{
		    // Programs are matched to stations by id; a program whose station id never appeared in
		    // a Station element gets null here.
		    TvListStation station2 = stationMap.get(item.stationId);
		    if (station2 == null)
		    {
				// Skipped: its station is not in the response.
		    }
		    else
		    {
			// Only programs that have not ended yet
			if 	((item.end >= now) && (item.end >= todayLong))
				{
				TvAlarmItem tvAlarmItem = new TvAlarmItem();
				tvAlarmItem.stationId = item.stationId;
				tvAlarmItem.start = item.start;
				tvAlarmItem.end = item.end;
				tvAlarmItem.channelNumber = station2.channelNumber;
				tvAlarmItem.channelNumber2 = station2.channelNumber2;
				tvAlarmItem.stationName = station2.label;
				tvAlarmItem.title = item.title;
				tvAlarmItem.description = item.description;
				tvAlarmItem.credits = item.credits;
				tvAlarmItem.content = item.content;
				tvAlarmItem.genre = item.genre;
				tvAlarmItem.genreColor = item.color;
				tvAlarmItem.keyword = item.keyword;
				tvAlarmItem.exclude = item.exclude;
				tvAlarmItems.add(tvAlarmItem);
				}
		        }
		    }
	{
    	    // The items go into the "auto" store, and the UI refresh is posted to the main looper
    	    // 5000 ms later.
    	    tvAlarmStorage.putAllUpdate(tvAlarmItems);
	    
	    Handler uiHandler = new Handler(Looper.getMainLooper());
	    uiHandler.postDelayed(new Runnable() 
	    {
	      @Override
	      public void run() 
	      {
		AppController.getInstance().refreshAlarms(true);
	      }
	    }, 5000);	
	}

	String msg =
	    "Alert notification result: " + Integer.valueOf(tvAlarmItems.size()) + "\n";

	// The error flag is cleared only after the store has been written without an exception.
	AppPreferences.setErrorAtLastAutoAlarmUpdate(getApplicationContext(), false);
	} 
	catch (NumberFormatException e) 
	{
	  // Number and XML errors are wrapped and rethrown from the callback, and on this path the
	  // error flag is left as it was.
	  throw new ParseFailureException(e);
	}
	catch (XmlPullParserException e) 
	{
	  throw new ParseFailureException(e);
	}
	catch (Exception e)
	{
	  // Any other exception marks the last automatic update as failed in preferences.
	  AppPreferences.setErrorAtLastAutoAlarmUpdate(getApplicationContext(), true);
	}
    }

    @Override
    public final void onError() {
    }

    @Override
    public final void onComplete() {
    }
}

  /**
   * Loads the alarm conditions and requests the matching programs on a background thread.
   */
  final class AlarmUpdateTask extends ServiceBase.WorkerThread 
  {

    public AlarmUpdateTask(Service service) 
    {
      super(service);
    }

    @Override
    protected final void handleIntent(Intent args) 
    {
      try 
      {
	Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	long todayLong = calendar.getTimeInMillis();

	long nowTime = System.currentTimeMillis();
	// Loading runs on a separate thread, so handleIntent returns right after start, and exceptions
	// inside that thread are swallowed.
	Thread t = new Thread(new Runnable() 
	{
          @Override
	  public void run() 
          {
	    try 
	    {
	      TvAlarmConditionStorage alarmConditionStorage = 
		  new TvAlarmConditionStorage(getApplicationContext(), "default");

	      List<TvAlarmCondition> currentConditions = alarmConditionStorage.getAll();
	      TvAlarmCondition[] conditions = currentConditions.toArray(new TvAlarmCondition[0]);
	      // With no saved conditions the automatic alarms are cleared, and the refresh runs at
	      // once on this background thread.
	      if (conditions == null || conditions.length <= 0) 
	      {
		TvAlarmStorage alarmStorage = new TvAlarmStorage(getApplicationContext(), "auto");

		alarmStorage.clear();
		AppController.getInstance().refreshAlarms(true);
		return;
	      }
		// A null parameter list is treated like having no conditions, so the store is cleared in
		// the same way.
		List<NameValuePair> params = SearchUrlBuilder.getKeywordConditions(getApplicationContext(), conditions);
		if (params == null) 
		{
		  TvAlarmStorage alarmStorage = 
		      new TvAlarmStorage(getApplicationContext(), "auto");
		  alarmStorage.clear();
		  AppController.getInstance().refreshAlarms(true);
		  return;
		} 
		else
		{
		  PostLoaderThread loader = 
			new PostLoaderThread(
			    getString(R.string.search_url_new_post), params, false);
		  // The callback is set before start so the response is handled by ResponseHandler2.
		  loader.setCallback(new ResponseHandler2());
		  loader.start();
		}
	      }
	      catch (Exception e)
	      {
	      }
	  }
	});
	t.start();
      } 
      catch (Throwable e) 
      {
	// Only failures while creating or starting the thread reach this handler.
	e.printStackTrace();
      }
    }
  }


  /**
   * "12" gives 12 and a missing attribute gives 0; "abc" throws NumberFormatException to the
   * caller.
   */
  private static int parseIntAttribute(XmlPullParser parser, String key) 
  throws NumberFormatException {
    String value = parser.getAttributeValue(null, key);
    if (value == null) {
      return 0;
    }
    return Integer.valueOf(value).intValue();
  }

  /**
   * A missing or empty value returns 1, not a real time. Such a program always fails the end-time
   * filter and never becomes an alarm. A space in the value becomes "T" and the fixed +0700 suffix
   * is appended before parsing.
   */
  private static long parseDateAttribute(XmlPullParser parser, String key) 
      throws ParseFailureException {
    try {
      String value = parser.getAttributeValue(null, key);
      if (value == null || value.length() <= 0) {
	return 1;
      }
      String dateString = value.replace(" ", "T") + "+0700";
      // The parsed Date becomes milliseconds since the epoch; a format mismatch is rethrown as
      // ParseFailureException naming the attribute key.
      return AppConstants.ISO_DATE_FORMAT.parse(dateString).getTime();
    } catch (ParseException e) {
      throw new ParseFailureException("Datetime decode error: " + key, e);
    }
  }

  private static int updateCount = 0;
  private static int retryCount = 0;

  /**
   * Static so that every service instance shares one task, which getWorker checks before starting
   * another.
   */
  private static AlarmUpdateTask updateTask;
  private boolean pendingRestart = false;

  private Handler handler = new Handler();
  private Timer timer = null;
  private boolean isLoading = false;
  private boolean isStopped = false;
  /**
   * Set in onCreate from the default shared preferences.
   */
  private SharedPreferences preferences;


}
