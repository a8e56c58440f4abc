/*
 * Holds the library log tag and a three-hour cache age.
 */
package com.mellator.android.uc;

final class LibraryConfig {
	static String LIBRARY_TAG = "UCLib";
	static long CACHE_MAX_AGE_MS = 3 * 60 * 60 * 1000;
}
