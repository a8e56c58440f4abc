/*
 * Drives a home-screen widget whose list comes from WidgetTVAlarm42Service. onUpdate draws nothing
 * itself: it sends a tv.calleza.wg42.DATA_FETCHED broadcast per widget id back to this provider.
 * onReceive handles each one on a new thread by building widget_layout_42, binding the list
 * adapter, wiring the title and row taps, and pushing the views to AppWidgetManager. onEnabled
 * shows a resize hint once, and onDisabled re-arms it.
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

import vn.dralevia.android.tv.appwidget.WidgetTVAlarm42Service;
import vn.dralevia.android.tv.common.AppPreferences;

public class WidgetDefault42 extends AppWidgetProvider {
    /**
     * Replaced by a value from 0 to 999 on every refresh; being static, it is shared by all
     * instances of this provider.
     */
    public static int randomSeed = 52;
    Context context;
    private Boolean active = false;
    /**
     * Public static flag: true after onEnabled or onUpdate, false after onDisabled.
     */
    public static Boolean widgetEnabled = false;
    @Override
    public void onDisabled(Context ctx) {
        active = false;
        widgetEnabled = false;
        // Re-arming the hint means the next widget placed after the last one is removed shows the
        // toast again.
        AppPreferences.setShowGuideWidget42(ctx, true);
        super.onDisabled(ctx);
    }

    @Override
    public void onEnabled(Context context) {
        widgetEnabled = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as true, so the very first placement shows the hint.
        Boolean showGuide = prefs.getBoolean("prefKeyShowGuideWidget42", true);
        if (showGuide) {
            Toast.makeText(context, context.getString(R.string.tut_widget_resizealbe), Toast.LENGTH_LONG).show();
            AppPreferences.setShowGuideWidget42(context, false);
        }
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);
        if (intent.getAction().equals("tv.calleza.wg42.DATA_FETCHED")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_42);

                    Intent svcIntent = new Intent(context, WidgetTVAlarm42Service.class);
                    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

                    Random r = new Random();
                    randomSeed = r.nextInt(1000);
                    // Replaces the data set just above with content:<seed+id>; for example seed
                    // 417 and id 12 give content:429. Intent equality includes the data, so a
                    // fresh value makes the system bind a new list factory instead of reusing a
                    // cached one.
                    Uri data = Uri.fromParts("content", String.valueOf(randomSeed+appWidgetId), null);
                    svcIntent.setData(data);
                    rv.setRemoteAdapter(appWidgetId, R.id.listViewWidget, svcIntent);
                    rv.setEmptyView(R.id.listViewWidget, R.id.empty_view);

                    Intent titleIntent = new Intent(context, AppMainTabActivity.class);
                    titleIntent.putExtra("datefromwidget", true);
                    titleIntent.putExtra("start_alarm_manager", true);
                    titleIntent.putExtra("tab_selected", 2);
                    titleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    titleIntent.putExtra("tab_selected", 2);
                    titleIntent.putExtra("alarm_selected", 1);
                    titleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every title tap intent built
                    // here one shared PendingIntent whose extras are refreshed on each build.
                    rv.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(context, 0, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    Intent templateIntent = new Intent(context, AlarmDetailsScreen.class);
                    templateIntent.putExtra("datefromwidget", true);
                    PendingIntent templatePI = PendingIntent.getActivity(context, R.id.listViewWidget, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // List rows add their own fill-in intents to this template, which opens
                    // AlarmDetailsScreen.
                    rv.setPendingIntentTemplate(R.id.listViewWidget, templatePI);

                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv);
                }
            }).start();
        }

        if (intent.getAction().equals("tv.calleza.LIST_ITEM_TEXT")) {
            Toast.makeText(context, "Clicked", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        widgetEnabled = true;
        this.context = context;
        for (int appWid : appWidgetIds) {
            // Explicit intents to this class route each id back into onReceive, where the views
            // are built off the calling thread.
            int appWidgetId = appWid;
            Intent appWidgetIntent = new Intent(WidgetDefault42.this.context, WidgetDefault42.class);
            appWidgetIntent.setAction("tv.calleza.wg42.DATA_FETCHED");
            appWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            WidgetDefault42.this.context.sendBroadcast(appWidgetIntent);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
