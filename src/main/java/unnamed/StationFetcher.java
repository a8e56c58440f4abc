/*
 * Downloads an XML station listing over HTTP and parses it as a stream into areas, stations and
 * programs, reporting each one to a listener when its closing tag is read. fetch builds the GET
 * request and gives HttpExecutor a ContentCallback that passes the response reader to parse. parse
 * keeps a depth level (1 for Area, 2 for Station, 3 for Program) and the last start-tag name, and
 * applies element text only at depth 3. cancel may run on another thread to stop the parse loop
 * and abort the request. fetch clears both flags when it returns.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.calleza.AppConstants;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListServiceException.ErrorItem;
import vn.dralevia.android.tv.model.TvListStation;

public final class StationFetcher {
	public interface StationListener {
		public void onCount(int count);
		public void onArea(TvListArea area);
		public void onStation(TvListStation station);
		public void onProgram(ProgramItem program);
		public void onEnd();
	}

	private String url;
	private boolean aborted = false;
	private volatile boolean cancelled = false;
	private HttpGet request;

	public StationFetcher(String url) {
		this.url = url;
	}

	/**
	 * Returns defval when the attribute is missing, and otherwise Integer.valueOf of its value. So
	 * count="7" gives 7, a missing count with defval -1 gives -1, and a non-numeric value throws
	 * NumberFormatException.
	 */
	private static int getIntAttribute(XmlPullParser p, String name,
			int defval) throws NumberFormatException {
		// 取得
		String val;
		val = p.getAttributeValue(null, name);
		if (val != null) {
			defval = Integer.valueOf(val);
		}
		return defval;
	}

	/**
	 * Turns a value with a space between date and time into date, T, time and a +0700 suffix for
	 * ISO_DATE_FORMAT. A missing or empty attribute yields 1, and a failed parse becomes
	 * ParseFailureException naming the attribute.
	 */
	private static long getDateAttribute(XmlPullParser p, String name)
			throws ParseFailureException {
		try {
			String str = p.getAttributeValue(null, name);
			if (str != null && str.length() > 0) {
				Date date = AppConstants.ISO_DATE_FORMAT.parse(
						str.replace(" ", "T") + "+0700");
				return date.getTime();
			} else {
				return 1;
			}
		} catch (ParseException e) {
			throw new ParseFailureException("Datetime decode error: " + name, e);
		}
	}

	/**
	 * The parse loop reads cancelled on each token. aborted makes repeated cancels abort the
	 * request only once.
	 */
	public void cancel() {
		cancelled = true;
		if (!aborted) {
			aborted = true; // don't call twice
			try {
				request.abort();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	public void parse(Reader reader, final StationListener listener)
			throws IOException, XmlPullParserException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);

			TvListArea area = null;
			TvListStation station = null;
			ProgramItem item = null;
			int depth = 0;

			// エラー収集用
			List<ErrorItem> errors = new ArrayList<ErrorItem>();

			int token = parser.getEventType();
			String propertyName = null;
			// Leaving the loop on cancel is a normal return, so the caller sees a completed fetch
			// with fewer callbacks.
			while (token != XmlPullParser.END_DOCUMENT && !cancelled) {
				switch (token) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.IGNORABLE_WHITESPACE:
					break;
				// Text is used only at depth 3, inside a Program, and only for the field named by
				// the latest start tag. Each branch clears propertyName so trailing text is not
				// applied again.
				case XmlPullParser.TEXT:
					String value = parser.getText();
					switch (depth) {
					case 3:
						// CRLF, CR and LF each become one space. A title resets description,
						// credits and content to empty strings, so those elements must follow the
						// title.
						if ("title".equals(propertyName)) {
							if (value != null && value.length() > 0) {
								item.title = value.replaceAll("\\r\\n|\\r|\\n",
										" ");
							}
							item.description = "";
							item.credits = "";
							item.content = "";
							propertyName = null;
						} else if ("description".equals(propertyName)) {
							item.description = value;
							if (item.description != null
									&& item.description.length() > 0) {
								item.description = value.replaceAll(
										"\\r\\n|\\r|\\n", " ");
							}
							propertyName = null;
						} else if ("credits".equals(propertyName)) {
							item.credits = value;
							if (value != null && value.length() > 0) {
								item.credits = value.replaceAll(
										"\\r\\n|\\r|\\n", " ");
							}
							propertyName = null;
						} else if ("content".equals(propertyName)) {
							item.content = value;
							if (value != null && value.length() > 0) {
								item.content = value.replaceAll(
										"\\r\\n|\\r|\\n", " ");
							}
							propertyName = null;
						} else if ("genre".equals(propertyName)) {
							// Anything but a plain integer, including padded whitespace, throws
							// NumberFormatException and aborts the parse.
							if (value != null && value.length() > 0)
								item.genre = Integer.valueOf(value);
							propertyName = null;
						} else if ("color".equals(propertyName)) {
							if (value != null && value.length() > 0)
								item.color = value;
							propertyName = null;
						} else if ("bgcolor".equals(propertyName)) {
							if (value != null && value.length() > 0)
								item.bgColor = value;
							propertyName = null;
						}
						break;
					case 2:
						// チャンネル毎
						break;
					case 1:
						// Area毎
						break;
					case 0:
						break;
					default:
						break;
					}
					break;
				case XmlPullParser.START_TAG:
					propertyName = parser.getName();
					if ("Program".equals(propertyName)) {
						depth = 3;
						// 番組開始
						item = new ProgramItem();
						// Station and genre default to 0 when absent. color and bgcolor stay null
						// when absent, and child elements of the same name can override them.
						item.stationId = getIntAttribute(parser, "station", 0);
						item.start = getDateAttribute(parser, "start");
						item.end = getDateAttribute(parser, "end");
						item.genre = getIntAttribute(parser, "genre", 0);
						item.color = parser.getAttributeValue(null, "color");
						item.bgColor = parser.getAttributeValue(null, "bgcolor");
					} else if ("Station".equals(propertyName)) {
						depth = 2;
						// チャンネル開始
						station = new TvListStation();
						// channel is kept as a string and stays null when missing. channel2 is
						// numeric with a default of 0.
						station.id = getIntAttribute(parser, "id", 0);
						station.channelNumber = parser.getAttributeValue(null,
								"channel");
						station.channelNumber2 = getIntAttribute(parser,
								"channel2", 0);
						station.label = parser.getAttributeValue(null, "label");
					} else if ("Area".equals(propertyName)) {
						depth = 1;
						// エリア開始
						area = new TvListArea();
						area.id = getIntAttribute(parser, "id", 0);
						area.label = parser.getAttributeValue(null, "label");
					} else if ("Stations".equals(propertyName)) {
						// The catch covers everything, including a malformed count, so a bad
						// attribute here is dropped instead of failing the parse.
						try {
							final int count = getIntAttribute(parser, "count",
									-1);
							listener.onEnd();
						} catch (Throwable e) {
							// continue
						}
					} else if ("Programs".equals(propertyName)) {
						try {
							// onCount receives the count attribute, or -1 when it is absent. A
							// non-numeric count skips the call.
							final int count = getIntAttribute(parser, "count",
									-1);
							listener.onCount(count);
						} catch (Throwable e) {
							// continue
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("Error".equals(parser.getName())) {
						ErrorItem err = null;
						errors.add(err);
					} else if ("ErrorResponse".equals(parser.getName())) {
						throw new TvListServiceException(errors.toArray(
								new ErrorItem[0]));
					} else if ("Program".equals(parser.getName())) {
						// Listener exceptions are swallowed so one failing callback does not stop
						// the parse. Resetting depth to 0 drops text until the next start tag sets
						// a depth.
						try {
							listener.onProgram(item);
						} catch (Throwable e) {
							// continue;
						}
						item = null;
						depth = 0;
					} else if ("Station".equals(parser.getName())) {
						try {
							listener.onStation(station);
						} catch (Throwable e) {
							// continue;
						}
						station = null;
						depth = 0;
					} else if ("Area".equals(parser.getName())) {
						try {
							listener.onArea(area);
						} catch (Throwable e) {
							// continue;
						}
						area = null;
						depth = 0;
					}
					break;
				}
				token = parser.next();
			}
		} catch (NumberFormatException e) {
			// The reader is closed on every path, including cancellation and a service error.
			throw new ParseFailureException(e);
		} catch (XmlPullParserException e) {
			throw new ParseFailureException(e);
		} finally {
			try {
				reader.close();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	public void fetch(final StationListener listener) throws Throwable {
		try {
			// Uri.encode leaves the listed characters unescaped, which keeps URL structure and
			// existing %-escapes intact while other characters are percent-encoded.
			final String encoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
			this.request = new HttpGet(encoded);
			// A cancel made before this point skips the request. The flags are reset in finally
			// whether the request ran, was skipped or threw.
			if (!cancelled) {
				HttpExecutor.execute(request, new ContentCallback(listener));
			}
		} finally {
			cancelled = false;
			aborted = false;
		}
	}

	private final class ContentCallback implements HttpExecutor.StreamContentHandler {
		private final StationListener listener;

		public ContentCallback(final StationListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleContent(Reader content) throws Throwable {
			parse(content, listener);
		}
	}

}
