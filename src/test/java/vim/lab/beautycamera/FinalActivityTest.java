/*
 * Checks that FinalActivity takes the edited picture from the application's editedBitmap field,
 * shows it, and writes it once as a file in the BeautyCamera folder of external storage. One test
 * hands on a small red picture and follows it to the screen, to the saved file and through a
 * re-creation. The other test hands on nothing.
 */
package vim.lab.beautycamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FinalActivityTest {
    private final BeautyCameraApplication app = (BeautyCameraApplication) RuntimeEnvironment.getApplication();
    /**
     * Both tests need this folder to be absent or empty at the start: one counts its files, the
     * other asserts the folder was never made.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "BeautyCamera");

    @Test
    public void showsAndSavesTheHandedOnPhotoOnce() {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The hand-off happens before the activity is built, because setup runs onCreate at once.
        app.editedBitmap = photo;
        ActivityController<FinalActivity> controller = Robolectric.buildActivity(FinalActivity.class).setup();
        ImageView view = (ImageView) controller.get().findViewById(R.id.finalImage);
        // assertSame rather than a pixel comparison: the view must hold the very object that was
        // handed on.
        assertSame(photo, ((BitmapDrawable) view.getDrawable()).getBitmap());
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        Bitmap decoded = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, decoded.getWidth());
        int pixel = decoded.getPixel(20, 15);
        // The loose bounds accept a pixel near pure red that the file's encoding may have shifted
        // a little from 255, 0, 0.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
        // Re-created (e.g. rotated), the screen shows the photo without saving it again.
        controller.recreate();
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void withoutAPhotoItFinishesAndSavesNothing() {
        app.editedBitmap = null;
        // With editedBitmap null, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(FinalActivity.class).setup().get().isFinishing());
        assertFalse(dir.exists());
    }
}
