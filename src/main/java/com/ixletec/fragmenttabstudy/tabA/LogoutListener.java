/*
 * Selector log-out button: clears the saved setup email and password so the next backup or restore
 * tap asks for credentials again, then hides the selector.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import vn.dralevia.android.tv.common.AppPreferences;

final class LogoutListener implements View.OnClickListener {
    private final SettingsFragment fragment;

    LogoutListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        AppPreferences.setSetupEmail(fragment.mainActivity, null);
        AppPreferences.setSetupPassword(fragment.mainActivity, null);
        fragment.hideSelector();
    }
}
