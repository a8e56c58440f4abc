package com.mellator.android.uc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

/**
 * Checks the update feed once per start, at most every LibraryConfig.CACHE_MAX_AGE_MS, on a worker
 * thread. The feed is fetched with If-Modified-Since set to the server Date of the last list
 * loaded (kept in UpdateStore), so an unchanged feed answers 304 and shows nothing. When the feed
 * lists a version code newer than the installed one, NotificationActivity opens with those items.
 */
public class CheckerService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final Context context = getApplicationContext();
		final long lastLoaded = UpdateStore.getLastLoadedTime(context);

		if (lastLoaded > 0 && System.currentTimeMillis() - lastLoaded < LibraryConfig.CACHE_MAX_AGE_MS) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		new Thread(LibraryConfig.LIBRARY_TAG) {
			public void run() {
				try {
					check(context, lastLoaded);
				} catch (Throwable t) {
					// A failed check shows nothing; the next start tries again.
				} finally {
					stopSelf(startId);
				}
			}
		}.start();

		return START_NOT_STICKY;
	}

	private static void check(final Context context, final long lastLoaded) throws Throwable {
		final UpdateChecker checker = new UpdateChecker(context.getString(R.string.update_checker_url));
		checker.setLastModified(lastLoaded);

		final UpdateChecker.CheckResult result = checker.fetchUpdates();
		if (result.notModified) {
			return;
		}
		if (result.serverDate > 0) {
			UpdateStore.setLastLoadedTime(context, result.serverDate);
		}

		final int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		final UpdatesItemList newer = new UpdatesItemList();
		for (final UpdatesItem item : result.items) {
			if (item.code > installed) {
				newer.add(item);
			}
		}

		if (!newer.isEmpty()) {
			final Intent intent = new Intent(context, NotificationActivity.class);
			intent.putExtra(NotificationActivity.UPDATES_EXTRA, (Parcelable) newer);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
