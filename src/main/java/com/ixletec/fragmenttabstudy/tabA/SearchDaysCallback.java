/*
 * Stores the days picked in a DayListDialog as the fragment's selectedDayList, replacing any
 * earlier list with the one the dialog passes.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.ArrayList;

import unnamed.DayListDialog;

final class SearchDaysCallback
  implements DayListDialog.DayListCallback
{
  final SearchFragment fragment;
  
  SearchDaysCallback(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onDaysSelected(ArrayList<Integer> days)
  {
    fragment.selectedDayList = days;
    fragment.selectedDayList.size();
  }
}
