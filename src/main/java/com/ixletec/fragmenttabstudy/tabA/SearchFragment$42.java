package com.ixletec.fragmenttabstudy.tabA;

import com.google.android.gms.ads.AdListener;

final class SearchFragment$42
  extends AdListener
{
  final SearchFragment fragment;
  
  SearchFragment$42(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  /**
   * Load failures are ignored; nothing here retries or requests another ad.
   */
  public final void onAdFailedToLoad(int errorCode) {}
}
