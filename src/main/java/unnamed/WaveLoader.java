/*
 * Fetches an XML list with HttpExecutor and turns each Area element into a TvListWave with id,
 * label and label_full, passing each wave to a WaveListener. load sends a GET for the stored URL,
 * and WaveContentHandler feeds the response reader to parse. No copy is stored, unlike
 * TvListLoader, and an ErrorResponse element ends parsing with TvListServiceException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListWave;

public final class WaveLoader {

    private HttpGet request;

    /**
     * Stays null with the no-argument constructor; parse still works then because it does not use
     * the URL, but load needs it.
     */
    private String url = null;

    public interface WaveListener {

        void onWave(TvListWave wave);
    }

    private boolean loading = false;

    private boolean cancelled = false;


    public WaveLoader() {

    }

    public WaveLoader(String url) {
        this.url = url;
    }

    /**
     * Builds a wave at each Area start tag and hands it to the listener at the matching end tag,
     * dropping any exception the listener throws. NumberFormatException and XmlPullParserException
     * become ParseFailureException, while TvListServiceException passes through unwrapped. The
     * reader is closed in finally in every case.
     */
    public final void parse(Reader in, WaveListener listener) throws IOException, XmlPullParserException {
        TvListWave wave = null;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in);
            List<TvListServiceException.ErrorItem> errors = new ArrayList<TvListServiceException.ErrorItem>();

            int event = parser.getEventType();
            // cancelled is reset only in load; the loop otherwise ends at END_DOCUMENT.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {

                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if ("Area".equals(tagName)) { // We got a wave
                            wave = new TvListWave();
                            String attrValue = parser.getAttributeValue(null, "id");

                            // A missing id gives 0. Non-numeric text throws NumberFormatException,
                            // which becomes ParseFailureException below.
                            wave.id = attrValue == null ? 0 : Integer.valueOf(attrValue);
                            wave.label = parser.getAttributeValue(null, "label");
                            wave.full_label = parser.getAttributeValue(null, "label_full");
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        if ("Area".equals(parser.getName())) {
                            // Hand off the item
                            try {
                                listener.onWave(wave);
                            } catch (Throwable e) {
                                // Print nothing
                            }

                            // Reset the item
                            wave = null;
                        } else if ("Error".equals(parser.getName())) {
                            errors.add(null);
                        } else if ("ErrorResponse".equals(parser.getName())) {
                            // Neither handler below catches this, so it leaves parse as
                            // TvListServiceException.
                            throw new TvListServiceException(errors.toArray(new TvListServiceException.ErrorItem[errors.size()]));
                        }
                        break;
                    }
                }
                event = parser.next();
            }
        } catch (NumberFormatException e) {
            throw new ParseFailureException(e);
        } catch (XmlPullParserException e) {
            throw new ParseFailureException(e);
        } finally {
            try {
                in.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Resets the flags and builds a new HttpGet on each call, then hands the response to
     * WaveContentHandler; exceptions from execute reach the caller.
     */
    public final void load(WaveListener listener) throws Throwable {
        cancelled = false;
        loading = false;
        request = new HttpGet(url);
        HttpExecutor.execute(request, new WaveContentHandler(listener));
    }

    /**
     * Connects HttpExecutor's reader delivery to this loader's parse.
     */
    private final class WaveContentHandler implements HttpExecutor.StreamContentHandler {

        private final WaveListener listener;

        public WaveContentHandler(WaveListener listener) {
            this.listener = listener;
        }

        @Override
        public final void handleContent(Reader in) throws Throwable {
            parse(in, listener);
        }
    }
}
