package unnamed;

import android.os.Build;

/**
 * The user agent that the app's own HTTP requests send (HttpExecutor, PostLoader, HttpRequestTask).
 */
public final class UserAgentProvider {

    /**
     * The platform's HTTP agent string (e.g. "Dalvik/2.1.0 (Linux; U; Android 15; ...)"). Where the
     * platform sets none, the same facts are built from Build.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.length() == 0) {
            agent = "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
        }
        return agent;
    }
}
