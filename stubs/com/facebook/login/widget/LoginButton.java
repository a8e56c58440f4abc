// Stand-in for the Facebook SDK's LoginButton. Sign-in is a plain local stand-in: a tap signs in a
// local user (AccessToken.getCurrentAccessToken() is then set) and hands a login.LoginResult to the
// success of the callback given to registerCallback. No network, no other activity.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.h;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private h callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** registerCallback(CallbackManager, FacebookCallback). */
    public void registerCallback(com.facebook.e callbackManager, h callback) {
        this.callback = callback;
    }

    private void logIn() {
        AccessToken.setCurrentAccessToken(new AccessToken());
        if (callback != null) {
            callback.a(new LoginResult());
        }
    }
}
