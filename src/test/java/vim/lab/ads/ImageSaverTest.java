/*
 * Tests ImageSaver.save against the BeautyCamera folder in external storage. Two saves of one
 * bitmap must give two distinct JPEG files there, and a plain file in the folder's place must make
 * save return null.
 */
package vim.lab.ads;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savingTwiceGivesTwoJpegFilesInTheFolder() {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        File first = ImageSaver.save(context, bitmap);
        File second = ImageSaver.save(context, bitmap);
        File dir = new File(Environment.getExternalStorageDirectory(), "BeautyCamera");
        assertNotEquals(first, second);
        // Exactly two entries means the folder held nothing else when the test began.
        assertEquals(2, dir.listFiles().length);
        for (File f : new File[] {first, second}) {
            assertEquals(dir, f.getParentFile());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the header is decoded, which fills in the MIME type and the size without
            // building a bitmap.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            assertEquals("image/jpeg", o.outMimeType);
            assertEquals(30, o.outWidth);
        }
    }

    @Test
    public void unwritableFolderGivesNull() throws Exception {
        // A plain file where the folder should be.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BeautyCamera").createNewFile());
        assertNull(ImageSaver.save(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
