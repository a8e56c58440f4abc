/*
 * Handles a pick in the LED flash dialog: the chosen 0-based index becomes the fragment's
 * ledPattern and is saved, and then the flash description is redrawn.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

final class LedPatternListener implements ListChoiceDialog.OnListItemListener {
    final AlarmPrefFragment fragment;


    LedPatternListener(AlarmPrefFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onItemSelected(int index) {
        fragment.ledPattern = index;
        AppPreferences.setAlarmLedPattern(fragment.mainActivity, index);
        fragment.updateLedPatternDescription();
    }
}
