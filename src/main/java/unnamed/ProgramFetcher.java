/*
 * Downloads an XML program guide over HTTP and parses it as a stream, handing each program and
 * week to a listener as soon as its closing tag is read. fetch builds the GET request and gives
 * HttpExecutor a ContentCallback, which passes the response reader to parse. parse tracks a depth
 * level and the last start-tag name, and it applies element text only inside a Program. cancel may
 * run on another thread: it sets the flags the parse loop polls and aborts the request. fetch
 * clears both flags when it returns.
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
import vn.dralevia.android.tv.model.TvListDateOfWeek;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListServiceException.ErrorItem;

public final class ProgramFetcher {
	public interface ProgramListener {
		public void onWeek(TvListDateOfWeek week);
		public void onProgram(ProgramItem program);
		public void onEnd();
	}

	private String url;
	/**
	 * cancel may run on a thread other than the one inside fetch and parse, so these fields are
	 * volatile.
	 */
	private volatile boolean aborted = false;
	private volatile boolean cancelled = false;
	private volatile HttpGet request;

	public ProgramFetcher(String url) {
		this.url = url;
	}

	/**
	 * A missing attribute gives 0. A present value goes through Integer.valueOf, so "12" gives 12,
	 * while "" or "x" throws NumberFormatException, which parse turns into ParseFailureException.
	 */
	private static int getIntAttribute(XmlPullParser p, String name)
			throws NumberFormatException {
		// 取得
		String val;
		val = p.getAttributeValue(null, name);

		if (val == null) {
			return 0;
		}
		return Integer.valueOf(val);
	}

	private static String getStringAttribute(XmlPullParser p, String name,
			String defval) throws NumberFormatException {
		String val = p.getAttributeValue(null, name);
		if (val != null) {
			return val;
		} else {
			return defval;
		}
	}

	/**
	 * The week id is the running Programs index. channel defaults to "0" and channel2 to 0 when
	 * absent, and label stays null if there is no date attribute.
	 */
	private static void readDateOfWeek(TvListDateOfWeek dateOfWeek,
			XmlPullParser p, int index) {
		dateOfWeek.id = index;
		dateOfWeek.channelNumber = getStringAttribute(p, "channel", "0");
		dateOfWeek.channelNumber2 = getIntAttribute(p, "channel2");
		dateOfWeek.label = p.getAttributeValue(null, "date");
	}

	/**
	 * Replaces the space between date and time with T and appends +0700 so ISO_DATE_FORMAT can
	 * parse the value. A missing or empty attribute returns 1 instead of a time, and an unparsable
	 * value fails the whole parse.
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
	 * aborted makes repeated cancels abort the request only once. cancelled alone is enough to
	 * make parse leave its loop at the next token.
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

	public void parse(Reader reader, final ProgramListener listener)
			throws IOException, XmlPullParserException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);

			// date is copied into each ProgramItem from the enclosing Programs element. indx
			// counts finished Programs elements, so the programs and week of the first block get 0
			// and those of the next block get 1.
			String date = "";
			TvListDateOfWeek dateOfWeek = null;
			ProgramItem item = null;
			int depth = 0;
			int indx = 0;
			String propertyName = null;

			// エラー収集用
			List<ErrorItem> errors = new ArrayList<ErrorItem>();

			int token = parser.getEventType();
			while (token != XmlPullParser.END_DOCUMENT && !cancelled) {
				switch (token) {
				case XmlPullParser.START_TAG:
					// Holds the latest start-tag name so the next TEXT event knows which field it
					// fills. Each TEXT branch clears it, so later text is not applied to the same
					// field again.
					propertyName = parser.getName();
					if ("Program".equals(propertyName)) {
						depth = 3;
						// Station Program
						item = new ProgramItem();
						item.stationId = getIntAttribute(parser, "station");
						item.start = getDateAttribute(parser, "start");
						item.end = getDateAttribute(parser, "end");
						item.genre = getIntAttribute(parser, "genre");
						item.color = parser.getAttributeValue(null, "color");
						item.bgColor = parser.getAttributeValue(null, "bgcolor");
						item.date = date;
						item.stationIndx = indx;
					} else if ("Station".equals(propertyName)) {
						// A Station start also replaces dateOfWeek. Whichever of Station or
						// Programs started last supplies the attributes of the week reported at
						// the Programs end tag.
						depth = 2;
						// 時間帯データ
						dateOfWeek = new TvListDateOfWeek();
						readDateOfWeek(dateOfWeek, parser, indx);
					} else if ("Channel".equals(propertyName)) {
						// 該当チャンネル情報を検出
					} else if ("Stations".equals(propertyName)) {
						// チャンネルデータ
					} else if ("Programs".equals(propertyName)) {
						depth = 1;
						// 番組開始
						date = getStringAttribute(parser, "date", "");
						// 時間帯データ
						dateOfWeek = new TvListDateOfWeek();
						readDateOfWeek(dateOfWeek, parser, indx);
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.IGNORABLE_WHITESPACE:
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					switch (depth) {
					case 3:
						// CRLF, CR and LF each become one space, so "A\r\nB" gives "A B". A title
						// resets description, credits and content to empty strings, so those
						// elements must follow the title or their text is lost.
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
							// The element text must be a plain integer. Padding or other text
							// throws NumberFormatException and ends the parse.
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
						// そのまま
						break;
					case 1:
						break;
					case 0:
						// just ignore
						break;
					default:
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("Program".equals(parser.getName())) {
						// Listener exceptions are swallowed so one failing callback does not stop
						// the rest of the document. Setting depth back to 0 drops text until the
						// next Program starts.
						try {
							listener.onProgram(item);
						} catch (Throwable e) {
							// continue;
						}
						item = null;
						depth = 0;
					} else if ("Programs".equals(parser.getName())) {
						try {
							listener.onWeek(dateOfWeek);
						} catch (Throwable e) {
							// continue;
						}
						dateOfWeek = null;
						depth = 0;
						indx++;
					} else if ("Area".equals(parser.getName())) {
						try {
							listener.onEnd();
						} catch (Throwable e) {
							// continue;
						}
						depth = 0;
					} else if ("Error".equals(parser.getName())) {
						ErrorItem err = null;
						errors.add(err);
					} else if ("ErrorResponse".equals(parser.getName())) {
						throw new TvListServiceException(errors.toArray(
								new ErrorItem[0]));
					}
					break;
				}
				token = parser.next();
			}
		} catch (NumberFormatException e) {
			// The finally block closes the reader on every path, including cancellation and a
			// service error.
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

	public void fetch(final ProgramListener listener) throws Throwable {
		try {
			// Uri.encode leaves the listed characters unescaped, so URL separators and existing
			// %-escapes pass through, and only other characters such as spaces are
			// percent-encoded.
			final String encoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
			this.request = new HttpGet(encoded);
			// A cancel that arrived before this point skips the request entirely.
			if (!cancelled) {
				HttpExecutor.execute(request, new ContentCallback(listener));
			}
		} finally {
			cancelled = false;
			aborted = false;
		}
	}

	private final class ContentCallback implements HttpExecutor.StreamContentHandler {
		private final ProgramListener listener;

		public ContentCallback(final ProgramListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleContent(Reader content) throws Throwable {
			parse(content, listener);
		}
	}

}
