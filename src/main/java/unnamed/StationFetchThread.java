/*
 * Runs one station-list fetch on its own thread and relays each area, station, program, count and
 * end event from a StationFetcher to the registered callback. run performs the fetch and then
 * sends at most one of onComplete or onError. An exception thrown by onComplete is swallowed and
 * does not turn into onError. cancel may be called from another thread to stop the fetcher and
 * abort its request.
 */
package unnamed;

import java.io.IOException;

import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListArea;
import vn.dralevia.android.tv.model.TvListServiceException;
import vn.dralevia.android.tv.model.TvListStation;

public final class StationFetchThread extends Thread {
	public interface StationFetchCallback {
		public void onCount(int count);
		public void onArea(TvListArea area);
		public void onStation(TvListStation station);
		public void onProgram(ProgramItem program);
		public void onEnd();
		public void onComplete(StationFetchThread receiver);
		public void onError(StationFetchThread receiver, Throwable error);
	};

	private StationFetcher fetcher;
	private StationFetchCallback listener;
	/**
	 * Forwards unconditionally, so setListener must be called before start.
	 */
	private StationFetcher.StationListener fetcherListener = new StationFetcher.StationListener() {
		@Override
		public void onArea(TvListArea area) {
			listener.onArea(area);
		}

		@Override
		public void onStation(TvListStation station) {
			listener.onStation(station);
		}

		@Override
		public void onProgram(ProgramItem program) {
			listener.onProgram(program);
		}
		@Override
		public void onCount(int count) {
			listener.onCount(count);
		}

		@Override
		public void onEnd() {
			listener.onEnd();
		}
	};
	private boolean cancelled = false;

	public StationFetchThread(String url) {
		fetcher = new StationFetcher(url);
	}

	private void reportError(Throwable error) {
		if (listener != null) {
			try {
				listener.onError(StationFetchThread.this, error);
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	public void cancel() {
		try {
			fetcher.cancel();
		} catch (Exception e) {
			// ignore
		}
		cancelled = true;
	}

	public void setListener(StationFetchCallback selectedListener) {
		this.listener = selectedListener;
	}

	@Override
	public void run() {
		// A cancelled fetch returns normally and so still ends in onComplete.
		try {
			fetcher.fetch(fetcherListener);
			if (this.listener != null) {
				try {
					this.listener.onComplete(StationFetchThread.this);
				} catch (Throwable e) {
					// ignore
				}
			}
		} catch (TvListServiceException e) {
			// Every failure from fetch, whether a service error, I/O or anything else, goes
			// through reportError. reportError also shields run from exceptions thrown by onError.
			reportError(e);
		} catch (IOException e) {
			reportError(e);
		} catch (Throwable t) {
			reportError(t);
		}
	}
}
