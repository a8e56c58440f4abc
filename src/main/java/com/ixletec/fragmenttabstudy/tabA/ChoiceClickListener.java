/*
 * Handles a tap on one choice of an area dialog: it closes the dialog and stores, as the
 * fragment's wave area, the id at that choice's position in the saved area list.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

import vn.dralevia.android.tv.common.AppPreferences;

final class ChoiceClickListener implements View.OnClickListener {
    final ProgramGuideFragment outer;
    final AlertDialog dialog;
    final ProgramGuideFragment fragment;
    final int index;

    ChoiceClickListener(ProgramGuideFragment programGuideFragment, AlertDialog alertDialog, ProgramGuideFragment programGuideFragment2, int position) {
        this.outer = programGuideFragment;
        this.dialog = alertDialog;
        this.fragment = programGuideFragment2;
        this.index = position;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        this.fragment.dialogOpen = false;
        final String listAreaId = AppPreferences.getListAreaId(this.outer.mainActivity);
        // The saved list is comma-separated, so index picks one entry: "12,40,7" with index 1
        // gives 40; an entry that is not an integer makes parseInt throw NumberFormatException.
        final String[] array = listAreaId.split(",");
        this.outer.waveAreaId = Integer.parseInt(array[this.index]);
    }
}
