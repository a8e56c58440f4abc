/*
 * Text watcher for the rename field that keeps editor.nameText and nameLength in step with the
 * last accepted text, and puts nameText back into the field when the new text is wider than 20.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import vn.dralevia.android.tv.common.ProgramFormatter;

final class AreaNameWatcher implements TextWatcher {
    private final MyAreaEditorFragment editor;
    private final EditText editText;

    public AreaNameWatcher(MyAreaEditorFragment editor, EditText editText) {
        this.editor = editor;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable mEdit) {
        String text = mEdit.toString();
        if (mEdit != null && mEdit.length() > 0) {
            // setText re-enters this method with nameText. Text whose width equals nameLength is
            // kept even when it is above 20, and an emptied field changes neither nameText nor
            // nameLength.
            if ((ProgramFormatter.displayWidth(mEdit.toString()) > 20) && (ProgramFormatter.displayWidth(mEdit.toString()) != editor.nameLength))
                editText.setText(editor.nameText);
            else {
                editor.nameLength = ProgramFormatter.displayWidth(mEdit.toString());
                editor.nameText = mEdit.toString();
            }
        }
    }
}
