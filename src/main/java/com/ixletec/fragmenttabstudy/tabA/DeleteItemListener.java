/*
 * On confirmation, removes the selection entry at the stored row index, requests a save and
 * rebuilds the editor rows.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class DeleteItemListener
        implements ConfirmCallback {
    private final MyAreaEditorFragment owner;
    private final int position;
    private final MyAreaEditorFragment editor;

    public DeleteItemListener(MyAreaEditorFragment editor, int position,
                              MyAreaEditorFragment owner) {
        this.owner = editor;
        this.position = position;
        this.editor = owner;
    }

    @Override
    public void onConfirm() {
        MyAreaEditorFragment.selection.remove(position);
        editor.pollThread.markSaveRequested();

        // All row marks are dropped, because removing an entry shifts the indexes that
        // checkedPositions holds and would leave marks on the wrong rows.
        MyAreaEditorFragment.checkedCount = 0;
        owner.checkAllBox.setChecked(false);
        owner.deleteAllView.setVisibility(View.GONE);
        MyAreaEditorFragment.checkedPositions.clear();


        editor.refreshEditorList(false);
        MyAreaEditorFragment.selectionChanged = true;
    }

    @Override
    public void onCancel() {
    }

}
