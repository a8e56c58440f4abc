// Stand-in for the AdStir SDK's GooglePlayId: the lookup of the device's advertising id. The id is
// unavailable here (no Play services), so every request answers null.
package com.jalreza.common;

import android.content.Context;

public class GooglePlayId {

    public interface GooglePlayIdListenner {
        void onResult(String googleId);
    }

    public static void request(Context context, GooglePlayIdListenner listener) {
        listener.onResult(null);
    }
}
