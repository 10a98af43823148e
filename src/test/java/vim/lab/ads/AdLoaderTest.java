/*
 * Tests AdLoader's interstitial and banner handling under Robolectric, faking the ads setting, the
 * network state and an installed Facebook app through shadows. Every loader reports closed
 * interstitials into one shared list through its callback. Each test ends by checking either the
 * order of the reported request codes or the visibility of the banner views.
 */
package vim.lab.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every request code the loaders report as closed, in call order; all loaders in one
     * test share it.
     */
    private final List<Integer> closed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The preferences singleton outlives a test's application.
        Field instance = AdPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a fresh preferences object
        // for this test's application.
        instance.set(null, null);
    }

    private AdLoader loader(boolean facebookInstalled) {
        // The installed package stays in the shadow package manager for the rest of the test, so
        // later loaders also see it.
        if (facebookInstalled) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.facebook.katana";
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        return new AdLoader(context, closed::add);
    }

    private void setOnline(boolean online, NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is modelled as no active network at all; online restores the network read
        // earlier.
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void interstitialEndsInAdClosedWhenNoAdIsShown() {
        AdLoader loader = loader(false);
        AdPreferences.getInstance(context).setAdsEnabled(false);
        loader.loadInterstitial();
        shadowOf(getMainLooper()).idle();
        // Ads are off, so request code 1 must come back without any ad being shown.
        loader.showInterstitial(1);

        AdPreferences.getInstance(context).setAdsEnabled(true);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        setOnline(false, network);
        // With ads on but no active network, the show call must still report code 2.
        loader.showInterstitial(2);

        setOnline(true, network);
        // The interstitial is loaded again, but the looper is not idled before showing, so code 3
        // must be reported before any load result lands.
        loader.loadInterstitial();
        loader.showInterstitial(3);
        assertEquals(Arrays.asList(1, 2, 3), closed);
    }

    @Test
    public void loadedInterstitialReportsItsPositionWhenClosed() {
        // The first round runs without the Facebook app and the second with it installed. Each
        // round shows the loaded ad, then shows again after the reload.
        for (boolean facebook : new boolean[] {false, true}) {
            AdLoader loader = loader(facebook);
            loader.loadInterstitial();
            shadowOf(getMainLooper()).idle();
            loader.showInterstitial(facebook ? 5 : 4);
            // The ad is loaded again after closing, ready for the next gate.
            shadowOf(getMainLooper()).idle();
            loader.showInterstitial(6);
        }
        // Each round reports its own first code and then 6.
        assertEquals(Arrays.asList(4, 6, 5, 6), closed);
    }

    @Test
    public void bannerSlotsFollowTheAdsSetting() {
        AdView adBanner = new AdView(context, null);
        LinearLayout nativeContainer = new LinearLayout(context);
        RelativeLayout bannerContainer = new RelativeLayout(context);
        AdPreferences.getInstance(context).setAdsEnabled(false);
        // With ads off, the banner and the container passed are both hidden, whether the container
        // is a LinearLayout or a RelativeLayout.
        loader(false).loadBanner(adBanner, nativeContainer);
        assertEquals(View.GONE, adBanner.getVisibility());
        assertEquals(View.GONE, nativeContainer.getVisibility());
        adBanner.setVisibility(View.VISIBLE);
        loader(false).loadBanner(adBanner, bannerContainer);
        assertEquals(View.GONE, adBanner.getVisibility());
        assertEquals(View.GONE, bannerContainer.getVisibility());

        AdPreferences.getInstance(context).setAdsEnabled(true);
        adBanner.setVisibility(View.VISIBLE);
        nativeContainer.setVisibility(View.VISIBLE);
        // With ads on and no Facebook app, the banner stays visible and the native container is
        // hidden.
        loader(false).loadBanner(adBanner, nativeContainer);
        assertEquals(View.VISIBLE, adBanner.getVisibility());
        assertEquals(View.GONE, nativeContainer.getVisibility());

        nativeContainer.setVisibility(View.VISIBLE);
        // With the Facebook app installed, the banner is hidden instead, and once the looper runs
        // the native container holds one child view.
        loader(true).loadBanner(adBanner, nativeContainer);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, adBanner.getVisibility());
        assertEquals(1, nativeContainer.getChildCount());
    }
}
