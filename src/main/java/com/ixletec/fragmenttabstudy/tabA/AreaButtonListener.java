/*
 * Opens the dialog that picks the terrestrial area whose stations the selector lists, by creating
 * a BcsSelectDialog on the editor and calling show2.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

/**
 * Button listener for the area/program switching button.
 */
final class AreaButtonListener implements View.OnClickListener {
    private final MyAreaEditorFragment editor;

    AreaButtonListener(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    public void onClick(View view)
    {
        MyAreaEditorFragment.BcsSelectDialog dialog = editor.new BcsSelectDialog();
        dialog.show2();
    }
}
