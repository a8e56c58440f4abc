// Stand-in for Google Mobile Ads' UnifiedNativeAd: the native ad's texts. No ad ever loads here,
// so no instance is ever handed to OnUnifiedNativeAdLoadedListener.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();
}
