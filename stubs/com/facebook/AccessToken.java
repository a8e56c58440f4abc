// Stand-in for the Facebook SDK's AccessToken: whether a user is signed in, held in memory. Sign-in
// is a plain local stand-in (login.widget.LoginButton sets it; LoginManager.logOut clears it).
// a() is the short name of getCurrentAccessToken().
package com.facebook;

public class AccessToken {

    private static volatile AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static AccessToken a() {
        return getCurrentAccessToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
