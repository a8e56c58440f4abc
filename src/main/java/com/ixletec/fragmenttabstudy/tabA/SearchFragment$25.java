package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.GridSelectDialog;

final class SearchFragment$25
  implements GridSelectDialog.OnGridSelectListener
{
  final SearchFragment fragment;
  
  SearchFragment$25(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Passes each grid item's index and new selected state to the fragment.
   */
  public final void onItemSelected(int index, Boolean selected)
  {
    SearchFragment.onGridSelected(fragment, index, selected);
  }
}
