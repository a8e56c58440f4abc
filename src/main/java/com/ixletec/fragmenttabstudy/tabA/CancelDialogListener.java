/*
 * Cancel-button listener that dismisses the given confirmation dialog, skipping the call when no
 * dialog was passed.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

final class CancelDialogListener implements View.OnClickListener {
    final AlertDialog dialog;
    final SettingsFragment fragment;

    CancelDialogListener(SettingsFragment fragment, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
