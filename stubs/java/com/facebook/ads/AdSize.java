// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdSize (no registry here serves it).
package com.facebook.ads;

public class AdSize {
    /** A banner 50 dp high. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
