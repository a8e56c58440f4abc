/*
 * Takes the picked volume entry, whose 0-based index is stored as is (0 to 4), saves it to the
 * fragment and AppPreferences, and redraws the volume description.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

final class VolumeListener implements ListChoiceDialog.OnListItemListener {
    final AlarmPrefFragment fragment;


    VolumeListener(AlarmPrefFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onItemSelected(int selected) {
        fragment.soundVolume = selected;
        AppPreferences.setAlarmSoundVolume(fragment.mainActivity, selected);
        fragment.updateVolumeDescription();
    }
}
