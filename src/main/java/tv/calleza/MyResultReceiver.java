/*
 * Handles the Twitter tweet composer's result broadcasts. On success it fills the share URL
 * template with device, tweet, user and social type values and sends it through ProgramRequests. A
 * status of 0 then shows a toast, sets the static ad flags on AppMainTabActivity and broadcasts
 * the alarm setup and ad change actions. Failure shows an error toast, and cancel does nothing.
 */
package tv.calleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import tv.belteren.R;

import unnamed.IndexedValueCallback;
import unnamed.ProgramRequests;

import vn.dralevia.android.tv.common.DeviceUtils;

public class MyResultReceiver extends BroadcastReceiver {

    private static String logTag = MyResultReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, Intent intent){
        Bundle extras = intent.getExtras();

        // Comparing against the literal lets a broadcast with a null action fall through without
        // throwing.
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            // success
            Long tweetId = extras.getLong("EXTRA_TWEET_ID");
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            String userID = "";

            // Without an active Twitter session the #userID# placeholder is filled with an empty
            // value.
            if (session != null) {
                userID = session.getUserId() + "";
            }
            DeviceUtils.getDeviceIdentifier(context);
            // Each replace fills one placeholder of the share_sns_url template, so a tweet ID of
            // 42 is written as "42" in place of #postID#.
            String url = context.getString(R.string.share_sns_url).replace("#deviceID#", DeviceUtils.getDeviceIdentifier(context))
                    .replace("#postID#", String.valueOf(tweetId))
                    .replace("#userID#", userID)
                    .replace("#social_type#", AppConstants.THREE_OFFSET + "");
            ProgramRequests.requestData(url, new IndexedValueCallback() {

                @Override
                public <T> void onValue(int statusCode, T t) {
                    // Only status 0 triggers any action; every other status is ignored without
                    // user feedback.
                    switch (statusCode) {
                        // 0: the share was registered
                        case 0:
                            // new Handler() binds to the Looper of the thread running onValue, so
                            // that thread must have one for the post to work.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.request_sns_success), Toast.LENGTH_LONG).show();
                                    // The flags are set before the broadcasts are sent, so
                                    // receivers that read them on delivery see ads as removed.
                                    AppMainTabActivity.adsRemoved = true;
                                    AppMainTabActivity.adsHiddenByShare = true;
                                    Intent intentUpdate = new Intent(AppConstants.SETUP_ALARM_ACTION);
                                    context.sendBroadcast(intentUpdate);
                                    Intent intentChange = new Intent(AppConstants.CHANGE_REMOVE_AD_ACTION);
                                    context.sendBroadcast(intentChange);
                                }
                            });
                            break;
                    }
                }
            });
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
            // failure
            extras.getParcelable("EXTRA_RETRY_INTENT");
            // Only a message is shown; no retry of the tweet is started here.
            Toast.makeText(context, context.getString(R.string.error_sns_share), Toast.LENGTH_LONG).show();
        }else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) {
            // cancel: nothing to do
        }
    }
}
