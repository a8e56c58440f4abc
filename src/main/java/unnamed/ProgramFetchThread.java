/*
 * Runs one program-guide fetch on its own thread and relays each week, program and end event from
 * a ProgramFetcher to the registered callback. run drives the fetch and then sends at most one of
 * onComplete or onError. An exception thrown by onComplete is swallowed and never becomes onError.
 * cancel may be called from another thread to stop the fetcher early.
 */
package unnamed;

import java.io.IOException;

import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvListDateOfWeek;
import vn.dralevia.android.tv.model.TvListServiceException;

public final class ProgramFetchThread extends Thread {
	public interface ProgramFetchCallback {
		public void onWeek(TvListDateOfWeek week);
		public void onProgram(ProgramItem program);
		public void onEnd();
		public void onComplete(ProgramFetchThread receiver);
		public void onError(ProgramFetchThread receiver, Throwable error);
	};

	private ProgramFetcher fetcher;
	private ProgramFetchCallback listener;
	/**
	 * Forwards without a null check, so setListener must be called before start.
	 */
	private ProgramFetcher.ProgramListener fetcherListener = new ProgramFetcher.ProgramListener() {
		@Override
		public void onProgram(ProgramItem program) {
			listener.onProgram(program);
		}

		@Override
		public void onWeek(TvListDateOfWeek week) {
			listener.onWeek(week);
		}

		@Override
		public void onEnd() {
			listener.onEnd();
		}
	};
	private boolean cancelled = false;

	public ProgramFetchThread(String url) {
		fetcher = new ProgramFetcher(url);
	}

	private void reportError(Throwable error) {
		if (listener != null) {
			try {
				listener.onError(ProgramFetchThread.this, error);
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

	public void setListener(ProgramFetchCallback selectedListener) {
		this.listener = selectedListener;
	}

	@Override
	public void run() {
		// A cancelled fetch returns normally, so it still ends in onComplete rather than onError.
		try {
			fetcher.fetch(fetcherListener);
			if (this.listener != null) {
				try {
					this.listener.onComplete(ProgramFetchThread.this);
				} catch (Throwable e) {
					// ignore
				}
			}
		} catch (TvListServiceException e) {
			reportError(e);
		} catch (IOException e) {
			reportError(e);
		} catch (Throwable t) {
			reportError(t);
		}
	}
}
