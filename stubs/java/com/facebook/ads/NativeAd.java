// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.NativeAd (no registry here serves it):
// loading always succeeds on the main thread with fixed texts and a grey icon. No network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    /** Whether the ad is loaded. */
    public boolean isAdLoaded() {
        return loaded;
    }

    /** Detaches the ad from the views registered before. */
    public void unregisterView() {
    }

    /** The icon. */
    public Image getAdIcon() {
        return new Image();
    }

    /** The title. */
    public String getAdTitle() {
        return "Sponsored app";
    }

    /** The body text. */
    public String getAdBody() {
        return "An app you may like.";
    }

    /** The call to action. */
    public String getAdCallToAction() {
        return "Install";
    }

    /** The social context. */
    public String getAdSocialContext() {
        return "Free";
    }

    /**
     * Ignores the views, unlike the SDK, which makes them open the ad when tapped.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
    }

    public static class Image {
    }
}
