// Stand-in for Google Mobile Ads' AdListener: the ad events, each doing nothing unless overridden.
// Here only onAdFailedToLoad is ever called (no ad ever loads).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
