/*
 * Sends a URL-encoded form POST and hands the response to a ParsedResultListener. post builds the
 * request and bumps the shared HttpExecutor request counter. It then runs the request on a new
 * DefaultHttpClient with 80-second connect and read timeouts and the app user agent. The isEncode
 * flag picks the path: true wraps ResponseHandlerAdapter in a TextCallbackAdapter under a
 * ContentResponseHandler, and false wraps it in a ReaderCallbackAdapter under a
 * StreamResponseHandler. ResponseHandlerAdapter gives the listener either an XmlPullParser over
 * the response reader or the response text as a String.
 */
package unnamed;

import java.io.Reader;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PostLoader {

    private HttpPost request;

    private String url;

    public interface ParsedResultListener {

        <T> void onParsed(T data);
    }

    private boolean loading = false;

    private boolean cancelled = false;

    public PostLoader(String url) {
        this.url = url;
    }

    /**
     * Each call creates its own HttpPost and client, and both paths shut the client's connection
     * manager down in finally, so one loader can serve several posts. Form values are encoded as
     * UTF-8. Failures reach the caller as Throwable, including any error the response handler
     * stored during execute.
     */
    public final void post(ParsedResultListener listener, List<NameValuePair> data, Boolean isEncode) throws Throwable {

        cancelled = false;
        loading = false;
        request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
        HttpUriRequest uriRequest = request;
        ResponseHandlerAdapter adapter = new ResponseHandlerAdapter(listener);
        // Counts every post in the shared HttpExecutor counter.
        String log;
        // The increment and the read share one lock on HttpExecutor.class, so the number put into
        // the line is the value this call's increment produced, as long as other updates use the
        // same lock.
        synchronized (HttpExecutor.class) {
            HttpExecutor.requestCount++;
            log = HttpExecutor.requestCount + " : *" + HttpExecutor.currentTimestamp() + "* " + uriRequest.getURI().toString() + "\n";
        }
        if (isEncode) {
            ContentCallbacks.TextCallbackAdapter encodedReader = new ContentCallbacks.TextCallbackAdapter(adapter);
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // Both timeouts are in milliseconds: 80000 allows 80 seconds to connect and 80 seconds
            // of socket inactivity.
            HttpConnectionParams.setConnectionTimeout(params, 80000);
            HttpConnectionParams.setSoTimeout(params, 80000);
            params.setParameter("http.useragent", UserAgentProvider.getUserAgent());
            try {
                HttpContentLoader.ContentResponseHandler resultHandler = new HttpContentLoader.ContentResponseHandler(encodedReader);
                client.execute(uriRequest, resultHandler);
                // The handler holds any failure it met while reading; rethrowing it here makes
                // post fail instead of returning normally.
                if (resultHandler.getError() != null) {
                    throw resultHandler.getError();
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
        } else {
            ContentCallbacks.ReaderCallbackAdapter plainReader = new ContentCallbacks.ReaderCallbackAdapter(adapter);
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 80000);
            HttpConnectionParams.setSoTimeout(params, 80000);
            params.setParameter("http.useragent", UserAgentProvider.getUserAgent());
            try {
                BinaryResponseHandlers.StreamResponseHandler resultHandler = new BinaryResponseHandlers.StreamResponseHandler(plainReader);
                client.execute(uriRequest, resultHandler);
                if (resultHandler.getError() != null) {
                    throw resultHandler.getError();
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Bridges the response handlers to the caller's ParsedResultListener and turns number and XML
     * parse errors into ParseFailureException.
     */
    private final class ResponseHandlerAdapter implements ContentCallbacks.ContentCallback {

        private final ParsedResultListener listener;

        public ResponseHandlerAdapter(ParsedResultListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onReader(Reader in) throws Throwable {
            // The listener gets the parser unadvanced, at its start event, and the reader is
            // closed as soon as onParsed returns, so the listener must finish all parsing inside
            // onParsed; close errors are ignored.
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(in);
                listener.onParsed(parser);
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

        @Override
        public final void onText(String result) throws Throwable {
            // The response text is passed unchanged; a NumberFormatException thrown by the
            // listener while converting it becomes ParseFailureException.
            try {
                listener.onParsed(result);
            } catch (NumberFormatException e) {
                throw new ParseFailureException(e);
            }
        }
    }
}
