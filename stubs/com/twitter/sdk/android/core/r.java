// Stand-in for Twitter Kit's TwitterCore under the short name the code calls (r): a() = getInstance,
// e() = getSessionManager; hands on to TwitterCore.
package com.twitter.sdk.android.core;

public class r {

    private static final r instance = new r();

    private r() {
    }

    public static r a() {
        return instance;
    }

    public SessionManager e() {
        return TwitterCore.getInstance().getSessionManager();
    }
}
