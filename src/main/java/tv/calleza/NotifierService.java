/*
 * Schedules and posts TV programme reminder notifications from stored alarm items. Intents reach
 * AlarmWorker.handleIntent: setup, boot and other actions run updateAlarms on a new thread, and
 * ALARM_ACTION runs executeAlarm. updateAlarms prunes ended items from the "manual", "auto" and
 * "undef" storages and takes each item's start minus each configured offset as a reminder time. It
 * arms one exact AlarmManager wake-up for the earliest of these through scheduleAlarm, or calls
 * cancelAlarm when there is none. When the alarm fires, executeAlarm checks the quiet ranges in
 * AlarmTimeDatabase, notifies for the items whose reminder time equals the alarm's "AlarmTime"
 * extra, and then re-runs updateAlarms after five seconds so that the next alarm is armed.
 */
package tv.calleza;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.AlarmTimeDatabase;
import vn.dralevia.android.tv.common.ServiceBase;
import vn.dralevia.android.tv.model.DayAndTimeRangeEntity;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/**
 * All work runs in one static AlarmWorker that getWorker creates on demand. On API 26 and up,
 * onCreate first puts the service in the foreground.
 */
public class NotifierService extends ServiceBase {
	/**
	 * Indexed by the LED colour preference. An index outside 0..6 falls back to the green colour
	 * resource directly.
	 */
	private final static int[] ledColors = new int[] {
		R.color.notification_led_blue, R.color.notification_led_red,
		R.color.notification_led_purple, R.color.notification_led_green,
		R.color.notification_led_cyan, R.color.notification_led_yellow,
		R.color.notification_led_white
	};
	
	/**
	 * Each pattern array is read as on milliseconds at index 0 and off milliseconds at index 1, so
	 * every array needs at least two entries.
	 */
	private final static int[] ledPatterns = new int[] {
		R.array.led_pattern_0, R.array.led_pattern_1, R.array.led_pattern_2, R.array.led_pattern_3, R.array.led_pattern_4, R.array.led_pattern_5
	};
	
	/**
	 * Holds the scheduling and notification logic. It reads storages and preferences through the
	 * context it gets from ServiceBase.Worker.
	 */
	private final static class AlarmWorker extends ServiceBase.Worker {
		public AlarmWorker(Service srv) {
			super(srv);
		}
		
		/**
		 * Returns the small icon resource and may set the builder colour as a side effect. On API
		 * 21 and up the colour is set to 1 << 15 and the default stat icon is returned. Below API
		 * 21 no colour is set and icon_notification is returned.
		 */
		private static int configureSmallIcon(NotificationCompat.Builder builder) {
            int smallResourceur = R.drawable.ic_stat_onesignal_default;

            if (Build.VERSION.SDK_INT >= 21) {
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setColor(1 << 15);
                } else {
                    builder.setColor(1 << 15);
                }
            } else {
                smallResourceur = R.drawable.icon_notification;
            }
            return smallResourceur;
        }
		
