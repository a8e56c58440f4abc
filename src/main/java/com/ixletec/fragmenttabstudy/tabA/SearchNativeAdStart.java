/*
 * Runnable that starts the fragment's native ad loading at slot index 0.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class SearchNativeAdStart
  implements Runnable
{
  final SearchFragment fragment;
  
  SearchNativeAdStart(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void run()
  {
    SearchFragment.loadNativeAd(fragment, 0);
  }
}
