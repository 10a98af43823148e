/*
 * Stores one app-wide flag in the default SharedPreferences saying whether ads may be loaded and
 * shown.
 */
package vim.lab.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdPreferences {
    private String revenueAdKey = "is_revenew_ad";
    private SharedPreferences prefs;
    private static AdPreferences instance ;

    private AdPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first caller's Context supplies the preferences; later contexts are ignored.
     */
    public static AdPreferences getInstance(Context context) {
        if(instance == null) {
            instance = new AdPreferences(context);
        }
        return instance;
    }

    public void setAdsEnabled(boolean enabled) {
        prefs.edit().putBoolean(revenueAdKey, enabled).commit();
    }

    public boolean isAdsEnabled() {
        // A missing key reads as true, so ads stay enabled until setAdsEnabled(false) is called.
        return prefs.getBoolean(revenueAdKey, true);
    }
}
