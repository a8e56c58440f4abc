// Stand-in for Twitter Kit's TwitterLoginButton. Sign-in is a plain local stand-in: a tap signs in
// a local user, makes that session the active one (TwitterCore's session manager) and hands it to
// the callback's success. No network and no other activity is involved, so onActivityResult has
// nothing left to finish.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    /** The local user signed in by this stand-in. */
    public static final long LOCAL_USER_ID = 1L;
    public static final String LOCAL_USER_NAME = "local_user";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Twitter");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void logIn() {
        TwitterSession session = new TwitterSession(LOCAL_USER_ID, LOCAL_USER_NAME);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        if (callback != null) {
            callback.success(new Result<TwitterSession>(session));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
