/*
 * Fetches an XML listing with an HTTP GET and reads it through a pull parser, passing each
 * Station, Area and Program to an OnLoadListener when its end tag closes. load(listener) builds
 * the request from the encoded URL and gives HttpExecutor a handler that feeds the response reader
 * into load(reader, listener). cancel() sets a flag that the parse loop checks, and aborts the
 * request. One item of each kind is held while it is being built, together with the last start-tag
 * name, which decides which ProgramItem field receives text. Number and parser errors come back as
 * ParseFailureException, and the reader is closed whatever the outcome.
 */
package vn.dralevia.android.tv.model;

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

import unnamed.HttpExecutor;
import unnamed.ParseFailureException;

/**
 * 放送局一覧を読み込むクラスです。
 */
public class CopyOfProgramListLoader {

	/**
	 * Only MODE_PROGRAM changes how text events are handled; every other mode falls to the default
	 * branch, which ignores the text.
	 */
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_AREA = 1;
	private static final int MODE_STATION = 2;
	private static final int MODE_PROGRAM = 3;
	/**
	 * Uri.encode leaves these characters as they are, on top of letters, digits and its own
	 * unreserved set, so URL separators and existing %-escapes survive while characters such as
	 * spaces become percent-encoded.
	 */
	private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

	private String url;
	/**
	 * Guards cancel() so the request is aborted at most once per load(listener); only
	 * load(listener) resets it.
	 */
	private boolean finishedDl = false;
	private HttpGet request;
	private boolean cancelled = false;


	public CopyOfProgramListLoader(String url) {
		this.url = Uri.encode(url, ALLOWED_URI_CHARS);
	}

	/**
	 * Returns defaultValue only when the attribute is absent. A value that is present but not a
	 * number throws NumberFormatException, which load(reader, l) turns into ParseFailureException,
	 * except around the count attributes, where a catch-all swallows it.
	 */
	private static int getIntegerAttribute(XmlPullParser reader, String name,
			int defaultValue) throws NumberFormatException {
		String value = reader.getAttributeValue(null, name);
		if (value == null) {
			return defaultValue;
		}
		return Integer.valueOf(value);
	}

	/**
	 * Turns "date time" text into epoch milliseconds by replacing the space with T and appending a
	 * fixed +0700 offset before parsing with AppConstants.ISO_DATE_FORMAT. A missing attribute
	 * gives null and a NullPointerException from replace, not a ParseFailureException.
	 */
	private static long getDatetimeAttribute(XmlPullParser reader, String name)
			throws ParseFailureException {
		try {
			String value = reader.getAttributeValue(null, name);
			Date d = AppConstants.ISO_DATE_FORMAT
					.parse(value.replace(" ", "T") + "+0700");
			return d.getTime();
		} catch (ParseException e) {
			throw new ParseFailureException("Datetime decode error: " + name, e);
		}
	}

	private void loadStationAttributes(TvListStation outStation,
			XmlPullParser reader) {
		outStation.id = getIntegerAttribute(reader, "id", 0);
		outStation.channelNumber = reader.getAttributeValue(null, "channel");
		outStation.label = reader.getAttributeValue(null, "label");
	}

	private static void loadAreaAttributes(TvListArea outArea,
			XmlPullParser reader) {
		outArea.id = getIntegerAttribute(reader, "id", 0);
		outArea.label = reader.getAttributeValue(null, "label");
	}

	private static void loadProgramAttributes(ProgramItem outProgram,
			XmlPullParser reader) throws ParseFailureException {
		outProgram.stationId = getIntegerAttribute(reader, "station", 0);
		outProgram.start = getDatetimeAttribute(reader, "start");
		outProgram.end = getDatetimeAttribute(reader, "end");
		outProgram.genre = getIntegerAttribute(reader, "genre", 0);
	}
	
	/**
	 * ダウンロードを中断します。
	 */
	public void cancel() {
		// Set before the abort, so the parse loop stops at its next event even if the abort
		// throws. Any exception from abort is swallowed, including the one from a null request
		// when load(listener) has not yet run.
		this.cancelled = true;
		if (!finishedDl) {
			finishedDl = true;
			try {
				request.abort();
			} catch (Exception e) {
			}
		}
	}

	public boolean isCancelled(){
		return this.cancelled;
	}

	/**
	 * Called in document order. Any exception a callback throws is caught and dropped, so parsing
	 * goes on with the next event.
	 */
	public interface OnLoadListener {

		void onStationItemCountLoad(int count);

		void onStationItemLoad(TvListStation station);

		void onAreaItemLoad(TvListArea area);

		void onProgramItemCountLoad(int count);

		void onProgramItemLoad(ProgramItem item);
	}

