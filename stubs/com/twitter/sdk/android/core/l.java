// Stand-in for Twitter Kit's Twitter under the short name the code calls (l): a(p) = initialize
// with the config. Sign-in here is local and needs nothing of it, so the config is only kept.
package com.twitter.sdk.android.core;

public class l {

    private static p config;

    public static synchronized void a(p config) {
        l.config = config;
    }
}
