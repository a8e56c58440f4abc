/*
 * Handles the yes button of the backup/restore selector by opening a second confirmation dialog
 * whose text depends on whether a backup or a restore is pending. The dialog's OK button gets a
 * RestoreConfirmListener carrying the same email, password and flag, and that listener performs
 * the upload or the restore. Its cancel button only dismisses the dialog. The selector panel is
 * hidden as the dialog opens.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import tv.belteren.R;

import vn.dralevia.android.tv.common.PopupDialogs;

final class BackupConfirmListener implements View.OnClickListener {
    private final SettingsFragment fragment;
    private final Boolean isBackup;
    private final String email;
    private final String password;

    BackupConfirmListener(SettingsFragment fragment, Boolean isBackup, String email, String password) {
        this.fragment = fragment;
        this.isBackup = isBackup;
        this.email = email;
        this.password = password;
    }

    @Override
    public final void onClick(View view) {
        fragment.hideSelector();
        final View dialogView = LayoutInflater.from(fragment.mainActivity).inflate(R.layout.dialog_confirm_backup, (ViewGroup) fragment.rootView.findViewById(R.id.dialog_root_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
        builder.setView(dialogView);
        final TextView descriptionTextView = (TextView) dialogView.findViewById(R.id.details_description);
        // isBackup is a Boolean unboxed here, so a null flag would throw NullPointerException.
        if (isBackup) {
            descriptionTextView.setText(fragment.mainActivity.getString(R.string.confirm_backup_last_time));
        } else {
            descriptionTextView.setText(fragment.mainActivity.getString(R.string.confirm_restore_last_time));
        }
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        final AlertDialog alertDialog = builder.show();
        final Window dialogWindow = alertDialog.getWindow();
        // Width comes from PopupDialogs.dialogWidth and the dialog is centred; the changed
        // attributes only take effect once written back with setAttributes.
        final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = PopupDialogs.dialogWidth;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // The OK listener gets the shown dialog so it can dismiss it after starting the backup or
        // restore.
        okButton.setOnClickListener(new RestoreConfirmListener(fragment, email, password, isBackup, alertDialog));
        cancelButton.setOnClickListener(new CancelDialogListener(fragment, alertDialog));
        fragment.hideSelector();
    }
}
