// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest (no registry here serves it).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
