package unnamed;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One asynchronous HTTP request. The request runs on its own worker thread, and the outcome goes to
 * an AsyncResponseHandler on the main looper thread.
 *
 * <p>Use: new, initialize() for a GET (RequestLauncher), prepare(), then execute(url, params,
 * handler). Without initialize() the request is a POST of params as a UTF-8 form (HttpSender).
 */
public final class HttpRequestTask {

    /**
     * Set by initialize(): params go into the query string of a GET instead of a POST body.
     */
    private boolean get = false;

    private HttpClient client;

    /**
     * Makes this task a GET request.
     */
    public void initialize() {
        get = true;
    }

    /**
     * Builds the client: 20 s connect and read timeouts, and the app's user agent.
     */
    public void prepare() {
        client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        params.setParameter("http.useragent", UserAgentProvider.getUserAgent());
    }

    /**
     * Starts the request and returns at once. params may be null. A 2xx reply goes to onSuccess,
     * any other status or a failure to onFailure; onStart comes first.
     */
    public void execute(final String url, final RequestParams params, final AsyncResponseHandler responseHandler) {
        final HttpClient client = this.client;
        final boolean get = this.get;
        new Thread("HttpRequestTask") {
            @Override
            public void run() {
                responseHandler.sendStart();
                try {
                    HttpUriRequest request;
                    if (get) {
                        String query = params == null ? "" : params.toQueryString();
                        request = new HttpGet(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
                    } else {
                        HttpPost post = new HttpPost(url);
                        if (params != null) {
                            post.setEntity(new UrlEncodedFormEntity(params.toNameValuePairs(), "UTF-8"));
                        }
                        request = post;
                    }
                    HttpResponse response = client.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    Header[] headers = response.getAllHeaders();
                    byte[] body = readBody(response.getEntity());
                    if (statusCode >= 200 && statusCode < 300) {
                        responseHandler.sendSuccess(statusCode, headers, body);
                    } else {
                        responseHandler.sendFailure(statusCode, headers, body,
                                new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase()));
                    }
                } catch (Throwable t) {
                    responseHandler.sendFailure(0, null, null, t);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    private static byte[] readBody(HttpEntity entity) throws IOException {
        return entity == null ? null : EntityUtils.toByteArray(entity);
    }
}
