/*
 * Runs WaveLoader.load on its own thread, relays each wave to a WaveCallback and calls onComplete
 * after load returns. Every Throwable from load is swallowed, and WaveCallback has no failure
 * method, so a failed load produces no completion signal.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListWave;

public final class WaveLoaderThread extends Thread {

    public static interface WaveCallback {

        void onComplete();

        void onWave(TvListWave wave);
    }

    private WaveLoader loader;

    private Context context;

    private boolean cancelled = false;
    private WaveCallback callback;

    private WaveLoader.WaveListener listener = new WaveLoader.WaveListener() {

        @Override
        public void onWave(TvListWave wave) {
            // No null check: without setCallback, the NullPointerException is dropped inside parse
            // and the waves are lost.
            callback.onWave(wave);
        }
    };

    public WaveLoaderThread(String url, Context context) {
        loader = new WaveLoader(url);
        this.context = context;
    }

    public void setCallback(WaveCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            loader.load(listener);

            if (callback != null) {
                try {
                    callback.onComplete();
                } catch (Throwable th) {
                }
            }
        } catch (TvListServiceException e) {

        } catch (IOException e) {

        } catch (Throwable th) {
        }
    }
}
