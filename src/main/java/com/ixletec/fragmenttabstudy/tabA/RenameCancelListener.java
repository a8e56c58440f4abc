/*
 * Closes the rename dialog on a tap; the name in the selection and on screen stays as it was.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

final class RenameCancelListener implements View.OnClickListener {

    private AlertDialog mAlertDialog;
    public RenameCancelListener(AlertDialog alertDialog) {
        mAlertDialog= alertDialog;
    }

    @Override
    public void onClick(View v) {
        mAlertDialog.dismiss();

    }
}
