// Stand-in for Twitter Kit's TwitterSession under the short name the code calls (u); TwitterSession
// (the real name) extends it, so both names are the one session object. A session here is the
// local user that the stand-in login button signs in. b() is the user name.
package com.twitter.sdk.android.core;

public class u {

    private final long userId;
    private final String userName;

    u(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String b() {
        return userName;
    }
}
