/*
 * Handles a loaded unified native ad: it fills the given ad view through
 * SearchFragment.populateNativeAdView, then chains the load of the next slot.
 */
package com.ixletec.fragmenttabstudy.tabA;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

final class SearchNativeAdLoadedListener
  implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
{
  final SearchFragment fragment;
  final UnifiedNativeAdView adView;
  /**
   * Index of the ad slot this listener fills. The next load uses this index plus one.
   */
  final int index;
  
  SearchNativeAdLoadedListener(SearchFragment fragment, UnifiedNativeAdView adView, int index)
  {
    this.fragment = fragment;
    this.adView = adView;
    this.index = index;
  }
  
  public final void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd)
  {
    SearchFragment.populateNativeAdView(nativeAd, adView);
    // Load the next native ad shortly after this one is shown
    fragment.handler.postDelayed(new Runnable()
    {
      public final void run()
      {
        // Runs on the fragment's handler 300 ms later, so a loaded slot 0 leads to a request for
        // slot 1, and so on.
        SearchFragment.loadNativeAd(SearchNativeAdLoadedListener.this.fragment, SearchNativeAdLoadedListener.this.index + 1);
      }
    }, 300L);
  }
}
