package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class SearchFragment$35
  implements ConfirmCallback
{
  final SearchFragment fragment;
  
  SearchFragment$35(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onCancel() {}
  
  /**
   * Only confirming acts here; cancelling leaves the fragment untouched.
   */
  public final void onConfirm()
  {
    SearchFragment.onDialogConfirmed(fragment);
  }
}
