// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener (no registry here serves it).
package com.google.android.gms.ads;

/**
 * The SDK's class also has onAdLoaded and onAdFailedToLoad.
 */
public abstract class AdListener {
    /** The ad was closed. */
    public void onAdClosed() {
    }
}
