/*
 * Handles the confirm button of an area dialog: it clears the activity-wide flag that closes the
 * my-area editor on resume, selects the area at the stored position, then closes the dialog.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

final class ConfirmClickListener implements View.OnClickListener {
    final ProgramGuideFragment outer;
    final ProgramGuideFragment fragment;
    final int position;
    final AlertDialog dialog;

    ConfirmClickListener(ProgramGuideFragment programGuideFragment, ProgramGuideFragment programGuideFragment2, int position, AlertDialog alertDialog) {
        this.outer = programGuideFragment;
        this.fragment = programGuideFragment2;
        this.position = position;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The flag is static, so every reader in the app sees the change, and it is cleared before
        // selectArea so that call already sees it false.
        AppMainTabActivity.closeMyAreaEditorOnResume = false;
        this.fragment.selectArea(this.position);
        this.fragment.dialogOpen = false;
        this.dialog.dismiss();
    }
}
