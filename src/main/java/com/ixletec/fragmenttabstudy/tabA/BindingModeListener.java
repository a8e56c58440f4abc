/*
 * Receives the notification binding mode picked in the fragment's dialog and stores it both in the
 * fragment's bindingMode field and in AppPreferences.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

final class BindingModeListener implements ListChoiceDialog.OnListItemListener {
    final AlarmPrefFragment fragment;


    BindingModeListener(AlarmPrefFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onItemSelected(int mode) {
        fragment.bindingMode = mode;
        AppPreferences.setNotificationBindingMode(fragment.mainActivity, mode);
    }
}
