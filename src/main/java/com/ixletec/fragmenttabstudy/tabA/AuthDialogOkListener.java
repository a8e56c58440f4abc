/*
 * Handles the OK button of the email/password dialog. When the form validator passes, it hides the
 * soft keyboard, sends the trimmed credentials to SettingsFragment.fetchBackup with the dialog's
 * backup-or-restore flag, and closes the dialog. If validation fails, the dialog stays open.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import unnamed.FormValidator;

final class AuthDialogOkListener implements View.OnClickListener {

    private final SettingsFragment fragment;
    private final FormValidator validator;
    private final EditText passwordInput;
    private final Boolean isBackup;
    private final EditText emailInput;
    private final AlertDialog dialog;

    AuthDialogOkListener(SettingsFragment fragment, FormValidator validator, EditText passWordInput, Boolean isBackup, EditText emailInput, AlertDialog dialog) {
        this.fragment = fragment;
        this.validator = validator;
        this.passwordInput = passWordInput;
        this.isBackup = isBackup;
        this.emailInput = emailInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (validator.validate()) {
            ((InputMethodManager) fragment.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            isBackup.booleanValue();
            // isUploadResult is false, so BackupRestoreCallback treats the reply as a
            // stored-backup lookup and shows the selector, not as an upload result.
            fragment.fetchBackup(emailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), isBackup, false);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
