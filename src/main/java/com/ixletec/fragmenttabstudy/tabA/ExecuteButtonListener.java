package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

/**
 * Button listener for button at the execution location of the
 * area selector.
 */
final class ExecuteButtonListener implements View.OnClickListener {
    private final MyAreaEditorFragment editor;

    ExecuteButtonListener(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    public void onClick(View v)
    {
        // Closing the selector also requests a save of the selection.
        editor.hideSelector();
    }
}
