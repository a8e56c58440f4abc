/*
 * Shows the list of available updates passed in by the launching Intent and offers two buttons:
 * one opens this package's page in the store app, and the other closes the screen. The items
 * arrive as an UpdatesItemList under UPDATES_EXTRA, are copied into an array and are fed to a
 * ListView through UpdatesAdapter. Half a second after creation, a posted task enables both
 * buttons and lets the back key close the screen.
 */
package com.mellator.android.uc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class NotificationActivity extends Activity {
	/**
	 * Adapts the item array to list rows; a null array gives an empty list, and an out-of-range
	 * position gives a blank row.
	 */
	private static final class UpdatesAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final UpdatesItem[] items;
		private final Resources resources;

		public UpdatesAdapter(final NotificationActivity activity, final UpdatesItem[] items) {
			resources = activity.getResources();
			inflater = activity.getLayoutInflater();
			this.items = items;
		}

		public final int getCount() {
			return (items == null) ? (0) : (items.length);
		}

		public final Object getItem(final int position) {
			return ((items != null) && (position >= 0) && (position < items.length)) ? (items[position]) : (null);
		}

		public final long getItemId(final int position) {
			return position;
		}

		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				// The row is inflated without a parent, and only when the list has no recycled
				// view to reuse.
				view = inflater.inflate(ResourceIds.LayoutIds.updatechecker_notification_item, null);
			}

			final UpdatesItem item = ((items != null) && (position >= 0) && (position < items.length)) ? (items[position]) : (null);
			Object tag = view.getTag();
			ItemViewHolder holder = (tag == null) ? new ItemViewHolder() : ((ItemViewHolder) tag);

			if (tag == null) {
				holder.header = (TextView) view.findViewById(ResourceIds.ViewIds.header);
				holder.description = (TextView) view.findViewById(ResourceIds.ViewIds.description);
			}

			if (item == null) {
				holder.header.setText("");
				holder.description.setText("");
			} else {
				if (holder.formattedDate == null) {
					final Calendar c = Calendar.getInstance();
					c.setTimeInMillis(item.date);
					// Fills in the date_format template; Calendar months start at 0, so a March
					// date gives 2 and is shown as 3, and the item name follows after a space.
					holder.formattedDate = resources.getString(ResourceIds.StringIds.date_format)
					    .replace("#year#", String.valueOf(c.get(Calendar.YEAR)))
					    .replace("#month#", String.valueOf((c.get(Calendar.MONTH) + 0) + 1))
					    .replace("#day#", String.valueOf(c.get(Calendar.DAY_OF_MONTH))) + " " + item.name;
				}

				holder.header.setText(holder.formattedDate);
				holder.description.setText(item.message);
			}

			return view;
		}
	}

	private static final class ItemViewHolder {
		public TextView description;
		public String formattedDate = null;
		public TextView header;
	}

	/**
	 * Key for the Intent extra, built by joining the package name and the fully qualified class
	 * name.
	 */
	static final java.lang.String UPDATES_EXTRA = NotificationActivity.class.getPackage().getName()
	    + NotificationActivity.class.getName() + ".UPDATES";

	private Handler handler;
	private UpdatesItem[] items;

	/**
	 * Catches any failure to find or enable a button, so the other button is still tried.
	 */
	private Runnable enableButtonsTask = new Runnable() {
		public final void run() {
			exitAllowed = true;
			try {
				findViewById(ResourceIds.ViewIds.yes).setEnabled(true);
			} catch (Exception e) {
				// EMPTY
			}
			try {
				findViewById(ResourceIds.ViewIds.no).setEnabled(true);
			} catch (Exception e) {
				// EMPTY
			}
		}
	};
	/**
	 * Until the task runs, the back key is consumed without closing the activity.
	 */
	private boolean exitAllowed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		setContentView(ResourceIds.LayoutIds.updatechecker_notification);

		// Requires the launching Intent to carry an UpdatesItemList under UPDATES_EXTRA.
		this.items = ((UpdatesItemList) getIntent().getParcelableExtra(UPDATES_EXTRA)).toArray(new UpdatesItem[0]);

		findViewById(ResourceIds.ViewIds.yes).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The market URI points the store app at this application's own package.
				final Uri uri = Uri.parse("market://details?id=" + getPackageName());
				final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		findViewById(ResourceIds.ViewIds.no).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});

		((ListView) findViewById(ResourceIds.ViewIds.details)).setAdapter(new UpdatesAdapter(this, items));

		// Delay of 500 milliseconds before the buttons and the back key become active.
		handler.postDelayed(enableButtonsTask, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled, so the system never closes the screen on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitAllowed) {
				finish();
			}
			return (true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
