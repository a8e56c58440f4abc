/*
 * Runs a repeating sync task. Each start cancels any earlier timer and schedules SyncTask to run
 * after 2 s and then every 10 hours. SyncTask moves onto the handler's thread before it reads the
 * sync-success preference. Destroying the service cancels the timer.
 */
package tv.calleza;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.PostLoaderThread;

public class SynKeywordAndMyBangumiService extends Service {
	
	public static int syncRetryLimit = 3; 
	private Timer timer = null;
	private PostLoaderThread fetcher = null;
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The handler binds to the looper of the thread that calls onStartCommand, and SyncTask's
		// body runs there.
		handler = new Handler();
		if (timer != null) {
			timer.cancel();
			timer = new Timer();
		} else
			timer = new Timer();
		// Period: 10 * 60 * 60 * 1000 = 36,000,000 ms, or 10 hours. The first run comes after
		// 2,000 ms.
		timer.scheduleAtFixedRate(new SyncTask(), 2 * 1000, 10 * 60 * 60 * 1000);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	final class SyncTask extends TimerTask {
		@Override
		public final void run() {
			SynKeywordAndMyBangumiService.this.handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					try {
						final Context ctx = SynKeywordAndMyBangumiService.this.getApplicationContext();
						boolean isSyncSuccess = PreferenceManager.getDefaultSharedPreferences(
								ctx).getBoolean("prefKeySynSucces", false);
						
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
