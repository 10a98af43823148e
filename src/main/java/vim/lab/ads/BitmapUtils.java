package vim.lab.ads;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap helpers shared by the screens.
 */
public class BitmapUtils {

    /**
     * Readies a freshly loaded layer for drawing, so its first draw does not stall. A missing or
     * recycled bitmap is left alone.
     */
    public static void prepareToDraw(Context context, Bitmap bitmap) {
        // A null bitmap would throw here, and a recycled one must not be touched.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.prepareToDraw();
        }
    }
}
