// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdChoicesView (no registry here serves it):
// a plain view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
