// Stand-in for Twitter Kit's TwitterSession under its real name; the same object as the short name
// u (see u).
package com.twitter.sdk.android.core;

public class TwitterSession extends u {

    public TwitterSession(long userId, String userName) {
        super(userId, userName);
    }
}