		/**
		 * Recomputes the next reminder and arms or cancels the single pending alarm. Because
		 * collectUpcoming deletes ended items, each call also rewrites the storages.
		 */
		private void updateAlarms() {
			try {
				long[] offsets = loadOffsets();
				// With no offsets configured, the method returns before scheduling or cancelling,
				// so any alarm already armed stays in place.
				if (offsets.length == 0) return;
				
				// Reminder times at or before this point are skipped, so an alarm is never armed
				// less than 10 seconds ahead. This also drops the reminder that has just fired
				// when executeAlarm calls back here.
				long now = System.currentTimeMillis() + 10000; // 10 seconds from now.
				
				// A TreeSet orders items by their natural ordering. Items that compare equal, such
				// as one found in both manual and auto storage, are kept once.
				TreeSet<TvAlarmItem> rangeItems = new TreeSet<TvAlarmItem>();
				TreeSet<TvAlarmItem> undefined = new TreeSet<TvAlarmItem>();
				
				collectUpcoming(new TvAlarmStorage(context, "manual"), now, rangeItems);
				collectUpcoming(new TvAlarmStorage(context, "auto"), now, rangeItems);
				
				// The undef storage is pruned the same way. Its items are what later exclude a
				// programme from reminders.
				TvAlarmStorage afterbuzStorage = new TvAlarmStorage(context, "undef");
				collectUpcoming(afterbuzStorage, now, undefined);
				TvAlarmItem[] afterBuzzItems = new TvAlarmItem[]{};
				ArrayList<TvAlarmItem> afterBuzzAlarmItems = new ArrayList<TvAlarmItem>();

				// Reads every undef item into a list for the equality checks below. If the read
				// throws IOException, the error is logged and the list stays empty, so no item is
				// excluded.
				try {
					afterBuzzItems = afterbuzStorage.getAll();
					if (afterBuzzItems != null && afterBuzzItems.length > 0) {
						for (int i = 0; i < afterBuzzItems.length; i++) {
							TvAlarmItem alitem = afterBuzzItems[i];
							afterBuzzAlarmItems.add(alitem);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				Long currentTime = System.currentTimeMillis();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// A missing key reads as 0, which makes the duration the whole epoch time and so
				// always longer than an hour.
				Long lastTime = prefs.getLong("TVLastAutoAlarmUpdateTime", 0);

				Long duration = (currentTime - lastTime);
				
				boolean needAutoAlarmUpdateAtlas = false;
				
				// A background update is requested when fewer than 10 upcoming items remain and
				// more than one hour (3,600,000 ms) has passed since the stored time.
				if (rangeItems.size() < 10 && duration > 1000*60*60) {
					needAutoAlarmUpdateAtlas = true;
				}

				// Example: an item starting at 20:00 with offsets of 15 and 5 minutes gives 19:45
				// and 19:55. Times not after now, and items in the undef list, are skipped. The
				// TreeSet removes equal times, and first() is the earliest.
				TreeSet<Long> sorter = new TreeSet<Long>();
				for (TvAlarmItem alarmItem : rangeItems) {
					for (long offset : offsets) {
						long time = alarmItem.start - offset;
						if (time > now && !afterBuzzAlarmItems.contains(alarmItem)) {
							sorter.add(time);
						}
					}
				}
				
				// Only the earliest reminder is armed. Later ones are armed in turn when
				// executeAlarm calls updateAlarms again.
				if (sorter.size() > 0) {
					scheduleAlarm(context, sorter.first().longValue());
				} else {
					cancelAlarm(context);
				}
				
				// This sleeps 20 seconds on the background thread, then starts
				// AutoAlarmUpdateNewServiceOnce. On API 26 and up, FakeForceGroundService is
				// started as a foreground service first.
				if (needAutoAlarmUpdateAtlas) {
					Thread.sleep(20000);
					Intent updateIntent = new Intent(context, AutoAlarmUpdateNewServiceOnce.class);
					if (Build.VERSION.SDK_INT >= 26) {
						Intent intentSinglePixel = new Intent(context, FakeForceGroundService.class);
						context.startForegroundService(intentSinglePixel);
						context.startForegroundService(updateIntent);
					} else {
						context.startService(updateIntent);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Adds to out every item whose end is not before since and not before today's midnight,
		 * and deletes all other items from the storage. Example: with since at 10:05, an item
		 * ending at 10:00 is deleted. Midnight is taken in the default time zone, unlike the
		 * Vietnam-zone calendars used elsewhere.
		 */
		private static void collectUpcoming(TvAlarmStorage storage, long since, TreeSet<TvAlarmItem> out) throws IOException {
			ArrayList<TvAlarmItem> removeList = new ArrayList<TvAlarmItem>();
			
			TvAlarmItem[] items = storage.getAll(); 

			Calendar tCal = Calendar.getInstance();
			
			tCal.set(Calendar.HOUR_OF_DAY, 0);
			tCal.set(Calendar.MINUTE, 0);
			tCal.set(Calendar.SECOND, 0);
			tCal.set(Calendar.MILLISECOND, 0);
			
			long timeInMillis = tCal.getTimeInMillis();
			
			for (TvAlarmItem item : items) {
				if (item.end < since || item.end < timeInMillis) removeList.add(item);
				else out.add(item);
			}
			
			// Removal happens after the loop, in one call, so the items array is never changed
			// while it is being iterated.
			storage.removeAll(removeList);
		}
		
		/**
		 * Converts the minute offsets to milliseconds, for example 15 to 900,000. The cast to long
		 * comes before the multiply, so large minute values cannot overflow int. An empty
		 * preference gives an empty array.
		 */
		private long[] loadOffsets() {
			int[] offsetMins = AppPreferences.getAlarmBeforeStart(context);
			long[] offsets = new long[offsetMins.length];
			
			for (int i = 0; i < offsetMins.length; ++i) {
				offsets[i] = ((long) offsetMins[i]) * 60000;
			}
			
			return offsets;
		}
		
		/**
		 * Builds the notification text from the station name, an optional date, the start-end
		 * times, and the remaining time. All of these are computed in the Vietnam time zone.
		 */
		private String buildDescription(TvAlarmItem item) {
			Calendar nowCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
			Calendar sCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
			Calendar eCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
			
			sCal.setTimeInMillis(item.start);
			eCal.setTimeInMillis(item.end);
			
			StringBuffer desc = new StringBuffer(64);
			desc.append(item.stationName);
			desc.append(" ");
			
			// The date is added only when the start's day of month differs from today's. The
			// #month# placeholder gets MONTH + 1 because Calendar months count from 0.
			if (sCal.get(Calendar.DATE) != nowCal.get(Calendar.DATE)) {
				String date = context.getString(R.string.notification_date_format);
				date = date.replace("#month#", String.valueOf(sCal.get(Calendar.MONTH) + 1));
				date = date.replace("#day#", String.valueOf(sCal.get(Calendar.DATE)));
				desc.append(date);
				desc.append(" ");
			}
			
			desc.append(sCal.get(Calendar.HOUR_OF_DAY));
			desc.append(":");
			// Minutes are padded to two digits but hours are not, so the range reads like 9:05 -
			// 10:30.
			desc.append(String.format("%02d", sCal.get(Calendar.MINUTE)));
			desc.append(" - ");
			desc.append(eCal.get(Calendar.HOUR_OF_DAY));
			desc.append(":");
			desc.append(String.format("%02d", eCal.get(Calendar.MINUTE)));
			
			// If the start is now or already past, no remaining-time line is added and the text
			// ends with the time range.
			long timeRemaining = sCal.getTimeInMillis() - nowCal.getTimeInMillis();
			// 1 tiếng tương ứng với 3600000 milli giây
			if (timeRemaining > 0 ) {
				// calculate time remaining
				// Minutes are rounded before whole hours are removed. For example, 2 h 59 min 40 s
				// rounds to 180 minutes, which gives hours 3 and 0 minutes.
				timeRemaining = Math.round(timeRemaining / 60000.0) * 60000;
				long hours = timeRemaining / (3600 * 1000);
				timeRemaining -= hours * 3600 * 1000;
				long mins = timeRemaining / 60000;
				
				// Hour and minute texts are appended back to back, followed by notif_atode. A
				// remainder under 30 seconds rounds to 0 minutes, so only the newline and
				// notif_atode are added.
				if(hours > 0){
					desc.append("\n");
					if(hours > 1 ){
						desc.append(hours+context.getString(R.string.notif_hour_plural));
					}else {
						desc.append(hours+context.getString(R.string.notif_hour));
					}
					if(mins > 0){
						if(mins > 1){
							desc.append(mins+context.getString(R.string.notif_minute_plural));
						}else{
							desc.append(mins+context.getString(R.string.notif_minute));
						}
					}
				}else {
					desc.append("\n");
					if(mins > 0){
						if(mins > 1){
							desc.append(mins+context.getString(R.string.notif_minute_plural));
						}else{
							desc.append(mins+context.getString(R.string.notif_minute));
						}
					}
				}
				desc.append(context.getString(R.string.notif_atode));
			}
			
			return desc.toString();
		}

		/**
		 * Setup, boot and any other action, null included, recompute the alarms on a new thread,
		 * so handleIntent returns without waiting. ALARM_ACTION is handled on the worker's own
		 * thread.
		 */
		@Override
		protected final void handleIntent(Intent intent) {
			String action = intent.getAction();
			boolean handled = false;
			
			if (AppConstants.SETUP_ALARM_ACTION.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateAlarms();
					}
				}).start();
				handled = true;
			} else if (AppConstants.ALARM_ACTION.equals(action)) {
				executeAlarm(intent);
				handled = true;
			}
			if (!handled) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateAlarms();
					}
				}).start();
			}
		}

