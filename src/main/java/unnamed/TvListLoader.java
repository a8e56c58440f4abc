/*
 * Loads a TV list of areas, stations and area-station relations as XML and streams each parsed
 * item and count to a TvListListener. load first tries a copy kept in ExcludeStorage, in slot 1001
 * for URLs containing init_bscs and 1000 otherwise, and parses it directly if it is recent enough.
 * Otherwise load sets needsDecode and fetches the URL through HttpExecutor. The reader adapter
 * then calls parse, which saves the whole download to the same slot and parses the saved copy.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;
import vn.dralevia.android.tv.widget.ExcludeStorage;

public final class TvListLoader {

    private String url;

    private HttpGet request;

    /**
     * Set by load just before a network fetch; when true, parse saves the response to storage
     * before parsing it.
     */
    private Boolean needsDecode = false;

    public interface TvListListener {

        void onInitialDataCount(int count);

        void onArea(TvListArea area);

        void onRelation(TvListAreaStationRelation relation);

        void onStation(TvListStation station);

        void onAreaCount(int count);

        void onStationCount(int count);

        void onRelationCount(int count);
    }

    private boolean loading = false;

    /**
     * Checked on every pass of the parse loop; load resets it to false.
     */
    private boolean cancelled = false;

    /**
     * Set by load and needed by parse when needsDecode is true, to open the ExcludeStorage slot;
     * calling parse on that path without load first leaves it null.
     */
    private Context context;

    public TvListLoader() {

    }

    public TvListLoader(String url) {
        this.url = url;
    }

    /**
     * A missing attribute gives defVal. Non-numeric text throws NumberFormatException, which parse
     * turns into ParseFailureException.
     */
    private static int getIntAttribute(XmlPullParser parser, String attrName, int defVal) throws NumberFormatException {
        String attrVal = parser.getAttributeValue(null, attrName);
        return attrVal != null ? Integer.valueOf(attrVal).intValue() : defVal;
    }

    /**
     * Walks the XML events, builds one item at each Entry, Station or Area start tag and hands it
     * to the listener at the matching end tag. It also reports counts from Areas, Stations,
     * Relations and InitialDataResponse. Every listener call is wrapped, so an exception there is
     * dropped and parsing continues. All failures leave as ParseFailureException after the stored
     * copy is dropped, and both readers are closed in finally.
     */
    public final void parse(Reader in, TvListListener listener) throws IOException, XmlPullParserException {
        Reader reader = null;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // On the decode path this input is replaced by the stored copy before any event is
            // read.
            parser.setInput(in);
            if (needsDecode) {
                char[] b = new char[8192];
                int n;
                StringBuilder sb = new StringBuilder();
                // Reads the whole response in 8192-char chunks until read returns -1; for example,
                // a 20000-char body arrives as 8192, 8192 and 3616 chars.
                while ((n = in.read(b, 0, b.length)) != -1) {
                    sb.append(b, 0, n);
                }
                in.close();

                // Store the downloaded text and parse it back from the storage
                String xmlStr = sb.toString();
                // Same slot choice as load and dropStoredCopy: a URL containing init_bscs uses
                // 1001 and any other uses 1000, so the copy written here is the one load checks
                // next time.
                int store = url.contains("init_bscs") ? 1001 : 1000;
                ExcludeStorage storage = new ExcludeStorage(context, store);
                storage.writeText(xmlStr);
                InputStream inputStream = storage.openInput();

                reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                // Parsing the reopened stored copy rather than the in-memory string means this run
                // reads the same stored data a later cached load will read.
                parser.setInput(reader);
            }

            List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();
            int event = parser.getEventType();
            TvListArea area = null;
            TvListStation station = null;
            TvListAreaStationRelation relation = null;

            // Stops at END_DOCUMENT or once cancelled is set; parser.next() at the end of the loop
            // advances one event, and events other than start and end tags are skipped.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("Entry".equals(tagName)) { // Parse station relation
                            relation = new TvListAreaStationRelation();
                            // Missing numeric attributes default to 0, and channel stays a string
                            // that is null when absent; a non-numeric area, station or channel2
                            // value ends the whole parse.
                            relation.areaId = getIntAttribute(parser, "area", 0);
                            relation.stationId = getIntAttribute(parser, "station", 0);
                            relation.channelNumber = parser.getAttributeValue(null, "channel");
                            relation.channelNumber2 = getIntAttribute(parser, "channel2", 0);
                        } else if ("Station".equals(tagName)) { // Parse station
                            station = new TvListStation();
                            station.id = getIntAttribute(parser, "id", 0);
                            station.channelNumber = parser.getAttributeValue(null, "channel");
                            station.channelNumber2 = getIntAttribute(parser, "channel2", 0);
                            station.label = parser.getAttributeValue(null, "label");
                        } else if ("Area".equals(tagName)) { // Parse area
                            area = new TvListArea();
                            area.id = getIntAttribute(parser, "id", 0);
                            area.label = parser.getAttributeValue(null, "label");
                        } else if ("Areas".equals(tagName)) { // We got count of things
                            try {
                                // A missing count attribute is reported as -1, which is distinct
                                // from an explicit 0; the same holds for the other three count
                                // tags.
                                listener.onAreaCount(getIntAttribute(parser, "count", -1));
                            } catch (Throwable e) {
                                // Print nothing
                            }
                        } else if ("Stations".equals(tagName)) { // We got count of things
                            try {
                                listener.onStationCount(getIntAttribute(parser, "count", -1));
                            } catch (Throwable e) {
                                // Print nothing
                            }
                        } else if ("Relations".equals(tagName)) { // We got count of things
                            try {
                                listener.onRelationCount(getIntAttribute(parser, "count", -1));
                            } catch (Throwable e) {
                                // Print nothing
                            }
                        } else if ("InitialDataResponse".equals(tagName)) { // We got count of things
                            try {
                                listener.onInitialDataCount(getIntAttribute(parser, "count", -1));
                            } catch (Throwable e) {
                                // Print nothing
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG: {
                        // End tags hand off the item built at the matching start tag, and each
                        // item variable is set to null afterwards so a finished item is not handed
                        // off twice.
                        if ("Entry".equals(parser.getName())) {
                            // Hand off the item
                            try {
                                listener.onRelation(relation);
                            } catch (Throwable e) {
                                // Print nothing
                            }
                            // Reset the item
                            relation = null;
                        } else if ("Station".equals(parser.getName())) {
                            // Hand off the item
                            try {
                                listener.onStation(station);
                            } catch (Throwable e) {
                                // Print nothing
                            }
                            // Reset the item
                            station = null;
                        } else if ("Area".equals(parser.getName())) {
                            // Hand off the item
                            try {
                                listener.onArea(area);
                            } catch (Throwable e) {
                                // Print nothing
                            }
                            // Reset the item
                            area = null;
                        } else if ("Error".equals(parser.getName())) {
                            errors.add(null);
                        } else if ("ErrorResponse".equals(parser.getName())) {
                            // Throwing here ends the loop; the Exception handler below wraps it,
                            // so callers see ParseFailureException and not TvListServiceException.
                            throw new TvListServiceException(errors.toArray(new TvListServiceException.ErrorItem[errors.size()]));
                        }
                        break;
                    }
                }
                event = parser.next();
            }
        } catch (NumberFormatException e) {
            // Number and XML errors also drop the stored copy before they are wrapped.
            dropStoredCopy();
            throw new ParseFailureException(e);
        } catch (XmlPullParserException e) {
            dropStoredCopy();
            throw new ParseFailureException(e);
        } catch (Exception e) {
            // An ErrorResponse (TvListServiceException) or a read failure reaches the caller, so
            // its onFailure and retry run.
            dropStoredCopy();
            throw new ParseFailureException(e);
        } finally {
            try {
                // On the decode path in was already closed after reading; any close error here is
                // ignored.
                in.close();
                if (reader != null)
                    reader.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A list that failed to parse is not reused: clearing ExcludeStorage's edit time makes the next
     * load fetch again.
     */
    private void dropStoredCopy() {
        new ExcludeStorage(context, url.contains("init_bscs") ? 1001 : 1000).clearEditTime();
    }

    /**
     * Resets cancelled and records the context, then either parses the stored copy on the calling
     * thread or starts a network fetch; in both cases the listener events come from parse.
     */
    public final void load(TvListListener listener, Context context) throws Throwable {
        cancelled = false;
        this.context = context;
        loading = false;
        int store = url.contains("init_bscs") ? 1001 : 1000;
        ExcludeStorage storage = new ExcludeStorage(context, store);
        // A null result is treated below as having no stored copy.
        InputStream is =  storage.openInput();
        long lastedit = storage.getLastEditTime();
        long now = System.currentTimeMillis();
        long sub = now - lastedit;
        // Use the stored copy while it is at most 12 minutes old
        if (is != null && lastedit != 0 && sub <= (1000 * 60 * 12)) {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            parse(reader, listener);
            return;
        }

        // A stale stored stream is closed before fetching.
        if (is != null) {
            is.close();
        }
        // Set before execute so that the parse run for the response saves the download.
        needsDecode = true;
        request = new HttpGet(url);
        HttpExecutor.execute(request, new ReaderCallbackAdapter(listener));
    }

    /**
     * Receives the response reader from HttpExecutor and parses it using this loader's state,
     * including needsDecode and context.
     */
    private final class ReaderCallbackAdapter implements HttpExecutor.StreamContentHandler {

        private final TvListListener listener;

        public ReaderCallbackAdapter(TvListListener listener) {
            this.listener = listener;
        }

        @Override
        public final void handleContent(Reader in) throws Throwable {
            parse(in, listener);
        }
    }
}
