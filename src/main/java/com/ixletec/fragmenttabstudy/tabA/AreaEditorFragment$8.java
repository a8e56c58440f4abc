package com.ixletec.fragmenttabstudy.tabA;

import android.app.AlertDialog;
import android.view.View;

/**
 * Cancel button of the add-area dialog. It closes the dialog without saving.
 */
final class AreaEditorFragment$8
  implements View.OnClickListener
{
  final AreaEditorFragment fragment;
  final AlertDialog dialog;

  AreaEditorFragment$8(AreaEditorFragment fragment, AlertDialog dialog)
  {
    this.fragment = fragment;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    this.dialog.dismiss();
  }
}
