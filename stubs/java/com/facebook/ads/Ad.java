// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.Ad (no registry here serves it).
package com.facebook.ads;

public interface Ad {
}
