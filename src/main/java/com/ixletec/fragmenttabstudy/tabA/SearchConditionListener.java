/*
 * Relays each check change from a MultiSelectGridDialog to SearchFragment.onMultiGridChecked for
 * the owning fragment, passing the item index and its new checked state.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.MultiSelectGridDialog;

final class SearchConditionListener
  implements MultiSelectGridDialog.GridItemCheckListener
{
  final SearchFragment fragment;
  
  SearchConditionListener(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onItemChecked(int index, Boolean checked)
  {
    SearchFragment.onMultiGridChecked(fragment, index, checked);
  }
}
