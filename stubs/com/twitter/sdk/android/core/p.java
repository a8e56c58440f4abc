// Stand-in for Twitter Kit's TwitterConfig under the short name the code calls (p), with its
// builder p.a(Context): a(c) logger, a(TwitterAuthConfig) auth config, a() debug on, b() build.
package com.twitter.sdk.android.core;

import android.content.Context;

public class p {

    final Context context;
    final c logger;
    final TwitterAuthConfig authConfig;
    final boolean debug;

    p(Context context, c logger, TwitterAuthConfig authConfig, boolean debug) {
        this.context = context;
        this.logger = logger;
        this.authConfig = authConfig;
        this.debug = debug;
    }

    public static class a {
        private final Context context;
        private c logger;
        private TwitterAuthConfig authConfig;
        private boolean debug;

        public a(Context context) {
            this.context = context.getApplicationContext();
        }

        public a a(c logger) {
            this.logger = logger;
            return this;
        }

        public a a(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public a a() {
            this.debug = true;
            return this;
        }

        public p b() {
            return new p(context, logger, authConfig, debug);
        }
    }
}
