/*
 * Starts NotifierService for any broadcast this receiver gets, whatever its action. On Android O
 * and later, FakeForceGroundService is started first with startForegroundService, then
 * NotifierService the same way. Older versions use plain startService.
 */
package tv.calleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class StartupIntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
	        Intent serviceIntent = new Intent(context, NotifierService.class);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	Intent fakeserviceIntent = new Intent(context, FakeForceGroundService.class);
	        	// From Android O on, services are started with startForegroundService(Intent)
	        	context.startForegroundService(fakeserviceIntent);
	        	context.startForegroundService(serviceIntent);
	        } else { // below Android O
	        	context.startService(serviceIntent);
	        }
	    }
	}
