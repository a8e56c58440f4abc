/*
 * Applies the rename dialog. The dialog is closed first; then a non-empty name that differs from
 * the selection's current one is stored in the selection, shown in the name view and saved through
 * the editor's save thread.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class RenameOkListener
        implements View.OnClickListener {

    private AlertDialog mAlertDialog;
    private EditText mEditText;
    private final MyAreaEditorFragment editor;

    public RenameOkListener(AlertDialog alertDialog, EditText editText, MyAreaEditorFragment editor) {
        mAlertDialog = alertDialog;
        mEditText = editText;
        this.editor = editor;
    }
    @Override
    public void onClick(View v) {
        mAlertDialog.dismiss();
        String s = mEditText.getText().toString();
        // An empty field closes the dialog without renaming, and the same name as before changes
        // nothing.
        if (s != null && s.length() > 0) {
            if (!s.equals(MyAreaEditorFragment.selection.getName())) {
                MyAreaEditorFragment.selection.setName(s);
                editor.myAreaNameView.setText(s);
                editor.pollThread.markSaveRequested();
                // Tells the list of my areas (AreaEditorFragment) that a name has changed.
                AreaEditorFragment.nameUpdate = true;
            }
        }

    }
}
