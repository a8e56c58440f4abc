/*
 * Handles the channel picker dialog: both outcomes mark the guide's dialog as closed, and a
 * selection is turned into a wave id and applied as the guide's area when needed.
 */
package com.ixletec.fragmenttabstudy.tabA;

import tv.calleza.AppConstants;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.widget.ChannelPickerDialog;

final class ChannelPickerListener implements ChannelPickerDialog.WaveSelectionListener {
    final ProgramGuideFragment fragment;
    final ProgramGuideFragment guide;

    ChannelPickerListener(ProgramGuideFragment programGuideFragment, ProgramGuideFragment programGuideFragment2) {
        this.fragment = programGuideFragment;
        this.guide = programGuideFragment2;
    }

    @Override
    public final void onSelect(int i) {
        this.guide.dialogOpen = false;
        // Below 1001 the code is a row of the tab-0 list, which lists the waves from 1; the area
        // shown is that wave.
        if (i < 1001) {
            i = new TvListDatabase(this.guide.mainActivity).loadAll().get(i - 1).getId();
        }
        final int decodedId = AppConstants.decodeAreaId(this.guide.areaId);
        // applyArea runs when the chosen id differs from the current areaId, or when decodeAreaId
        // gives anything but -1 for the current one; re-picking the current area is skipped only
        // when it decodes to -1.
        if (this.guide.areaId != i || decodedId != -1) {
            this.guide.applyArea(i);
        }
    }

    @Override
    public final void onConfirm() {
        this.guide.dialogOpen = false;
    }
}
