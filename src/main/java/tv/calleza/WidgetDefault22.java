/*
 * Builds a home-screen widget whose list is filled by WidgetTVAlarm22Service. onUpdate draws
 * nothing itself. For each widget id it broadcasts a wg22 DATA_FETCHED intent back to this
 * provider, and onReceive then builds that id's RemoteViews on a new thread. The title opens
 * AppMainTabActivity and list items open AlarmDetailsScreen. onEnabled and onDisabled toggle the
 * static widgetEnabled flag and the one-time resize tip.
 */
package tv.calleza;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.util.Random;

import tv.belteren.R;

import vn.dralevia.android.tv.appwidget.WidgetTVAlarm22Service;
import vn.dralevia.android.tv.common.AppPreferences;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetDefault22 extends AppWidgetProvider {

	/**
	 * Static, so every instance shares it. onEnabled and onUpdate set it true, and onDisabled sets
	 * it false.
	 */
	public static Boolean widgetEnabled = false;
	Context context;
	private Boolean active = false;
	/**
	 * Each build of the views overwrites it with a new random value. 50 holds only until the first
	 * build.
	 */
	public static int  randomId = 50;

  	
  	@Override
	public void onDisabled(Context context) {
  		active = false;
  		widgetEnabled = false;
  		// Re-arms the resize tip, so adding a widget after the last one is removed shows the tip
  		// again.
  		AppPreferences.setShowGuideWidget22(context, true);
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		widgetEnabled = true;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
 		// Defaults to true, so the tip appears the first time a widget is enabled and is then
 		// switched off.
 		Boolean ShowGuideWidget22 = pref.getBoolean("prefKeyShowGuideWidget22", true);
		if(ShowGuideWidget22)
		{
			Toast.makeText(context,context.getString(R.string.tut_widget_resizealbe), Toast.LENGTH_LONG).show();
			AppPreferences.setShowGuideWidget22(context, false);
		}
		super.onEnabled(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);

	    if(intent.getAction().equals("tv.calleza.wg22.DATA_FETCHED")){
	    	
	    	new Thread(new Runnable()
	    	{

				@Override
				public void run() {
					// A missing extra yields INVALID_APPWIDGET_ID, which is passed unchanged to
					// the adapter intent and the update call.
					int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);						
					
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_22);
					//set adapter to listView
					Intent svcIntent=new Intent(context, WidgetTVAlarm22Service.class);
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					
					randomId = new Random().nextInt(1000);
					// Replaces the data set just above and adds a number, so intents from separate
					// builds don't compare equal. Example: randomId 437 plus widget id 12 gives
					// content:449.
					svcIntent.setData(Uri.fromParts("content", String.valueOf(randomId+mAppWidgetId), null));
					
					views.setRemoteAdapter(mAppWidgetId, R.id.listViewWidget, svcIntent);
					views.setEmptyView(R.id.listViewWidget, R.id.empty_view);
					
					Intent launchAlarmTab = new Intent(context, AppMainTabActivity.class);
					launchAlarmTab.putExtra("datefromwidget", true);
					launchAlarmTab.putExtra("start_alarm_manager", true);
					launchAlarmTab.putExtra("tab_selected", 2);
					launchAlarmTab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					launchAlarmTab.putExtra("tab_selected", 2);
					launchAlarmTab.putExtra("alarm_selected", 1);
					launchAlarmTab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Request code 0 with FLAG_UPDATE_CURRENT keeps a matching pending intent and
					// puts these extras into it.
					PendingIntent pendingAlarmTab =  PendingIntent.getActivity(context, 0, launchAlarmTab, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.title, pendingAlarmTab);

					Intent clickIntentTemplate = new Intent(context, AlarmDetailsScreen.class);	
					clickIntentTemplate.putExtra("datefromwidget", true);
					PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, R.id.listViewWidget, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);		
					views.setPendingIntentTemplate(R.id.listViewWidget, clickPendingIntentTemplate);

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					appWidgetManager.updateAppWidget(mAppWidgetId, views);
				}
	    	}).start();
	    }
	    if(intent.getAction().equals("tv.calleza.LIST_ITEM_TEXT"))
	    {
	    	
	    	Toast.makeText(context, "Clicked", Toast.LENGTH_SHORT).show();
	    }
	}
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	   int[] appWidgetIds) {
		widgetEnabled = true;
		this.context =  context;
		
		// Sends one broadcast per id: with ids {7, 9}, two DATA_FETCHED intents go out, each
		// carrying its own id.
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++){
			 final int appWidgetId = appWidgetIds[i];
	    	 // Thêm dữ liệu cho widget 
	    	 Intent activeWidgetIntent = new Intent(context,
	    			 WidgetDefault22.class);
	    	 activeWidgetIntent.setAction("tv.calleza.wg22.DATA_FETCHED");
	    	 activeWidgetIntent.putExtra(
	    			 AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

	    	 context.sendBroadcast(activeWidgetIntent); 
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
 		
	}

}
