/*
 * Applies a pick from the my-area dialog. originId is used as an index into editor.myAreas, and
 * that entry's area id becomes the editor's position and savedAreaId. It is then stored through
 * AppPreferences, and the slot's selection and name are loaded again.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.MyAreaEntity;
import vn.dralevia.android.tv.widget.AreaSelectDialog;

/**
 * Listens to selection of an area from the area selector.
 */
final class AreaSelectedListener implements AreaSelectDialog.AreaSelectListener {
    private final MyAreaEditorFragment editor;

    AreaSelectedListener(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onSelected(int originId)
    {
        editor.selectedIndex = originId;

        // With an empty myAreas, position stays as it was but is still stored, and the slot is
        // still reloaded.
        if (editor.myAreas != null && editor.myAreas.size() > 0) {
            MyAreaEntity myAreaEntity = editor.myAreas.get(editor.selectedIndex);
            editor.position = myAreaEntity.getAreaId();
            MyAreaEditorFragment.savedAreaId = editor.position;
        }
        AppPreferences.setSetupSex(editor.mainActivity, editor.position);
        editor.startStationLoad();

        editor.updateMyAreaName();
    }
}
