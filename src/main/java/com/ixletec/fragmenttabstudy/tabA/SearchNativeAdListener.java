/*
 * Ad listener for the fragment's native ads. A failed load is ignored here, so nothing follows it.
 */
package com.ixletec.fragmenttabstudy.tabA;

import com.google.android.gms.ads.AdListener;

final class SearchNativeAdListener
  extends AdListener
{
  final SearchFragment fragment;
  
  SearchNativeAdListener(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void onAdFailedToLoad(int errorCode) {}
}
