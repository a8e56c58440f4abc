// Stand-in for the nend ad SDK's NendAdInterstitial: only its completion listener and status type
// are used (implemented, never registered). Ads show nothing here, so the only status it could
// report is a failed request.
package net.nend.android;

public class NendAdInterstitial {

    public interface OnCompletionListener {
        void onCompletion(NendAdInterstitialStatusCode statusCode);
    }

    public enum NendAdInterstitialStatusCode {
        FAILED_AD_REQUEST
    }
}
