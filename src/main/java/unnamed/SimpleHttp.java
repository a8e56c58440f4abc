/*
 * Launches url without parameters; the callback gets 2 at start, 0 with the body, and 1 on
 * failure.
 */
package unnamed;

public final class SimpleHttp {

	public static void get(String url, final IndexedValueCallback callback) {
		RequestLauncher.launch(url, null, new AsyncResponseHandler() {

			@Override
			public void onStart() {
				callback.onValue(2, null);
			}

			@Override
			public void onSuccess(String bodyString) {
				callback.onValue(0, bodyString);
			}

			@Override
			public void onFailure(Throwable error) {
				callback.onValue(1, null);
			}
		});
	}

}
