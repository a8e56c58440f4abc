/*
 * Routes alarm and boot broadcasts to services while holding a partial wake lock. Boot starts
 * NotifierService and WidgetUpdaterService at once. The alarm and setup-alarm actions start
 * NotifierService after 1 s. The auto-alarm setup action does nothing. Every other action starts
 * WidgetUpdaterService after 4 s. A posted runnable releases the lock 10 s later, whether or not
 * an error occurred.
 */
package tv.calleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

public class TvAlarmReceiver extends BroadcastReceiver {
	/**
	 * Retargets the given intent to serviceClass and keeps its action and extras, so one incoming
	 * intent can be sent to several services in turn.
	 */
	private static void startServiceCompat(Context context, Intent intent, Class<?> serviceClass) {
		intent.setClass(context, serviceClass);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent fakeserviceIntent = new Intent(context, FakeForceGroundService.class);
			// From Android O on, services are started with startForegroundService(Intent)
			context.startForegroundService(fakeserviceIntent);
			context.startForegroundService(intent);
		} else { // below Android O
			context.startService(intent);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(
				Context.POWER_SERVICE);

		final PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				TvAlarmReceiver.class.getName());

		wakeLock.acquire();
		
		try {	
			final String action = intent.getAction();

			if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				startServiceCompat(context, intent, NotifierService.class);
				startServiceCompat(context, intent, WidgetUpdaterService.class);
				
			} else if(AppConstants.SETUP_AUTO_ALARM_ACTION.equals(action)) {
				// nothing to do for the auto alarm setup
			} else if(AppConstants.SETUP_ALARM_ACTION.equals(action) || AppConstants.ALARM_ACTION.equals(action)) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						startServiceCompat(context, intent, NotifierService.class);
					}
				}, 1000 * 1);

				
			} else {
				// A null action fails every equals test above and lands in this branch.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startServiceCompat(context, intent, WidgetUpdaterService.class);
					}
				}, 1000 * 4);				
			}

        
		} catch(Exception e) {
			// The error is dropped; the wake lock is still released below.
		} 
		finally {
			// The release is delayed 10 s so the lock outlasts the 1 s and 4 s delayed starts
			// posted above.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					wakeLock.release();
				}
			}, 10 * 1000);
		}
	}
}
