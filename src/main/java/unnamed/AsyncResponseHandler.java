package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Receives the outcome of an HttpRequestTask. Every callback runs on the main looper thread, so
 * overrides may touch views and create Handlers. A request reports onStart, then either onSuccess
 * or onFailure. onCancel is there for subclasses; HttpRequestTask has no cancel, so it never calls
 * it.
 *
 * <p>The byte forms are called first; by default they decode the body as UTF-8 and hand on to the
 * String forms, so a subclass overrides whichever form it needs.
 */
public class AsyncResponseHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onStart() {
    }

    public void onCancel() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error) {
    }

    /**
     * Any 2xx reply. Decodes the body and calls onSuccess(String).
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(decode(responseBody));
    }

    /**
     * A non-2xx reply (statusCode and body set) or a failed request (statusCode 0, body null).
     * Calls onFailure(Throwable).
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(error);
    }

    private static String decode(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // Called by HttpRequestTask from its worker thread; each posts the callback to the main looper.

    final void sendStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    final void sendSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    final void sendFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }
}
