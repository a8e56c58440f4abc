/*
 * Handles the wave dialog for the fragment: both outcomes clear dialogOpen, and a selection then
 * passes the chosen value to setAreaCode.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.WaveDialog;

final class PickerListener implements WaveDialog.WaveSelectionListener {
    final ProgramGuideFragment fragment;

    PickerListener(ProgramGuideFragment programGuideFragment) {
        this.fragment = programGuideFragment;
    }

    @Override
    public final void onSelected(int i) {
        this.fragment.dialogOpen = false;
        this.fragment.setAreaCode(i);
    }

    @Override
    public final void onCancelled() {
        this.fragment.dialogOpen = false;
    }
}
