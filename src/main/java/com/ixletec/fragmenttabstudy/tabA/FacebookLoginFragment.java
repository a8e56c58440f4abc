package com.ixletec.fragmenttabstudy.tabA;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.widget.LoginButton;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import tv.belteren.R;

/**
 * Facebook login screen. A successful login sets SettingsFragment.debugFlagOne and leaves the
 * screen; AppMainTabActivity.onBackPressed then shares the link to Facebook.
 */
public final class FacebookLoginFragment extends BaseTabFragment {

    View rootView;
    LoginButton loginButton;

    private com.facebook.e callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated when none is held; onDestroyView releases it.
        if (rootView == null) {
            mainActivity = (AppMainTabActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_login_facebook, container, false);
            callbackManager = new com.facebook.internal.e();
            loginButton = rootView.findViewById(R.id.login_button);
            loginButton.registerCallback(callbackManager, new com.facebook.h() {
                @Override
                public void a(Object result) {
                    // The flag is set and back navigation runs half a second after success, on the
                    // thread that created this Handler.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SettingsFragment.debugFlagOne = true;
                            mainActivity.onBackPressed();
                        }
                    }, 500); // 500 milliseconds
                }

                // A cancelled or failed login changes no state, and the user stays on this screen.
                @Override
                public void a() {
                }

                @Override
                public void a(com.facebook.j error) {
                    new StringBuilder("result = ").append(error.getLocalizedMessage());
                }
            });

        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes; rootView and loginButton are
        // released in onDestroyView, so onCreateView inflates them again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        loginButton = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login result comes back through the callback manager, which hands it to the
        // callback registered on the button.
        callbackManager.a(requestCode, resultCode, data);
    }
}
