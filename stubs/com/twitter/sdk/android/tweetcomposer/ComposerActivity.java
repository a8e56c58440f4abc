// Stand-in for Twitter Kit's tweet ComposerActivity, with its builder under the short names the
// code calls: new ComposerActivity.a(Context).a(u session).a(String text).a(String[] hashtags).a()
// = the Intent that opens it. The screen shows the tweet; "Tweet" posts it locally (no network):
// it broadcasts com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS with the long extra
// EXTRA_TWEET_ID to this app, as the SDK's upload does; "Cancel" or back broadcasts
// TWEET_COMPOSE_CANCEL. The activity must be declared in the manifest.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.u;

/**
 * Builds an Intent carrying the session's user name and the text with the hashtags joined by
 * spaces, then shows them in a form whose buttons send one package-scoped broadcast before
 * finishing. Unlike Twitter Kit's composer, which uploads the edited text and reports the posted
 * tweet's id, "Tweet" here ignores any edit to the text and reports the current time in
 * milliseconds as EXTRA_TWEET_ID.
 */
public class ComposerActivity extends Activity {

    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    public static final String TWEET_COMPOSE_CANCEL = "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL";
    public static final String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";

    static final String EXTRA_USER_NAME = "com.twitter.sdk.android.tweetcomposer.USER_NAME";
    static final String EXTRA_TEXT = "com.twitter.sdk.android.tweetcomposer.TEXT";

    /** Builder: a(u) session, a(String) text, a(String[]) hashtags, a() createIntent. */
    public static class a {
        private final Context context;
        private u session;
        private String text = "";
        private String hashtags = "";

        public a(Context context) {
            this.context = context;
        }

        public a a(u session) {
            this.session = session;
            return this;
        }

        public a a(String text) {
            this.text = text == null ? "" : text;
            return this;
        }

        public a a(String[] hashtags) {
            StringBuilder sb = new StringBuilder();
            if (hashtags != null) {
                for (String tag : hashtags) {
                    sb.append(' ').append(tag);
                }
            }
            this.hashtags = sb.toString();
            return this;
        }

        public Intent a() {
            if (session == null) {
                throw new IllegalStateException("A session is required to compose a tweet");
            }
            return new Intent(context, ComposerActivity.class)
                    .putExtra(EXTRA_USER_NAME, session.b())
                    .putExtra(EXTRA_TEXT, text + hashtags);
        }
    }

    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView user = new TextView(this);
        user.setText("@" + getIntent().getStringExtra(EXTRA_USER_NAME));
        layout.addView(user);

        final EditText text = new EditText(this);
        text.setText(getIntent().getStringExtra(EXTRA_TEXT));
        layout.addView(text);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(new Intent(TWEET_COMPOSE_CANCEL));
            }
        });
        Button tweet = new Button(this);
        tweet.setText("Tweet");
        tweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(new Intent(UPLOAD_SUCCESS).putExtra(EXTRA_TWEET_ID, System.currentTimeMillis()));
            }
        });
        buttons.addView(cancel);
        buttons.addView(tweet);
        layout.addView(buttons);

        setContentView(layout);
    }

    private void answer(Intent result) {
        if (!answered) {
            answered = true;
            sendBroadcast(result.setPackage(getPackageName()));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(new Intent(TWEET_COMPOSE_CANCEL));
    }
}
