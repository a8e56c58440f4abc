package com.ixletec.fragmenttabstudy.tabA;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import vn.dralevia.android.tv.common.ProgramFormatter;

/**
 * Keeps the area name within a display width of 20.
 */
final class AreaEditorFragment$6
  implements TextWatcher
{
  final AreaEditorFragment fragment;
  final EditText text;

  AreaEditorFragment$6(AreaEditorFragment fragment, EditText text)
  {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void afterTextChanged(Editable editable)
  {
    editable.toString();
    new StringBuilder().append(ProgramFormatter.displayWidth(editable.toString()));
    if ((editable != null) && (editable.length() > 0))
    {
      // revert to the last accepted text once the display width exceeds 20
      if ((ProgramFormatter.displayWidth(editable.toString()) > 20) && (ProgramFormatter.displayWidth(editable.toString()) != fragment.lastTextWidth))
      {
        // setText runs this watcher again. The restored text passes the check, so it is recorded
        // and the watcher does not loop.
        this.text.setText(fragment.lastText);
      }
      else
      {
        // Only accepted text is recorded as the fallback.
        fragment.lastTextWidth = ProgramFormatter.displayWidth(editable.toString());
        fragment.lastText = editable.toString();
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence sequence, int start, int before, int count)
  {
  }
}
