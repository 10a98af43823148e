// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdListener (no registry here serves it).
package com.facebook.ads;

public interface AdListener {
    /** The ad has loaded. */
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad was seen. */
    void onLoggingImpression(Ad ad);
}