		/**
		 * Posts the reminders for the alarm time in the intent unless a quiet range covers the
		 * current moment. It always re-arms afterwards.
		 */
		private void executeAlarm(Intent intent)
		{
			/* Checking */
			boolean bCheck = true;

			Locale locPrefer = Locale.getDefault();
			Calendar tCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);

			// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6.
			// These values are compared with the ids parsed from each range's repeat string.
			int nNow = tCal.get(Calendar.DAY_OF_WEEK) - 1;

			ArrayList<Integer> tmpDays = new ArrayList<Integer>();
			AlarmTimeDatabase dbHel = new AlarmTimeDatabase(context);
			ArrayList<DayAndTimeRangeEntity> entityList = dbHel.loadAll();

			// bCheck stays true, meaning notify, unless a range for today is all-day or contains
			// the current time. An empty range list always notifies.
			if (entityList.size() > 0) {
				// stop at the first range of today that covers the current time
				checkLoop:
				for (DayAndTimeRangeEntity e : entityList) {
					String days = e.getRepeat();
					if (days != null && days.length() > 0) {
						tmpDays = AppPreferences.parseIdList(days);
						for (int i = 0; i < tmpDays.size(); i++) {
							int day = tmpDays.get(i).intValue();
							if (day == nNow) {
								// An all-day range on today's weekday suppresses notifications for
								// the whole day.
								if (e.getAllDay()) {
									bCheck = false;
									break checkLoop;
								}
								int startHour = e.getStartHour();
								int startMin = e.getStartMinute();
								int endHour = e.getEndHour();
								int endMin = e.getEndMinute();
								bCheck = true;

								/* Get current time first */
								tCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
								// Start and end are set on today's date in the Vietnam time
								// zone, as the weekday is. Second 59 makes the end minute inclusive.
								Calendar sCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE, locPrefer);
								sCal.set(Calendar.HOUR_OF_DAY, startHour);
								sCal.set(Calendar.MINUTE, startMin);
								sCal.set(Calendar.SECOND, 0);
								Calendar eCal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE, locPrefer);
								eCal.set(Calendar.HOUR_OF_DAY, endHour);
								eCal.set(Calendar.MINUTE, endMin);
								eCal.set(Calendar.SECOND, 59);
								long timeInMillisNow = System.currentTimeMillis();
								long sTimeInMillis = sCal.getTimeInMillis();
								long eTimeInMillis = eCal.getTimeInMillis();
								if(sTimeInMillis <= timeInMillisNow && eTimeInMillis >= timeInMillisNow) {
									bCheck = false;
									break checkLoop;
								}
							}
						}
					}
				}
			}
			/* End Checking */
			if (bCheck)
			{
				try {
					long[] offsets = loadOffsets();
					TvAlarmStorage manualStorage = new TvAlarmStorage(context, "manual");
					TvAlarmStorage automaticStorage = new TvAlarmStorage(context, "auto");
					
					TvAlarmItem[] manuals = manualStorage.getAll();
					TvAlarmItem[] automatics = automaticStorage.getAll();
					
					TvAlarmStorage afterbuzStorage = new TvAlarmStorage(context, "undef");
					
					TreeSet<TvAlarmItem> targets = new TreeSet<TvAlarmItem>();
					// scheduleAlarm stores the armed time in this extra. A missing extra reads as
					// 0.
					long target = intent.getLongExtra("AlarmTime", 0);
					SortedSet<TvAlarmItem> afterBuzAlarmItem = afterbuzStorage.loadAll();

					// An item matches when some offset makes start minus offset equal the target.
					// For example, a 19:45 target with a 15-minute offset matches a 20:00 start.
					// The break keeps the offset loop to one match per item, and items held in
					// undef storage are skipped.
					for (TvAlarmItem t : manuals) {
						for (long offset : offsets) {
							if (target == t.start - offset){
								// skip items that are already in the undef storage
								if(afterBuzAlarmItem != null && afterBuzAlarmItem.size() > 0){
									if(!afterBuzAlarmItem.contains(t)){
										targets.add(t);
									}
								}else {
									targets.add(t);
								}
								break;
							}
						}
					}
					// Same matching for automatic items. Because targets is a TreeSet, an item
					// found in both storages appears once.
					for (TvAlarmItem t : automatics) {
						for (long offset : offsets) {
							if (target == t.start - offset){
								if(afterBuzAlarmItem != null && afterBuzAlarmItem.size() > 0){
									if(!afterBuzAlarmItem.contains(t)){
										targets.add(t);
									}
								}else {
									targets.add(t);
								}
								break;
							}
						}
					}
					
					// Mode 2 posts one generic notification. Mode 1 posts one per item, tagged by
					// station and start. Any other mode posts one per item with an increasing id.
					int bindingMode = AppPreferences.getNotificationBindingMode(context);
					
					if (bindingMode == 2) {
						if (targets.size() > 0) {
							Intent notifyIntent = new Intent(context, AppMainTabActivity.class);
							notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							notifyIntent.putExtra("tab_selected", 2);
							notifyIntent.putExtra("alarm_selected", 1);
							String title = context.getString(R.string.notification_default_title);
							String description = context.getString(R.string.notification_default_description);

							Intent intentNotification =  new Intent(context, AppMainTabActivity.class);
							intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intentNotification.putExtra("tab_selected", 2);
							intentNotification.putExtra("alarm_selected", 1);

							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
							// the generic notification and refreshes its extras.
							PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);

							String NOTIFICATION_CHANNEL_ID = "my_channel_01_tvvn_1";

							final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// createNotificationChannel with an existing id does not change that
							// channel's importance, so repeating it on each alarm only refreshes
							// its name and description.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
								int importance = NotificationManager.IMPORTANCE_LOW;
								NotificationChannel mChannel = new NotificationChannel(
										NOTIFICATION_CHANNEL_ID, "my_channel_tvvn", importance);
								mChannel.setSound(null, null);
								mChannel.setDescription("This is my channel tvvn");
								mChannel.enableLights(true);
								mChannel.enableVibration(true);
								mChannel.setShowBadge(false);
								notificationManager.createNotificationChannel(mChannel);

							}

							final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01_tvvn_1");

							builder.setSmallIcon(configureSmallIcon(builder))
									.setContentTitle(title)
									.setStyle(new NotificationCompat.BigTextStyle())
									.setContentText(description);
							builder.setContentIntent(pendingIntent);

							// In mode 2, LED settings are written into the builder before build().
							// The per-item path instead applies them to the built Notification.
							applyLedToBuilder(context, builder);

							final Notification notification = builder.build();
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
 
							// Every notification this app has posted is removed before the generic
							// one is posted with id 0.
							notificationManager.cancelAll();

							notificationManager.notify(0, notification);

						}
					} else {
						for (TvAlarmItem t : targets) {
							try{
					
								Intent notifyIntent = new Intent(context, AppMainTabActivity.class);
								
								int sdkVersion = Build.VERSION.SDK_INT;
								// Below Honeycomb the activity stack is cleared down to the
								// target. Otherwise the task is cleared.
								if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
									notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								} else {
									notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								}
								notifyIntent.putExtra("tv_alarm_item", t);
								
								// A unique action makes each intent differ under Intent equality.
								// Without it, the PendingIntents with request code 0 would match
								// one another, and FLAG_UPDATE_CURRENT would overwrite the earlier
								// notifications' item extra.
								notifyIntent.setAction(Long.toString(System.currentTimeMillis()));
								notifyIntent.putExtra("tab_selected", 2);
								notifyIntent.putExtra("alarm_selected", 1);
								
								PendingIntent pit = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								Notification notification;

								String NOTIFICATION_CHANNEL_ID = "my_channel_01_tvvn_1";

								final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
									int importance = NotificationManager.IMPORTANCE_LOW;
									NotificationChannel mChannel = new NotificationChannel(
											NOTIFICATION_CHANNEL_ID, "my_channel_tvvn", importance);
									mChannel.setSound(null, null);
									mChannel.setDescription("This is my channel tvvn");
									mChannel.enableLights(true);
									mChannel.enableVibration(true);
									mChannel.setShowBadge(false);
									notificationManager.createNotificationChannel(mChannel);

								}

								final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01_tvvn_1");

								builder.setSmallIcon(configureSmallIcon(builder))
										.setContentTitle(t.title)
										.setStyle(new NotificationCompat.BigTextStyle().bigText(buildDescription(t)))
										.setContentText(buildDescription(t));
								builder.setContentIntent(pit);

								notification = builder.build();
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								
								applyLed(context, notification);
								NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								// Tag "stationId,start" with id 0 identifies one programme's
								// reminder. Cancelling and re-notifying replaces an earlier
								// reminder for the same programme instead of stacking a second
								// one.
								if (bindingMode == 1) {
									String key = String.valueOf(t.stationId) + "," + String.valueOf(t.start);
									nm.cancel(key, 0);
									nm.notify(key, 0, notification);
								} else {
									SharedPreferences prefs;    
								    int tmp = 0;   
								    
								    prefs = PreferenceManager.getDefaultSharedPreferences(context);
								    tmp = prefs.getInt("TVLastAlarmNotificationId", 2);
									
								    // The id counter starts at 2, and restarts there once it reaches
								    // Integer.MAX_VALUE, so the stored tmp+1 never overflows. Ids 0
								    // and 1 are the mode 2 notice's and the services' foreground one's.
								    if (Integer.MAX_VALUE == tmp) {
								    	tmp = 2;
								    }
									nm.notify(tmp, notification);
									// commit writes synchronously, so the next loop iteration
									// reads the incremented id.
									prefs.edit().putInt("TVLastAlarmNotificationId", tmp+1).commit();
								}
							}catch(Throwable t0){
								t0.printStackTrace();
								
							}	
						}
						
						// The sound service starts once per alarm after the loop, when at least
						// one target was notified.
						if (targets.size() > 0 && AppPreferences.getEnableAlarmSound(context)) {
							Intent pi = new Intent(context, AlarmPlayerService.class);
							pi.setAction(AppConstants.PLAY_ALARM_SOUND_ACTION);
							if (Build.VERSION.SDK_INT >= 26) {
								Intent intentSinglePixel = new Intent(context, FakeForceGroundService.class);
								context.startForegroundService(intentSinglePixel);
								context.startForegroundService(pi);
							} else {
								context.startService(pi);
							}
						}						
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			// This runs whether the alarm was suppressed, posted or failed. After 5 seconds it
			// recomputes and arms the next reminder, because the alarm that just fired was the
			// only one pending.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					updateAlarms();
				}
			}).start();
		}
	}
	/**
	 * Static, so every instance of the service shares one worker.
	 */
	private static AlarmWorker worker = null;
	private static int sequence = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	final protected ServiceBase.Worker getWorker() {
		if (worker == null || worker.isFinished()) {
			worker = new AlarmWorker(this);
			worker.start();
		}
		return worker;
	}

	/**
	 * On API 26 and up the service is started through startForegroundService, so it calls
	 * startForeground here with id 1 on a minimum-importance channel.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("channel_01_tvvn_ud_service",
					"Channel human readable title", NotificationManager.IMPORTANCE_MIN);
			channel.setSound(null, null);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			startForeground(1,
					new NotificationCompat.Builder(this, "channel_01_tvvn_ud_service").setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.update_alarm_message)).build());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Arms one exact RTC_WAKEUP alarm that sends ALARM_ACTION back to this service carrying the
	 * time in "AlarmTime". The intent data comes from a string-resource template whose date
	 * placeholders are filled in the Vietnam time zone: year with four digits, then month, day,
	 * hour and minute with two digits each, so hour 7 and minute 5 become "07" and "05".
	 */
	@TargetApi(19)
	static void scheduleAlarm(Context context, long nextAlarmTime) 
	{
		try {
			context = context.getApplicationContext();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Calendar cal = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
			cal.setTimeInMillis(nextAlarmTime);
			
			Intent i = new Intent(context, NotifierService.class);
			i.setAction(AppConstants.ALARM_ACTION);
            
            String  template = context.getString(R.string.ad_banner_api_key);
            template = template.replace("#year#", String.format("%04d", cal.get(Calendar.YEAR)));
            template = template.replace("#month#", String.format("%02d", cal.get(Calendar.MONTH) + 0 + 1));
            template = template.replace("#day#", String.format("%02d", cal.get(Calendar.DATE)));
            template = template.replace("#hour#", String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
            template = template.replace("#minute#", String.format("%02d", cal.get(Calendar.MINUTE)));
            i.setData(Uri.parse(template));
            
            StringBuilder log = new StringBuilder();
            log.append("Setting Alarm ");
            log.append(cal.get(Calendar.HOUR_OF_DAY));
            log.append(":");
            log.append(cal.get(Calendar.MINUTE));

            i.putExtra("AlarmTime", nextAlarmTime);
            
            PendingIntent pi = null;
            // On API 26 and up the PendingIntent starts the service as a foreground service, which
            // matches onCreate calling startForeground.
            if (Build.VERSION.SDK_INT >= 26) {
            	pi = PendingIntent.getForegroundService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
            	pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            }
			// Cancelling first with the same request code, kind and intent clears the previous
			// pending alarm, so only one is armed. setExact is used from KitKat, and set below it.
			am.cancel(pi);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Any failure is swallowed without logging.
	 */
	static void cancelAlarm(Context context) {
		try {
			context = context.getApplicationContext();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent(context, NotifierService.class);
			i.setAction(AppConstants.ALARM_ACTION);
			// Same kind and data template as scheduleAlarm, so cancel matches the pending alarm
			// when the template holds no date placeholders.
			i.setData(Uri.parse(context.getString(R.string.ad_banner_api_key)));
			PendingIntent pi = Build.VERSION.SDK_INT >= 26
					? PendingIntent.getForegroundService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT)
					: PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pi);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Asks the service to recompute the alarms. On API 26 and up, FakeForceGroundService is
	 * started as a foreground service first and this service is started the same way.
	 */
	public static void start2(Context context) {
		Intent i = new Intent(context, NotifierService.class);
		i.setAction(AppConstants.SETUP_ALARM_ACTION);
		if (Build.VERSION.SDK_INT >= 26) {
			Intent intentForGroundService = new Intent(context, FakeForceGroundService.class);
			context.startForegroundService(intentForGroundService);
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}
	
	/**
	 * When LEDs are enabled, sets FLAG_SHOW_LIGHTS on the built notification along with the colour
	 * and the on/off times. Example: colour preference 9 is out of range and falls back to green,
	 * and pattern preference -1 falls back to led_pattern_0.
	 */
	public static void applyLed(Context c, Notification notification) {
		if (AppPreferences.getEnableAlarmLed(c)) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			Resources res = c.getResources();
			int ledColor = AppPreferences.getAlarmLedColor(c);
			if (ledColor < 0 || ledColor >= ledColors.length) {
				ledColor = R.color.notification_led_green;
			} else {
				ledColor = ledColors[ledColor];
			}
			
			int id = AppPreferences.getAlarmLedPattern(c);
			if (id < 0 || id >= ledPatterns.length) id = R.array.led_pattern_0; else id = ledPatterns[id];
			int[] pattern = res.getIntArray(id);
			
			notification.ledARGB = res.getColor(ledColor);
			notification.ledOnMS = pattern[0];
			notification.ledOffMS = pattern[1];
		}
	}

	/**
	 * Acts only on API 26 and up. When LEDs are enabled, it sets the channel light colour from the
	 * preference with the same green fallback. When they are disabled, it turns the channel's
	 * lights off.
	 */
	public static void applyChannelLed(Context c, android.app.NotificationChannel notificationChannel)
	{
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			if (AppPreferences.getEnableAlarmLed(c)) {
				Resources res = c.getResources();
				int ledColor = AppPreferences.getAlarmLedColor(c);
				if (ledColor < 0 || ledColor >= ledColors.length) {
					ledColor = R.color.notification_led_green;
				} else {
					ledColor = ledColors[ledColor];
				}

				int id = AppPreferences.getAlarmLedPattern(c);
				if (id < 0 || id >= ledPatterns.length) {
					id = R.array.led_pattern_0;
				} else {
					id = ledPatterns[id];
				}
				res.getIntArray(id);

				int ledColorCode = res.getColor(ledColor);
				notificationChannel.setLightColor(ledColorCode);

			} else {
				notificationChannel.enableLights(false);
			}
		} else {
			return;
		}
	}

	/**
	 * Writes the LED colour and on/off times straight into the builder's notification.
	 * FLAG_SHOW_LIGHTS is set only when both times are non-zero, so a pattern of {0, 1000} clears
	 * the flag. When LEDs are disabled, the builder is left untouched.
	 */
	public static void applyLedToBuilder(Context c, NotificationCompat.Builder notificationBuilder) {
		if (AppPreferences.getEnableAlarmLed(c)) {
			Resources res = c.getResources();
			int ledColor = AppPreferences.getAlarmLedColor(c);
			if (ledColor < 0 || ledColor >= ledColors.length) {
				ledColor = R.color.notification_led_green;
			} else {
				ledColor = ledColors[ledColor];
			}

			int id = AppPreferences.getAlarmLedPattern(c);
			if (id < 0 || id >= ledPatterns.length) {
				id = R.array.led_pattern_0;
			} else {
				id = ledPatterns[id];
			}
			int[] pattern = res.getIntArray(id);

			int ledColorCode = res.getColor(ledColor);
			int ledOnMS = pattern[0];
			int ledOffMS = pattern[1];

			notificationBuilder.mNotification.ledARGB = ledColorCode;
			notificationBuilder.mNotification.ledOnMS = ledOnMS;
			notificationBuilder.mNotification.ledOffMS = ledOffMS;

			boolean blinkLed = (notificationBuilder.mNotification.ledOnMS != 0 && notificationBuilder.mNotification.ledOffMS != 0);

			notificationBuilder.mNotification.flags = (notificationBuilder.mNotification.flags & ~Notification.FLAG_SHOW_LIGHTS)
					| (blinkLed ? Notification.FLAG_SHOW_LIGHTS : 0);


		}
	}
}
