/*
 * Refreshes the home-screen widgets and keeps itself scheduled. startUpdateService starts the
 * service, and getWorker reuses or starts a single UpdateWorker whose handleIntent works on a new
 * thread. When any of the four widget providers has placed instances, that thread loads the
 * upcoming alarms, publishes them as the static cachedAlarms list, broadcasts
 * ACTION_APPWIDGET_UPDATE to each provider with instances, and sets a wake-up alarm that sends
 * UPDATE_WIDGET_ACTION to this service again. On Android O and later the service runs in the
 * foreground with a minimal notification built in onCreate.
 */
package tv.calleza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;

import tv.belteren.R;

import vn.dralevia.android.tv.common.ServiceBase;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

public class WidgetUpdaterService extends ServiceBase {

    /**
     * One worker shared by all service instances; a new one is made and started only when none
     * exists or the last has finished.
     */
    private static UpdateWorker updater;
    /**
     * Null while a refresh is running, when no widget exists, or when loading failed; otherwise a
     * copy of the loaded set in its sorted order.
     */
    public static ArrayList<TvAlarmItem> cachedAlarms = null;

    /**
     * Request code 0 and the fixed action make the PendingIntent identical on every call, so
     * cancel drops any earlier pending update and at most one stays scheduled.
     */
    static void scheduleNextUpdate(Context context, long nextTime) {
        try {
            Context appContext = context.getApplicationContext();
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(appContext, WidgetUpdaterService.class);
            intent.setAction(AppConstants.UPDATE_WIDGET_ACTION);
            PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);

            // A known next time fires 20 s after it, so 20:00:00 becomes 20:00:20; with none, the
            // service runs again one hour and one second from now.
            if (nextTime > 0) {
                // From API 19 on, set is inexact, so the system may deliver this somewhat later.
                am.set(AlarmManager.RTC_WAKEUP, nextTime + 20000L, pendingIntent);
            }
            else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 + (60 * 60 * 1000), pendingIntent);
            }
        }
        catch (Throwable exc) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startUpdateService(Context context) {
        Intent intent = new Intent(context, WidgetUpdaterService.class);
        intent.setAction(AppConstants.UPDATE_WIDGET_ACTION);
        intent.putExtra("WidgetClass", 0);
        // On O and later both starts use startForegroundService; onCreate below calls
        // startForeground, which a service started this way has to do shortly after it starts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, FakeForceGroundService.class));
            context.startForegroundService(intent);
        } else context.startService(intent);
    }

    @Override
    protected final ServiceBase.Worker getWorker() {
        if (updater == null || updater.isFinished()) {
            updater = new UpdateWorker(this);
            updater.start();
        }

        return updater;
    }

    static final class UpdateWorker extends ServiceBase.Worker {

        public UpdateWorker(Service service) {
            super(service);
        }

        private boolean hasWidgets(AppWidgetManager awm, Class<?> widgetClass) {
            ComponentName name = new ComponentName(context, widgetClass);
            int[] appWidgetIds = awm.getAppWidgetIds(name);
            // True when at least one instance of the given provider is placed on a home screen.
            return appWidgetIds.length > 0;
        }

        /*
        1. Get alarms in the user-setup and auto tables that are active (end >= current time) and end today or later.
        2. Skip alarms in the hidden table.
        3. Take at most 100 user-setup alarms and 200 alarms in total.
        Returns null on failure.
         */
        final SortedSet<TvAlarmItem> loadAlarms() {
            SortedSet<TvAlarmItem> alarms = null;
            try {
                // The 10 s margin also drops alarms that end within the next few seconds.
                long now = System.currentTimeMillis() + (10 * 1000);
                alarms = new TreeSet<TvAlarmItem>();
                TvAlarmStorage storage = new TvAlarmStorage(context, "auto");
                TvAlarmStorage storageUser = new TvAlarmStorage(context, "manual");
                TvAlarmStorage storageHidden = new TvAlarmStorage(context, "undef");
                TvAlarmItem[] userSetup_items = storageUser.getAll();
                TvAlarmItem[] autodetect_items = storage.getAll();
                // Local midnight today in the device's default zone, not the Asia/Saigon zone.
                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                long startDateMiliSeconds = startDate.getTimeInMillis();

                for (TvAlarmItem alarm : userSetup_items) {
                    // The check runs before adding, so this loop stops at exactly 100 entries.
                    if (alarms.size() >= 100) break;
                    if (alarm.end >= now && (alarm.end >= startDateMiliSeconds)) {
                        if (!storageHidden.contains(alarm)) {
                            alarms.add(alarm);
                        }
                    }
                }

                for (TvAlarmItem alarm : autodetect_items) {
                    // This limit counts the user entries already in the set, so 60 user alarms
                    // leave room for 140 auto ones. A TreeSet keeps only one of any entries that
                    // compare equal.
                    if (alarms.size() >= 200) break;
                    if (alarm.end >= now && (alarm.end >= startDateMiliSeconds)) {
                        if (!storageHidden.contains(alarm)) {
                            alarms.add(alarm);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Any failure discards the partial set and returns null.
                alarms = null;
            }
            return alarms;
        }

        @Override
        protected final void handleIntent(final Intent intent) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so readers see no stale list while this refresh runs.
                    WidgetUpdaterService.cachedAlarms = null;
                    try {
                        // Everything below, including scheduleNextUpdate, runs only when at least
                        // one widget of the four kinds exists, so with none placed the
                        // self-rescheduling stops until the service is started again.
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        // // // Check if exists at least one active widget.
                        if (hasWidgets(appWidgetManager, WidgetDefault44.class) ||
                                hasWidgets(appWidgetManager,WidgetDefault42.class) ||
                                hasWidgets(appWidgetManager,WidgetDefault24.class) ||
                                hasWidgets(appWidgetManager,WidgetDefault22.class)) {
                            // // // Load alarms list.
                            SortedSet<TvAlarmItem> alarms = loadAlarms();
                            // The ArrayList keeps the TreeSet's ascending order.
                            WidgetUpdaterService.cachedAlarms = alarms != null ? new ArrayList<TvAlarmItem>(alarms) : null;

                            // // // Update widget shown alarms list.
                            try {
                                if(intent != null){
                                    int WidgetId = intent.getIntExtra("WidgetClass", 0);

                                    appWidgetManager = AppWidgetManager.getInstance(context);
                                    // An ACTION_APPWIDGET_UPDATE broadcast with the id list
                                    // reaches the provider's onUpdate; for WidgetDefault42 and
                                    // WidgetDefault44 that in turn sends the DATA_FETCHED
                                    // broadcast that rebuilds each list.
                                    if(hasWidgets(appWidgetManager, WidgetDefault44.class)) {
                                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDefault44.class));
                                        Intent i = new Intent(context, WidgetDefault44.class);
                                        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                        context.sendBroadcast(i);
                                    }
                                    if(hasWidgets(appWidgetManager, WidgetDefault42.class)) {
                                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDefault42.class));
                                        Intent i = new Intent(context, WidgetDefault42.class);
                                        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                        context.sendBroadcast(i);
                                    }
                                    if(hasWidgets(appWidgetManager, WidgetDefault24.class)) {
                                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDefault24.class));
                                        Intent i = new Intent(context, WidgetDefault24.class);
                                        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                        context.sendBroadcast(i);
                                    }
                                    if(hasWidgets(appWidgetManager, WidgetDefault22.class)) {
                                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDefault22.class));
                                        Intent i = new Intent(context, WidgetDefault22.class);
                                        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                        context.sendBroadcast(i);
                                    }
                                }
                            }
                            catch (Throwable exc) {
                            }

                            // Stays 0 when loading failed or no candidate time lies ahead, which
                            // selects the hourly fallback in scheduleNextUpdate.
                            long nextTime = 0;
                            if (alarms !=  null) {
                                long now = System.currentTimeMillis() + 1000;
                                long thres1 = (60 * 60 * 1000);
                                long thres2 = (30 * 60 * 1000);

                                // Each alarm adds four moments: an hour before its start, half an
                                // hour before, the start and the end. The TreeSet sorts them and
                                // drops duplicates, so the first one at or after now is the
                                // earliest.
                                SortedSet<Long> times = new TreeSet<Long>();

                                for (TvAlarmItem alarm : alarms) {
                                    times.add(alarm.start - thres1);
                                    times.add(alarm.start - thres2);
                                    times.add(alarm.start);
                                    times.add(alarm.end);
                                }

                                // Example: an alarm from 20:00 to 21:00 checked at 19:45 gives
                                // 19:00, 19:30, 20:00 and 21:00, so nextTime is 20:00.
                                for (Long t : times) {
                                    if (t >= now) {
                                        nextTime = t;
                                        break;
                                    }
                                }
                            }

                            scheduleNextUpdate(context, nextTime);
                        }
                    }
                    catch (Throwable exc) {
                    }
                }
            })).start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From O on the service must show a notification to run in the foreground; this channel
        // has minimum importance, no sound and no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_01_tvvn_ud_service","Channel human readable title", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each onCreate leaves a single channel.
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_01_tvvn_ud_service")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.update_alarm_message));

            Notification notification = mBuilder.build();
            startForeground(1,notification);
        }
    }
}
