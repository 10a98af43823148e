/*
 * Picks one ad network for the object's life, the Facebook SDK when the Facebook app package is
 * installed and AdMob otherwise, then loads banners, native ads and interstitials through it.
 * Every public entry point first checks that the network is available and that AdPreferences has
 * ads enabled. loadInterstitial must run before showInterstitial, otherwise there is no loaded ad
 * and the listener is called at once. Each showInterstitial call ends in exactly one path: the ad
 * is shown and the close callback reports the stored request code later, or nothing is shown and
 * the listener is called straight away.
 */
package vim.lab.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.util.NetworkUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import vim.lab.beautycamera.R;

public class AdLoader {
    /**
     * Used to build every SDK object, read ad unit ids from resources and look up AdPreferences.
     */
    Context context;
    /**
     * Holds the value from the most recent showInterstitial call; both interstitial close
     * callbacks read it, so a newer call overwrites the code an earlier pending ad will report.
     */
    int requestCode;

    //Ad Options
    boolean useFacebook = false;

    //Facebook
    private InterstitialAd fbInterstitial = null;
    /**
     * Replaced on each loadNativeAd call; the load callback reads this field, not a captured copy.
     */
    NativeAd nativeAd;
    LinearLayout nativeAdView;

    //AdmobInterstitial
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial = null;

    //Listener
    AdClosedListener listener;

    /**
     * The network choice is made once here; installing or removing the Facebook app later does not
     * change it.
     */
    public AdLoader(Context context, AdClosedListener listener) {
        this.listener = listener;
        this.context = context;
        this.useFacebook = isFacebookInstalled();
    }

    /**
     * Loading is asynchronous: the container gets its ad view only in onAdLoaded, so on error it
     * stays as it was.
     */
    private void loadNativeAd(LinearLayout adContainer) {
        nativeAd = new NativeAd(context, context.getResources().getString(R.string.fb_native_id));
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Drops any earlier view registration before registerViewForInteraction below
                // binds the container again.
                if (nativeAd.isAdLoaded()) {
                    nativeAd.unregisterView();
                }
                // Inflate Native Ad into Container
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with attachToRoot false so it gets the container's layout params, then
                // attached by the explicit addView.
                nativeAdView = (LinearLayout) inflater.inflate(R.layout.ad_unit, adContainer, false);
                adContainer.addView(nativeAdView);

                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                // Download and display the cover image.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add the AdChoices icon
                LinearLayout adChoicesContainer = nativeAdView.findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // The whole container is registered as the ad's view, but only the title and
                // call-to-action button take clicks.
                nativeAd.registerViewForInteraction(adContainer, clickableViews);
            }

            // Load failures are ignored, so no ad layout is inflated.
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so the result
     * depends only on whether it is installed.
     */
    private boolean isFacebookInstalled() {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void loadInterstitial() {
        AdPreferences prefs = AdPreferences.getInstance(context);
        if(NetworkUtil.isNetworkAvailable(context) && prefs.isAdsEnabled()) {
            if(useFacebook) {
                // Each call builds a new interstitial and replaces the previous one in the field.
                fbInterstitial = new InterstitialAd(context,context.getResources().getString(R.string.fb_interstitial_id));
                fbInterstitial.loadAd();
                try {
                    fbInterstitial.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onAdLoaded(Ad ad) {

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            // The close callback reports the request code stored by the last
                            // showInterstitial call.
                            listener.onAdClosed(requestCode);
                            // Starts loading the next ad so a later showInterstitial finds one
                            // ready.
                            fbInterstitial.loadAd();
                        }
                    });
                } catch (Exception e) {
                    Log.e("Ads", e.getMessage());
                }
            } else {
                // AdMob path: the listener is set before the first request so the close event is
                // never missed.
                adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
                adMobInterstitial.setAdUnitId(context.getString(R.string.admob_interstitial_id));
                adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener(){

                    @Override
                    public void onAdClosed() {
                        // Preloads the next ad before notifying the listener.
                        requestAdMobInterstitial();
                        listener.onAdClosed(requestCode);
                    }
                });
                requestAdMobInterstitial();
            }
        }
    }

    /**
     * Example: showInterstitial(7) with no loaded ad calls onAdClosed(7) synchronously; with a
     * loaded ad, onAdClosed(7) comes from the dismissal callback.
     */
    public void showInterstitial(int requestCode) {
        // Stored so the asynchronous close callbacks can report the right request code.
        this.requestCode = requestCode;
        AdPreferences prefs = AdPreferences.getInstance(context);
        if(NetworkUtil.isNetworkAvailable(context) && prefs.isAdsEnabled()) {
            if(useFacebook) {
                // Covers both loadInterstitial never having been called and a load that is still
                // pending or failed.
                if(fbInterstitial != null && fbInterstitial.isAdLoaded()) {
                    fbInterstitial.show();
                } else
                    listener.onAdClosed(requestCode);
            } else {
                if(adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                } else
                    listener.onAdClosed(requestCode);
            }
        } else
            listener.onAdClosed(requestCode);
    }

    /**
     * With Facebook, a native ad fills the container and the AdMob banner is hidden; with AdMob,
     * the reverse. When offline or with ads disabled, both are hidden.
     */
    public void loadBanner(AdView adBanner, LinearLayout container) {
        AdPreferences prefs = AdPreferences.getInstance(context);
        if(NetworkUtil.isNetworkAvailable(context) && prefs.isAdsEnabled()) {
            if(useFacebook) {
                loadNativeAd(container);
                adBanner.setVisibility(View.GONE);
            }
            else {
                adBanner.loadAd(new AdRequest.Builder().build());
                container.setVisibility(View.GONE);
            }
        }
        else {
            container.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the LinearLayout overload, except that the Facebook path adds a standard 50dp-high
     * banner view instead of a native ad.
     */
    public void loadBanner(AdView adBanner, RelativeLayout container) {
        AdPreferences prefs = AdPreferences.getInstance(context);
        if(NetworkUtil.isNetworkAvailable(context) && prefs.isAdsEnabled()) {
            if (useFacebook) {
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, context.getResources().getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);
                container.addView(adView);
                adView.loadAd();
                adBanner.setVisibility(View.GONE);
            } else {
                adBanner.loadAd(new AdRequest.Builder().build());
                container.setVisibility(View.GONE);
            }
        }
        else {
            container.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
        }
    }
    /**
     * Needs adMobInterstitial to have been created by loadInterstitial on the AdMob path; each
     * call sends a fresh request.
     */
    public void requestAdMobInterstitial() {
        adMobInterstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Receives the request code given to showInterstitial, whether an ad was shown or skipped.
     */
    public interface AdClosedListener {
        void onAdClosed(int requestCode);
    }
}
