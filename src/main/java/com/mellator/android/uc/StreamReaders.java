/*
 * Adapts a raw download stream into a UTF-8 character reader for a ReaderListener, and passes
 * not-modified and server-date events through unchanged.
 */
package com.mellator.android.uc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StreamReaders {
	static final class ReaderAdapter implements DownloadCallbacks.DownloadListener {
		private final ReaderListener listener;

		public ReaderAdapter(final ReaderListener listener) {
			super();
			this.listener = listener;
		}

		public final void onNotModified() {
			listener.onNotModified();
		}

		public final void onServerDate(final long serverDate) {
			listener.onServerDate(serverDate);
		}

		public final void onStream(final InputStream stream) throws Throwable {
			final Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			try {
				listener.onReader(reader);
			} finally {
				// Closing the buffered reader also closes the wrapped InputStreamReader and its
				// stream, even when onReader throws.
				reader.close();
			}
		}

	}

	public interface ReaderListener {
		void onNotModified();

		void onServerDate(long serverDate);

		void onReader(Reader reader) throws Throwable;
	}
}
