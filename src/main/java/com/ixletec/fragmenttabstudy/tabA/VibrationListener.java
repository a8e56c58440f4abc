/*
 * Backs the vibration pattern dialog. A click stores the item index as the pattern, while a toggle
 * plays that entry's pattern once from its integer-array resource so the user can feel it.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Vibrator;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.widget.ListActionDialog;

final class VibrationListener implements ListActionDialog.OnListActionListener {
    final AlarmPrefFragment fragment;
    final int[] resourceIds;

    VibrationListener(AlarmPrefFragment fragment, int[] resourceIds) {
        this.fragment = fragment;
        this.resourceIds = resourceIds;
    }


    @Override
    public final void onItemClicked(int index) {
        fragment.vibPattern = index;
        AppPreferences.setAlarmVibrationPattern(fragment.mainActivity, index);
    }

    @Override
    public final void onItemToggled(int index) {
        int[] pattern = fragment.getResources().getIntArray(resourceIds[index]);
        if (pattern != null) {
            // Vibrator.vibrate takes long timings, so the int resource values are widened one by
            // one; repeat index -1 plays the pattern a single time.
            long[] longPattern = new long[pattern.length];
            for (int i = 0; i < pattern.length; ++i) {
                longPattern[i] = pattern[i];
            }

            Vibrator vibrator = (Vibrator) fragment.mainActivity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            vibrator.vibrate(longPattern, -1);
        }
    }
}
