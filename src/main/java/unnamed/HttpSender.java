/*
 * Sends url with params through a new HttpRequestTask, calling prepare before execute. The
 * callback gets 2 on start, 0 with the response on success, and 1 with null on failure.
 */
package unnamed;

public final class HttpSender {

	public static void send(String url, RequestParams params, final IndexedValueCallback callback) {
		AsyncResponseHandler handler = new AsyncResponseHandler() {
			
			@Override
			public void onFailure(Throwable error) {
				callback.onValue(1, null);
			}

			@Override
			public void onStart() {
				callback.onValue(2, null);
			}

			@Override
			public void onSuccess(String response) {
				callback.onValue(0, response);
			}
			
		};
		final HttpRequestTask task = new HttpRequestTask();
        task.prepare();
        task.execute(url, params, handler);
	}

}
