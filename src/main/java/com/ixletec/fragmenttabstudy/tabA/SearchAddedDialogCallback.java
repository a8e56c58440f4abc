/*
 * Confirm callback whose cancel calls SearchFragment.onDialogCancelled unless it was built with
 * silent set. Confirm does nothing.
 */
package com.ixletec.fragmenttabstudy.tabA;

import vn.dralevia.android.tv.common.ConfirmCallback;

final class SearchAddedDialogCallback
  implements ConfirmCallback
{
  final SearchFragment fragment;
  final boolean silent;
  
  SearchAddedDialogCallback(SearchFragment fragment, boolean silent)
  {
    this.fragment = fragment;
    this.silent = silent;
  }
  
  public final void onCancel()
  {
    // When silent is true, cancelling leaves the fragment untouched.
    if (!silent)
    {
      SearchFragment.onDialogCancelled(fragment);
    }
  }
  
  public final void onConfirm() {}
}
