// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdView (no registry here serves it):
// a plain view, no network.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** Loads the banner. */
    public void loadAd() {
    }
}
