/*
 * Turns an HTTP response into listener calls: a 304 reports not-modified, and a 200 reports the
 * server Date header as epoch milliseconds and then hands the body to the listener as a stream,
 * unpacking it from a ZIP first when the content type mentions zip. Any other status, and any
 * exception raised along the way, is stored in the handler instead of being thrown out of
 * handleResponse, so the caller must check getFailure after the request returns. Each opened
 * stream is closed after onStream returns or throws.
 */
package com.mellator.android.uc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public final class DownloadCallbacks {
	static final class ContentResponseHandler implements ResponseHandler<Void> {
		private final DownloadListener callback;
		/**
		 * Last error raised while reading the response; it stays null when the response was
		 * handled completely.
		 */
		private Throwable failure;

		public ContentResponseHandler(final DownloadListener callback) {
			super();
			this.callback = callback;
		}

		private final Void readResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			try {
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_NOT_MODIFIED) {

					callback.onNotModified();

				} else if (statusCode == HttpStatus.SC_OK) {

					if (response.containsHeader("Date")) {
						final Header dateHeaders[] = response.getHeaders("Date");
						if ((dateHeaders != null) && (dateHeaders.length > 0)) {
							// A Date value that fails to parse throws here, and that error is
							// recorded as the handler's failure.
							callback.onServerDate(HttpDate.HTTP_DATE_FORMAT.parse(dateHeaders[0].getValue()).getTime());
						}
					}

					final Header contentTypeHeader = response.getEntity().getContentType();
					final String contentType = ((contentTypeHeader == null) ? (null) : (contentTypeHeader.getValue()));
					// Matches any type that contains zip, such as application/zip; a missing
					// Content-Type header is treated as an unzipped body.
					final boolean isZipped = (contentType == null) ? false : (contentType.contains("zip"));

					if (isZipped) {

						final InputStream input = response.getEntity().getContent();
						final ZipInputStream inflater = new ZipInputStream(input);
						// Only the first entry is delivered, because reads on a ZipInputStream
						// stop at the end of the current entry.
						final ZipEntry entry = inflater.getNextEntry();

						// An archive with no entries is reported as a failure rather than as an
						// empty stream.
						if (entry == null)
							throw new IOException("Empty ZIP");

						try {
							callback.onStream(inflater);
						} finally {
							// Each close is tried separately so that a failure in one still lets
							// the later ones run.
							try {
								inflater.closeEntry();
							} catch (Exception e) {
								// EMPTY
							}
							try {
								inflater.close();
							} catch (Exception e) {
								// EMPTY
							}
							try {
								input.close();
							} catch (Exception e) {
								// EMPTY
							}
						}

					} else {

						final InputStream input = response.getEntity().getContent();

						try {
							callback.onStream(input);
						} finally {
							try {
								input.close();
							} catch (Exception e) {
								// EMPTY
							}
						}

					}

				} else {

					throw new HttpResponseException(statusCode, "DL failure");

				}
			} catch (Throwable t) {
				// Catching Throwable also stores errors thrown by the listener's onStream, so they
				// reach the caller through getFailure.
				this.failure = t;
			}

			return (null);
		}

		public final Throwable getFailure() {
			return failure;
		}

		public final Void handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			return readResponse(response);
		}
	}

	public interface DownloadListener {
		void onNotModified();

		void onServerDate(long serverDate);

		void onStream(InputStream stream) throws Throwable;
	}
}
