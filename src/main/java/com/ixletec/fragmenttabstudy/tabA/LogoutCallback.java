/*
 * Confirmation callback for the social logout dialog. When the stored type equals
 * AppConstants.ONE_OFFSET, it logs out of Facebook; otherwise it clears any active Twitter session
 * and shows a toast. Cancelling does nothing.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.widget.Toast;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class LogoutCallback implements ConfirmCallback {
    final SettingsFragment fragment;
    final int type;

    LogoutCallback(SettingsFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public final void onConfirm() {
        if (type == AppConstants.ONE_OFFSET) {
            SettingsFragment.logOutFacebook();
        } else {
            SettingsFragment fm = this.fragment;
            TwitterSession activeSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
            // The toast appears only when a session existed, so confirming with no active session
            // is silent.
            if (activeSession != null) {
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                Toast.makeText(fm.mainActivity, fm.mainActivity.getString(R.string.logout_ok), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onCancel() {
    }
}
