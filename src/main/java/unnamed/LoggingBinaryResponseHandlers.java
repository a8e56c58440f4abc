/*
 * Passes an Apache HttpClient response body to a supplied StreamHandler. handleResponse fails on
 * any status but 200, reads only the first entry of a ZIP body when the Content-Type contains
 * "zip", and otherwise passes the raw entity stream. Every stream it opens is closed after the
 * handler returns or throws. Failures of any kind are stored rather than thrown, so callers check
 * getError once the HTTP client has run the handler.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public final class LoggingBinaryResponseHandlers {
	/**
	 * Checks the status, unwraps a ZIP body when the content type says so and hands
	 * the stream to the handler; any failure is kept for {@link #getError()}.
	 */
	final static class StreamResponseHandler implements ResponseHandler<Void> {
		public StreamResponseHandler(StreamHandler handler) {
			super();
			this.handler = handler;
		}

		/**
		 * Only the catch block writes this, and nothing clears it, so an earlier failure stays
		 * visible after later successful calls on the same instance.
		 */
		private Throwable error;
		private final StreamHandler handler;

		@Override
		public Void handleResponse(HttpResponse http_response) throws ClientProtocolException, IOException {
			try {
				final StatusLine status = http_response.getStatusLine();
                final int statusCode = status.getStatusCode();
                // Only 200 passes; redirects, 204, 206 and error codes all become an
                // HttpResponseException that is stored in error.
                if (statusCode != HttpStatus.SC_OK) {
                    throw new HttpResponseException(statusCode, "DL failure");
                }
                boolean isZip = false;
                final Header contentType = http_response.getEntity().getContentType();
                if (contentType != null) {
                    String value = contentType.getValue();
                    // Matches on a substring, so "application/zip" and
                    // "application/x-zip-compressed" both select the ZIP branch; a missing header
                    // selects plain content.
                    isZip = value != null && value.contains("zip");
                }
                if (isZip) {
                    final InputStream in = http_response.getEntity().getContent();
                    final ZipInputStream zin = new ZipInputStream(in);

                    // Advances to the first entry. The handler can read only that entry, because
                    // ZipInputStream reports end of stream when an entry ends; later entries are
                    // left unread.
                    final ZipEntry zze = zin.getNextEntry();
                    if (zze == null) {
                        throw new IOException("Empty ZIP");
                    }

                    // Handle the stream itself
                    try {
                        this.handler.handle(zin);
                    } finally {
                        // Separate try blocks let every close run even if an earlier one throws,
                        // and these exceptions are discarded, not recorded.
                        try {
                            zin.closeEntry();
                        } catch (Exception e) {}
                        try {
                            zin.close();
                        } catch (Exception e) {}
                        try {
                            in.close();
                        } catch (Exception e) {}
                    }

                } else {
                    // Plain content
                	InputStream in = http_response.getEntity().getContent();
					try {
						this.handler.handle(in);
					} finally {
						try {
							in.close();
						} catch (Exception e) {}
					}
                }
			} catch (Throwable t) {
				// Catches every Throwable, including those thrown by the handler, so the method
				// always returns null normally.
				this.error = t;
			}
			return null;
		}

		
		public Throwable getError() {
			return this.error;
		}

	}

	public static interface StreamHandler {
		public void handle(InputStream in) throws Throwable;
	}
}
