/*
 * Supplies the GMT zone and the HTTP date format used to read Date headers and to write
 * If-Modified-Since headers.
 */
package com.mellator.android.uc;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDate {
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	public static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat(
	    "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	static {
		HTTP_DATE_FORMAT.setTimeZone(GMT_ZONE);
	}
}
