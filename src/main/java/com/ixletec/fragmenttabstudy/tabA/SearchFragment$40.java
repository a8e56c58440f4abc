package com.ixletec.fragmenttabstudy.tabA;

final class SearchFragment$40
  implements Runnable
{
  final SearchFragment fragment;
  
  SearchFragment$40(SearchFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public final void run()
  {
    // Starts the native ad sequence at index 0; each loaded ad requests the next.
    SearchFragment.loadNativeAd(fragment, 0);
  }
}
