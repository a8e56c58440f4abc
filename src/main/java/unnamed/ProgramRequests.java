package unnamed;

import org.apache.http.Header;

public final class ProgramRequests {

	/**
	 * Fetches data from supplied url using http request
	 *
	 * @param url to request
	 * @param callback to return data
	 */
	public static void requestData(String url, final IndexedValueCallback callback) {
		// Make request
		RequestLauncher.launch(url, null, new AsyncResponseHandler() {
			@Override
			public void onCancel() {
				// Request was explicitly cancelled
				callback.onValue(2, null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The superclass handler runs before the callback sees the result.
				super.onSuccess(statusCode, headers, responseBody);
				// Return value into supplied callback
				callback.onValue(0, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Return error & null into supplied callback
				callback.onValue(1, null);
			}
		});
	}
}
