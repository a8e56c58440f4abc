/*
 * Runs one request on a fresh DefaultHttpClient with 20-second connect and read timeouts and the
 * app's user agent, giving the body to a StreamContentHandler as a UTF-8 Reader.
 * StreamResponseHandler feeds the adapted handler; execute rethrows whatever error that handler
 * reports and shuts the connection manager down afterwards whether or not the request failed.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpExecutor {

  /**
   * Incremented only under the class lock in execute, so concurrent calls get distinct numbers.
   */
  public static int requestCount = 0;

  /**
   * Minute precision in the default time zone; a new formatter per call because SimpleDateFormat
   * is not thread-safe.
   */
  @SuppressLint("SimpleDateFormat")
  public static String currentTimestamp() {
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    return formatter.format(new Date());
  }

  public static void execute(HttpUriRequest req, final StreamContentHandler handler) throws Throwable {
    // request log line; built but not used
    StringBuilder builder = new StringBuilder();
    synchronized (HttpExecutor.class) {
      requestCount++;
      builder.append(requestCount);
    }
    builder.append(" : *").append(currentTimestamp()).append("* ").append(req.getURI().toString()).append("\n");

    // The adapter throws NullPointerException for a null handler before any connection is made.
    BinaryResponseHandlers.StreamHandler resultHandler = new StreamContentAdapter(handler);
    HttpClient client = new DefaultHttpClient();
    HttpParams params = client.getParams();
    HttpConnectionParams.setConnectionTimeout(params, 20000);
    HttpConnectionParams.setSoTimeout(params, 20000);
    params.setParameter("http.useragent", UserAgentProvider.getUserAgent());
    try {
      final BinaryResponseHandlers.StreamResponseHandler httpHandler = new BinaryResponseHandlers.StreamResponseHandler(resultHandler);
      client.execute(req, httpHandler);
      if (httpHandler.getError() != null) {
        throw httpHandler.getError();
      }
    } finally {
      // Runs on success and failure, releasing connections since each client is used once.
      client.getConnectionManager().shutdown();
    }
  }

  public interface StreamContentHandler {

    public abstract void handleContent(Reader reader) throws Throwable;
  }

  private static final class StreamContentAdapter implements BinaryResponseHandlers.StreamHandler {

    private final StreamContentHandler handler;

    public StreamContentAdapter(StreamContentHandler handler) {
      if (handler == null) {
        throw new NullPointerException();
      } else {
        this.handler = handler;
        return;
      }
    }

    @Override
    public final void handle(InputStream is) throws Throwable {
      final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      try {
        handler.handleContent(reader);
      } finally {
        reader.close();
      }
    }
  }
}
