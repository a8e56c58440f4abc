/*
 * Gathers the generated resource ids for the update screen's layouts, views and strings behind
 * stable names, which the rest of the package refers to.
 */
package com.mellator.android.uc;

public final class ResourceIds {
	public static final class LayoutIds {
		public static final int updatechecker_notification = R.layout.updatechecker_notification;
		public static final int updatechecker_notification_item = R.layout.updatechecker_notification_item;
	}

	public static final class ViewIds {
		public static final int description = R.id.description;
		public static final int details = R.id.details;
		public static final int header = R.id.header;
		public static final int no = R.id.no;
		public static final int yes = R.id.yes;
	}

	public static final class StringIds {
		/**
		 * This string must contain the #year#, #month# and #day# placeholders that
		 * NotificationActivity replaces.
		 */
		public static final int date_format = R.string.date_format;
		public static final int details_title = R.string.details_title;
		public static final int message = R.string.message;
		public static final int no = R.string.no;
		public static final int title = R.string.title;
		public static final int yes = R.string.yes;
	}
}
