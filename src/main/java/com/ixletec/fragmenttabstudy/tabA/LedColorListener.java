/*
 * Handles a pick in the LED color dialog: the chosen 0-based index becomes the fragment's ledColor
 * and is saved, and then the description text is redrawn to match.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

final class LedColorListener implements ListChoiceDialog.OnListItemListener {
    final AlarmPrefFragment fragment;


    LedColorListener(AlarmPrefFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onItemSelected(int index) {
        fragment.ledColor = index;
        AppPreferences.setAlarmLedColor(fragment.mainActivity, index);
        fragment.updateLedColorDescription();
    }
}
