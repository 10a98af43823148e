package vim.lab.beautycamera;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Hands the picked photo from the home screen to the editor, and the edited photo from the editor
 * to the result screen.
 */
public class BeautyCameraApplication extends Application {
    /**
     * Both fields last only as long as the process. After a restart they are null, and
     * FinalActivity closes on that.
     */
    public Bitmap selectedBitmap;
    public Bitmap editedBitmap;
}
