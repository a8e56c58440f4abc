/*
 * Forwards a GridSelectDialog selection, with the item index and the selected flag, to
 * SearchFragment.onGridSelected for the fragment it was created with.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.GridSelectDialog;

final class SearchWaveListener
  implements GridSelectDialog.OnGridSelectListener
{
  final SearchFragment fragment;
  
  SearchWaveListener(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onItemSelected(int index, Boolean selected)
  {
    SearchFragment.onGridSelected(fragment, index, selected);
  }
}
