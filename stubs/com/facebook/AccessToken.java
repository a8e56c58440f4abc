// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, held in memory. Sign-in
// is a plain local stand-in (login.widget.LoginButton sets it; LoginManager.logOut clears it).
// a() is the short name of getCurrentAccessToken().
package com.facebook;

public class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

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