	public void load(Reader reader, OnLoadListener l) throws IOException,
			XmlPullParserException {
		// The reader is closed in the finally block on every path, so callers must not reuse it
		// after this returns or throws.
		try {
			XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
			xp.setInput(reader);

			// 現在の状況(モード)
			int mode = MODE_DEFAULT;
			// 現在ロードしているProgramItem
			ProgramItem loading_pi = null;
			TvListStation loading_sl = null;
			TvListArea loading_al = null;

			String curTag = null;
			List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();
			// パーサが終了するまでループ
			for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
				// Checked once per parser event, so after cancel() no further callbacks fire, and
				// the method returns normally without an exception.
				if(cancelled) break;
				switch(event){
				case XmlPullParser.START_TAG:{
					// Remembers the latest start tag so that the next TEXT event knows which field
					// to fill; the TEXT branch clears it after one use.
					curTag = xp.getName();
					if ("Program".equals(curTag)) {
						mode = MODE_PROGRAM;
						loading_pi = new ProgramItem();
						loadProgramAttributes(loading_pi, xp);
					}else if("Station".equals(curTag)){
						mode = MODE_STATION;
						loading_sl = new TvListStation();
						loadStationAttributes(loading_sl, xp);
					}else if("Area".equals(curTag)){
						mode = MODE_AREA;
						loading_al = new TvListArea();
						loadAreaAttributes(loading_al, xp);
					}else if("Stations".equals(curTag)){
						try{
							// A count attribute that is missing is reported as -1.
							l.onStationItemCountLoad(getIntegerAttribute(xp, "count", -1));
						}catch(Throwable th){
						}
					}else if( "Programs".equals(curTag) ){
						try{
							l.onProgramItemCountLoad(getIntegerAttribute(xp, "count", -1));
						}catch(Throwable th){
						}
					}
				}break;
				case XmlPullParser.END_TAG:{
					if ("Program".equals(xp.getName())) {
						try {
							l.onProgramItemLoad(loading_pi);
						} catch(Throwable th) {}
						// Clearing the item and resetting the mode keeps text found between
						// elements from being written into an item that has already been
						// delivered.
						loading_pi = null;
						mode = MODE_DEFAULT;
					}else if("Station".equals(xp.getName())){
						try {
							l.onStationItemLoad(loading_sl);
						} catch(Throwable th) {}
						loading_sl = null;
						mode = MODE_DEFAULT;
					}else if("Area".equals(xp.getName())){
						try {
							l.onAreaItemLoad(loading_al);
						} catch(Throwable th) {}
						loading_al = null;
						mode = MODE_DEFAULT;
					}else if ("Error".equals(xp.getName())) {
						// Each Error element adds a null entry, so the exception's array has one
						// slot per Error element but carries no detail.
						errors.add(null); // TODO Add ErrorItem
					} else if (
							"ErrorResponse".equals(xp.getName())) {
						// The closing ErrorResponse tag ends parsing and throws with whatever
						// Error entries were gathered before it.
						throw new TvListServiceException(errors
								.toArray(new TvListServiceException.ErrorItem[0]));
					}
				}
				break;
				case XmlPullParser.TEXT:{
					String value = xp.getText();
					switch(mode){
					case MODE_PROGRAM:{ // mode: Program
						if ("title".equals(curTag)) {
							loading_pi.title = value;
							curTag = null;
						}else if ("description".equals(curTag)) {
							loading_pi.description = value;
							// Null or empty text both become an empty description.
							if(value==null || value.length()==0){
								loading_pi.description = "";
							}
							curTag = null;
						}else if ("credits".equals(curTag)) {
							loading_pi.credits = value;
							curTag = null;
						}else if ("content".equals(curTag)) {
							loading_pi.content = value;
							curTag = null;
						}
					}break;
					default:{ // mode: default
						; // do nothing
					}
					}
				}
				break;
				default:
					; // do nothing
				}
			}

		} catch (NumberFormatException e) {
			throw new ParseFailureException(e);
		} catch (XmlPullParserException e) {
			throw new ParseFailureException(e);
		} finally {
			try {
				reader.close();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Connects the listener to HttpExecutor's streaming callback, so the response reader goes
	 * straight into load(reader, l).
	 */
	private class MyContentHandler implements HttpExecutor.StreamContentHandler {
		private final OnLoadListener l;

		public MyContentHandler(OnLoadListener l) {
			this.l = l;
		}

		@Override
		public void handleContent(Reader reader) throws Throwable {
			load(reader, l);
		}
	}

	/**
	 * 読み込みを開始します。
	 * @see OnLoadListener
	 * @param l 読み込み完了を通知されるリスナ
	 * @throws Throwable 例外
	 */
	public void load(OnLoadListener l) throws Throwable {
		// Both flags are reset so a loader can run again after cancel(). The request field is
		// replaced before executing, so cancel() targets the request that is currently running.
		cancelled = false;
		finishedDl = false;
		request = new HttpGet(url);
		HttpExecutor.execute(request, new MyContentHandler(l));
	}

}
