/*
 * Passes each check or uncheck in a GridCheckDialog, with its item index, to
 * SearchFragment.onGridChecked for the fragment it was built with.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.GridCheckDialog;

final class SearchGenreListener
  implements GridCheckDialog.OnGridCheckListener
{
  final SearchFragment fragment;
  
  SearchGenreListener(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onItemChecked(int index, Boolean checked)
  {
    SearchFragment.onGridChecked(fragment, index, checked);
  }
}
