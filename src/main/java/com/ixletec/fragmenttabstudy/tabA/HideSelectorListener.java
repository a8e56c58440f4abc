/*
 * Click listener for the selector's no button that only slides the backup/restore selector panel
 * out through the fragment.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

final class HideSelectorListener implements View.OnClickListener {
    private final SettingsFragment fragment;

    HideSelectorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.hideSelector();
    }
}
