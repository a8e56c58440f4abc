/*
 * Click listener for one search result row. It records the adapter item at its fixed position as
 * the selected program, then opens it.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;

import vn.dralevia.android.tv.model.ProgramItem;

final class SearchResultClickListener
  implements View.OnClickListener
{
  final SearchFragment fragment;
  final int position;
  
  SearchResultClickListener(SearchFragment fragment, int position)
  {
    this.fragment = fragment;
    this.position = position;
  }
  
  public final void onClick(View view)
  {
    // Must be set before openSelectedProgram, which receives only the fragment.
    fragment.selectedProgram = ((ProgramItem)fragment.adapter.getItem(position));
    SearchFragment.openSelectedProgram(fragment);
  }
}
