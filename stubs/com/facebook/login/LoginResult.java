// Stand-in for the Facebook SDK's LoginResult: what the login button's callback succeeds with.
package com.facebook.login;

public class LoginResult {
}
