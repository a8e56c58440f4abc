package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.model.MyAreaEntity;

/**
 * OK button of the add-area dialog. An empty name only closes the dialog.
 */
final class AreaEditorFragment$7
  implements View.OnClickListener
{
  final AreaEditorFragment fragment;
  final EditText text;
  final AreaEditorFragment buffer;
  final AlertDialog dialog;

  AreaEditorFragment$7(AreaEditorFragment fragment, EditText text, AreaEditorFragment buffer, AlertDialog dialog)
  {
    this.fragment = fragment;
    this.text = text;
    this.buffer = buffer;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    String name = this.text.getText().toString();
    if ((name != null) && (name.length() > 0))
    {
      this.buffer.nameStore.saveName(name);
      String[] areaIds = AppPreferences.getListAreaId(fragment.mainActivity).split(",");
      // pick the first area id below 10 that is not in use yet
      for (int i = 0; i < 10; i++)
      {
        // If ids 0 to 9 are all in use, nextAreaId keeps its previous value.
        if (!Arrays.asList(areaIds).contains(String.valueOf(i)))
        {
          new StringBuilder().append(i).append("@@@");
          this.buffer.nextAreaId = i;
          break;
        }
      }
      fragment.myAreas.add(new MyAreaEntity(fragment.nextAreaId, name));
      fragment.selectedAreas.clear();
      fragment.areaAdapter = fragment.new AreaAdapter(fragment.myAreas, fragment.mainActivity);
      fragment.areaList.setAdapter(fragment.areaAdapter);
      // The new id is appended to the stored list, e.g. "0,1,2" becomes "0,1,2,3".
      String listAreaId = AppPreferences.getListAreaId(fragment.mainActivity) + "," + fragment.nextAreaId;
      AppPreferences.setListAreaId(fragment.mainActivity, listAreaId);
      AreaEditorFragment.startLoad(this.buffer);
      if (this.buffer.loadThread != null)
        this.buffer.loadThread = null;
      // A new load thread replaces the previous reference. The old thread is not stopped here.
      this.buffer.loadThread = fragment.new AreaLoadThread();
      this.buffer.loadThread.prepare();
      this.buffer.loadThread.start();
    }
    this.dialog.dismiss();
  }
}
