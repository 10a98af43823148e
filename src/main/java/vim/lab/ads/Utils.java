package vim.lab.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

public class Utils {
    /**
     * Scales an icon made for a screen baseWidth pixels wide to the width of this screen; for
     * example a 200 px icon with baseWidth 1080 becomes 100 px on a 540 px wide screen.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, Activity activity, int baseWidth) {
        // The division is done in floats, so a screen narrower than baseWidth shrinks the bitmap.
        // baseWidth must be positive.
        float scale = activity.getResources().getDisplayMetrics().widthPixels / (float) baseWidth;
        // Kept at 1 px or more, since createScaledBitmap rejects a zero width or height.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * True when at least one permission was asked and every one of them was granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An interrupted permission request delivers an empty array, which counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
