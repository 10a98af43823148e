// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.InterstitialAdListener (no registry here serves it).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    /** The interstitial is shown. */
    void onInterstitialDisplayed(Ad ad);

    /** The interstitial was closed. */
    void onInterstitialDismissed(Ad ad);
}
