/*
 * Stores one long, the last loaded time, in the private shared preferences named after the
 * package; it reads as 0 until it is first stored.
 */
package com.mellator.android.uc;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateStore {
	public static long getLastLoadedTime(final Context context) {
		return getPreferences(context).getLong("LastLoadedTime", 0);
	}

	private static final SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences(UpdateStore.class.getPackage().getName(), Context.MODE_PRIVATE);
	}

	public static void setLastLoadedTime(final Context context, final long value) {
		// commit writes the value synchronously before returning.
		getPreferences(context).edit().putLong("LastLoadedTime", value).commit();
	}
}
