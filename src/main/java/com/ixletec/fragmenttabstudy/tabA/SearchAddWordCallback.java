/*
 * Confirm callback for the dialog that asks to save the shown keyword; confirming hands the
 * fragment to SearchFragment.onDialogConfirmed.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class SearchAddWordCallback
  implements ConfirmCallback
{
  final SearchFragment fragment;
  
  SearchAddWordCallback(SearchFragment fragment)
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
