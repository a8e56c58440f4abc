/*
 * Feeds an Apache HttpClient response body to a caller-supplied StreamHandler.
 * StreamResponseHandler rejects any status other than 200, unwraps the first ZIP entry when the
 * Content-Type mentions zip, hands that stream to the handler, and closes the streams afterwards.
 * Failures are never thrown back to the HTTP client: handleResponse stores them and returns
 * normally, so the caller reads getError once the request completes.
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

public final class BinaryResponseHandlers {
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
		 * Assigned only in the catch block and never reset, so after one failed call it keeps that
		 * error through later successful calls on the same instance.
		 */
		private Throwable error;
		private final StreamHandler handler;

		@Override
		public Void handleResponse(HttpResponse http_response) throws ClientProtocolException, IOException {
			try {
				final StatusLine status = http_response.getStatusLine();
                final int statusCode = status.getStatusCode();
                // Any status other than 200 counts as a failure, including other 2xx codes such as
                // 204.
                if (statusCode != HttpStatus.SC_OK) {
                    throw new HttpResponseException(statusCode, "DL failure");
                }
                boolean isZip = false;
                final Header contentType = http_response.getEntity().getContentType();
                if (contentType != null) {
                    String value = contentType.getValue();
                    // A substring test, so both "application/zip" and
                    // "application/x-zip-compressed" take the ZIP path.
                    isZip = value != null && value.contains("zip");
                }
                if (isZip) {
                    final InputStream in = http_response.getEntity().getContent();
                    final ZipInputStream zin = new ZipInputStream(in);

                    // Positions the stream at the first entry. ZipInputStream signals end of
                    // stream at the end of each entry, so the handler sees only this entry's bytes
                    // and later entries are ignored.
                    final ZipEntry zze = zin.getNextEntry();
                    if (zze == null) {
                        throw new IOException("Empty ZIP");
                    }

                    // Handle the stream itself
                    try {
                        this.handler.handle(zin);
                    } finally {
                        // Each close has its own try so that one failing close does not skip the
                        // rest; these exceptions are dropped and never reach error.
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
				// Catches every Throwable, including those from the handler, so handleResponse
				// returns null instead of throwing.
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
