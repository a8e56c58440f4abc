/*
 * Opens the BS/CS area dialog on a tap, by creating a BcsAreaDialog bound to the editor and
 * calling show3, which lists the loaded BS/CS areas.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

/**
 * Button listener for the bcs/terrestrial switching button.
 */
final class BcsButtonListener implements View.OnClickListener {
    private final MyAreaEditorFragment editor;

    BcsButtonListener(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    public void onClick(View view)
    {
        MyAreaEditorFragment.BcsAreaDialog dialog = editor.new BcsAreaDialog();
        dialog.show3();
    }
}
