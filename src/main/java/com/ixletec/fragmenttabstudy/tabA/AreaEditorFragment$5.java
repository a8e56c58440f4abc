package com.ixletec.fragmenttabstudy.tabA;

import unnamed.ArrayUtils;
import unnamed.StringJoiner;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.model.MyAreaEntity;

/**
 * Confirmation handler for deleting the selected areas.
 */
final class AreaEditorFragment$5 implements ConfirmCallback
{
  final AreaEditorFragment fragment;

  AreaEditorFragment$5(AreaEditorFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onConfirm()
  {
    // When every area is selected, preferences are first reset to the default areas "0,1,2", with
    // 1001 as the last selected id.
    if (fragment.selectedAreas.size() == fragment.myAreas.size())
    {
      AppPreferences.setMaxMyProgram(fragment.mainActivity, 3);
      AppPreferences.setListAreaId(fragment.mainActivity, "0,1,2");
      AppPreferences.setFirstTimeUseMySchedule(fragment.mainActivity, true);
      AppPreferences.setLastSelectedMyBangumiId(fragment.mainActivity, 1001);
    }
    // Both lists are comma-separated id strings. An empty string splits into a one-element array
    // holding "".
    String[] areaIds = AppPreferences.getListAreaId(fragment.mainActivity).split(",");
    String[] oldAreaIds = AppPreferences.getListAreaIdOld(fragment.mainActivity).split(",");
    AreaEditorFragment.reloadAreas(fragment);
    int selectedId = AppPreferences.getLastSelectedMyBangumiId(fragment.mainActivity);
    new StringBuilder().append(selectedId).append("==");
    // Areas are removed only while more than three exist.
    if ((fragment.myAreas != null) && (fragment.myAreas.size() > 3))
    {
      Boolean isSelected = false;
      String[] remainingOldIds = oldAreaIds;
      for (int i = 0; i < fragment.selectedAreas.size(); i++)
      {
        MyAreaEntity entity = (MyAreaEntity) fragment.selectedAreas.get(i);
        fragment.myAreas.remove(entity);
        // Stored selection ids are the area id plus 1001, e.g. area 2 is stored as 1003.
        if (selectedId == entity.getAreaId() + 1001)
          isSelected = true;
        areaIds = ArrayUtils.removeElement(areaIds, "" + entity.getAreaId());
        for (int j = 0; j < oldAreaIds.length; j++)
        {
          if (oldAreaIds[j].equals("" + entity.getAreaId()))
            remainingOldIds = ArrayUtils.removeElement(oldAreaIds, "" + entity.getAreaId());
        }
        oldAreaIds = remainingOldIds;
      }
      if ((remainingOldIds != null) && (remainingOldIds.length > 0))
        AppPreferences.setListAreaIdOld(fragment.mainActivity, StringJoiner.join(remainingOldIds, ","));
      else
        AppPreferences.setListAreaIdOld(fragment.mainActivity, "");
      AppPreferences.setListAreaId(fragment.mainActivity, StringJoiner.join(areaIds, ","));
      // Computed from myAreas after the loop has removed the selected entries, and before the
      // selection is cleared.
      AppPreferences.setMaxMyProgram(fragment.mainActivity, fragment.myAreas.size());
      fragment.selectedAreas.clear();
      fragment.loadAreas();
      fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
      fragment.areaList.setAdapter(fragment.areaAdapter);
      // If the deleted areas held the last selected one, the first remaining area becomes the
      // selection.
      if ((fragment.myAreas != null) && (fragment.myAreas.size() > 0) && isSelected)
        AppPreferences.setLastSelectedMyBangumiId(fragment.mainActivity, ((MyAreaEntity) fragment.myAreas.get(0)).getAreaId() + 1001);
    }
    // The flag is set and the list rebuilt whether or not anything was removed.
    MyAreaEditorFragment.selectionChanged = true;
    fragment.loadAreas();
    fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
    fragment.areaList.setAdapter(fragment.areaAdapter);
  }

  @Override
  public void onCancel()
  {
  }
}
