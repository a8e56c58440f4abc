/*
 * Runs PostLoader.post on its own thread and reports through PostCallback: onResult for each
 * parsed value, onComplete after post returns, or onError if post throws.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

import vn.dralevia.android.tv.model.TvListServiceException;

public final class PostLoaderThread extends Thread {

    public static interface PostCallback {

        void onComplete();

        <T> void onResult(T result);

        void onError();
    }

    private PostLoader loader;

    private List<NameValuePair> params;
    private PostCallback callback;

    /**
     * Forwards without a null check, so setCallback must come before start; with no callback the
     * NullPointerException makes post throw, and run then reports nothing.
     */
    private PostLoader.ParsedResultListener listener = new PostLoader.ParsedResultListener() {

        @Override
        public <T> void onParsed(T result) {
            callback.onResult(result);
        }
    };

    /**
     * Holds the IsEncode flag from the constructor; run passes it to post as isEncode, which
     * chooses text or reader delivery.
     */
    private Boolean cancelled = false;
    private boolean loading = false;

    public PostLoaderThread(String url, List<NameValuePair> params, Boolean IsEncode) {
        loader = new PostLoader(url);
        this.params = params;
        this.cancelled = IsEncode;
    }

    public void setCallback(PostCallback callback) {
        this.callback = callback;
    }

    private void notifyError() {
        if (this.callback != null) {
            try {
                this.callback.onError();
            } catch (Throwable th) {
            }
        }
    }

    public void run() {
        try {
            loader.post(listener, params, this.cancelled);

            // Exceptions thrown by onComplete are swallowed, so they never lead to onError.
            if (this.callback != null) {
                try {
                    this.callback.onComplete();
                } catch (Throwable th) {
                }
            }
        } catch (TvListServiceException e) {
            notifyError();
        } catch (IOException e) {
            notifyError();
        } catch (Throwable th) {
            notifyError();
        }
    }
}
