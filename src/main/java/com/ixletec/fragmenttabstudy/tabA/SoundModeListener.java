/*
 * Applies a choice from one of the three sound mode dialogs. The row number given at construction
 * selects which fragment field and preference receive it: 0 for default, 1 for silent mode, 2 for
 * call, and any other value falls through to default. The descriptions are then redrawn.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

final class SoundModeListener implements ListChoiceDialog.OnListItemListener {
    final AlarmPrefFragment fragment;
    final int mode;

    SoundModeListener(AlarmPrefFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }


    @Override
    public final void onItemSelected(int index) {
        // Dialog indices are 0-based while stored modes run from 1 to 4, so picking the first
        // entry saves 1.
        int selected = index + 1;

        switch (mode) {
            case 1: {
                fragment.silentModeSoundMode = selected;
                AppPreferences.setAlarmModeOnMannerMode(fragment.mainActivity, selected);
            }
            break;
            case 2: {
                fragment.callSoundMode = selected;
                AppPreferences.setAlarmModeOnCall(fragment.mainActivity, selected);
            }
            break;
            case 0:
            default: {
                fragment.defaultSoundMode = selected;
                AppPreferences.setAlarmModeOnDefault(fragment.mainActivity, selected);
            }
            break;
        }

        fragment.updateSoundDescriptions();
    }
}
