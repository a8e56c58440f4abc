/*
 * Downloads an XML list of updates over HTTP and turns each Update element into an UpdatesItem.
 * fetchUpdates builds a GET request, adds If-Modified-Since when a last-modified time is set, and
 * runs it through a chain of adapters: the response handler passes the body to
 * StreamReaders.ReaderAdapter, which opens a reader for ParserCallback, which calls parseUpdates,
 * whose items land in a ResultCollector. The collector's state is then copied into a CheckResult.
 * Errors caught during the download are rethrown from fetchUpdates after the connection is shut
 * down.
 */
package com.mellator.android.uc;

import android.os.Build;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class UpdateChecker {
	/**
	 * Either notModified is true and there are no items, or items and serverDate hold the new
	 * list.
	 */
	public static final class CheckResult {
		public volatile UpdatesItem[] items = null;
		public boolean notModified = false;
		public long serverDate = 0;
	}

	public interface UpdateListener {
		void onItem(UpdatesItem item);

		void onNotModified();

		void onServerDate(long serverDate);
	}

	/**
	 * Parses the date attribute once parseUpdates has appended a time and zone suffix to it.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	private boolean done;

	private long lastModified = 0;
	private HttpGet request;
	private boolean stopped;
	private String url;

	public UpdateChecker(final String url) {
		super();

		this.stopped = false;
		this.done = false;
		this.request = null;

		this.url = url;
	}

	/**
	 * The server Date of the last list loaded (UpdateStore), sent back as If-Modified-Since so an
	 * unchanged list answers 304; 0 sends none.
	 */
	public final void setLastModified(final long lastModified) {
		this.lastModified = lastModified;
	}

	public final CheckResult fetchUpdates() throws Throwable {
		final ResultCollector callback = new ResultCollector();
		final ParserCallback runnable = new ParserCallback(callback);
		// Kept in a field while the request runs and cleared in the finally block below.
		request = new HttpGet(url);

		if (lastModified > 0) {
			final String date = HttpDate.HTTP_DATE_FORMAT.format(new Date(lastModified));
			request.setHeader("If-Modified-Since", date);
		}

		try {

			final HttpGet request = this.request;
			final StreamReaders.ReaderAdapter downloadCallback = new StreamReaders.ReaderAdapter(runnable);
			final HttpClient client = new DefaultHttpClient();
			// The user agent lists the device model, brand, device, product, display build,
			// Android release and SDK level.
			client.getParams().setParameter(
			    CoreProtocolPNames.USER_AGENT,
			    new StringBuffer().append("RTV-Downloader/1.0").append("(").append(Build.MODEL).append(",")
			        .append(Build.BRAND).append(",").append(Build.DEVICE).append(",").append(Build.PRODUCT).append(",")
			        .append(Build.DISPLAY).append(",").append(Build.VERSION.RELEASE).append(",")
			        .append(Build.VERSION.SDK_INT).append(")").toString());

			try {
				final DownloadCallbacks.ContentResponseHandler responseHandler = new DownloadCallbacks.ContentResponseHandler(downloadCallback);
				client.execute(request, responseHandler);

				// The handler stores errors instead of throwing them, so this rethrow is what
				// surfaces a bad status or a parse error.
				if (responseHandler.getFailure() != null)
					throw responseHandler.getFailure();
			} finally {
				// Runs whether or not the request failed, and releases the client's connections.
				client.getConnectionManager().shutdown();
			}

		} finally {
			request = null;
		}

		final CheckResult result = new CheckResult();

		// A 304 response has no body, so only the flag is set and items stay null.
		if (callback.isNotModified()) {
			result.notModified = true;
		} else {
			result.serverDate = callback.getServerDate();
			result.items = callback.getItems();
		}

		return result;
	}

	public final void parseUpdates(final Reader reader, final UpdateListener callback) throws IOException,
	    XmlPullParserException {
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(reader);

		int event = parser.getEventType();

		// Only START_TAG events for Update elements are acted on; every other event just advances
		// the parser.
		while ((event != XmlPullParser.END_DOCUMENT) && (!stopped)) {
			switch (event) {
				case XmlPullParser.START_TAG: {
					if ("Update".equals(parser.getName())) {
						final UpdatesItem item = new UpdatesItem();

						try {
							// A missing or non-numeric code attribute falls back to 0.
							item.code = Integer.valueOf(parser.getAttributeValue(null, "code"));
						} catch (Exception e) {
							item.code = 0;
						}

						item.name = parser.getAttributeValue(null, "label");

						final String date = parser.getAttributeValue(null, "date");

						if (date != null) {
							// The attribute holds only the day; it is read as midnight in the server's Vietnam time (UTC+7)
							try {
								item.date = ISO_DATE_FORMAT.parse(date + "T00:00:00+0700").getTime();
							} catch (ParseException e) {
								// A day that cannot be parsed leaves date at 0, the same as a
								// missing attribute.
								item.date = 0;
							}
						}

						item.message = parser.getAttributeValue(null, "message");

						if (callback != null) {
							try {
								// Listener errors are dropped, so one failing item does not stop
								// the items after it.
								callback.onItem(item);
							} catch (Throwable t) {
								// EMPTY
							}
						}
					}
					break;
				}
			}
			event = parser.next();
		}
	}

	/**
	 * Connects the reader stage to parsing and passes not-modified and server-date events straight
	 * through.
	 */
	private final class ParserCallback implements StreamReaders.ReaderListener {
		private final UpdateListener listener;

		public ParserCallback(final UpdateListener listener) {
			super();
			this.listener = listener;
		}

		public final void onNotModified() {
			listener.onNotModified();
		}

		public final void onReader(final Reader reader) throws IOException, XmlPullParserException {
			parseUpdates(reader, listener);
		}

		public final void onServerDate(final long serverDate) {
			listener.onServerDate(serverDate);
		}
	}

	/**
	 * Collects the parsed items and response flags for fetchUpdates; it starts with an empty list,
	 * false and 0.
	 */
	private final class ResultCollector implements UpdateListener {
		private final ArrayList<UpdatesItem> items;
		private boolean notModified;
		private long serverDate;

		private ResultCollector() {
			super();
			this.items = new ArrayList<UpdatesItem>();
			this.notModified = false;
			this.serverDate = 0;
		}

		public final UpdatesItem[] getItems() {
			return items.toArray(new UpdatesItem[0]);
		}

		public final boolean isNotModified() {
			return notModified;
		}

		public final long getServerDate() {
			return serverDate;
		}

		public final void onItem(UpdatesItem item) {
			this.items.add(item);
		}

		public final void onNotModified() {
			this.notModified = true;
		}

		public final void onServerDate(final long serverDate) {
			this.serverDate = serverDate;
		}
	}
}
