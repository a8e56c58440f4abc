/*
 * Percent-encodes a URI, keeping URL punctuation, and starts an HttpRequestTask after initialize
 * and prepare.
 */
package unnamed;

import android.net.Uri;

public final class RequestLauncher {
  public static void launch(final String uri, final RequestParams params, final AsyncResponseHandler responseHandler) {

    HttpRequestTask httpTask = new HttpRequestTask();
    httpTask.initialize();
    httpTask.prepare();
    // Because % is allowed, existing escapes are not encoded twice.
    httpTask.execute(Uri.encode(uri, "@#&=*+-_.,:!?()/~'%"), params, responseHandler);
  }
}
