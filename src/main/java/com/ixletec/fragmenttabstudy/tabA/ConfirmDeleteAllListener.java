/*
 * On confirmation, removes every selection entry whose index is in checkedPositions, resets the
 * check state, drops the editor's cached rows and requests a save before the list is rebuilt.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import java.util.ArrayList;

import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.widget.AreaList;

final class ConfirmDeleteAllListener implements ConfirmCallback {
    private final MyAreaEditorFragment owner;

    public ConfirmDeleteAllListener(MyAreaEditorFragment editor) {
        this.owner = editor;
    }

    @Override
    public void onConfirm() {
        // Entries are gathered first and then removed with one removeAll, because removing by
        // index one at a time would shift later indexes: with marks 1 and 3, dropping index 1
        // would move the old entry 3 to index 2.
        ArrayList<AreaList.AreaEntry> subItems = new ArrayList<AreaList.AreaEntry>();
        for (int i=0 ; i < MyAreaEditorFragment.selection.size() ;i ++)
            if(MyAreaEditorFragment.checkedPositions.contains(i))
                subItems.add(MyAreaEditorFragment.selection.get(i));
        MyAreaEditorFragment.selection.removeAll(subItems);

        MyAreaEditorFragment.checkedCount = 0;
        owner.checkAllBox.setChecked(false);
        owner.deleteAllView.setVisibility(View.GONE);

        owner.areaId = 0;
        owner.editorItems = null;
        owner.pollThread.markSaveRequested();
        owner.refreshEditorList(false);
        MyAreaEditorFragment.selectionChanged = true;
    }

    @Override
    public void onCancel() {
    }
}
