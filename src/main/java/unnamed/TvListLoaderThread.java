/*
 * Wraps TvListLoader in a thread whose anonymous TvListListener relays each loader event unchanged
 * to a TvListCallback. The Context given to the constructor is passed to load for the stored list.
 * setCallback must be called before start. The relays call the callback without a null check, and
 * parse swallows the resulting NullPointerException, so items would be dropped silently and
 * onComplete and onFailure skipped.
 */
package unnamed;

import android.content.Context;

import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListAreaStationRelation;
import vn.dralevia.android.tv.model.TvListStation;

/**
 * Runs TvListLoader.load off the calling thread. onComplete follows a normal return from load, and
 * onFailure follows any Throwable.
 */
public final class TvListLoaderThread extends Thread {

    public static interface TvListCallback {

        void onInitialDataCount(int count);

        void onArea(TvListArea area);

        void onRelation(TvListAreaStationRelation relation);

        void onStation(TvListStation station);

        void onFailure();

        void onAreaCount(int count);

        void onComplete();

        void onStationCount(int count);

        void onRelationCount(int count);
    }

    private TvListLoader loader;

    private Context context;

    private boolean cancelled = false;
    private TvListCallback callback;

    /**
     * For a fresh stored copy these relays run on this thread, since load parses it synchronously
     * inside run.
     */
    private TvListLoader.TvListListener listener = new TvListLoader.TvListListener() {

        @Override
        public void onInitialDataCount(int count) {
            callback.onInitialDataCount(count);
        }

        @Override
        public void onArea(TvListArea area) {
            callback.onArea(area);
        }

        @Override
        public void onRelation(TvListAreaStationRelation relation) {
            callback.onRelation(relation);
        }

        @Override
        public void onStation(TvListStation station) {
            callback.onStation(station);
        }

        @Override
        public void onAreaCount(int count) {
            callback.onAreaCount(count);
        }

        @Override
        public void onStationCount(int count) {
            callback.onStationCount(count);
        }

        @Override
        public void onRelationCount(int count) {
            callback.onRelationCount(count);
        }
    };

    public TvListLoaderThread(String url, Context context) {
        loader = new TvListLoader(url);
        this.context = context;
    }

    public void setCallback(TvListCallback callback) {
        this.callback = callback;
    }

    /**
     * Guards onFailure with a null check and drops anything it throws.
     */
    private void notifyError() {
        if (callback != null) {
            try {
                callback.onFailure();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Exceptions from onComplete are swallowed and never turn into onFailure.
     */
    public void run() {
        try {
            // onComplete follows once load returns, whether it parsed a stored copy or went
            // through HttpExecutor.execute.
            loader.load(listener, this.context);

            if (callback != null) {
                try {
                    callback.onComplete();
                } catch (Throwable th) {
                }
            }
        } catch (Throwable th) {
            notifyError();
        }
    }
}
