/*
 * Dismisses the given dialog on click; used for the cancel button of the email/password dialog,
 * and unlike CancelDialogListener it does not check for null.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    private final SettingsFragment fragment;
    private final AlertDialog dialog;

    DismissDialogListener(SettingsFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
