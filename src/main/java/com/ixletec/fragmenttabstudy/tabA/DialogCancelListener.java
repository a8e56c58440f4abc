/*
 * Clears the fragment's dialogOpen flag when the dialog is cancelled, for example by the back key,
 * so that path leaves the same state as the buttons that close it.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ProgramGuideFragment outer;
    final ProgramGuideFragment fragment;

    DialogCancelListener(ProgramGuideFragment programGuideFragment, ProgramGuideFragment programGuideFragment2) {
        this.outer = programGuideFragment;
        this.fragment = programGuideFragment2;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.fragment.dialogOpen = false;
    }
}
