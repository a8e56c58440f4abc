// Stand-in for Twitter Kit's SessionManager: holds the active session (in memory). a() is the short
// name of getActiveSession().
package com.twitter.sdk.android.core;

public class SessionManager {

    private volatile TwitterSession activeSession;

    SessionManager() {
    }

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public TwitterSession a() {
        return getActiveSession();
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
