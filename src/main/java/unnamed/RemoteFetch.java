/*
 * Launches url with no parameters and reports to the callback: 2 with null on start, 0 with the
 * body on success, and 1 with null on failure.
 */
package unnamed;

public final class RemoteFetch {

    public static void fetch(String url, final IndexedValueCallback callback) {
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
