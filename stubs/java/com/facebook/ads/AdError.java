// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdError (no registry here serves it).
package com.facebook.ads;

public class AdError {
}
