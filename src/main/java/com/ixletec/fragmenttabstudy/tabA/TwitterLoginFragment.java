/*
 * Hosts a Twitter SDK login button in a fragment that is retained across configuration changes.
 * onCreateView inflates the layout when there is no view yet, or when the inflater's context
 * differs from the view's. In that case it also refreshes mainActivity and sets the login
 * callback. Otherwise it detaches the reused view from its old parent. After a successful login,
 * it waits 500 ms, sets SettingsFragment.debugFlagTwo and triggers the activity's back navigation.
 * onActivityResult forwards results to the button, which the SDK needs to finish the login.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import tv.belteren.R;

import unnamed.StationFetchThread;

public final class TwitterLoginFragment extends BaseTabFragment {

    View rootView;
    TwitterLoginButton loginButton;

    private StationFetchThread pendingTask = null;

    private final String tag = "AppTabLoginTwitterlFragment";
    private Boolean pendingFlag = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once per activity and reused on later calls.
        if (rootView == null || rootView.getContext() != inflater.getContext()) {
            // The retained fragment outlives the old activity, so the reference is refreshed to
            // the current host before the callback can use it.
            mainActivity = (AppMainTabActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_login_twitter, container, false);
            // Button εισόδου χρήστη
            loginButton = rootView.findViewById(R.id.login_button);
            loginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Αν η σύνδεση Twitter έγινε επιτυχώς
                    new StringBuilder("result = ").append(result.data.b());

                    // The flag is set and back navigation happens after a 500 ms delay, not at
                    // once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SettingsFragment.debugFlagTwo = true;
                            mainActivity.onBackPressed();
                        }
                    }, 500); // 500 milliseconds
                }
                @Override
                public void failure(TwitterException exception) {
                    // Αν η σύνδεση Twitter κατέληξε σε αποτυχία
                    new StringBuilder("result = ").append(exception.getLocalizedMessage());
                }
            });

        } else {
            if (rootView != null) {
                // Detaching from the old parent lets the container add the same view again without
                // an IllegalStateException.
                if (rootView.getParent() != null) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so rootView and loginButton
        // survive; onCreateView inflates them again when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // loginButton is only assigned in onCreateView, so a result arriving before the view has
        // been created finds it null.
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
