/*
 * Forwards the index chosen in an AreaListDialog to SearchFragment.onAreaSelected for the fragment
 * it was built with.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.widget.AreaListDialog;

final class SearchAreaListener
  implements AreaListDialog.AreaListListener
{
  final SearchFragment fragment;
  
  SearchAreaListener(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onSelected(int index)
  {
    SearchFragment.onAreaSelected(fragment, index);
  }
}
