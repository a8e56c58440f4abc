/*
 * Starts services in response to boot, package-replaced and alarm broadcasts. Every broadcast
 * first starts SynKeywordAndMyBangumiService. A partial wake lock is then held while boot, or a
 * replacement of this app's own package, starts NotifierService and WidgetUpdaterService. Alarm
 * actions do nothing here. The lock is released in finally before onReceive returns.
 */
package tv.calleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class TvSystemReceiver extends BroadcastReceiver {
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
		// This call retargets the incoming intent but keeps its action, so the dispatch below
		// still sees the original action.
		startServiceCompat(context, intent, SynKeywordAndMyBangumiService.class);
		PowerManager pm = (PowerManager) context.getSystemService(
				Context.POWER_SERVICE);

		final PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				TvSystemReceiver.class.getName());

		wakeLock.acquire();
	
		try {	
			final String action = intent.getAction();

			if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				startServiceCompat(context, intent, NotifierService.class);
				startServiceCompat(context, intent, WidgetUpdaterService.class);
				
			} else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				    String packageName = intent.getDataString();
				    // The data string has the form "package:<name>", so only an update of this app
				    // matches. A null data string throws here, and the catch drops the error.
				    if (packageName.equals("package:" + context.getPackageName())) {
				    	startServiceCompat(context, intent, NotifierService.class);
				    	startServiceCompat(context, intent, WidgetUpdaterService.class);
				    }
				
			} else if(AppConstants.SETUP_ALARM_ACTION.equals(action)) {
				// nothing to do for alarm actions here
			} else if(AppConstants.ALARM_ACTION.equals(action)) {
				// nothing to do for alarm actions here
			}
		} catch(Exception e) {
			// The error is dropped; the wake lock is still released below.
		} 
		finally {
			wakeLock.release();
		}
	}

	
}
