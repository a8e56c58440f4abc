// Stand-in for Google Mobile Ads' UnifiedNativeAdView: a frame that holds a native ad's views.
// No ad ever loads here, so it stays as laid out.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    // No ad ever loads, so the views and the ad handed in are not kept.
    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setNativeAd(UnifiedNativeAd ad) {
    }
}
