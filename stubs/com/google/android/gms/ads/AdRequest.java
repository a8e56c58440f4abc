// Stand-in for Google Mobile Ads' AdRequest and its Builder: a request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {

    /** The answer to every load here: no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
